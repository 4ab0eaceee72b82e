/*
 * Binds a product grid page: newest and popular tabs, a price control with its sort icon, the
 * RecyclerView and a scroll-to-top button. It also binds three state layers (empty, error,
 * loading), each wrapped in a nested binding built from that layer's root view.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.briretia.core.view.LoadingView;
import com.briretia.paylater.R;

/** Binding for layout fragment_merchant_sku_list: the sort tabs, the grid and its three states. */
public class FragmentMerchantSkuListBinding extends ViewDataBinding {
  public final FrameLayout containerLayout;

  public final TextView tvNewest;

  public final TextView tvPopular;

  public final LinearLayout llPrice;

  public final ImageView ivSortIcon;

  public final RecyclerView recyclerView;

  public final ImageView ivScrollToTop;

  public final StateBinding emptyState;

  public final ErrorStateBinding errorState;

  public final LoadingStateBinding loadingState;

  public FragmentMerchantSkuListBinding(View root) {
    super(root);
    this.containerLayout = root.findViewById(R.id.container_layout);
    this.tvNewest = root.findViewById(R.id.tv_newest);
    this.tvPopular = root.findViewById(R.id.tv_popular);
    this.llPrice = root.findViewById(R.id.ll_price);
    this.ivSortIcon = root.findViewById(R.id.iv_sort_icon);
    this.recyclerView = root.findViewById(R.id.recycler_view);
    this.ivScrollToTop = root.findViewById(R.id.iv_scroll_to_top);
    // Each state layer is found by its own id first. The nested binding then looks up its inner
    // views under that layer, so btn_retry and anim_view resolve only inside their layers.
    this.emptyState = new StateBinding(root.findViewById(R.id.empty_state));
    this.errorState = new ErrorStateBinding(root.findViewById(R.id.error_state));
    this.loadingState = new LoadingStateBinding(root.findViewById(R.id.loading_state));
  }

  /** A state layer: only its root is bound. */
  public static class StateBinding extends ViewDataBinding {
    /**
     * Binds no children, so the empty layer is handled as one view.
     */
    public StateBinding(View root) {
      super(root);
    }
  }

  /** The error layer and its retry button. */
  public static class ErrorStateBinding extends ViewDataBinding {
    /**
     * btn_retry must be a TextView or subclass, or the assignment throws ClassCastException.
     */
    public final TextView btnRetry;

    public ErrorStateBinding(View root) {
      super(root);
      this.btnRetry = root.findViewById(R.id.btn_retry);
    }
  }

  /** The loading layer and its spinner. */
  public static class LoadingStateBinding extends ViewDataBinding {
    /**
     * The same type rule holds here: anim_view must be a LoadingView.
     */
    public final LoadingView animView;

    public LoadingStateBinding(View root) {
      super(root);
      this.animView = root.findViewById(R.id.anim_view);
    }
  }
}
