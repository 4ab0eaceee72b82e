/*
 * Holds the verify screen's views: the phone text, the etOtp input, the error text, the verify
 * button and the resend text. Each is found once by id in the constructor, and any id missing from
 * the inflated layout leaves its field null.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout fragment_verify. */
public class FragmentVerifyBinding extends ViewDataBinding {
  public final TextView tvPhone;

  public final EditText etOtp;

  public final TextView tvError;

  public final Button btnVerify;

  public final TextView tvResend;

  public FragmentVerifyBinding(View root) {
    super(root);
    this.tvPhone = root.findViewById(R.id.tv_phone);
    this.etOtp = root.findViewById(R.id.et_otp);
    this.tvError = root.findViewById(R.id.tv_error);
    this.btnVerify = root.findViewById(R.id.btn_verify);
    this.tvResend = root.findViewById(R.id.tv_resend);
  }
}
