/*
 * Holds the selfie guide's single continue button, found by id when constructed. A layout without
 * that id leaves the field null.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import androidx.databinding.ViewDataBinding;
import com.briretia.paylater.R;

/** Binding for layout fragment_selfie_guide: the selfie-with-KTP guide. */
public class SelfieGuideBinding extends ViewDataBinding {
  public final Button btnContinue;

  public SelfieGuideBinding(View root) {
    super(root);
    this.btnContinue = root.findViewById(R.id.btn_continue);
  }
}
