package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** Binding for layout activity_query_delete: the container the unlink transition page is shown in. */
public class ActivityQueryDeleteBinding extends ViewDataBinding {
  public ActivityQueryDeleteBinding(View root) {
    super(root);
  }
}
