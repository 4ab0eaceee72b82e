package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;
import com.briretia.paylater.moudle.search.SearchLoadingView;

/** Binding for the included layout layout_search_loading: the overlay and its spinner. */
public class LayoutSearchLoadingBinding extends ViewDataBinding {
  public final SearchLoadingView refreshView;

  public LayoutSearchLoadingBinding(View root) {
    super(root);
    this.refreshView = root.findViewById(R.id.refresh_view);
  }
}
