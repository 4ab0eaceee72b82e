/*
 * Looks up each view of the PPOB web page once, in the constructor, and keeps it in a final field
 * so callers reach views without searching the tree again. The error panel is not split into
 * fields here. Its root goes to LayoutWebErrorBinding, which finds its own retry button inside
 * that subtree.
 */
package databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout fragment_ppob_web_view: the PPOB page's bar, progress, web view and error view. */
public class FragmentPpobWebViewBinding extends ViewDataBinding {
  public final ImageView ivBack;

  public final TextView tvTitle;

  public final TextView orderHistory;

  public final View orderHistoryDot;

  public final ProgressBar progressBar;

  public final WebView webView;

  public final LayoutWebErrorBinding layoutError;

  public FragmentPpobWebViewBinding(View root) {
    super(root);
    this.ivBack = root.findViewById(R.id.iv_back);
    this.tvTitle = root.findViewById(R.id.tv_title);
    this.orderHistory = root.findViewById(R.id.order_history);
    this.orderHistoryDot = root.findViewById(R.id.order_history_dot);
    this.progressBar = root.findViewById(R.id.progress_bar);
    this.webView = root.findViewById(R.id.web_view);
    // Passing the included layout's root keeps the nested lookup inside that subtree. If no view
    // has this id, findViewById yields null and building the nested binding fails.
    this.layoutError = new LayoutWebErrorBinding(root.findViewById(R.id.layout_error));
  }
}
