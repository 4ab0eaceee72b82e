/*
 * A bottom-sheet dialog fragment that asks the user to turn on notifications, in one of three
 * modes chosen from two booleans in its arguments. The companion show method is the entry point:
 * it reports the current preference state to analytics, checks the cache gate and the device
 * permission, and only then builds the argument bundle and shows the fragment under a fixed tag.
 * Once created, the fragment derives its mode, texts and button actions from those arguments. It
 * asks for the permission itself when confirm is pressed in REQUEST_PERMISSION mode and dismisses
 * itself after either button. The view model is used only to toggle the promotion preference and to
 * deliver toast effects.
 */
package com.briretia.commonbiz.widget

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.commonbiz.mvi.base.collectUiEvent
import com.briretia.commonbiz.network.NotificationPreference
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.commonbiz.permission.PermissionStatus
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.setFontWeight
import databinding.NotificationPermissionBinding
import drawable.DrawableUtils
import flutterroute.FlutterRouteOptions
import javax.inject.Inject
import proto.ActionOuterClass.Action
import timber.log.Timber

/**
 * 通知权限处理 Dialog
 * 支持三种场景：
 * 1. 有权限但未开启推送 → 引导开启推送
 * 2. 无权限但开启推送 → 引导授予权限
 * 3. 无权限且未开启推送 → 引导到设置页面开启
 */
class NotificationPermissionDialog : Hilt_NotificationPermissionDialog() {

    /**
     * Read from the arguments on every access and false when they or the key are absent, so a
     * fragment created without show, with both flags false, resolves to GUIDE_TO_SETTINGS.
     */
    private val hasNotificationPermission: Boolean
        get() = arguments?.getBoolean(ARG_HAS_NOTIFICATION_PERMISSION) ?: false

    /**
     * Recomputed on each access rather than stored, but both inputs come only from the arguments
     * set in show, so it gives the same mode every time.
     */
    private val dialogMode: DialogMode
        get() = DialogMode.resolve(hasNotificationPermission, isPromotionPreferenceOn)

    private val SubTitle: String
        get() = (arguments?.getString(ARG_SUB_TITLE) ?: "")

    /**
     * In ACCEPT_PROMOTION the cancel button also opens the message settings page (see
     * handleCancel), so it gets its own label; the other two modes share a plain dismissal label.
     */
    private val cancelButtonText: String
        get() = when (dialogMode) {
            DialogMode.ACCEPT_PROMOTION -> getString(R.string.manage_notification)
            DialogMode.REQUEST_PERMISSION -> getString(R.string.not_now)
            DialogMode.GUIDE_TO_SETTINGS -> getString(R.string.not_now)
        }

    private val confirmButtonText: String
        get() = when (dialogMode) {
            DialogMode.ACCEPT_PROMOTION -> getString(R.string.accept_notification)
            DialogMode.REQUEST_PERMISSION -> getString(R.string.string_enable_notification)
            DialogMode.GUIDE_TO_SETTINGS -> getString(R.string.string_enable_notification)
        }

    /**
     * Also sent as the message field of every analytics event through reportClick, so the two
     * modes without permission report the same title.
     */
    private val titleText: String
        get() = when (dialogMode) {
            DialogMode.ACCEPT_PROMOTION -> getString(R.string.notification_popup_instant_updates_deals)
            DialogMode.REQUEST_PERMISSION -> getString(R.string.notification_popup_notifications_off)
            DialogMode.GUIDE_TO_SETTINGS -> getString(R.string.notification_popup_notifications_off)
        }

    @Inject
    lateinit var flutterPageRouter: FlutterNavigator

    private lateinit var binding: NotificationPermissionBinding
    private val viewModel: NotificationPermissionViewModel by viewModels()
    private val isPromotionPreferenceOn: Boolean
        get() = arguments?.getBoolean(ARG_IS_PROMOTION_PREFERENCE_ON) ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so that the bottom-sheet theme is applied
        // to it.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    /**
     * Called for back presses and outside touches. Button dismissals go through
     * dismissAllowingStateLoss, which does not call onCancel, so the cancel button reports its own
     * event in handleCancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        reportClick(Action.HalfScreenDialogCancel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = NotificationPermissionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        observeEvents()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again whenever the fragment returns to the foreground, so the display event
        // can be tracked more than once for one dialog.
        reportDisplay()
    }

    private fun reportDisplay() {
        reportClick(Action.HalfScreenDialogDisplay)
    }

    private fun setupViews() {
        binding.tvTitle.setFontWeight("bold")
        binding.tvDesc.setFontWeight("regular")
        binding.tvAllow.setFontWeight("bold")
        binding.tvCancel.setFontWeight("regular")

        binding.tvTitle.text = titleText
        binding.tvDesc.text = SubTitle
        binding.tvAllow.text = confirmButtonText
        binding.tvCancel.text = cancelButtonText

        binding.viewDivider.visibility = View.VISIBLE

        val iconUri =
            Uri.parse(DrawableUtils.getDrawable(R.drawable.ic_notification_setting))
        binding.ivIcon.setImageURI(iconUri)

        binding.tvAllow.setOnClickListener { onAllowClick(it) }
        binding.tvCancel.setOnClickListener { onCancelClick(it) }
    }

    private fun onAllowClick(view: View) {
        handleConfirm()
    }

    private fun onCancelClick(view: View) {
        handleCancel()
    }

    private fun openNotificationSettings() {
        flutterPageRouter.open(
            FlutterRouteOptions.Builder()
                .setPath("/path/message/setting_page")
                .build(),
            context
        )
    }

    private fun observeEvents() {
        // Only the toasts (common events, shown by collectUiEvent) are handled, and this fragment
        // is passed as the owner of the collection.
        viewModel.collectUiEvent(this) { }
    }

    private fun handleCancel() {
        reportClick(Action.HalfScreenDialogCancel, extraData = mapOf("buttonName" to cancelButtonText))
        // Example: with permission granted (ACCEPT_PROMOTION), cancel opens the settings page and
        // then closes; in the other two modes it only closes.
        when (dialogMode) {
            DialogMode.ACCEPT_PROMOTION -> openNotificationSettings()
            DialogMode.REQUEST_PERMISSION -> { }
            DialogMode.GUIDE_TO_SETTINGS -> { }
        }
        // Dismissing while allowing state loss lets the button still close the dialog if the click
        // arrives after the state has been saved.
        dismissAllowingStateLoss()
    }

    private fun handleConfirm() {
        reportClick(Action.HalfScreenDialogConfirm, extraData = mapOf("buttonName" to confirmButtonText))
        when (dialogMode) {
            DialogMode.ACCEPT_PROMOTION -> {
                setPromotionPreference(true)
            }

            DialogMode.REQUEST_PERMISSION -> {
                // The dialog is dismissed right after this call whatever the outcome, and the
                // result goes to onPermissionResult; no settings prompt follows a refusal.
                requestPermission()
            }

            // Here both permission and promotion are off, so confirm routes to the settings page
            // instead of a permission prompt.
            DialogMode.GUIDE_TO_SETTINGS -> {
                openNotificationSettings()
            }
        }
        dismissAllowingStateLoss()
    }

    /**
     * Puts the current title under message and then merges extraData, so an extra key named
     * message would replace the title.
     */
    private fun reportClick(action: Action, extraData: Map<String, Any?>? = null) {
        val param = mutableMapOf<String, Any?>()
        param["message"] = titleText
        extraData?.let(param::putAll)
        AnalyticsTracker.track(
            action = action,
            params = param,
        )
    }

    private fun requestPermission() {
        AtomePermission.request(
            this,
            permissionsFor("notification").toList(),
            onDenied = { onPermissionResult(PermissionStatus.NotAuthorized) },
            onPermanentlyDenied = { onPermissionResult(PermissionStatus.NotAuthorized) },
            onGranted = { onPermissionResult(PermissionStatus.Authorized) },
        )
    }

    private fun onPermissionResult(result: PermissionStatus) {
        // The result needs no handling here
    }

    private fun setPromotionPreference(isOn: Boolean) {
        viewModel.sendAction(NotificationPermissionAction.TogglePromotionAction(isOn))
    }

    private enum class DialogMode {
        /** 场景1：有权限但未开启推送 */
        ACCEPT_PROMOTION,

        /** 场景2：无权限但开启推送 */
        REQUEST_PERMISSION,

        /** 场景3：无权限且未开启推送 */
        GUIDE_TO_SETTINGS;

        companion object {
            /**
             * Permission is checked first: true gives ACCEPT_PROMOTION whatever the preference.
             * Example: (false, true) gives REQUEST_PERMISSION and (false, false) gives
             * GUIDE_TO_SETTINGS. The (true, true) pair never gets here from show, which returns
             * early for it.
             */
            fun resolve(hasPermission: Boolean, isPromotionOn: Boolean): DialogMode {
                return when {
                    hasPermission -> ACCEPT_PROMOTION
                    isPromotionOn -> REQUEST_PERMISSION
                    else -> GUIDE_TO_SETTINGS
                }
            }
        }
    }

    companion object {
        private const val ARG_HAS_NOTIFICATION_PERMISSION = "arg_has_notification_permission"
        private const val ARG_IS_PROMOTION_PREFERENCE_ON = "arg_is_promotion_preference_on"
        private const val ARG_SUB_TITLE = "arg_sub_title"

        /**
         * The analytics event below is sent on every call, even when the gate or the tag check
         * later stops the dialog from showing.
         */
        fun show(
            activity: FragmentActivity,
            subTitle: String,
            catergory: String?,
            isPromotionPreferenceOn: Boolean,
            items: List<NotificationPreference>?
        ) {
            // Gated per category by CommonCache, and the same category is marked as shown after
            // the dialog appears.
            val canShow = CommonCache.instance.canShowNotificationDialog(catergory)
            // The status of the permission labelled notification.
            val p = getPermissionStatus("notification", activity)
            // Only the exact status authorized counts as granted, and any other status is reported
            // as off.
            val hasNotificationPermission = p.status == "authorized"
            val deviceNotificationStatus = if (hasNotificationPermission) "on" else "off"

            // Builds a map from category to channel flags for analytics. Entries with a null
            // category are skipped and null flags are left out, e.g. push=true, sms=null gives
            // {PUSH=true}. A repeated category name overwrites the earlier entry.
            val notificationMap = mutableMapOf<String, MutableMap<String, Boolean>>()
            for (category in items.orEmpty()) {
                val categoryName = category.category ?: continue
                val preferencesMap = mutableMapOf<String, Boolean>()
                category.push?.let { preferencesMap["PUSH"] = it }
                category.sms?.let { preferencesMap["SMS"] = it }
                category.email?.let { preferencesMap["EMAIL"] = it }
                category.whatsapp?.let { preferencesMap["WHATSAPP"] = it }
                category.viber?.let { preferencesMap["VIBER"] = it }
                notificationMap[categoryName] = preferencesMap
            }

            AnalyticsTracker.track(
                action = Action.NotificationSettingsRequestResult,
                params = mapOf(
                    "notificationStatus" to JsonUtils.toJson(notificationMap),
                    "deviceNotificationStatus" to deviceNotificationStatus
                )
            )

            Timber.d("hasNotificationPermission: $hasNotificationPermission, isPromotionPreferenceOn: $isPromotionPreferenceOn canShow $canShow")

            try {
                // && binds tighter than ||, so this returns when the cache forbids showing or when
                // permission and promotion are both already on, the only pair with nothing to ask
                // for.
                if (!canShow || hasNotificationPermission && isPromotionPreferenceOn) {
                    return
                }

                val fragmentManager = activity.supportFragmentManager
                // The fixed tag stops a second call from adding another dialog while one is
                // already attached.
                if (fragmentManager.findFragmentByTag("NotificationPermissionDialog") != null) {
                    return
                }

                val fragment = NotificationPermissionDialog()
                val bundle = Bundle()
                bundle.putString(
                    ARG_SUB_TITLE,
                    subTitle
                )
                bundle.putBoolean(
                    ARG_HAS_NOTIFICATION_PERMISSION,
                    hasNotificationPermission
                )
                bundle.putBoolean(
                    ARG_IS_PROMOTION_PREFERENCE_ON,
                    isPromotionPreferenceOn
                )
                fragment.arguments = bundle
                // The category is marked only after show returns; if any earlier step throws, the
                // catch logs the error and leaves the category unmarked.
                fragment.show(fragmentManager, "NotificationPermissionDialog")

                // 已经展示过
                CommonCache.instance.markNotificationDialogShown(catergory)
            } catch (e: Exception) {
                // Failures are logged and swallowed, so show never throws to its caller.
                Timber.e(e)
            }
        }
    }
}
