package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** Binding for layout activity_otpverify, which holds the OTP page (VerifyFragment). */
public class ActivityOtpverifyBinding extends ViewDataBinding {
  public ActivityOtpverifyBinding(View root) {
    super(root);
  }
}
