package databinding;

import android.view.View;
import android.widget.Button;
import androidx.databinding.ViewDataBinding;
import com.briretia.paylater.R;

/** Binding for layout fragment_ktp_guide: the KTP photo guide. */
public class KtpGuideBinding extends ViewDataBinding {
  public final Button btnContinue;

  public KtpGuideBinding(View root) {
    super(root);
    this.btnContinue = root.findViewById(R.id.btn_continue);
  }
}
