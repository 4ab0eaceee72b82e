package databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_web_error: the page failed to load, with its retry button. */
public class LayoutWebErrorBinding extends ViewDataBinding {
  public final Button btnRetry;

  public LayoutWebErrorBinding(View root) {
    super(root);
    this.btnRetry = root.findViewById(R.id.btn_retry);
  }
}
