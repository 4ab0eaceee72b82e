/*
 * Builds a navigation stack from a list of Page2 nodes and opens the first page of the flow.
 * startFlow reverses the pages into a LinkedList and counts the nodes that feed the progress
 * indicator. It stores the downstream Bundle in MMKV under a fresh UUID, then calls
 * navigateToPage. navigateToPage takes the last stack entry, which is the first page of the input
 * list. It tries a back-point jump first, and otherwise routes by RouterType through ARouter or
 * FlutterNavigator. Every target gets the same core extras: destination path, storage key, stack,
 * full stack, progress pair and challenge flag.
 */
package com.briretia.commonbiz.mvvm.base

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.commonbiz.utils.flows.BackPointMKManager
import com.briretia.commonbiz.utils.flows.StartIntent
import com.briretia.core.bridge.bean.NodeType
import com.briretia.core.bridge.bean.RouterType
import com.briretia.paylater.deeplink.toParcelableList
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import com.briretia.paylater.widget.webview.ui.WebViewActivity
import com.blankj.utilcode.util.ActivityUtils
import flowrouting.FlutterRoute
import beldenix.Page2
import storage.MmkvManager
import timber.log.Timber
import java.util.LinkedList
import java.util.UUID

abstract class PageNavigator {

    companion object {
        /**
         * passingOnExtraData carries the MMKV key, not the data itself. The receiver reads the
         * Bundle from the store chosen in startFlow.
         */
        private fun navigateToPage(
            linkedList: LinkedList<Page2>,
            destinationPath: String?,
            passingOnExtraData: String?,
            inProgress: Int,
            fromChallenge: Boolean,
            isBackPoint: Boolean,
        ) {
            // An empty list gives null here, so nothing is opened.
            linkedList.peekLast()?.let { page ->
                val pPath = page.path

                // The back-point jump is tried only when the top activity is a FragmentActivity.
                // Otherwise, or when the jump fails, routing by router type follows.
                if (isBackPoint && ActivityUtils.getTopActivity() is FragmentActivity) {
                    val belowBackPointThis = ActivityUtils.getTopActivity() as FragmentActivity

                    val h5Path = page.webUrl
                    val h5Title = page.pageTitle
                    val h5ShowNav = page.uiStyle

                    // Packs the same extras used by the Native route into a Bundle for the
                    // back-point start intent.
                    val args = bundleOf(
                        "destinationPath" to destinationPath,
                        "passingOnExtraData" to passingOnExtraData,
                        "stack" to toParcelableList(linkedList),
                        "full_stack" to toParcelableList(linkedList),
                        "inProgress" to arrayListOf(inProgress, 0),
                        "FROM_CHALLENGE" to fromChallenge,
                        "arguments" to AbstractWebFragment.Companion.Arguments(
                            path = h5Path ?: "",
                            title = h5Title,
                            uiStyle = h5ShowNav ?: "",
                        ),
                    )

                    val jumpResult = BackPointMKManager.jumpToBackPoint(
                        belowBackPoint = belowBackPointThis,
                        startTarget = StartIntent(
                            aimPath = pPath,
                            routerType = page.routerType,
                            extraData = args,
                        ),
                    )

                    // On a successful jump, the current back point is saved in MMKV and normal
                    // routing is skipped.
                    if (jumpResult.first) {
                        MmkvManager.getInstance()
                            .getStore("MMKV_NAME_FLOW_PROCEED_FIRST_PAGE")
                            .putString(
                                "KEY_PROCEED_FIRST_PAGE_BACK_POINT",
                                BackPointMKManager.currentBackPoint().toString(),
                            )
                        // Leaves only the let block, but because the block is the last statement,
                        // the function ends here.
                        return@let
                    }
                }

                // Router types other than these three open nothing.
                when (page.routerType) {
                    RouterType.Native -> {
                        Timber.d("navigator $pPath")
                        ARouter.getInstance()
                            .build(pPath)
                            .withString("destinationPath", destinationPath)
                            .withString("passingOnExtraData", passingOnExtraData)
                            .withParcelableArrayList(
                                "stack",
                                toParcelableList(linkedList),
                            )
                            .withParcelableArrayList(
                                "full_stack",
                                toParcelableList(linkedList),
                            )
                            .withIntegerArrayList(
                                "inProgress",
                                arrayListOf<Int>(
                                    inProgress,
                                    0,
                                ),
                            )
                            .withBoolean(
                                "FROM_CHALLENGE",
                                fromChallenge,
                            )
                            .withSerializable(
                                "arguments",
                                AbstractWebFragment.Companion.Arguments(
                                    path = page.webUrl ?: "",
                                    title = page.pageTitle,
                                    uiStyle = page.uiStyle ?: "",
                                ),
                            )
                            .navigation()
                    }
                    // The Flutter route gets the page name and the core extras, but no arguments
                    // entry.
                    RouterType.Flutter ->
                        FlutterNavigator().navigate(
                            route = FlutterRoute.Builder()
                                .pageName(page.path)
                                .build(),
                            extraData = bundleOf(
                                "destinationPath" to destinationPath,
                                "passingOnExtraData" to passingOnExtraData,
                                "stack" to toParcelableList(linkedList),
                                "full_stack" to toParcelableList(linkedList),
                                "inProgress" to arrayListOf(inProgress, 0),
                                "FROM_CHALLENGE" to fromChallenge,
                            ),
                        )
                    // Same as Native except that the web arguments are a WebViewArguments passed
                    // with withObject instead of a Serializable.
                    RouterType.WebView -> {
                        Timber.d("navigator $pPath")
                        ARouter.getInstance()
                            .build(pPath)
                            .withString("destinationPath", destinationPath)
                            .withString("passingOnExtraData", passingOnExtraData)
                            .withParcelableArrayList(
                                "stack",
                                toParcelableList(linkedList),
                            )
                            .withParcelableArrayList(
                                "full_stack",
                                toParcelableList(linkedList),
                            )
                            .withIntegerArrayList(
                                "inProgress",
                                arrayListOf<Int>(
                                    inProgress,
                                    0,
                                ),
                            )
                            .withBoolean(
                                "FROM_CHALLENGE",
                                fromChallenge,
                            )
                            .withObject(
                                "arguments",
                                WebViewActivity.Companion.WebViewArguments(
                                    path = page.webUrl ?: "",
                                    title = page.pageTitle,
                                    uiStyle = page.uiStyle ?: "",
                                ),
                            )
                            .navigation()
                    }
                    else -> {}
                }
            }
        }

        /**
         * jumpPage becomes destinationPath for the opened page. fromChallenge marks an IVS flow
         * and selects its storage name.
         */
        fun startFlow(
            pages: List<Page2>,
            jumpPage: String?,
            downstreamExtraData: Bundle,
            fromChallenge: Boolean = false,
            isBackPoint: Boolean = false,
        ) {
            val processName: String

            /*是否是ivs流程*/
            val IS_IVS_FLOW: Boolean

            /*下游启动参数在存储中的键*/
            val extraDataKey: String

            /*有几个节点要显示在进度百分比中*/
            var inProgress = 0

            /*用于过滤节点的开关*/
            var findSwitcher = false

            // 内部是高效的 双向链表
            val linkedList = LinkedList<Page2>()

            // Example: pages [A Step, B Switcher with two names, C Step] are reversed to C, B, A.
            // C is counted, B stops counting, and A is not counted, so inProgress is 1 when C has
            // shouldCountInProgress. The stack is [C, B, A], and its last entry A is opened.
            pages.reversed().forEach {
                if (!findSwitcher) {
                    // Step and sub-step nodes add to the count only when shouldCountInProgress is
                    // set.
                    if (it.nodeType == NodeType.StepNode || it.nodeType == NodeType.SubStepNode) {
                        if (it.shouldCountInProgress) {
                            ++inProgress
                        }
                    }
                    if (it.nodeType == NodeType.SwitcherNode) {
                        // A switcher with more than one process name is not counted itself and
                        // stops counting for every page after it in reversed order. A single-name
                        // switcher is counted like a step.
                        if (it.switchProcessNames.size > 1) {
                            findSwitcher = true
                        } else {
                            if (it.shouldCountInProgress) {
                                ++inProgress
                            }
                        }
                    }
                }
                // Every page enters the stack, whether or not it was counted.
                linkedList.offerLast(it)
            }

            IS_IVS_FLOW = fromChallenge
            processName = if (IS_IVS_FLOW) {
                "name_ivs_process"
            } else {
                "name_kyc_process"
            }
            // A random key keeps each flow's Bundle under its own entry in the store.
            extraDataKey = UUID.randomUUID()
                .toString()

            MmkvManager.getInstance()
                .getStore(processName)
                .putBundle(extraDataKey, data = downstreamExtraData)

            navigateToPage(
                linkedList,
                jumpPage,
                extraDataKey,
                inProgress,
                IS_IVS_FLOW,
                isBackPoint,
            )
        }
    }
}
