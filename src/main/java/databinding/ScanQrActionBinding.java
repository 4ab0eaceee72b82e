/*
 * Binds the scan screen's action area, which holds three arrangements: photo picking alone, photo
 * plus an active payment code, and photo plus an inactive one. All fields are plain Views found by
 * id in the constructor. inflate builds the layout detached, then adds it to the parent on
 * request.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout scan_qr_action, the scan screen's photo and payment-code buttons. */
public class ScanQrActionBinding extends ViewDataBinding {
  public final View llSelectPhotoOnly;

  /**
   * Container for the photo-plus-active-code arrangement. Its photo part and its code part are
   * bound separately in the next two fields.
   */
  public final View llSelectPhotoAndActiveCode;

  public final View flSelectPhotoAndActiveCodePhoto;

  public final View llSelectPhotoAndActiveCodeCode;

  /**
   * The inactive-code arrangement mirrors the active one with the same three-field shape:
   * container, photo part and code part.
   */
  public final View llSelectPhotoAndInactiveCode;

  public final View flSelectPhotoAndInactiveCodePhoto;

  public final View llSelectPhotoAndInactiveCodeCode;

  public ScanQrActionBinding(View root) {
    super(root);
    this.llSelectPhotoOnly = root.findViewById(R.id.ll_select_photo_only);
    this.llSelectPhotoAndActiveCode = root.findViewById(R.id.ll_select_photo_and_active_code);
    this.flSelectPhotoAndActiveCodePhoto = root.findViewById(R.id.fl_select_photo_and_active_code_photo);
    this.llSelectPhotoAndActiveCodeCode = root.findViewById(R.id.ll_select_photo_and_active_code_code);
    this.llSelectPhotoAndInactiveCode = root.findViewById(R.id.ll_select_photo_and_inactive_code);
    this.flSelectPhotoAndInactiveCodePhoto = root.findViewById(R.id.fl_select_photo_and_inactive_code_photo);
    this.llSelectPhotoAndInactiveCodeCode = root.findViewById(R.id.ll_select_photo_and_inactive_code_code);
  }

  public static ScanQrActionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the returned view is the action layout's root, which the constructor
    // must search.
    View view = inflater.inflate(R.layout.scan_qr_action, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return new ScanQrActionBinding(view);
  }
}
