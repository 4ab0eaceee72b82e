package com.briretia.flowenginelib

/**
 * A flow's stored state: its [pages] in order (each a node code and the route that opens it), the
 * index of the page reached last, and the flow's own data as JSON ([dataJson]) of the class [dataType].
 */
data class FlowDataWrapper(
    val pages: List<FlowPage>,
    val currentIndex: Int = -1,
    val dataJson: String? = null,
    val dataType: String? = null,
) {
    /**
     * One page of a flow: [pageId] is the node code the backend names it by, [path] its route, and
     * [webUrl] the web page a web step loads.
     */
    data class FlowPage(val pageId: String, val path: String, val webUrl: String? = null)
}
