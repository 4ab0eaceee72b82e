/*
 * Looks up the guide screen's start button once, under the root given to the constructor, and
 * keeps it in a final field.
 */
package databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout activity_new_home_guide. */
public class ActivityNewHomeGuideBinding extends ViewDataBinding {
  public final Button guideStart;

  public ActivityNewHomeGuideBinding(View root) {
    super(root);
    this.guideStart = root.findViewById(R.id.guide_start);
  }
}
