// Stand-in for androidx.databinding.DataBindingUtil (AndroidX data-binding runtime, which the
// registry does not serve). It inflates the layout for real and hands back the binding that
// databinding.BindingRegistry registers for the layout id, as the runtime does with the
// compiler's mapper.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import databinding.BindingRegistry;

public final class DataBindingUtil {
  private DataBindingUtil() {}

  /** Sets the activity's content view to the layout and binds it. */
  public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
    activity.setContentView(layoutId);
    ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    return bind(content.getChildAt(content.getChildCount() - 1), layoutId);
  }

  public static <T extends ViewDataBinding> T inflate(
      LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(layoutId, parent, false);
    if (attachToParent && parent != null) {
      parent.addView(root);
    }
    return bind(root, layoutId);
  }

  @SuppressWarnings("unchecked")
  private static <T extends ViewDataBinding> T bind(View root, int layoutId) {
    ViewDataBinding binding = BindingRegistry.getDataBinder(root, layoutId);
    if (binding == null) {
      throw new IllegalArgumentException(
          "No binding for layout " + root.getResources().getResourceName(layoutId));
    }
    return (T) binding;
  }
}
