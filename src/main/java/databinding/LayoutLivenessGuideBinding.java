package databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_liveness_guide: the guide shown before a detection, with its start button. */
public class LayoutLivenessGuideBinding extends ViewDataBinding {
  public final Button btnStart;

  public LayoutLivenessGuideBinding(View root) {
    super(root);
    this.btnStart = root.findViewById(R.id.btn_start);
  }
}
