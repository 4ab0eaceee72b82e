package databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.briretia.commonbiz.R;

/** Binding for layout layout_campaign_popup: the campaign image, its close button and two button images. */
public class CampaignPopupBinding extends ViewDataBinding {
  public final ImageView ivDialogClose;
  public final ImageView image;
  public final ImageView ivBtn1;
  public final ImageView ivBtn2;

  public CampaignPopupBinding(View root) {
    super(root);
    ivDialogClose = root.findViewById(R.id.iv_dialog_close);
    image = root.findViewById(R.id.image);
    ivBtn1 = root.findViewById(R.id.iv_btn1);
    ivBtn2 = root.findViewById(R.id.iv_btn2);
  }
}
