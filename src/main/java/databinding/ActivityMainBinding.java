/*
 * Holds the main screen's two views, the FrameLayout container and the LinearLayout tab bar, found
 * by id once when the binding is built from its root.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout activity_main. */
public class ActivityMainBinding extends ViewDataBinding {
  public final FrameLayout mainContainer;

  public final LinearLayout mainTabBar;

  public ActivityMainBinding(View root) {
    super(root);
    this.mainContainer = root.findViewById(R.id.main_container);
    this.mainTabBar = root.findViewById(R.id.main_tab_bar);
  }
}
