/*
 * Holds the KTP check page's message text and photo view, each found once by id in the
 * constructor, so callers can change the message and show the image without searching the view
 * tree again.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import com.briretia.paylater.R;

/** Binding for layout fragment_ktp_detect: the KTP photo check (face, upload). */
public class KtpDetectBinding extends ViewDataBinding {
  public final TextView tvMessage;

  public final ImageView ivPhoto;

  public KtpDetectBinding(View root) {
    super(root);
    this.tvMessage = root.findViewById(R.id.tv_message);
    this.ivPhoto = root.findViewById(R.id.iv_photo);
  }
}
