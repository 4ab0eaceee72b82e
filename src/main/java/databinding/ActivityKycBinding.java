/*
 * Holds the liveness step's views, found by id once when the binding is built. Its three included
 * layouts (the liveness guide, the liveness content and the KYC tip) are each wrapped in their own
 * binding class, built from the include's root view. Their inner views are reached through those
 * nested bindings, not found here.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_kyc: the KYC flow's liveness step. */
public class ActivityKycBinding extends ViewDataBinding {
  public final ImageView topLogo;

  public final TitleBar toolBar;

  public final LayoutLivenessGuideBinding includeLivenessGuide;

  public final LayoutLivenessContentBinding includeLivenessContent;

  public final View dashLine;

  public final LayoutKycTipBinding layoutKycTip;

  public ActivityKycBinding(View root) {
    super(root);
    this.topLogo = root.findViewById(R.id.top_logo);
    this.toolBar = root.findViewById(R.id.tool_bar);
    this.includeLivenessGuide = new LayoutLivenessGuideBinding(root.findViewById(R.id.include_liveness_guide));
    this.includeLivenessContent = new LayoutLivenessContentBinding(root.findViewById(R.id.include_liveness_content));
    this.dashLine = root.findViewById(R.id.dash_line);
    this.layoutKycTip = new LayoutKycTipBinding(root.findViewById(R.id.layout_kyc_tip));
  }
}
