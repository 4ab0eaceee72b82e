package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** Binding for layout activity_splash: only the root is bound. */
public class ActivitySplashBinding extends ViewDataBinding {
  public ActivitySplashBinding(View root) {
    super(root);
  }
}
