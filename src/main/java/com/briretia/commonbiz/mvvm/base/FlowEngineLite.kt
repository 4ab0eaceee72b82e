/*
 * Drives a multi-screen flow by passing its navigation state from one screen to the next through
 * launch extras. Each screen calls restoreFromIntent first, which rebuilds the back stack, full
 * stack, destination path, progress counters and extra bundle, and pops the current node.
 * navigateBack and resumeFromIntent then pick a target page based on the current node's type and
 * call navigateTo. navigateTo writes the same state back into the next route's extras, so the
 * receiving screen's engine can restore it. The lateinit processName and onFinish are set only by
 * restoreFromIntent, and deepLinkHandler must be assigned before any navigation.
 */
package com.briretia.commonbiz.mvvm.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.core.bridge.bean.NodeType
import com.briretia.core.bridge.bean.RouterType
import com.briretia.core.deeplink.DeepLinkParseResult
import com.briretia.paylater.RouterTypeResolver
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.deeplink.toArrayList
import com.briretia.paylater.utils.showUnsupportedLink
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import com.briretia.paylater.widget.webview.ui.WebViewActivity
import com.blankj.utilcode.util.ActivityUtils
import com.tencent.mmkv.MMKV
import flutterroute.FlutterRouteOptions
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import beldenix.Page2
import router.RouterFacade
import storage.MmkvManager
import timber.log.Timber
import java.util.LinkedList
import java.util.UUID

class FlowEngineLite {
    /**
     * Restored from the incoming intent by looking up its passingOnExtraData key with mmkv.n. It
     * stays null when the intent carries no key, and it is the default bundle for every navigateTo
     * call.
     */
    var extraBundle: Bundle? = null
        private set

    /**
     * The flow's target path from the incoming intent. It is the fallback route when the back
     * stack has no page to return to.
     */
    private var destinationPath: String? = null
    /**
     * Must be assigned before navigating, because navigateTo calls checkDeepLink for every
     * non-empty path.
     */
    lateinit var deepLinkHandler: DeepLinkHandler
    /**
     * The page popped from the end of the incoming stack. Its nodeType selects the branch in
     * resumeFromIntent and navigateBack, and a null node makes both do nothing outside their
     * forced-reset and closeStack paths.
     */
    private var currentNode: Page2? = null
    private var mmkv: MMKV? = null
    /**
     * Pages before the current one, with the most recent last. It is forwarded as "stack" to the
     * next screen.
     */
    private val backStack = LinkedList<Page2>()
    /**
     * Only filled from the intent and forwarded unchanged as "full_stack". Its first page is the
     * target when closing the stack.
     */
    private val fullStack = LinkedList<Page2>()
    private var cancelCallback: (() -> Unit)? = null
    /**
     * A two-entry progress list in which only index 1 is changed here. For example, an incoming
     * [0, 2] with a counting current node becomes [0, 3].
     */
    var inProgress: ArrayList<Int> = arrayListOf(0, 0)
        private set

    private lateinit var processName: String
    private lateinit var onFinish: () -> Unit

    /**
     * A new random key per engine instance, so each screen hands its bundle to mmkv under its own
     * key and sends that key as passingOnExtraData.
     */
    private val passingKey = UUID.randomUUID().toString()

    fun restoreFromIntent(
        intent: Intent,
        processName: String,
        onFinish: () -> Unit,
        cancelCallback: (() -> Unit)? = null,
    ) {
        this.processName = processName
        this.onFinish = onFinish
        this.cancelCallback = cancelCallback
        // Chooses the mmkv instance for the given process name. The same name is reused later in
        // resumeFromIntent.
        mmkv = MmkvManager.get().forProcess(processName)
        destinationPath = intent.getStringExtra("destinationPath")
        val key = intent.getStringExtra("passingOnExtraData")
        if (key != null) {
            extraBundle = mmkv?.n(key, Bundle::class.java)
        }
        // A missing "stack" or "full_stack" extra adds nothing, leaving the list empty.
        backStack.addAll(
            intent.getParcelableArrayListExtra("stack") ?: LinkedList(),
        )
        fullStack.addAll(
            intent.getParcelableArrayListExtra("full_stack") ?: LinkedList(),
        )
        // shouldPopStack defaults to true. When it is false or the stack is empty, currentNode
        // keeps its prior value, which is null on a fresh engine.
        if (backStack.isNotEmpty() && intent.getBooleanExtra("shouldPopStack", true)) {
            currentNode = backStack.pollLast()
        }
        val intArrayList = intent.getIntegerArrayListExtra("inProgress")
        // A missing extra resets progress to [0, 0].
        inProgress = intArrayList?.toArrayList() ?: arrayListOf(0, 0)
        // Indexing [1] requires the incoming list to hold at least two entries.
        currentNode?.takeIf { it.shouldCountInProgress }?.run {
            inProgress[1] = inProgress[1] + 1
        }
    }

    /**
     * Re-routes from a further intent using state already set up by restoreFromIntent. It reads
     * processName and calls onFinish, both of which are lateinit.
     */
    fun resumeFromIntent(intent: Intent?) {
        val destinationPath = intent?.getStringExtra("destinationPath").orEmpty()
        val destinationPassingKey = intent?.getStringExtra("passingOnExtraData")
        val mmkv = MmkvManager.get().forProcess(processName)
        val passingOnExtraData = destinationPassingKey?.let {
            mmkv.n(it, Bundle::class.java)
        }
        // A forced reset needs both the closeStatck flag and a non-empty destination. It then
        // navigates with shouldFinish and finishes, skipping the node-type logic below.
        val shouldForceReset = intent?.getBooleanExtra("closeStatck", false) == true &&
            destinationPath.isNotEmpty()
        if (shouldForceReset) {
            navigateTo(
                destination = destinationPath,
                bundle = passingOnExtraData ?: bundleOf(),
                shouldFinish = true,
                routerType = RouterTypeResolver.resolveRouterType(destinationPath),
                path = destinationPath
            )
            onFinish.invoke()
            return
        }
        // Only a SwitcherNode reacts to the new intent. Any other node type, or a null node,
        // ignores it.
        when (currentNode?.nodeType) {
            NodeType.SwitcherNode -> {
                val dp = intent?.getStringExtra("destinationPath").orEmpty()
                val stackBackForResume = LinkedList<Page2>().apply {
                    addAll(intent?.getParcelableArrayListExtra("stack") ?: LinkedList())
                }
                // The last page of the new intent's stack supplies the router type and web URL.
                // With no page, the route is resolved from the destination path; with neither, the
                // screen just finishes.
                val finalPage = stackBackForResume.peekLast()

                if (finalPage != null) {
                    navigateTo(
                        destination = dp,
                        bundle = passingOnExtraData ?: bundleOf(),
                        shouldFinish = true,
                        routerType = finalPage.routerType,
                        webUrl = finalPage.webUrl,
                        path = finalPage.path,
                    )
                } else if (dp.isNotEmpty()) {
                    // Unlike the branch above, the bundle here may be null when the intent's key
                    // finds nothing.
                    navigateTo(
                        destination = dp,
                        bundle = passingOnExtraData,
                        shouldFinish = true,
                        path = destinationPath,
                        routerType = RouterTypeResolver.resolveRouterType(dp),
                    )
                } else {
                    onFinish()
                }

                // Checked independently of the branches above, so onFinish can run twice when the
                // destination was empty.
                if (intent?.getBooleanExtra("shouldFinish", false) == true) {
                    onFinish()
                }
            }

            else -> {}
        }
    }

    /**
     * @param notifyFinish if set true, will notify embedding activity to finish.
     * @param closeStack if set true, will close stack after navigation
     */
    @Suppress("CyclomaticComplexMethod")
    fun navigateBack(
        notifyFinish: Boolean = true,
        closeStack: Boolean = false,
    ) {
        // Jumps back to the first page of the full stack with CLEAR_TOP and SINGLE_TOP, and
        // forwards closeStatck. With an empty full stack, this path only finishes.
        if (closeStack) {
            val pagePop = fullStack.peekFirst()
            pagePop?.let {
                navigateTo(
                    routerType = pagePop.routerType,
                    applyFlags = true,
                    path = pagePop.path,
                    webUrl = pagePop.webUrl,
                    closeStack = closeStack
                )
            }
            if (notifyFinish) {
                onFinish.invoke()
            }
            return
        }
        // peekLast does not remove the page. The default stack argument still holds it, and the
        // receiving screen's restoreFromIntent pops it as its currentNode.
        val pagePop = backStack.peekLast()
        when (currentNode?.nodeType) {
            // A step returns to the previous page, or else to the destination path when the stack
            // is empty, then finishes.
            NodeType.StepNode -> {
                pagePop?.let {
                    navigateTo(
                        routerType = pagePop.routerType,
                        path = pagePop.path,
                        webUrl = pagePop.webUrl,
                        closeStack = closeStack
                    )
                } ?: run {
                    destinationPath?.takeIf { it.isNotBlank() }?.let {
                        navigateTo(
                            path = it,
                            routerType = RouterTypeResolver.resolveRouterType(it),
                            closeStack = closeStack
                        )
                    }
                }
                if (notifyFinish) {
                    onFinish.invoke()
                }
            }
            NodeType.SubStepNode, NodeType.SwitcherNode -> {
                if (backStack.isNotEmpty()) {
                    val firstPagePop = backStack.peekFirst()
                    val lastPagePop = backStack.peekLast()
                    // For a stack holding only a switcher, removeFirst runs before navigateTo
                    // evaluates its default stack, so an empty stack is sent. onFinish is not
                    // called here, and the flags together with shouldFinish handle the return.
                    if (firstPagePop?.nodeType == NodeType.SwitcherNode && backStack.size == 1) {
                        val popNode = backStack.removeFirst()
                        navigateTo(
                            applyFlags = true,
                            shouldFinish = true,
                            path = popNode.path,
                            routerType = popNode.routerType,
                            webUrl = popNode.webUrl,
                            closeStack = closeStack
                        )
                    } else if (lastPagePop != null) {
                        // The last page stays in the forwarded stack, so the next screen pops it
                        // on restore.
                        navigateTo(
                            path = lastPagePop.path,
                            routerType = lastPagePop.routerType,
                            webUrl = lastPagePop.webUrl,
                            closeStack = closeStack
                        )
                        if (notifyFinish) {
                            onFinish.invoke()
                        }
                    }
                } else {
                    // A blank destination path means no navigation and no onFinish call.
                    destinationPath?.takeIf { it.isNotBlank() }?.let { dp ->
                        navigateTo(
                            path = dp,
                            routerType = RouterTypeResolver.resolveRouterType(dp),
                            closeStack = closeStack
                        )
                        if (notifyFinish) {
                            onFinish.invoke()
                        }
                    }
                }
            }
            else -> { /* nothing todo */ }
        }
    }

    /**
     * Default arguments read the engine's current fields at call time, so callers only pass what
     * differs from the restored state.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun navigateTo(
        path: String,
        bundle: Bundle? = extraBundle,
        destination: String? = destinationPath,
        stack: ArrayList<Page2> = backStack.toArrayList(),
        progress: ArrayList<Int> = this.inProgress,
        applyFlags: Boolean = false,
        shouldFinish: Boolean = false,
        shouldPopStack: Boolean = true,
        routerType: RouterType = RouterType.Native,
        closeStack: Boolean = false,
        webUrl: String? = null,
    ) {
        Timber.a("aRouterPath = $path")
        val creditApplicationModule = bundle?.getSerializable("credit_application_module")
        if (creditApplicationModule is List<*>) {
        }

        // The safe cast yields null when the bundle or the key is absent.
        val userInfoForBuryPoint = (bundle?.getSerializable("user_info_for_bury_point")) as? UserInfoForBuryPoint

        // An empty path, or the payment confirm page without a payment id, routes to /path/main
        // with no flow extras and skips mmkv entirely.
        if (path.isEmpty() ||
            (path == "/path/payment/confirm_page" && userInfoForBuryPoint?.paymentId.isNullOrEmpty())
        ) {
            // back to home when the path is empty or the payment id is missing
            val navigator = "/path/main"
            Timber.b("navigator $navigator")
            val navi = RouterFacade.router().build(navigator)
            navi.navigation()
        } else {
            // The bundle is handed to mmkv.A under this engine's key, and the next screen receives
            // only the key as passingOnExtraData. The bundle itself also travels as
            // CHALLENGE_RESULT_EXTRA.
            mmkv?.A(passingKey, bundle)

            val uri: Uri = path.toUri()
            // The path is parsed as a deep link first. Handled links run asynchronously in
            // GlobalScope without any flow extras, unknown types show the unsupported-link notice,
            // and only the remaining results fall through to routerType.
            if (deepLinkHandler.checkDeepLink(uri) == DeepLinkParseResult.CAN_HANDLE) {
                GlobalScope.launch { deepLinkHandler.handleDeepLink(uri.toString()) }
            } else if (deepLinkHandler.checkDeepLink(uri) == DeepLinkParseResult.CAN_NOT_HANDLE_UNKNOWN_TYPE) {
                val activity = ActivityUtils.getTopActivity()
                activity.showUnsupportedLink()
            } else {
                when (routerType) {
                    RouterType.Native -> {
                        Timber.b("navigator $path")
                        // Native routes carry the whole flow state as extras, and applyFlags adds
                        // CLEAR_TOP and SINGLE_TOP.
                        val pstAc = RouterFacade.router()
                            .build(path)
                            .withString("destinationPath", destination)
                            .withString("passingOnExtraData", passingKey)
                            .withBoolean("shouldFinish", shouldFinish)
                            .withParcelableArrayList("stack", stack.toArrayList())
                            .withParcelableArrayList("full_stack", fullStack.toArrayList())
                            .withIntegerArrayList("inProgress", progress)
                            .withBundle("CHALLENGE_RESULT_EXTRA", bundle)
                            .apply {
                                if (applyFlags) {
                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                }
                            }
                        // The page title comes from the current node, not from the target page,
                        // and a null webUrl becomes an empty URL.
                        pstAc.withBoolean("shouldPopStack", shouldPopStack)
                            .withBoolean("closeStatck", closeStack)
                            .withSerializable(
                                "arguments",
                                AbstractWebFragment.Companion.Arguments(
                                    url = webUrl ?: "",
                                    customTitle = currentNode?.pageTitle,
                                ),
                            )
                            .navigation()
                    }
                    // Flutter routes get the same keys in a Bundle, except shouldPopStack and
                    // arguments. Without shouldPopStack, a receiving restoreFromIntent falls back
                    // to popping the stack.
                    RouterType.Flutter -> {
                        val navigator = FlutterNavigator()
                        val flutterRoute = FlutterRouteOptions.Builder()
                            .route(path)
                            .build()

                        navigator.navigate(
                            flutterRoute = flutterRoute,
                            extras = bundleOf(
                                "destinationPath" to destination,
                                "passingOnExtraData" to passingKey,
                                "shouldFinish" to shouldFinish,
                                "stack" to stack.toArrayList(),
                                "full_stack" to fullStack.toArrayList(),
                                "inProgress" to progress,
                                "CHALLENGE_RESULT_EXTRA" to bundle,
                                "closeStatck" to closeStack,
                            ),
                            flags = if (applyFlags) {
                                // The two flags are passed only when applyFlags is set; otherwise
                                // the flags argument is null.
                                intArrayOf(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
                                )
                            } else {
                                null
                            },
                        )
                    }
                    // Same extras as the native route, except that arguments is passed as
                    // WebViewArguments through withObject instead of withSerializable.
                    RouterType.WebView -> {
                        Timber.b("navigator $path")
                        val webViewPage = RouterFacade.router()
                            .build(path)
                            .withString("destinationPath", destination)
                            .withString("passingOnExtraData", passingKey)
                            .withBoolean("shouldFinish", shouldFinish)
                            .withParcelableArrayList("stack", stack.toArrayList())
                            .withParcelableArrayList("full_stack", fullStack.toArrayList())
                            .withIntegerArrayList("inProgress", progress)
                            .withBundle("CHALLENGE_RESULT_EXTRA", bundle)
                            .apply {
                                if (applyFlags) {
                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                }
                            }
                        webViewPage.withBoolean("shouldPopStack", shouldPopStack)
                            .withBoolean("closeStatck", closeStack)
                            .withObject(
                                "arguments",
                                WebViewActivity.Companion.WebViewArguments(
                                    url = webUrl ?: "",
                                    customTitle = currentNode?.pageTitle,
                                ),
                            )
                            .navigation()
                    }
                    else -> {}
                }
            }
        }
    }

    companion object
}
