/*
 * Views are found once by id under the root in the constructor and kept in final fields. Only the
 * ID-type column is wrapped in a nested binding, built from its include's root. The two variables,
 * kyc and viewModel, are plain fields that stay null until their setters run, and setting them
 * changes no view.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.core.view.TitleBar;
import com.briretia.core.widget.VisibleObserveableImageButton;
import com.briretia.paylater.R;
import com.briretia.paylater.moudle.kyc.ocr.VerifyIdentityActivity;
import com.briretia.paylater.moudle.kyc.ocr.VerifyIdentityViewModel;

import io.fotoapparat.view.CameraView;

/**
 * Binding for layout activity_verify_identity: the one-screen ID capture (camera, front/back
 * photo cards with their upload and done marks, take and next, the landing page's container),
 * with its variables kyc (the screen) and viewModel.
 */
public class ActivityVerifyIdentityBinding extends ViewDataBinding {
  public final TitleBar toolBar;
  public final ScrollView svContent;
  public final TextView tvQa;
  /**
   * The column's own views are searched for under the include root found by layout_id_type_column,
   * not across the whole screen.
   */
  public final LayoutOcrIdTypeColumnBinding layoutIdTypeColumn;
  public final FrameLayout clCameraFrame;
  /**
   * cameraView is the fotoapparat CameraView; its id must resolve to that class or the implicit
   * cast on assignment throws ClassCastException.
   */
  public final CameraView cameraView;
  public final View viewCropArea;
  public final ImageView ivStatus;
  /**
   * The front and back cards mirror each other with seven views per side: a FrameLayout, an
   * ImageView, an uploading mask, a ProgressBar, a done ImageView, a retake TextView and a label.
   * Their ids differ only in front versus back.
   */
  public final FrameLayout frontCardLayout;
  public final ImageView ivFront;
  public final View frontUploadingMask;
  public final ProgressBar frontUploadingView;
  public final ImageView frontDoneView;
  public final TextView btnRetakeForFront;
  public final TextView tvFrontLabel;
  public final FrameLayout backCardLayout;
  public final ImageView ivBack;
  public final View backUploadingMask;
  public final ProgressBar backUploadingView;
  public final ImageView backDoneView;
  public final TextView btnRetakeForBack;
  public final TextView tvBackLabel;
  public final VisibleObserveableImageButton btnTakePhoto;
  public final TextView btnNext;
  public final FrameLayout fragmentContainer;
  public final LinearLayout llButtomTip;

  /**
   * Both variables are null from construction until setKyc and setViewModel run; the getters
   * return whatever was last stored.
   */
  private VerifyIdentityActivity kyc;
  private VerifyIdentityViewModel viewModel;

  public ActivityVerifyIdentityBinding(View root) {
    super(root);
    this.toolBar = root.findViewById(R.id.tool_bar);
    this.svContent = root.findViewById(R.id.sv_content);
    this.tvQa = root.findViewById(R.id.tv_qa);
    this.layoutIdTypeColumn = new LayoutOcrIdTypeColumnBinding(root.findViewById(R.id.layout_id_type_column));
    this.clCameraFrame = root.findViewById(R.id.cl_camera_frame);
    this.cameraView = root.findViewById(R.id.camera_view);
    this.viewCropArea = root.findViewById(R.id.view_crop_area);
    this.ivStatus = root.findViewById(R.id.iv_status);
    this.frontCardLayout = root.findViewById(R.id.front_card_layout);
    this.ivFront = root.findViewById(R.id.iv_front);
    this.frontUploadingMask = root.findViewById(R.id.front_uploading_mask);
    this.frontUploadingView = root.findViewById(R.id.front_uploading_view);
    this.frontDoneView = root.findViewById(R.id.front_done_view);
    this.btnRetakeForFront = root.findViewById(R.id.btn_retake_for_front);
    this.tvFrontLabel = root.findViewById(R.id.tv_front_label);
    this.backCardLayout = root.findViewById(R.id.back_card_layout);
    this.ivBack = root.findViewById(R.id.iv_back);
    this.backUploadingMask = root.findViewById(R.id.back_uploading_mask);
    this.backUploadingView = root.findViewById(R.id.back_uploading_view);
    this.backDoneView = root.findViewById(R.id.back_done_view);
    this.btnRetakeForBack = root.findViewById(R.id.btn_retake_for_back);
    this.tvBackLabel = root.findViewById(R.id.tv_back_label);
    this.btnTakePhoto = root.findViewById(R.id.btn_take_photo);
    this.btnNext = root.findViewById(R.id.btn_next);
    this.fragmentContainer = root.findViewById(R.id.fragment_container);
    this.llButtomTip = root.findViewById(R.id.ll_buttom_tip);
  }

  public VerifyIdentityActivity getKyc() {
    return kyc;
  }

  /**
   * Only stores the reference; no view is rebound and no listener is registered, so anything the
   * layout should show from kyc must be pushed to the views by the caller.
   */
  public void setKyc(VerifyIdentityActivity kyc) {
    this.kyc = kyc;
  }

  public VerifyIdentityViewModel getViewModel() {
    return viewModel;
  }

  /**
   * Same as setKyc: a plain store with no view update.
   */
  public void setViewModel(VerifyIdentityViewModel viewModel) {
    this.viewModel = viewModel;
  }
}
