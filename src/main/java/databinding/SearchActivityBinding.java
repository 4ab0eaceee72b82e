/*
 * Binds the search screen's views and links the search model's three list streams to their
 * RecyclerViews. setViewModel picks a lifecycle owner, then subscribes each LiveData so that every
 * emission replaces the matching adapter's data. No adapter is created here. A list whose adapter
 * is not a BaseQuickAdapter at the moment of an emission ignores that emission.
 */
package databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.briretia.paylater.R;
import com.briretia.paylater.moudle.search.SearchHistoryLayout;
import com.briretia.paylater.moudle.search.SearchModel;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding for layout activity_search. Its variable viewModel feeds the three lists: the
 * suggestions, the hot words and the results each go to the adapter their list holds.
 */
public class SearchActivityBinding extends ViewDataBinding {
  public final EditText search;

  public final ImageView clearBtn;

  public final TextView cancelBtn;

  public final TextView clearHistoryBtn;

  public final TextView rvEmpty;

  public final View rlResult;

  public final NestedScrollView nsvHistoryHot;

  public final RecyclerView rvSuggestions;

  public final LinearLayout clHistory;

  public final LinearLayout llHot;

  public final TextView title;

  public final RecyclerView rvSearchResult;

  public final SearchHistoryLayout flexbox;

  public final RecyclerView emptyHotWords;

  public final LayoutSearchLoadingBinding rootRefreshLayout;

  public SearchActivityBinding(View root) {
    super(root);
    this.search = root.findViewById(R.id.search);
    this.clearBtn = root.findViewById(R.id.clear_btn);
    this.cancelBtn = root.findViewById(R.id.cancel_btn);
    this.clearHistoryBtn = root.findViewById(R.id.clear_history_btn);
    this.rvEmpty = root.findViewById(R.id.rv_empty);
    this.rlResult = root.findViewById(R.id.rl_result);
    this.nsvHistoryHot = root.findViewById(R.id.nsv_history_hot);
    this.rvSuggestions = root.findViewById(R.id.rv_suggestions);
    this.clHistory = root.findViewById(R.id.cl_history);
    this.llHot = root.findViewById(R.id.ll_hot);
    this.title = root.findViewById(R.id.title);
    this.rvSearchResult = root.findViewById(R.id.rv_search_result);
    this.flexbox = root.findViewById(R.id.flexbox);
    this.emptyHotWords = root.findViewById(R.id.empty_hot_words);
    this.rootRefreshLayout = new LayoutSearchLoadingBinding(root.findViewById(R.id.root_refresh_layout));
  }

  public void setViewModel(SearchModel viewModel) {
    // Uses the binding's own lifecycle owner when one is set. Otherwise it casts the root's
    // Context, which throws ClassCastException if that context is not a LifecycleOwner, for
    // instance a plain wrapper context.
    LifecycleOwner owner = getLifecycleOwner() != null ? getLifecycleOwner() : (LifecycleOwner) getRoot().getContext();
    // Each call adds a new observer, so calling setViewModel twice leaves two observers per list,
    // both updating the same adapter.
    bindList(owner, viewModel.getSuggestions(), rvSuggestions);
    bindList(owner, viewModel.getSearchSuggestionsHotList(), emptyHotWords);
    bindList(owner, viewModel.getSearchMerchantBrandRecordListLiveData(), rvSearchResult);
  }

  /**
   * A raw BaseQuickAdapter cast lets one helper serve lists of any element type. The adapter's
   * item type is never checked against T, hence the suppressed warnings.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T> void bindList(LifecycleOwner owner, LiveData<List<T>> data, RecyclerView list) {
    // observe ties the subscription to owner: updates arrive only while it is at least started,
    // and the observer is removed once it is destroyed.
    data.observe(owner, items -> {
      // Checked on each emission, not once at bind time, so an adapter set after setViewModel
      // still gets later updates, and a null adapter fails instanceof. The items are copied into a
      // new ArrayList, so the adapter holds its own list, and a null emission would throw in that
      // copy.
      if (list.getAdapter() instanceof BaseQuickAdapter) {
        ((BaseQuickAdapter) list.getAdapter()).setList(new ArrayList<>(items));
      }
    });
  }
}
