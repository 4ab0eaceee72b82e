package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_ocr_module: the OCR step's title bar and the container of its pages. */
public class ActivityOcrModuleBinding extends ViewDataBinding {
  public final TitleBar toolBar;

  public final FrameLayout fragmentContainer;

  public ActivityOcrModuleBinding(View root) {
    super(root);
    this.toolBar = root.findViewById(R.id.tool_bar);
    this.fragmentContainer = root.findViewById(R.id.fragment_container);
  }
}
