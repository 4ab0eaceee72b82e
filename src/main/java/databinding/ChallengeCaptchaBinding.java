package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout activity_challenge_captcha: the frame the captcha view goes into. */
public class ChallengeCaptchaBinding extends ViewDataBinding {
  public final FrameLayout captchaContainer;

  public ChallengeCaptchaBinding(View root) {
    super(root);
    this.captchaContainer = root.findViewById(R.id.captcha_container);
  }
}
