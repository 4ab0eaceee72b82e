/*
 * Holds the passcode sheet's views, each found by id once when the binding is built. It has no
 * view model, so the screen fills in the title, the amount and the error text itself.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;
import com.briretia.paylater.widget.PasscodeView;

/**
 * Binding for layout activity_challenge_passcode, the payment-passcode sheet; passcodeContainer
 * is the room kept below the sheet for the keyboard.
 */
public class ActivityChallengePasscodeBinding extends ViewDataBinding {
  public final ImageView ivBack;

  public final TextView tvTitle;

  public final TextView tvAmount;

  /**
   * This is the app's own passcode widget; the binding only finds it and attaches no listener.
   */
  public final PasscodeView passcode;

  public final TextView tvError;

  public final TextView tvForgetPassword;

  public final View passcodeContainer;

  public ActivityChallengePasscodeBinding(View root) {
    super(root);
    this.ivBack = root.findViewById(R.id.iv_back);
    this.tvTitle = root.findViewById(R.id.tv_title);
    this.tvAmount = root.findViewById(R.id.tv_amount);
    this.passcode = root.findViewById(R.id.passcode);
    this.tvError = root.findViewById(R.id.tv_error);
    this.tvForgetPassword = root.findViewById(R.id.tv_forget_password);
    this.passcodeContainer = root.findViewById(R.id.passcode_container);
  }
}
