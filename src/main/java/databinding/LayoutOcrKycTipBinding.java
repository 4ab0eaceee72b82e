package databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_ocr_kyc_tip: the regulator's mark under the OCR camera. */
public class LayoutOcrKycTipBinding extends ViewDataBinding {
  public final ImageView ivKycTip;

  public LayoutOcrKycTipBinding(View root) {
    super(root);
    this.ivKycTip = root.findViewById(R.id.iv_kyc_tip);
  }
}
