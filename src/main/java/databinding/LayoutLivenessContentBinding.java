package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_liveness_content: the container the detection view goes in. */
public class LayoutLivenessContentBinding extends ViewDataBinding {
  public final FrameLayout flLivenessContainer;

  public LayoutLivenessContentBinding(View root) {
    super(root);
    this.flLivenessContainer = root.findViewById(R.id.fl_liveness_container);
  }
}
