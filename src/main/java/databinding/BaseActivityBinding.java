package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.briretia.payment.R;

/** Binding for layout base_activity: the add-payment-method screens' title bar and the area their form goes in. */
public class BaseActivityBinding extends ViewDataBinding {
  public final Toolbar toolbar;
  public final FrameLayout contentContainer;

  public BaseActivityBinding(View root) {
    super(root);
    this.toolbar = root.findViewById(R.id.toolbar);
    this.contentContainer = root.findViewById(R.id.content_container);
  }
}
