package flowengine

import android.app.Activity
import android.content.Context
import com.blankj.utilcode.util.ActivityUtils
import com.briretia.flowenginelib.FlowDataWrapper
import com.briretia.flowenginelib.FlowDataWrapper.FlowPage
import com.google.gson.Gson
import flowstorage.FlowDataStorage
import java.util.UUID

/**
 * A page's handle on the multi-page flow it belongs to (the KYC credit application). The flow is
 * found by [flowId] (the page's `flow_data_key` extra) in [dataStorage]; the page itself by its
 * `flow_engine_page_id` extra. [navigate] opens the page after the current one through
 * [repository]; the flow's data of type [D] is read and replaced with [getData] / [setData].
 */
class FlowEngine<D : Any>(
    private val context: Context,
    private val flowId: String,
    private val repository: PageNavigator,
    private val dataStorage: FlowDataStorage,
) {
    private fun wrapper(): FlowDataWrapper? = dataStorage.loadFlowData(flowId)

    /** The flow's data; after the process was restarted, read back from [dataStorage]. */
    @Suppress("UNCHECKED_CAST")
    fun getData(): D? = (DATA[flowId] ?: wrapper()?.run { dataType?.let { Gson().fromJson(dataJson, Class.forName(it)) } }
        ?.also { DATA[flowId] = it }) as D?

    fun setData(data: D) {
        DATA[flowId] = data
        wrapper()?.let { dataStorage.saveFlowData(flowId, it.copy(dataJson = Gson().toJson(data), dataType = data.javaClass.name)) }
    }

    fun getTotalCount(): Int = wrapper()?.pages?.size ?: 0

    /** The index of the page this engine's screen shows (by its page id), else the page reached last; -1 before the first. */
    fun getCurrentIndex(): Int {
        val flow = wrapper() ?: return -1
        val pageId = (context as? Activity)?.intent?.getStringExtra(KEY_PAGE_ID)
        return flow.pages.indexOfFirst { it.pageId == pageId }.takeIf { it >= 0 } ?: flow.currentIndex
    }

    /** The step number shown to the user, from 1. */
    fun getCurrentStep(): Int = getCurrentIndex() + 1

    fun getCurrentPage(): FlowPage? = wrapper()?.pages?.getOrNull(getCurrentIndex())

    /** Opens the page after the current one; false when the current page was the last. */
    fun navigate(): Boolean = open(getCurrentIndex() + 1)

    /** Opens the flow's page [pageId] (a node code); false when the flow has no such page. */
    fun navigate(pageId: String): Boolean = open(wrapper()?.pages?.indexOfFirst { it.pageId == pageId } ?: -1)

    private fun open(index: Int): Boolean {
        val flow = wrapper() ?: return false
        val page = flow.pages.getOrNull(index) ?: return false
        dataStorage.saveFlowData(flowId, flow.copy(currentIndex = index))
        val activity = context as? Activity ?: ActivityUtils.getTopActivity() ?: return false
        // The flow's first page gets a back point below it, which the flow returns through.
        repository.navigate(activity, page.path, flowId, page.pageId, index == 0)
        return true
    }

    companion object {
        const val KEY_FLOW_ID = "flow_data_key"
        const val KEY_PAGE_ID = "flow_engine_page_id"

        /** The flows' data objects in this process, by flow id. */
        private val DATA = HashMap<String, Any>()

        /**
         * Starts a flow of [pages] from [activity]: stores it under a new flow id and opens its
         * first page. Returns the flow id.
         */
        fun <D : Any> start(
            activity: Activity,
            pages: List<FlowPage>,
            data: D,
            repository: PageNavigator,
            dataStorage: FlowDataStorage,
        ): String {
            val flowId = UUID.randomUUID().toString()
            dataStorage.saveFlowData(flowId, FlowDataWrapper(pages))
            FlowEngine<D>(activity, flowId, repository, dataStorage).apply { setData(data) }.navigate()
            return flowId
        }
    }
}
