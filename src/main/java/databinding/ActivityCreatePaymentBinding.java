/*
 * Holds the views of the create-payment screen and ties them to a CreatePaymentViewModel when
 * setViewModel is called. That call registers observers for the enabled state of Next and for the
 * merchant name, using the root view's context as the lifecycle owner. It also adds a text watcher
 * that copies every edit of the amount field into the model. The other views, such as the error
 * text and the clear icon, are left to the screen.
 */
package databinding;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.briretia.commonbiz.network.MerchantInfo;
import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;
import com.briretia.paylater.moudle.payment.create.CreatePaymentViewModel;

/**
 * Binding for layout activity_create_payment; its variable viewModel fills the merchant's name,
 * keeps the typed amount (two-way) and enables Next while the amount is valid.
 */
public class ActivityCreatePaymentBinding extends ViewDataBinding {
  public final ImageView ivBackground;

  public final View content;

  public final TitleBar titleBar;

  public final TextView tvMerchantName;

  public final EditText amount;

  public final ImageView ivClear;

  public final ImageView ivInterestTip;

  public final TextView errorView;

  public final Button btnNext;

  private CreatePaymentViewModel viewModel;

  public ActivityCreatePaymentBinding(View root) {
    super(root);
    this.ivBackground = root.findViewById(R.id.iv_background);
    this.content = root.findViewById(R.id.content);
    this.titleBar = root.findViewById(R.id.title_bar);
    this.tvMerchantName = root.findViewById(R.id.tv_merchant_name);
    this.amount = root.findViewById(R.id.amount);
    this.ivClear = root.findViewById(R.id.iv_clear);
    this.ivInterestTip = root.findViewById(R.id.iv_interest_tip);
    this.errorView = root.findViewById(R.id.error_view);
    this.btnNext = root.findViewById(R.id.btn_next);
  }

  public CreatePaymentViewModel getViewModel() {
    return viewModel;
  }

  public void setViewModel(CreatePaymentViewModel viewModel) {
    this.viewModel = viewModel;
    // The root's context must be a LifecycleOwner, such as an AppCompatActivity; any other context
    // makes this cast throw ClassCastException.
    LifecycleOwner owner = (LifecycleOwner) getRoot().getContext();
    // A null value disables Next, because Boolean.TRUE.equals treats it as false.
    viewModel.getNextEnabled().observe(owner, enabled -> btnNext.setEnabled(Boolean.TRUE.equals(enabled)));
    viewModel.getMerchantInfo().observe(owner, resource -> {
      // A resource without data leaves the merchant name that is already shown unchanged.
      MerchantInfo info = resource.getData();
      if (info != null) tvMerchantName.setText(info.getName());
    });
    amount.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable s) {
        // Runs after every edit, including a setText from code. It pushes the whole text into the
        // model, or an empty string when the field is cleared. It reads the viewModel field at
        // that moment, so after a later setViewModel the edits go to the newer model.
        viewModel.getAmount().setValue(s.toString());
      }
    });
  }
}
