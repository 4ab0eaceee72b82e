/*
 * Holds the views of the OTP verification step, each found by id once when the binding is built
 * from its root. It binds no view model, so the screen sets the texts, the enabled state and the
 * contents of the llChannels container itself.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.InputView;
import com.briretia.paylater.R;

/** Binding for layout activity_challenge_otp, the OTP step of a security verification. */
public class ActivityChallengeOtpBinding extends ViewDataBinding {
  public final ImageView ivIcon;

  public final TextView tvTitle;

  public final TextView tvDesc;

  public final InputView etOtp;

  public final Button btnVerify;

  public final TextView tvCountdown;

  public final TextView tvResend;

  public final LinearLayout llChannels;

  /**
   * A view id that is missing from the layout leaves its field null instead of failing here.
   */
  public ActivityChallengeOtpBinding(View root) {
    super(root);
    this.ivIcon = root.findViewById(R.id.iv_icon);
    this.tvTitle = root.findViewById(R.id.tv_title);
    this.tvDesc = root.findViewById(R.id.tv_desc);
    this.etOtp = root.findViewById(R.id.et_otp);
    this.btnVerify = root.findViewById(R.id.btn_verify);
    this.tvCountdown = root.findViewById(R.id.tv_countdown);
    this.tvResend = root.findViewById(R.id.tv_resend);
    this.llChannels = root.findViewById(R.id.ll_channels);
  }
}
