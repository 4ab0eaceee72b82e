/*
 * Binds the face-verification step: a title bar plus three included layouts (liveness guide,
 * liveness content and a tip). Each include is wrapped in its own binding, built from that
 * include's root view.
 */
package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout challenge_liveness: the face step of a security verification. */
public class ChallengeLivenessBinding extends ViewDataBinding {
  public final TitleBar toolBar;

  public final LayoutLivenessGuideBinding includeLivenessGuide;

  public final LayoutLivenessContentBinding includeLivenessContent;

  public final LayoutKycTipBinding layoutKycTip;

  public ChallengeLivenessBinding(View root) {
    super(root);
    this.toolBar = root.findViewById(R.id.tool_bar);
    // Each include is found by its include id first, so the nested binding searches only inside
    // that include.
    this.includeLivenessGuide = new LayoutLivenessGuideBinding(root.findViewById(R.id.include_liveness_guide));
    this.includeLivenessContent = new LayoutLivenessContentBinding(root.findViewById(R.id.include_liveness_content));
    this.layoutKycTip = new LayoutKycTipBinding(root.findViewById(R.id.layout_kyc_tip));
  }
}
