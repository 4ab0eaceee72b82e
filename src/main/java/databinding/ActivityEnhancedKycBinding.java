package databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_enhanced_kyc: the MyInfo entry's title bar and its Singpass button. */
public class ActivityEnhancedKycBinding extends ViewDataBinding {
  public final TitleBar titleBar;

  public final Button singpassButton;

  public ActivityEnhancedKycBinding(View root) {
    super(root);
    this.titleBar = root.findViewById(R.id.title_bar);
    this.singpassButton = root.findViewById(R.id.singpass_button);
  }
}
