/*
 * Binds the passcode screen's views. These are a title bar, a close icon, an included
 * challenge-method block, the title and subtitle, the passcode entry view, an options row with the
 * forgot-passcode text, and a confirm button. All are found once by id in the constructor, and the
 * challenge block gets its own nested binding.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;
import com.briretia.paylater.widget.PasscodeView;

/** Binding for layout activity_pay_password, the secure passcode screen. */
public class PasscodeBinding extends ViewDataBinding {
  public final TitleBar toolbar;

  public final ImageView ivClose;

  public final LayoutChallengeMethodBinding challengeLayout;

  public final TextView titleView;

  public final TextView subtitleView;

  public final PasscodeView passwordView;

  public final View clOptions;

  public final TextView forgotPasscodeView;

  public final Button btConfirm;

  public PasscodeBinding(View root) {
    super(root);
    this.toolbar = root.findViewById(R.id.toolbar);
    this.ivClose = root.findViewById(R.id.iv_close);
    // The challenge block is wrapped by LayoutChallengeMethodBinding, so its icon, title and
    // other-method text are read through challengeLayout. Its lookups stay inside that block's
    // root.
    this.challengeLayout = new LayoutChallengeMethodBinding(root.findViewById(R.id.challenge_layout));
    this.titleView = root.findViewById(R.id.title_view);
    this.subtitleView = root.findViewById(R.id.subtitle_view);
    this.passwordView = root.findViewById(R.id.password_view);
    this.clOptions = root.findViewById(R.id.cl_options);
    this.forgotPasscodeView = root.findViewById(R.id.forgot_passcode_view);
    this.btConfirm = root.findViewById(R.id.bt_confirm);
  }
}
