package databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.briretia.payment.R;

/** Binding for layout fragment_link_bank_transition: the link / unlink wait page's title bar and close button. */
public class FragmentLinkBankTransitionBinding extends ViewDataBinding {
  public final Toolbar toolbar;
  public final ImageView closeButton;

  public FragmentLinkBankTransitionBinding(View root) {
    super(root);
    this.toolbar = root.findViewById(R.id.toolbar);
    this.closeButton = root.findViewById(R.id.close_button);
  }
}
