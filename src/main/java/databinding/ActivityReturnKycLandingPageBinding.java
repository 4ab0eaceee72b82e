/*
 * Finds the back title bar and the additional-verification block under the given root at
 * construction. The block is typed as a plain View, so without a cast only View methods are
 * reachable on it.
 */
package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_return_kyc_landing_page: the back title and the additional-verification entry. */
public class ActivityReturnKycLandingPageBinding extends ViewDataBinding {
  public final TitleBar backTitle;

  public final View clAdditionalVerification;

  public ActivityReturnKycLandingPageBinding(View root) {
    super(root);
    this.backTitle = root.findViewById(R.id.back_title);
    this.clAdditionalVerification = root.findViewById(R.id.cl_additional_verification);
  }
}
