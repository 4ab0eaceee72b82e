package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_kyc_tip: a tip line, its icon and text. */
public class LayoutKycTipBinding extends ViewDataBinding {
  public final ImageView ivTip;

  public final TextView tvTip;

  public LayoutKycTipBinding(View root) {
    super(root);
    this.ivTip = root.findViewById(R.id.iv_tip);
    this.tvTip = root.findViewById(R.id.tv_tip);
  }
}
