/*
 * Binds the camera screen: the preview CameraView and the flash, switch-camera, mask and shutter
 * ImageViews. All are found once under the given root, and a viewModel slot is added.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import androidx.databinding.ViewDataBinding;
import com.briretia.moudle.credit.viewmodel.KtpViewModel;
import com.briretia.paylater.R;
import io.fotoapparat.view.CameraView;

/** Binding for layout fragment_camera_base: the KTP/selfie camera; its variable viewModel is the capture view model. */
public class FragmentCameraBaseBinding extends ViewDataBinding {
  public final CameraView cameraView;

  public final ImageView ivFlash;

  public final ImageView ivSwitchCamera;

  public final ImageView ivMask;

  public final ImageView ivTakePicture;

  /**
   * viewModel is null until setViewModel is called. The setter only stores the reference, and
   * nothing in this class reads it to update views.
   */
  private KtpViewModel viewModel;

  public FragmentCameraBaseBinding(View root) {
    super(root);
    this.cameraView = root.findViewById(R.id.camera_view);
    this.ivFlash = root.findViewById(R.id.iv_flash);
    this.ivSwitchCamera = root.findViewById(R.id.iv_switch_camera);
    this.ivMask = root.findViewById(R.id.iv_mask);
    this.ivTakePicture = root.findViewById(R.id.iv_take_picture);
  }

  public KtpViewModel getViewModel() {
    return viewModel;
  }

  public void setViewModel(KtpViewModel viewModel) {
    this.viewModel = viewModel;
  }
}
