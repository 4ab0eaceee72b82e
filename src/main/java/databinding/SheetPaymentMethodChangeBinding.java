/*
 * Binds the payment-method explanation sheet: icon, title, content, payment-option text and
 * confirm button. It does not extend ViewDataBinding, so it stores its root itself for getRoot.
 * The static inflate creates the sheet detached, attaches it to parent only on request, and runs
 * the same constructor lookups.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretia.paylater.R;

/** Binding for layout sheet_payment_method_change, the sheet explaining a confirm-page payment method. */
public class SheetPaymentMethodChangeBinding {
  private final View root;

  public final ImageView ivIcon;

  public final TextView tvTitle;

  public final TextView tvContent;

  public final TextView tvPaymentOption;

  public final Button btnConfirm;

  public SheetPaymentMethodChangeBinding(View root) {
    this.root = root;
    this.ivIcon = root.findViewById(R.id.iv_icon);
    this.tvTitle = root.findViewById(R.id.tv_title);
    this.tvContent = root.findViewById(R.id.tv_content);
    this.tvPaymentOption = root.findViewById(R.id.tv_payment_option);
    this.btnConfirm = root.findViewById(R.id.btn_confirm);
  }

  public static SheetPaymentMethodChangeBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the returned view as the sheet's own root. That is the view the
    // constructor must search and getRoot must return.
    View view = inflater.inflate(R.layout.sheet_payment_method_change, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return new SheetPaymentMethodChangeBinding(view);
  }

  public View getRoot() {
    return root;
  }
}
