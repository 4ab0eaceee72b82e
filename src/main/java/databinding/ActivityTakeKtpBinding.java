package databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;
import com.briretia.core.view.TitleBar;
import com.briretia.paylater.R;

/** Binding for layout activity_take_ktp: the KTP capture screen (TakeKtpActivity). */
public class ActivityTakeKtpBinding extends ViewDataBinding {
  public final TitleBar toolbar;

  public ActivityTakeKtpBinding(View root) {
    super(root);
    this.toolbar = root.findViewById(R.id.toolbar);
  }
}
