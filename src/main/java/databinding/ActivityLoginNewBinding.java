/*
 * Holds the views of the phone-number login screen, each found by id once when the binding is
 * built from its root. It binds no view model, so input handling, the error hint, the clear icon
 * and the state of Next are left to the screen. The layout has two bottom bars, keyboardBottomBar
 * and bottomBar, both typed as plain View. contractView is the app's contract component.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.ValidatedInputLayout;
import com.briretia.paylater.R;
import com.briretia.paylater.moudle.contract.component.ContractComponent;

/** Binding for layout activity_login_new. */
public class ActivityLoginNewBinding extends ViewDataBinding {
  public final View rootLayout;

  public final View titleBar;

  public final ImageView ivBack;

  public final NestedScrollView scrollView;

  public final TextView tvPhonePrefix;

  public final ValidatedInputLayout phoneInputLayout;

  public final EditText inputPhoneNumber;

  public final ImageView ivClear;

  public final TextView tvErrorHint;

  public final TextView changePhoneNumber;

  public final View keyboardBottomBar;

  public final View bottomBar;

  public final ContractComponent contractView;

  public final Button btnNext;

  /**
   * A view id that is missing from the layout leaves its field null instead of failing when the
   * binding is built.
   */
  public ActivityLoginNewBinding(View root) {
    super(root);
    this.rootLayout = root.findViewById(R.id.root_layout);
    this.titleBar = root.findViewById(R.id.title_bar);
    this.ivBack = root.findViewById(R.id.iv_back);
    this.scrollView = root.findViewById(R.id.scroll_view);
    this.tvPhonePrefix = root.findViewById(R.id.tv_phone_prefix);
    this.phoneInputLayout = root.findViewById(R.id.phone_input_layout);
    this.inputPhoneNumber = root.findViewById(R.id.input_phone_number);
    this.ivClear = root.findViewById(R.id.iv_clear);
    this.tvErrorHint = root.findViewById(R.id.tv_error_hint);
    this.changePhoneNumber = root.findViewById(R.id.change_phone_number);
    this.keyboardBottomBar = root.findViewById(R.id.keyboard_bottom_bar);
    this.bottomBar = root.findViewById(R.id.bottom_bar);
    this.contractView = root.findViewById(R.id.contract_view);
    this.btnNext = root.findViewById(R.id.btn_next);
  }
}
