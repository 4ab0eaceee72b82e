/*
 * Finds the one text view of the home error layout by id under the given root and keeps it. A root
 * that lacks that id leaves the field null.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_home_error (included by fragment_home_no_merchant as error_layout). */
public class LayoutHomeErrorBinding extends ViewDataBinding {
  public final TextView binderErrorLayout;

  public LayoutHomeErrorBinding(View root) {
    super(root);
    this.binderErrorLayout = root.findViewById(R.id.binder_error_layout);
  }
}
