package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;
import com.briretia.paylater.widget.webview2.WebViewLayout;

/** Binding for layout layout_web_view_default: the web container of the web screens. */
public class FragmentWebViewBinding extends ViewDataBinding {
  public final WebViewLayout webViewLayout;

  public FragmentWebViewBinding(View root) {
    super(root);
    this.webViewLayout = root.findViewById(R.id.web_view_layout);
  }
}
