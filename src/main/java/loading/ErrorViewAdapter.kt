/*
 * Supplies the view LoadingHelper shows in its error state, built from layout_error_view with no
 * data bound.
 */
package loading

import android.view.LayoutInflater
import android.view.ViewGroup
import com.briretia.commonbiz.R
import com.dylanc.loadinghelper.LoadingHelper

/**
 * The view LoadingHelper shows for ViewType.ERROR.
 */
class ErrorViewAdapter : LoadingHelper.Adapter<LoadingHelper.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        LoadingHelper.ViewHolder(inflater.inflate(R.layout.layout_error_view, parent, false))

    /**
     * Left empty because the layout takes no data, so a reused holder needs no refresh.
     */
    override fun onBindViewHolder(holder: LoadingHelper.ViewHolder) {
    }
}
