package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretia.paylater.R;

/** Binding for the included layout layout_payment_points (the points row of a result page). */
public class LayoutPaymentPointsBinding {
  private final View root;

  public final ImageView icon;

  public final TextView text;

  public LayoutPaymentPointsBinding(View root) {
    this.root = root;
    this.icon = root.findViewById(R.id.points_icon);
    this.text = root.findViewById(R.id.points_text);
  }

  public View getRoot() {
    return root;
  }
}
