package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;
import com.briretia.paylater.widget.webview2.WebViewLayout;

/**
 * Binding for layout fragment_bottom_sheet_dialog_default_webview: the web sheet, its web
 * container and the strip along its top that drags it.
 */
public class DialogWebViewBinding extends ViewDataBinding {
  public final FrameLayout rootLayout;

  public final View dragArea;

  public final WebViewLayout webView;

  public DialogWebViewBinding(View root) {
    super(root);
    this.rootLayout = (FrameLayout) root;
    this.dragArea = root.findViewById(R.id.drag_area);
    this.webView = root.findViewById(R.id.web_view);
  }
}
