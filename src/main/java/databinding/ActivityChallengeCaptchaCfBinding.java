package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Binding for layout activity_challenge_captcha_cf: the empty, transparent screen under the web
 * captcha sheet.
 */
public class ActivityChallengeCaptchaCfBinding extends ViewDataBinding {
  public ActivityChallengeCaptchaCfBinding(View root) {
    super(root);
  }
}
