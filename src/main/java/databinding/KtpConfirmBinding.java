/*
 * Gathers the KTP confirm page's views by id when constructed: the photo, the retake button, the
 * NIK and name inputs with their clear icons, the NIK error text and the submit button. It also
 * carries a KtpViewModel reference that the owner sets and reads back. Nothing here observes that
 * model or pushes its data into the views.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import com.briretia.moudle.credit.viewmodel.KtpViewModel;
import com.briretia.paylater.R;

/** Binding for layout fragment_ktp_confirm: the KTP confirm page (NIK, name); its variable viewModel is the capture view model. */
public class KtpConfirmBinding extends ViewDataBinding {
  public final ImageView iv;

  public final Button btnRetake;

  public final EditText etNik;

  public final ImageView btnNikClear;

  public final TextView errorNik;

  public final EditText etName;

  public final ImageView btnNameClear;

  public final Button btnSubmit;

  /**
   * Starts null and changes only through setViewModel. It is not final because the model is
   * attached after the binding exists.
   */
  private KtpViewModel viewModel;

  public KtpConfirmBinding(View root) {
    super(root);
    this.iv = root.findViewById(R.id.iv);
    this.btnRetake = root.findViewById(R.id.btn_retake);
    this.etNik = root.findViewById(R.id.et_nik);
    this.btnNikClear = root.findViewById(R.id.btn_nik_clear);
    this.errorNik = root.findViewById(R.id.error_nik);
    this.etName = root.findViewById(R.id.et_name);
    this.btnNameClear = root.findViewById(R.id.btn_name_clear);
    this.btnSubmit = root.findViewById(R.id.btn_submit);
  }

  public KtpViewModel getViewModel() {
    return viewModel;
  }

  /**
   * Only stores the reference; no view is refreshed by this call.
   */
  public void setViewModel(KtpViewModel viewModel) {
    this.viewModel = viewModel;
  }
}
