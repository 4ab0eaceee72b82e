/*
 * Binds the camera page of the ID step. It has the ID-type column, a preview frame, and front and
 * back photo cards with take and done overlays, hints, retake buttons and labels. It also has a
 * divider, a tip block, the shutter area, and the confirm area with its next button. Only the
 * ID-type column and the tip block are nested bindings; every other view is found directly under
 * the root.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.widget.VisibleObserveableImageButton;
import com.briretia.paylater.R;

/** Binding for layout fragment_ocr_iqa_camera: the IQA scanner's preview, the front/back photo cards, shutter and next. */
public class FragmentOcrIqaCameraBinding extends ViewDataBinding {
  public final LayoutOcrIdTypeColumnBinding layoutIdTypeColumn;
  /**
   * No camera view is bound here, unlike the one-screen capture binding; the preview area is only
   * this FrameLayout.
   */
  public final FrameLayout ffCameraPreview;
  /**
   * Only the front card has a bound container and badge. The back side binds its image, overlays,
   * hint, retake button and label, but no container or badge, so code treating both sides alike
   * cannot reach those two for the back.
   */
  public final FrameLayout frontPhotoContainer;
  public final ImageView ivFront;
  public final View frontTakeOverlay;
  public final TextView frontTakeHint;
  public final ImageView frontDoneOverlay;
  public final TextView btnRetakeForFront;
  public final TextView frontLabel;
  public final FrameLayout frontBadge;
  public final ImageView ivBack;
  public final View backTakeOverlay;
  public final TextView backTakeHint;
  public final ImageView backDoneOverlay;
  public final TextView btnRetakeForBack;
  public final TextView backLabel;
  public final View dashLine;
  public final LayoutOcrKycTipBinding layoutKycTip;
  public final FrameLayout clCameraTake;
  /**
   * btnTakePhoto is a VisibleObserveableImageButton, as in the one-screen capture binding, so its
   * id must map to that class or the assignment throws ClassCastException.
   */
  public final VisibleObserveableImageButton btnTakePhoto;
  public final FrameLayout clConfirm;
  public final TextView btnNext;

  /**
   * Every lookup happens here, once. The fields are final, so views later added or replaced under
   * the root are not picked up.
   */
  public FragmentOcrIqaCameraBinding(View root) {
    super(root);
    this.layoutIdTypeColumn = new LayoutOcrIdTypeColumnBinding(root.findViewById(R.id.layout_id_type_column));
    this.ffCameraPreview = root.findViewById(R.id.ff_camera_preview);
    this.frontPhotoContainer = root.findViewById(R.id.front_photo_container);
    this.ivFront = root.findViewById(R.id.iv_front);
    this.frontTakeOverlay = root.findViewById(R.id.front_take_overlay);
    this.frontTakeHint = root.findViewById(R.id.front_take_hint);
    this.frontDoneOverlay = root.findViewById(R.id.front_done_overlay);
    this.btnRetakeForFront = root.findViewById(R.id.btn_retake_for_front);
    this.frontLabel = root.findViewById(R.id.front_label);
    this.frontBadge = root.findViewById(R.id.front_badge);
    this.ivBack = root.findViewById(R.id.iv_back);
    this.backTakeOverlay = root.findViewById(R.id.back_take_overlay);
    this.backTakeHint = root.findViewById(R.id.back_take_hint);
    this.backDoneOverlay = root.findViewById(R.id.back_done_overlay);
    this.btnRetakeForBack = root.findViewById(R.id.btn_retake_for_back);
    this.backLabel = root.findViewById(R.id.back_label);
    this.dashLine = root.findViewById(R.id.dash_line);
    this.layoutKycTip = new LayoutOcrKycTipBinding(root.findViewById(R.id.layout_kyc_tip));
    this.clCameraTake = root.findViewById(R.id.cl_camera_take);
    this.btnTakePhoto = root.findViewById(R.id.btn_take_photo);
    this.clConfirm = root.findViewById(R.id.cl_confirm);
    this.btnNext = root.findViewById(R.id.btn_next);
  }
}
