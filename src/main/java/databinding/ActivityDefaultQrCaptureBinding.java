/*
 * Holds the views of the QR scanning screen, each found by id once when the binding is built. The
 * toolbar, header and action group use the scan module's own widget types. barcodeView is only a
 * FrameLayout container, and viewfinderView and clQrGetHelp are plain Views, so this binding sets
 * none of their contents.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;
import com.briretia.paylater.moudle.scan.newScan.widget.HeaderGroup;
import com.briretia.paylater.moudle.scan.newScan.widget.QrActionGroup;
import com.briretia.paylater.moudle.scan.newScan.widget.ScanToolbar;

/** Binding for layout activity_default_qr_capture, the QR scan screen. */
public class ActivityDefaultQrCaptureBinding extends ViewDataBinding {
  public final FrameLayout barcodeView;

  public final View viewfinderView;

  public final ScanToolbar toolbarContainer;

  public final HeaderGroup header;

  public final View clQrGetHelp;

  public final QrActionGroup actionGroup;

  public ActivityDefaultQrCaptureBinding(View root) {
    super(root);
    this.barcodeView = root.findViewById(R.id.barcode_view);
    this.viewfinderView = root.findViewById(R.id.viewfinder_view);
    this.toolbarContainer = root.findViewById(R.id.toolbar_container);
    this.header = root.findViewById(R.id.header);
    this.clQrGetHelp = root.findViewById(R.id.cl_qr_get_help);
    this.actionGroup = root.findViewById(R.id.action_group);
  }
}
