package beldenix

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.briretia.core.bridge.bean.NodeType
import com.briretia.core.bridge.bean.RouterType

data class Page(
    var name: String,
    val nodeType: NodeType,
    var path: String,
    val shouldCountInProgress: Boolean = true,
    var switchProcessNames: List<String> = arrayListOf(),
    var switchProcessMap: Map<String, List<Page>> = linkedMapOf(),
    var extraBundle: Bundle? = null,
    val routerType: RouterType = RouterType.Native,
    var webUrl: String? = null,
    val pageTitle: String = "",
    val uiStyle: String? = null
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Page> {
        /**
         * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on
         * one side without the other misaligns every later read.
         */
        override fun createFromParcel(parcel: Parcel): Page = Page(
            name = parcel.readString()!!,
            nodeType = NodeType.valueOf(parcel.readString()!!),
            path = parcel.readString()!!,
            shouldCountInProgress = parcel.readInt() != 0,
            switchProcessNames = parcel.createStringArrayList()!!,
            switchProcessMap = parcel.readInt().let { size ->
                LinkedHashMap<String, List<Page>>(size).apply {
                    // Each entry is key, page count, then that many pages, each read recursively
                    // in full; LinkedHashMap keeps the written entry order.
                    repeat(size) {
                        put(
                            parcel.readString()!!,
                            parcel.readInt().let { count ->
                                ArrayList<Page>(count).apply { repeat(count) { add(Page.createFromParcel(parcel)) } }
                            }
                        )
                    }
                }
            },
            extraBundle = parcel.readBundle(Page::class.java.classLoader),
            routerType = RouterType.valueOf(parcel.readString()!!),
            webUrl = parcel.readString(),
            pageTitle = parcel.readString()!!,
            uiStyle = parcel.readString()
        )

        override fun newArray(size: Int): Array<Page?> = arrayOfNulls(size)

        /**
         * Finds a Page object in the provided map using the given [name] and optional [type].
         *
         * - If [type] is specified: looks only under the key `"${name}_${type.name}"`.
         *
         * - If [type] is null: first checks for [NodeType.StepNode], then [NodeType.SubStepNode],
         *   else falls back to [NodeType.SwitcherNode].
         *
         * @param pageConfigsMap The map of String -> Page to search within.
         * @param name The base name of the page.
         * @param type Optional [NodeType]. if omitted, defaults to a StepNode/SubStepNode/SwitcherNode fallback.
         * @return The matching [Page] if found, otherwise null.
         */
        fun findPage(pageConfigsMap: Map<String, Page>, name: String, type: NodeType? = null): Page? {
            // An explicit type is never combined with the fallback chain, so a missing key for
            // that type yields null.
            return when {
                type != null -> {
                    // Look only for given type
                    pageConfigsMap[pageKey(name, type)]
                }

                // StepNode wins when both StepNode and SubStepNode exist for the same name;
                // SwitcherNode is returned only if present, otherwise null.
                pageConfigsMap.containsKey(pageKey(name, NodeType.StepNode)) -> {
                    // Look first for StepNode
                    pageConfigsMap[pageKey(name, NodeType.StepNode)]
                }

                pageConfigsMap.containsKey(pageKey(name, NodeType.SubStepNode)) -> {
                    // Look secondly for SubStepNode
                    pageConfigsMap[pageKey(name, NodeType.SubStepNode)]
                }

                else -> {
                    // Fallback to SwitcherNode
                    pageConfigsMap[pageKey(name, NodeType.SwitcherNode)]
                }
            }
        }


        /**
         * Creates a unique key for a given page name and node type.
         * The key is formatted as "${name}_${nodeType.name}".
         */
        fun pageKey(name: String, nodeType: NodeType): String = "${name}_${nodeType.name}"

    }

    /**
     * Stored under pageKey, e.g. name "intro" with StepNode gives "intro_StepNode"; an existing
     * page with the same name and type is replaced.
     */
    fun addToMap(targetMap: MutableMap<String, Page>) {
        targetMap[pageKey(name, nodeType)] = this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(name)
            // Enums travel by name; valueOf throws if the name is unknown.
            writeString(nodeType.name)
            writeString(path)
            // Boolean goes as 1 or 0; the reader treats any nonzero value as true.
            writeInt(if (shouldCountInProgress) 1 else 0)
            writeStringList(switchProcessNames)
            writeInt(switchProcessMap.size)
            switchProcessMap.entries.forEach {
                writeString(it.key)
                writeInt(it.value.size)
                it.value.forEach { page -> page.writeToParcel(dest, flags) }
            }
            writeBundle(extraBundle)
            writeString(routerType.name)
            writeString(webUrl)
            writeString(pageTitle)
            writeString(uiStyle)
        }
    }
}
