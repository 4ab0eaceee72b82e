/*
 * Runs the phone-number login screen: it collects a number, validates it as the user types, asks
 * for contract agreement and then starts a login task. Each edit is sent to the view model as a
 * LoginIntent, and observeUiState mirrors the view model's submitEnabled and
 * changePhoneNumberVisible back onto the button and link. Pressing Next checks the number, then
 * shows the contract dialog, whose callback stores the checked contract ids and sends StartLogin.
 * LoginEvent.Submit events arriving through onEvent build and start the login task with those ids.
 * Inset listeners keep the title below the status bar and pad the scroll area above the keyboard,
 * swapping the two bottom bars.
 */
package com.briretia.paylater.moudle.login_new

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.flowOn
import com.briretia.core.analytics.PageInfo
import com.briretia.core.analytics.trackEvent
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.deeplink.LinkType
import com.briretia.core.utils.dpToPx
import com.briretia.core.utils.invisible
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleIf
import com.briretia.paylater.challenge.task.LoginTaskFactory
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.contract.ContractHandler
import com.briretia.paylater.moudle.contract.module.ContractModule
import com.briretia.paylater.moudle.contract.component.ContractComponentListener
import com.tencent.mmkv.MMKV
import databinding.ActivityLoginNewBinding
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import login.LoginHelper
import proto.ActionOuterClass.Action
import proto.Page
import storage.ProcessStorage
import timber.log.Timber
import validation.ValidationResult
import validation.Validator

/**
 * 账号 登录页
 */
@Route(path = "/path/login")
class LoginNewActivity : Hilt_LoginNewActivity() {

    companion object {
        val requestCode: Int = 0
    }

    /**
     * Copied from the launching intent in onCreate and written back into every new intent in
     * onNewIntent, so the values read from the intent in handleEvent stay those of the first
     * launch.
     */
    private var deepLink: String? = null
    private var entrySourcePageName: String? = null

    /**
     * Reset both before a login task starts and before the change-phone link is opened.
     */
    @Inject
    lateinit var loginManager: LoginManager

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler

    @Inject
    lateinit var loginTaskFactory: LoginTaskFactory

    override val viewModel by viewModels<LoginNewViewModel>()
    private val contractModule by viewModels<ContractModule>()

    // 64dp threshold for switching the bottom bars
    private val toolbarHeight by lazy {
        // Converted to pixels once, on first use in updateScrollState.
        64.dpToPx()
    }

    /**
     * The process callback keeps only checked entries whose key is all digits and turns the keys
     * into Ints, so {"12": true, "abc": true, "7": false} is stored as [12]; handleEvent later
     * reads these ids back for the task extras.
     */
    private fun showContractDialog() = ContractHandler.checkContracts(
        activity = this,
        data = binding.contractView.getContractData(),
        cl = binding.contractView,
        process = {
            val checkedIds =
                binding.contractView.getCheckedStatues().filter { TextUtils.isDigitsOnly(it.key) && it.value }
                    .keys.map { it.toInt() }.toList()
            ContractHandler.setCheckedContractIds(checkedIds)
            trackEvent(
                Action.ATOME_APP_DEBUG,
                extras = mapOf("rd_action" to "start_login_task")
            )
            viewModel.sendAction(LoginIntent.StartLogin)
        }
    )

    /**
     * Called once from onBindingCreated, so every listener here is attached before any state or
     * event is delivered.
     */
    protected fun initViews(binding: ActivityLoginNewBinding) {
        // setupWindow lets the layout run under the status bar, so the title bar is pushed down by
        // the status bar height; the insets are returned unconsumed so other views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.titleBar) { target, windowInsets ->
            target.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            }
            windowInsets
        }

        binding.ivBack.clickWithDebounce {
            finish()
        }

        binding.tvPhonePrefix.text = BridgeManager.getInstance().getAppConfig().getPhoneCountryCode()

        binding.phoneInputLayout.let { layout ->
            layout.addValidator(PhoneNumberValidator())
            // The hint is made invisible rather than gone, so the layout does not jump when an
            // error appears or clears.
            layout.setOnValidationChangeListener { isValid, message ->
                if (!isValid && message != null) {
                    binding.tvErrorHint.visible()
                    binding.tvErrorHint.text = message
                } else {
                    binding.tvErrorHint.text = null
                    binding.tvErrorHint.invisible()
                }
            }
        }

        // With the keyboard open, bottom padding equals the keyboard height (for example 800px),
        // so the form can scroll above it; once it closes, padding returns to 0 and the normal
        // bottom bar comes back.
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView) { target, windowInsets ->
            val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            if (imeInsets.bottom > 0) {
                target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, imeInsets.bottom)
                // 键盘弹起时检查是否需要滚动到底部
                scrollToBottomIfNeeded()
            } else {
                binding.bottomBar.visibility = View.VISIBLE
                binding.keyboardBottomBar.visibility = View.INVISIBLE
                target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, 0)
            }
            windowInsets
        }

        binding.inputPhoneNumber.let { editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Every edit sends the whole text, with a null Editable sent as an empty
                    // string; tracking records only the length, not the digits.
                    viewModel.sendAction(LoginIntent.PhoneChanged(s?.toString() ?: ""))
                    binding.ivClear.visibleIf(s?.isNotEmpty() == true)
                    trackEvent(
                        action = Action.InputChange,
                        pageInfo = pageInfo(),
                        extras = mapOf(
                            "field" to "phoneNumber",
                            "length" to (s?.toString()?.length ?: 0).toString()
                        )
                    )
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            // Filters from the bridge replace the field's current filters; when the bridge returns
            // null the existing ones stay.
            BridgeManager.getInstance().inputBridge().phoneInputFilters()?.let { filters ->
                binding.phoneInputLayout.editText?.filters = filters
            }

            editText.setOnFocusChangeListener { view, hasFocus ->
                // 处理焦点事件埋点
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    trackEvent(
                        action = if (hasFocus) Action.InputFocus else Action.InputBlur,
                        pageInfo = pageInfo(),
                        extras = mapOf("field" to "phoneNumber")
                    )
                }
            }
        }

        // Tapping the background closes the keyboard.
        binding.rootLayout.setOnClickListener {
            WindowCompat.getInsetsController(window, binding.inputPhoneNumber)
                .hide(WindowInsetsCompat.Type.ime())
        }

        binding.ivClear.clickWithDebounce {
            binding.inputPhoneNumber.setText("")
        }

        binding.btnNext.clickWithDebounce {
            // Only one leading zero is dropped before checking, so "0812" becomes "812" and
            // "00812" becomes "0812".
            val phone = binding.inputPhoneNumber.text?.removePrefix("0")?.toString() ?: ""
            // An invalid number makes the click do nothing, even when the button is enabled by
            // submitEnabled.
            if (BridgeManager.getInstance().getPhoneNumberValidator().isValid(phone)) {
                LoginHelper.onNextClick()
                trackEvent(Action.NextClick)
                showContractDialog()
            }
        }

        binding.contractView.bindContract(contractModule, object : ContractComponentListener {
            override fun onCheckedChanged(checked: Boolean) {
                viewModel.sendAction(LoginIntent.ContractChecked(checked))
            }
        })

        binding.changePhoneNumber.clickWithDebounce {
            // Reset and link handling run on Dispatchers.Default; launch does not wait for them,
            // so the click is tracked without waiting for the link to be handled.
            lifecycleScope.launch(Dispatchers.Default) {
                loginManager.reset()
                deepLinkHandler.handleLink(
                    linkType = LinkType.CHANGE_PHONE_NUMBER,
                    extraParams = mapOf("scenario" to "BEFORE_LOGIN"),
                    addToBackstack = false,
                )
            }
            trackEvent(Action.ChangePhoneNumberClick)
        }
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // 布局延伸到状态栏，状态栏使用深色图标
        window.decorView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        // A transparent status bar lets the title bar's inset margin show the content behind it.
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    /**
     * Handles Submit only; an empty number, after dropping one leading zero, skips both the task
     * and the tracking.
     */
    protected fun handleEvent(event: LoginEvent) {
        when (event) {
            is LoginEvent.Submit -> {
                val myPhone = binding.inputPhoneNumber.text.toString().removePrefix("0")
                if (myPhone.isNotEmpty()) {
                    loginManager.reset()
                    // 启动登录流程
                    loginTaskFactory.create(
                        phone = myPhone,
                        deepLink = intent?.getStringExtra("deepLink"),
                        entrySourcePageName = intent?.getStringExtra("EntrySourcePageName"),
                        mailSubId = event.mailSubId,
                        mailTag = event.mailTag,
                        sceneKey = event.sceneKey,
                        taskExtra = mapOf(
                            "checkedContractDisplayIds" to ContractHandler.getCheckedContractIds()
                        )
                    ).start(this)
                    val beforeCheckedStatues = binding.contractView.getCheckedStatues().toMap()
                    val twoCheckedStatues = binding.contractView.getCheckedStatues().filter { m ->
                        !beforeCheckedStatues.containsKey(m.key) || !(beforeCheckedStatues[m.key] == m.value)
                    }

                    // 上报勾选状态有变化的协议
                    twoCheckedStatues.forEach {
                        trackEvent(
                            action = Action.CheckboxClick,
                            extras = mapOf(
                                "checkboxStatus" to "${
                                    if (it.value) {
                                        "checked"
                                    } else {
                                        "unchecked"
                                    }
                                }",
                                "checkboxId" to it.key
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Every UiEvent is cast to LoginEvent, so any other event type throws ClassCastException here.
     */
    override fun onEvent(event: UiEvent) {
        handleEvent(event as LoginEvent)
    }

    override fun pageInfo(): PageInfo {
        return PageInfo(pageName = Page.PageName.Login)
    }

    override fun onBindingCreated(binding: ViewDataBinding) {
        super.onBindingCreated(binding)
        // super runs first, then the views are wired to the new binding.
        initViews(binding as ActivityLoginNewBinding)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 解析入參
        deepLink = intent.getStringExtra("deepLink")
        entrySourcePageName = intent.getStringExtra("EntrySourcePageName")
        // Storage or tracking failures in this debug report are swallowed by runCatching; a
        // missing key is reported as the text "null".
        runCatching {
            val kvs: MMKV = ProcessStorage.getInstance().getMmkv("global_config")
            trackEvent(
                action = Action.ATOME_APP_DEBUG,
                extras = mapOf("styleFullScreenWebviewDisplay" to kvs.decodeString("STYLE_WEBVIEW_DISPLAY").toString())
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // These puts overwrite any deepLink or EntrySourcePageName the new intent carried, and
        // setIntent makes later reads of intent see the stored values.
        intent.putExtra("deepLink", deepLink)
        intent.putExtra("EntrySourcePageName", entrySourcePageName)
        setIntent(intent)
    }

    /**
     * Runs on every resume: setting the saved number fires the TextWatcher, so PhoneChanged and
     * input tracking are sent again.
     */
    override fun onResume() {
        super.onResume()
        // 恢复保存的手机号
        viewModel.savedPhoneNumber()?.let { phone ->
            binding.inputPhoneNumber.setText(phone)
        }
        // 自动获取焦点
        binding.inputPhoneNumber.run {
            // The cursor is moved to the end of any restored text before the field takes focus.
            text?.let { setSelection(it.length) }
            requestFocus()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_login_new

    /**
     * Scrolls to the bottom of the content and swaps the bars when the overflow is large. Example:
     * child 1500px, view 1200px, top padding 0 and keyboard padding 500 give a viewport of 700 and
     * maxScroll 800; that is above 64dp in pixels, so the keyboard bar replaces the normal one.
     */
    private fun updateScrollState(scrollView: NestedScrollView) {
        val childHeight = scrollView.getChildAt(0).height
        val viewportHeight = scrollView.height - scrollView.paddingBottom - scrollView.paddingTop
        val maxScroll = (childHeight - viewportHeight).coerceAtLeast(0)

        Timber.d("Child height: $childHeight, ScrollView height: $viewportHeight, Max scroll: $maxScroll")

        // When the content fits, maxScroll is 0 and nothing scrolls or changes; the bars are
        // switched back only by the keyboard-closed branch of the inset listener.
        if (maxScroll > 0) {
            scrollView.smoothScrollTo(0, maxScroll)

            // Swap the bottom bars when the content scrolls further than the threshold
            if (maxScroll > toolbarHeight) {
                binding.bottomBar.visibility = View.INVISIBLE
                binding.keyboardBottomBar.visibility = View.VISIBLE
            }
        }
    }

    private fun scrollToBottomIfNeeded() {
        val scrollView = binding.scrollView
        // Posting waits until the view has laid out with the new keyboard padding, so the heights
        // read in updateScrollState include it.
        scrollView.post {
            updateScrollState(scrollView)
        }
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
    }

    /**
     * Both observers run for the life of this activity and only copy view-model state onto views.
     */
    override fun observeUiState() {
        // 监听提交按钮的启用状态
        viewModel.flowOn(this, LoginViewState::submitEnabled) { enabled ->
            binding.btnNext.isEnabled = enabled
        }

        // 监听更换手机号入口显示状态
        viewModel.flowOn(this, LoginViewState::changePhoneNumberVisible) { visible ->
            binding.changePhoneNumber.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * 手机号校验器
     */
    class PhoneNumberValidator : Validator {
        /**
         * Blank input counts as valid, so an empty field never shows an error; otherwise an error
         * appears only when the bridge rule says the number is invalid and that the error should
         * be shown, using the message the rule supplies.
         */
        override fun validate(input: String?): ValidationResult {
            if (input.isNullOrBlank()) {
                return ValidationResult.Valid  // 空时不显示错误
            }

            val phoneRule = BridgeManager.getInstance().getPhoneNumberValidator()
            return when {
                !phoneRule.isValid(input) && phoneRule.shouldShowError(input) ->
                    ValidationResult.Invalid(phoneRule.getErrorMessage(input))  // 动态错误消息

                else ->
                    ValidationResult.Valid  // 没有错误
            }
        }
    }
}
