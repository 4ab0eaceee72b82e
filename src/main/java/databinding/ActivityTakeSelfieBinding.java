/*
 * Finds the selfie screen's title bar under the given root once, at construction; it is the only
 * view this binding holds.
 */
package databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;
import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_take_selfie: the selfie-with-KTP screen (TakeSelfieActivity). */
public class ActivityTakeSelfieBinding extends ViewDataBinding {
  public final TitleBar toolbar;

  public ActivityTakeSelfieBinding(View root) {
    super(root);
    this.toolbar = root.findViewById(R.id.toolbar);
  }
}
