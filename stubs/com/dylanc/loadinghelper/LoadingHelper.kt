/*
 * Stand-in for LoadingHelper (com.dylanc:loadinghelper), which the registry does not serve: the
 * app registers one adapter per view type (loading, error, empty) in a default pool; an adapter
 * creates and binds the view shown for its type.
 */
package com.dylanc.loadinghelper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

enum class ViewType { TITLE, LOADING, CONTENT, ERROR, EMPTY }

class LoadingHelper {
    abstract class Adapter<VH : ViewHolder> {
        abstract fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH

        abstract fun onBindViewHolder(holder: VH)
    }

    open class ViewHolder(val rootView: View)

    class AdapterPool {
        private val adapters = HashMap<Any, Adapter<*>>()

        fun register(viewType: Any, adapter: Adapter<*>) {
            adapters[viewType] = adapter
        }
    }

    companion object {
        val defaultAdapterPool = AdapterPool()

        fun setDefaultAdapterPool(block: AdapterPool.() -> Unit) {
            defaultAdapterPool.block()
        }
    }
}
