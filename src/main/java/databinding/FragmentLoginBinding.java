/*
 * Binds the sign-in page: code text, phone InputView with its clear icon, and submit button. It
 * also binds a ContractComponent, the biometric card and its block, a change-phone link, and a vm
 * slot for the LoginViewModel.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.InputView;
import com.briretia.paylater.R;
import com.briretia.paylater.moudle.contract.component.ContractComponent;
import com.briretia.paylater.moudle.login.ui.viewmodel.LoginViewModel;

/** Binding for layout fragment_login; its variable vm is the sign-in view model. */
public class FragmentLoginBinding extends ViewDataBinding {
  public final TextView tvCode;

  public final InputView etPhone;

  public final ImageView ivClear;

  public final Button btnSubmit;

  /**
   * cl2 is typed ContractComponent, so its id must point at that custom view, or the implicit cast
   * on assignment throws ClassCastException.
   */
  public final ContractComponent cl2;

  public final CardView cardViewBio;

  public final View clBioLogin;

  public final TextView tvChangePhone;

  /**
   * Holds what setVm stores; null before the first call.
   */
  private LoginViewModel vm;

  public FragmentLoginBinding(View root) {
    super(root);
    this.tvCode = root.findViewById(R.id.tv_code);
    this.etPhone = root.findViewById(R.id.et_phone);
    this.ivClear = root.findViewById(R.id.iv_clear);
    this.btnSubmit = root.findViewById(R.id.btn_submit);
    this.cl2 = root.findViewById(R.id.cl2);
    this.cardViewBio = root.findViewById(R.id.card_view_bio);
    this.clBioLogin = root.findViewById(R.id.cl_bio_login);
    this.tvChangePhone = root.findViewById(R.id.tv_change_phone);
  }

  public LoginViewModel getVm() {
    return vm;
  }

  public void setVm(LoginViewModel vm) {
    this.vm = vm;
  }
}
