package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_personal_info_entry: the title bar, the Singpass button and the "fill manually" link. */
public class ActivityPersonalInfoEntryBinding extends ViewDataBinding {
  public final TitleBar titleBar;

  public final Button singpassButton;

  public final TextView manualEntryText;

  public ActivityPersonalInfoEntryBinding(View root) {
    super(root);
    this.titleBar = root.findViewById(R.id.title_bar);
    this.singpassButton = root.findViewById(R.id.singpass_button);
    this.manualEntryText = root.findViewById(R.id.manual_entry_text);
  }
}
