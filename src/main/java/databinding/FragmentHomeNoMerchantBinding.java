/*
 * Binds a page made of several parts. It has a SmartRefreshLayout, a logo, and a scan entry with
 * its icon and title. An empty-state frame holds a tip and two actions, and an error frame holds
 * an included error layout. A floating campaign button has both a static image and a Lottie
 * animation view. Views are looked up once in the constructor.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.briretia.paylater.R;
import com.briretia.paylater.moudle.main.ui.viewModel.NoMerchantHomeViewModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/** Binding for layout fragment_home_no_merchant, with its variable vm. */
public class FragmentHomeNoMerchantBinding extends ViewDataBinding {
  public final SmartRefreshLayout refreshLayout;

  public final ImageView ivLogo;

  public final LinearLayout scanContainer;

  public final ImageView scanIcon;

  public final TextView scanTitle;

  public final FrameLayout flEmpty;

  public final TextView tvUnableScanTip;

  public final TextView tvAddScan;

  public final TextView tvStart;

  public final FrameLayout rlErrorLayout;

  /**
   * Built from the include root found by error_layout, so its inner views are searched only inside
   * that include.
   */
  public final LayoutHomeErrorBinding errorLayout;

  public final FrameLayout tvFloatingButton;

  public final ImageView ivCampaignButton;

  /**
   * Both campaign views are bound; nothing here sets their visibility, so which one shows is up to
   * the caller.
   */
  public final LottieAnimationView lavCampaignButton;

  /**
   * vm only holds what setVm receives; getVm returns null until then, and no view here refreshes
   * when it changes.
   */
  private NoMerchantHomeViewModel vm;

  /**
   * An id missing from the inflated root leaves that field null; findViewById does not throw.
   */
  public FragmentHomeNoMerchantBinding(View root) {
    super(root);
    this.refreshLayout = root.findViewById(R.id.refresh_layout);
    this.ivLogo = root.findViewById(R.id.iv_logo);
    this.scanContainer = root.findViewById(R.id.scan_container);
    this.scanIcon = root.findViewById(R.id.scan_icon);
    this.scanTitle = root.findViewById(R.id.scan_title);
    this.flEmpty = root.findViewById(R.id.fl_empty);
    this.tvUnableScanTip = root.findViewById(R.id.tv_unable_scan_tip);
    this.tvAddScan = root.findViewById(R.id.tv_add_scan);
    this.tvStart = root.findViewById(R.id.tv_start);
    this.rlErrorLayout = root.findViewById(R.id.rl_error_layout);
    this.errorLayout = new LayoutHomeErrorBinding(root.findViewById(R.id.error_layout));
    this.tvFloatingButton = root.findViewById(R.id.tv_floating_button);
    this.ivCampaignButton = root.findViewById(R.id.iv_campaign_button);
    this.lavCampaignButton = root.findViewById(R.id.lav_campaign_button);
  }

  public NoMerchantHomeViewModel getVm() {
    return vm;
  }

  public void setVm(NoMerchantHomeViewModel vm) {
    this.vm = vm;
  }
}
