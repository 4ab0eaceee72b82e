/*
 * Holds the views of the payment result page, each found by id once when the binding is built from
 * its root view. The included layouts for points and amount details are wrapped in their own
 * binding classes, which are built from each include's root view. No view model is bound, so the
 * screen fills in the texts and the state of the buttons itself.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout activity_base_payment_success, the payment result page. */
public class ActivityBasePaymentSuccessBinding extends ViewDataBinding {
  public final ImageView ivClose;

  public final TextView tvTitle;

  public final TextView paymentState;

  public final View llPaidToday;

  public final TextView payTodayAmountText;

  public final TextView insuranceNoticeTv;

  public final LayoutPaymentPointsBinding points;

  public final LinearLayout ordersStateContainer;

  public final LayoutPaymentAmountDetailsBinding amountDetails;

  public final TextView tvCompliance;

  public final Button btnOk;

  /**
   * A view id that is missing from the layout leaves its field null instead of failing here.
   */
  public ActivityBasePaymentSuccessBinding(View root) {
    super(root);
    this.ivClose = root.findViewById(R.id.iv_close);
    this.tvTitle = root.findViewById(R.id.tv_title);
    this.paymentState = root.findViewById(R.id.payment_state);
    this.llPaidToday = root.findViewById(R.id.ll_paid_today);
    this.payTodayAmountText = root.findViewById(R.id.pay_today_amount_text);
    this.insuranceNoticeTv = root.findViewById(R.id.insurance_notice_tv);
    this.points = new LayoutPaymentPointsBinding(root.findViewById(R.id.points));
    this.ordersStateContainer = root.findViewById(R.id.orders_state_container);
    this.amountDetails = new LayoutPaymentAmountDetailsBinding(root.findViewById(R.id.amount_details));
    this.tvCompliance = root.findViewById(R.id.tv_compliance);
    this.btnOk = root.findViewById(R.id.btn_ok);
  }
}
