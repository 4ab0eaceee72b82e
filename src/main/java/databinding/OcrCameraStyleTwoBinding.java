/*
 * Collects every view of the second-style OCR camera screen in one constructor pass. These are the
 * camera preview and its mask, a status icon, parallel photo cards for the front and back of the
 * ID, the compliance text, and two bottom bars: one holds the shutter, the other holds the next
 * button. Two included layouts, the ID-type row and the KYC tip, are wrapped in their own bindings
 * rather than flattened into fields here.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.widget.VisibleObserveableImageButton;
import com.briretia.paylater.R;
import com.briretia.paylater.moudle.credit.ui.camera.CameraViewMask;

import io.fotoapparat.view.CameraView;

/** Binding for layout fragment_ocr_camera_style_two: the OCR camera, the front/back photo cards, take and next. */
public class OcrCameraStyleTwoBinding extends ViewDataBinding {
  /**
   * A nested binding for the ID-type row. Its name text and change text are reached through it,
   * not directly from this class.
   */
  public final LayoutOcrIdTypeColumnBinding layoutIdTypeColumn;
  /**
   * CameraView from the Fotoapparat library. Like every typed field here, the view at this id must
   * be that class, or findViewById's cast throws ClassCastException.
   */
  public final CameraView cameraView;
  public final CameraViewMask maskView;
  public final View confirmStateMask;
  public final ImageView ivCameraStatus;
  /**
   * Front card views: layoutFront, the preview ivFront, an uploading mask with its progress bar, a
   * done icon, a retake text and the tvFront label. The back fields below mirror them one for one.
   */
  public final FrameLayout layoutFront;
  public final ImageView ivFront;
  public final View frontUploadingMask;
  public final ProgressBar pbFrontUploading;
  public final ImageView ivFrontDone;
  public final TextView btnRetakeForFront;
  public final TextView tvFront;
  public final FrameLayout layoutBack;
  public final ImageView ivBack;
  public final View backUploadingMask;
  public final ProgressBar pbBackUploading;
  public final ImageView ivBackDone;
  public final TextView btnRetakeForBack;
  public final TextView tvBack;
  public final View dashLine;
  public final LayoutOcrKycTipBinding layoutKycTip;
  public final TextView tvCompliance;
  public final FrameLayout clCameraTake;
  /**
   * Declared as VisibleObserveableImageButton rather than a plain ImageButton, so the layout must
   * declare that exact class at btn_take_photo, or the assignment fails with ClassCastException.
   */
  public final VisibleObserveableImageButton btnTakePhoto;
  public final FrameLayout clConfirm;
  public final TextView btnNext;

  public OcrCameraStyleTwoBinding(View root) {
    super(root);
    // The included row's root is found first and handed to LayoutOcrIdTypeColumnBinding, which
    // looks up its two texts only inside that row.
    this.layoutIdTypeColumn = new LayoutOcrIdTypeColumnBinding(root.findViewById(R.id.layout_id_type_column));
    this.cameraView = root.findViewById(R.id.camera_view);
    this.maskView = root.findViewById(R.id.mask_view);
    this.confirmStateMask = root.findViewById(R.id.confirm_state_mask);
    this.ivCameraStatus = root.findViewById(R.id.iv_camera_status);
    this.layoutFront = root.findViewById(R.id.layout_front);
    this.ivFront = root.findViewById(R.id.iv_front);
    this.frontUploadingMask = root.findViewById(R.id.front_uploading_mask);
    this.pbFrontUploading = root.findViewById(R.id.pb_front_uploading);
    this.ivFrontDone = root.findViewById(R.id.iv_front_done);
    this.btnRetakeForFront = root.findViewById(R.id.btn_retake_for_front);
    this.tvFront = root.findViewById(R.id.tv_front);
    this.layoutBack = root.findViewById(R.id.layout_back);
    this.ivBack = root.findViewById(R.id.iv_back);
    this.backUploadingMask = root.findViewById(R.id.back_uploading_mask);
    this.pbBackUploading = root.findViewById(R.id.pb_back_uploading);
    this.ivBackDone = root.findViewById(R.id.iv_back_done);
    this.btnRetakeForBack = root.findViewById(R.id.btn_retake_for_back);
    this.tvBack = root.findViewById(R.id.tv_back);
    this.dashLine = root.findViewById(R.id.dash_line);
    // Same pattern for the KYC tip include: its image is reachable only as layoutKycTip.ivKycTip.
    this.layoutKycTip = new LayoutOcrKycTipBinding(root.findViewById(R.id.layout_kyc_tip));
    this.tvCompliance = root.findViewById(R.id.tv_compliance);
    this.clCameraTake = root.findViewById(R.id.cl_camera_take);
    this.btnTakePhoto = root.findViewById(R.id.btn_take_photo);
    this.clConfirm = root.findViewById(R.id.cl_confirm);
    this.btnNext = root.findViewById(R.id.btn_next);
  }
}
