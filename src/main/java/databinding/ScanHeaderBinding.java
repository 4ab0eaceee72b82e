/*
 * Binds the scan header's title, subtitle and icon. It also provides a static inflate that creates
 * the header layout and wraps it. Building from an existing view and inflating both end in the
 * same constructor lookups.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout scan_header, the scan screen's header. */
public class ScanHeaderBinding extends ViewDataBinding {
  public final TextView qrHeaderTitle;

  public final TextView qrHeaderSubtitle;

  public final ImageView qrHeaderIcon;

  public ScanHeaderBinding(View root) {
    super(root);
    this.qrHeaderTitle = root.findViewById(R.id.qr_header_title);
    this.qrHeaderSubtitle = root.findViewById(R.id.qr_header_subtitle);
    this.qrHeaderIcon = root.findViewById(R.id.qr_header_icon);
  }

  public static ScanHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the header itself. Attaching happens afterward
    // through addView, and only when asked.
    View view = inflater.inflate(R.layout.scan_header, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return new ScanHeaderBinding(view);
  }
}
