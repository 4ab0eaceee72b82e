package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;
import com.briretia.core.view.LoadingView;

/** Binding for the included layout layout_search_loading: the overlay and its spinner. */
public class LayoutSearchLoadingBinding extends ViewDataBinding {
  public final LoadingView refreshView;

  public LayoutSearchLoadingBinding(View root) {
    super(root);
    this.refreshView = root.findViewById(R.id.refresh_view);
  }
}
