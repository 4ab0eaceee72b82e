/*
 * Holds the two views of the bills screen, the back icon and a plain border view, found by id once
 * when the binding is built.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout activity_bills. */
public class ActivityBillsBinding extends ViewDataBinding {
  public final ImageView backIv;

  public final View border;

  public ActivityBillsBinding(View root) {
    super(root);
    this.backIv = root.findViewById(R.id.back_iv);
    this.border = root.findViewById(R.id.border);
  }
}
