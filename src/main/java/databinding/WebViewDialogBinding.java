package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Binding for layout activity_common_web_view_dialog: the empty, transparent screen under the
 * half-screen web sheet.
 */
public class WebViewDialogBinding extends ViewDataBinding {
  public WebViewDialogBinding(View root) {
    super(root);
  }
}
