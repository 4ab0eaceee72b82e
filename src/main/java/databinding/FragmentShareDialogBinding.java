package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.briretia.paylater.R;

/** Binding for layout fragment_share_dialog: the share sheet's grid of channels. */
public class FragmentShareDialogBinding extends ViewDataBinding {
  public final RecyclerView recyclerView;

  public FragmentShareDialogBinding(View root) {
    super(root);
    this.recyclerView = root.findViewById(R.id.recycler_view);
  }
}
