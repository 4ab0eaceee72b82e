/*
 * Finds the connecting message and the close icon of the mini-app's first page by id when
 * constructed, and keeps them in final fields so later code reads the fields instead of searching
 * the tree.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout activity_joli_box_initial: the mini-app's "connecting" page. */
public class JoliBoxInitialBinding extends ViewDataBinding {
  public final TextView tvConnecting;
  public final ImageView ivClose;

  public JoliBoxInitialBinding(View root) {
    super(root);
    this.tvConnecting = root.findViewById(R.id.tv_connecting);
    this.ivClose = root.findViewById(R.id.iv_close);
  }
}
