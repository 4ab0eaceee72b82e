/*
 * Collects the style-one ID camera screen's views in one constructor pass. These are the camera
 * preview with its frame and center background, front and back photo cards, help and compliance
 * texts, the capture bar with its shutter, a confirm text, and a bottom tip row. The ID-type row
 * is a nested LayoutOcrIdTypeColumnBinding, the same row binding the style-two camera uses.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.widget.VisibleObserveableImageButton;
import com.briretia.paylater.R;

import io.fotoapparat.view.CameraView;

/** Binding for layout verify_identity_fragment: the style-one ID camera, the front/back photo cards, shutter and confirm. */
public class VerifyIdentityBinding extends ViewDataBinding {
  public final LayoutOcrIdTypeColumnBinding layoutIdTypeColumn;
  /**
   * Fotoapparat's CameraView. The view at camera_view must be that class, or findViewById's cast
   * throws ClassCastException.
   */
  public final CameraView cameraView;
  public final View cameraFrame;
  public final ImageView ivCenterBg;
  /**
   * Front card views: frontCard, the preview ivFront, a mask, a loading progress bar, a done icon,
   * a retake text and a select-photo text. The back card fields mirror them one for one.
   */
  public final FrameLayout frontCard;
  public final ImageView ivFront;
  public final View frontMask;
  public final ProgressBar frontLoading;
  public final ImageView frontDone;
  public final TextView btnRetakeForFront;
  public final TextView tvSelectPhoto;
  public final FrameLayout backCard;
  public final ImageView ivBack;
  public final View backMask;
  public final ProgressBar backLoading;
  public final ImageView backDone;
  public final TextView btnRetakeForBack;
  public final TextView tvSelectPhotoBackSide;
  public final TextView tvQa;
  public final TextView tvCompliance;
  public final FrameLayout layoutCapture;
  /**
   * Declared as VisibleObserveableImageButton, so the view at iv_camera_btn must be that class, or
   * findViewById's cast throws ClassCastException here.
   */
  public final VisibleObserveableImageButton ivCameraBtn;
  public final TextView btnConfirmOcr;
  public final LinearLayout llButtomTip;

  public VerifyIdentityBinding(View root) {
    super(root);
    // The row's root is looked up first and passed on, so the nested binding searches for its
    // texts only inside that row. A missing row makes that nested constructor fail.
    this.layoutIdTypeColumn = new LayoutOcrIdTypeColumnBinding(root.findViewById(R.id.layout_id_type_column));
    this.cameraView = root.findViewById(R.id.camera_view);
    this.cameraFrame = root.findViewById(R.id.camera_frame);
    this.ivCenterBg = root.findViewById(R.id.iv_center_bg);
    this.frontCard = root.findViewById(R.id.front_card);
    this.ivFront = root.findViewById(R.id.iv_front);
    this.frontMask = root.findViewById(R.id.front_mask);
    this.frontLoading = root.findViewById(R.id.front_loading);
    this.frontDone = root.findViewById(R.id.front_done);
    this.btnRetakeForFront = root.findViewById(R.id.btn_retake_for_front);
    this.tvSelectPhoto = root.findViewById(R.id.tv_select_photo);
    this.backCard = root.findViewById(R.id.back_card);
    this.ivBack = root.findViewById(R.id.iv_back);
    this.backMask = root.findViewById(R.id.back_mask);
    this.backLoading = root.findViewById(R.id.back_loading);
    this.backDone = root.findViewById(R.id.back_done);
    this.btnRetakeForBack = root.findViewById(R.id.btn_retake_for_back);
    this.tvSelectPhotoBackSide = root.findViewById(R.id.tv_select_photo_back_side);
    this.tvQa = root.findViewById(R.id.tv_qa);
    this.tvCompliance = root.findViewById(R.id.tv_compliance);
    this.layoutCapture = root.findViewById(R.id.layout_capture);
    this.ivCameraBtn = root.findViewById(R.id.iv_camera_btn);
    this.btnConfirmOcr = root.findViewById(R.id.btn_confirm_ocr);
    this.llButtomTip = root.findViewById(R.id.ll_buttom_tip);
  }
}
