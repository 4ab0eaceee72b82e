/*
 * Binds the selfie-with-KTP confirm page: the captured image view and the retake and submit texts,
 * each found by id once in the constructor. Retake and submit are TextViews rather than Buttons.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import com.briretia.paylater.R;

/** Binding for layout fragment_selfie_confirm: the selfie-with-KTP confirm page. */
public class SelfieConfirmBinding extends ViewDataBinding {
  public final ImageView iv;

  public final TextView tvRetake;

  public final TextView tvSubmit;

  public SelfieConfirmBinding(View root) {
    super(root);
    this.iv = root.findViewById(R.id.iv);
    this.tvRetake = root.findViewById(R.id.tv_retake);
    this.tvSubmit = root.findViewById(R.id.tv_submit);
  }
}
