/*
 * Holds every view of one photo card on the OCR gallery page, each found by id under the card's
 * own root in the constructor. The card combines an upload area (photo, mask, progress bar, upload
 * icon and hint) with a done area (check icon, label and retake text). Since one binding covers
 * one card, a page showing two sides needs one instance per side.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_ocr_gallery_photo: one side's card on the OCR gallery page (pick, uploading, done, retake). */
public class LayoutOcrGalleryPhotoBinding extends ViewDataBinding {
  public final FrameLayout layoutUpload;
  public final ImageView ivPhoto;
  public final View viewMask;
  public final ProgressBar progressBar;
  public final ImageView ivUpload;
  public final TextView tvUploadHint;
  public final LinearLayout layoutDone;
  public final ImageView ivDone;
  public final TextView tvPhotoLabel;
  public final TextView btnRetake;

  /**
   * Each lookup is scoped to this card's root, so two cards built from the same layout can reuse
   * the same ids without clashing.
   */
  public LayoutOcrGalleryPhotoBinding(View root) {
    super(root);
    this.layoutUpload = root.findViewById(R.id.layout_upload);
    this.ivPhoto = root.findViewById(R.id.iv_photo);
    this.viewMask = root.findViewById(R.id.view_mask);
    this.progressBar = root.findViewById(R.id.progress_bar);
    this.ivUpload = root.findViewById(R.id.iv_upload);
    this.tvUploadHint = root.findViewById(R.id.tv_upload_hint);
    this.layoutDone = root.findViewById(R.id.layout_done);
    this.ivDone = root.findViewById(R.id.iv_done);
    this.tvPhotoLabel = root.findViewById(R.id.tv_photo_label);
    this.btnRetake = root.findViewById(R.id.btn_retake);
  }
}
