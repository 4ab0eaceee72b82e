package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;
import com.briretia.paylater.widget.webview2.WebViewLayout;

/**
 * Binding for layout fragment_bills_web: the web container of the bills tab and of the
 * transparent overlay page.
 */
public class TransparentWebViewBinding extends ViewDataBinding {
  public final WebViewLayout webContainer;

  public TransparentWebViewBinding(View root) {
    super(root);
    this.webContainer = root.findViewById(R.id.web_container);
  }
}
