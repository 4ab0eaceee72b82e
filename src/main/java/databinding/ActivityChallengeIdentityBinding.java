/*
 * Holds the views of the identity-check screen and connects them to an IdentityViewModel.
 * setViewModel stores the model and calls executeBindings. That call registers LiveData observers
 * once per model instance, but only when a lifecycle owner is set. From then on the observers
 * update the title, the account line and the Verify button while the owner is active.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.briretia.core.view.InputView;
import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;
import com.briretia.paylater.challenge.IdentityViewModel;

/**
 * Binding for layout activity_challenge_identity; its variable viewModel is the identity step.
 * Bound, with a lifecycle owner: the heading follows the scenario, the account line the mobile
 * number (hidden when empty), and Verify is enabled by verifyEnabled.
 */
public class ActivityChallengeIdentityBinding extends ViewDataBinding {
  public final TitleBar titleBar;

  public final TextView tvTitle;

  public final TextView tvAccount;

  public final InputView identityNumber;

  public final InputView identityDob;

  public final Button btnVerify;

  public final TextView tvSwitch;

  private IdentityViewModel viewModel;

  /**
   * Holds the model whose observers are already registered. Checking against it keeps a repeated
   * setViewModel with the same model from adding duplicate observers.
   */
  private IdentityViewModel boundViewModel;

  public ActivityChallengeIdentityBinding(View root) {
    super(root);
    this.titleBar = root.findViewById(R.id.title_bar);
    this.tvTitle = root.findViewById(R.id.tv_title);
    this.tvAccount = root.findViewById(R.id.tv_account);
    this.identityNumber = root.findViewById(R.id.identity_number);
    this.identityDob = root.findViewById(R.id.identity_dob);
    this.btnVerify = root.findViewById(R.id.btn_verify);
    this.tvSwitch = root.findViewById(R.id.tv_switch);
  }

  public IdentityViewModel getViewModel() {
    return viewModel;
  }

  public void setViewModel(IdentityViewModel viewModel) {
    this.viewModel = viewModel;
    executeBindings();
  }

  @Override
  protected void executeBindings() {
    LifecycleOwner owner = getLifecycleOwner();
    // Nothing is bound until there is both a model and a lifecycle owner. If the owner arrives
    // after setViewModel, the binding happens only on a later executeBindings call.
    if (viewModel == null || owner == null || viewModel == boundViewModel) {
      return;
    }
    boundViewModel = viewModel;
    viewModel.getScenario().observe(owner, scenario ->
        tvTitle.setText("LOGIN".equals(scenario) ? R.string.identity_title_login : R.string.identity_title));
    viewModel.getMobileNumber().observe(owner, number -> {
      // A null or empty number clears the text and hides the line. Any other number is formatted
      // into the identity_account string and shown.
      boolean empty = number == null || number.isEmpty();
      tvAccount.setText(empty ? "" : getRoot().getContext().getString(R.string.identity_account, number));
      tvAccount.setVisibility(empty ? View.GONE : View.VISIBLE);
    });
    // A null value disables Verify, because Boolean.TRUE.equals treats it as false.
    viewModel.getVerifyEnabled().observe(owner, enabled -> btnVerify.setEnabled(Boolean.TRUE.equals(enabled)));
  }
}
