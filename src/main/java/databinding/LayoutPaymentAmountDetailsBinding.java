/*
 * Binds the amount-details block of an order. It has a gross group (icon, labels, amount, timer
 * and remark), a road-tax group (labels, amount and remark) and an insurance amount text. Unlike
 * most bindings here, it does not extend ViewDataBinding, so it keeps its own root reference and
 * exposes it through getRoot. All lookups happen once, in the constructor, under that root.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretia.paylater.R;

/** Binding for the included layout layout_payment_amount_details (gross amount and road tax of an order). */
public class LayoutPaymentAmountDetailsBinding {
  /**
   * Kept because no superclass holds it; getRoot returns exactly the view passed to the
   * constructor.
   */
  private final View root;

  public final ImageView grossIcon;

  public final TextView grossDisplayText;

  public final TextView grossSubDisplayText;

  public final TextView grossAmount;

  public final TextView grossTimerText;

  public final TextView grossRemarkText;

  public final TextView roadTaxDisplayText;

  public final TextView roadTaxSubDisplayText;

  public final TextView roadTaxAmount;

  public final TextView roadTaxRemarkText;

  public final TextView insuranceAmountText;

  public LayoutPaymentAmountDetailsBinding(View root) {
    this.root = root;
    this.grossIcon = root.findViewById(R.id.gross_icon);
    this.grossDisplayText = root.findViewById(R.id.gross_display_text);
    this.grossSubDisplayText = root.findViewById(R.id.gross_sub_display_text);
    this.grossAmount = root.findViewById(R.id.gross_amount);
    this.grossTimerText = root.findViewById(R.id.gross_timer_text);
    this.grossRemarkText = root.findViewById(R.id.gross_remark_text);
    this.roadTaxDisplayText = root.findViewById(R.id.road_tax_display_text);
    this.roadTaxSubDisplayText = root.findViewById(R.id.road_tax_sub_display_text);
    this.roadTaxAmount = root.findViewById(R.id.road_tax_amount);
    this.roadTaxRemarkText = root.findViewById(R.id.road_tax_remark_text);
    this.insuranceAmountText = root.findViewById(R.id.insurance_amount_text);
  }

  /**
   * Returns the root given at construction, with no re-lookup.
   */
  public View getRoot() {
    return root;
  }
}
