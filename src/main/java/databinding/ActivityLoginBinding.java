package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.moudle.login.ui.viewmodel.LoginViewModel;

/** Binding for layout activity_login; its variable loginVM is the screen's view model. */
public class ActivityLoginBinding extends ViewDataBinding {
  private LoginViewModel loginVM;

  public ActivityLoginBinding(View root) {
    super(root);
  }

  public LoginViewModel getLoginVM() {
    return loginVM;
  }

  public void setLoginVM(LoginViewModel loginVM) {
    this.loginVM = loginVM;
  }
}
