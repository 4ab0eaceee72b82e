/*
 * Holds the personal-info screen's views. Each view is found once by id under the root passed to
 * the constructor and kept in a final field. Nothing here sets text or listeners, so callers work
 * on the fields directly.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_personal_info: the personal-info form, its tips, next button and search overlay. */
public class ActivityPersonalInfoBinding extends ViewDataBinding {
  public final TitleBar toolBar;

  public final TextView tvTip;

  public final TextView tvTip1;

  public final TextView tvTip2;

  public final LinearLayout container;

  public final LinearLayout llBottomTip;

  public final TextView tvNext;

  public final FrameLayout flContainer;

  /**
   * An id that is absent from the inflated root leaves its field null, because findViewById
   * returns null rather than throwing.
   */
  public ActivityPersonalInfoBinding(View root) {
    super(root);
    this.toolBar = root.findViewById(R.id.tool_bar);
    this.tvTip = root.findViewById(R.id.tv_tip);
    this.tvTip1 = root.findViewById(R.id.tv_tip1);
    this.tvTip2 = root.findViewById(R.id.tv_tip2);
    this.container = root.findViewById(R.id.container);
    this.llBottomTip = root.findViewById(R.id.ll_bottom_tip);
    this.tvNext = root.findViewById(R.id.tv_next);
    this.flContainer = root.findViewById(R.id.fl_container);
  }
}
