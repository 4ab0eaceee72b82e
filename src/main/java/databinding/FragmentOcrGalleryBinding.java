/*
 * Binds the gallery page of the ID step: the ID-type column, front and back photo pickers, a
 * divider, a tip block, compliance text and a next button. Four of these are nested bindings, each
 * built from its include's root.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout fragment_ocr_gallery: the ID type, the front and back photo cards to pick, tip, compliance and next. */
public class FragmentOcrGalleryBinding extends ViewDataBinding {
  public final LayoutOcrIdTypeColumnBinding layoutIdTypeColumn;
  public final LayoutOcrGalleryPhotoBinding includeFront;
  public final LayoutOcrGalleryPhotoBinding includeBack;
  public final View dashLine;
  public final LayoutOcrKycTipBinding layoutKycTip;
  public final TextView tvCompliance;
  public final TextView btnNext;

  public FragmentOcrGalleryBinding(View root) {
    super(root);
    this.layoutIdTypeColumn = new LayoutOcrIdTypeColumnBinding(root.findViewById(R.id.layout_id_type_column));
    // includeFront and includeBack use the same binding class. Finding each include by its own id
    // first keeps their inner views apart, because a root-wide search for a shared inner id
    // returns only the first match.
    this.includeFront = new LayoutOcrGalleryPhotoBinding(root.findViewById(R.id.include_front));
    this.includeBack = new LayoutOcrGalleryPhotoBinding(root.findViewById(R.id.include_back));
    this.dashLine = root.findViewById(R.id.dash_line);
    this.layoutKycTip = new LayoutOcrKycTipBinding(root.findViewById(R.id.layout_kyc_tip));
    this.tvCompliance = root.findViewById(R.id.tv_compliance);
    this.btnNext = root.findViewById(R.id.btn_next);
  }
}
