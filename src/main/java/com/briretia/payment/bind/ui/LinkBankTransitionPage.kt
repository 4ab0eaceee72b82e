/*
 * Shows a loading overlay for linking or unlinking a bank account while a LinkBankCallback drives
 * the work. show builds the page with a page-type argument and the callback, then adds it to the
 * container. Every onStart launches a coroutine that collects the callback's transition flow, unless
 * one is still running. The callback gets a retry lambda that reruns the same step after two
 * seconds. A page with no
 * callback finishes its host activity.
 */
package com.briretia.payment.bind.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import databinding.FragmentLinkBankTransitionBinding
import com.briretia.commonbiz.mvvm.base.BaseFragment
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.payment.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import proto.ActionOuterClass
import proto.Page

class LinkBankTransitionPage<T> : BaseFragment<FragmentLinkBankTransitionBinding>() {

    companion object {

        internal fun <T> show(
            activity: FragmentActivity,
            containerViewID: Int = R.id.content,
            pageType: String,
            callback: LinkBankCallback<T>,
        ) {
            val fragment = LinkBankTransitionPage<T>().apply {
                arguments = bundleOf("type.page" to pageType)
                this.callback = callback
            }

            // Any exception from building or committing the transaction is swallowed, such as a
            // commit after the activity has saved its state, and the page is then just not shown.
            runCatching {
                activity.supportFragmentManager.beginTransaction().apply {
                    add(containerViewID, fragment, LinkBankTransitionPage::class.java.name)
                    commit()
                }
            }
        }
    }

    /**
     * Kept only in memory and not in arguments, so an instance not created through show has null
     * here.
     */
    private var callback: LinkBankCallback<T>? = null
    private var actionJob: Job? = null
    override fun getAnalyticsPage(): PageInfo = PageInfo(Page.PageName.LinkBankAccountLoadingPage, null)

    override fun getLayoutId(): Int = R.layout.fragment_link_bank_transition

    override fun initViewBinding(binding: FragmentLinkBankTransitionBinding) {}

    private var binding: FragmentLinkBankTransitionBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = dataBinding
        return binding!!.root
    }

    /**
     * Because this runs on every start, coming back to the page restarts the transition unless one
     * is still running.
     */
    override fun onStart() {
        super.onStart()
        if (actionJob?.isActive != true) {
            doActionForm()
        }
    }

    /**
     * The delay is in milliseconds: 0 on the first run and 2000 when the retry lambda fires. Each
     * retry launches a new coroutine rather than looping inside this one.
     */
    private fun doActionForm(delay: Long = 0) {
        actionJob = lifecycleScope.launch(Dispatchers.IO) {
            delay(delay)
            // Copying the field into a local lets the null check smart-cast it.
            val callback = this@LinkBankTransitionPage.callback;
            if (callback == null) {
                withContext(Dispatchers.Main) {
                    activity?.finish()
                }
            } else {
                callback.onAction(this@LinkBankTransitionPage) {
                    doActionForm(2000)
                }.collect()
            }
        }
    }

    private fun onRootClick(view: View) {
        // do nothing , preventing event transmission
    }

    private fun onCloseClicked(imageView: ImageView) {
        activity?.let {
            val intent = Intent().apply {
                putExtra("need_refresh_paymentmethods", 1)
            }
            it.setResult(Activity.RESULT_OK, intent)
        }

        AnalyticsTracker.track(ActionOuterClass.Action.ExitClick, pageInfo)
        activity?.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setting a listener makes the root clickable, so taps on the overlay are consumed.
        view.setOnClickListener {
            onRootClick(it)
        }

        // Any other or missing page type keeps the layout's default title.
        when (arguments?.getString("type.page")) {
            "link_account" -> binding?.toolbar?.title = StringUtils.getString(R.string.link_bank_account)
            "unlink_account" -> binding?.toolbar?.title = StringUtils.getString(R.string.unlink_bank_account)
            else -> {}
        }
        binding?.let {
            it.closeButton.clickWithDebounce {
                onCloseClicked(it as ImageView)
            }
        }
    }
}
