package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_ocr_id_type_column: the ID type shown on the OCR camera and its change link. */
public class LayoutOcrIdTypeColumnBinding extends ViewDataBinding {
  public final TextView tvIdTypeName;

  public final TextView tvChangeIdType;

  public LayoutOcrIdTypeColumnBinding(View root) {
    super(root);
    this.tvIdTypeName = root.findViewById(R.id.tv_id_type_name);
    this.tvChangeIdType = root.findViewById(R.id.tv_change_id_type);
  }
}
