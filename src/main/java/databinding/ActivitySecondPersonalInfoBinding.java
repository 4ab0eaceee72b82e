/*
 * Binds a sub-field page: its title bar, the LinearLayout that holds the fields, and the next
 * TextView. Each is looked up once under the root passed to the constructor and kept in a final
 * field.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_second_personal_info: a field's sub-field page and its next button. */
public class ActivitySecondPersonalInfoBinding extends ViewDataBinding {
  public final TitleBar toolBar;

  public final LinearLayout container;

  public final TextView tvNext;

  public ActivitySecondPersonalInfoBinding(View root) {
    super(root);
    this.toolBar = root.findViewById(R.id.tool_bar);
    this.container = root.findViewById(R.id.container);
    this.tvNext = root.findViewById(R.id.tv_next);
  }
}
