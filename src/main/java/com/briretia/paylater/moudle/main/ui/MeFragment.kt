package com.briretia.paylater.moudle.main.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.application.BaseApplication
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.data.MeMenuProvider
import com.briretia.paylater.moudle.main.data.data.HINT_TYPE
import com.briretia.paylater.moudle.main.data.data.ME_TYPE
import com.briretia.paylater.moudle.main.ui.settings.SettingsActivity
import com.briretia.paylater.widget.webview2.Argument
import model.MenuItem

/**
 * The Me tab of "/path/main": the menu [MeMenuProvider] builds from the global config, each row
 * opening its page (the help pages in the app's web view), and the way to the settings page.
 */
class MeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_me, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as BaseApplication
        val menu = view.findViewById<LinearLayout>(R.id.me_menu)
        MeMenuProvider(app.globalConfigUtil).getMenuItems().forEach { item -> menu.addView(row(item)) }
        view.findViewById<View>(R.id.me_settings).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }
    }

    private fun row(item: MenuItem) = TextView(requireContext(), null, 0, R.style.SettingsRow).apply {
        val dp = resources.displayMetrics.density
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (48 * dp).toInt())
            .apply { if (item.groupStart) topMargin = (16 * dp).toInt() }
        tag = item.type
        setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0)
        compoundDrawablePadding = (16 * dp).toInt()
        val hint = when {
            item.count <= 0 -> ""
            item.hintType == HINT_TYPE.PER_TEXT -> " (${item.count})"
            else -> " •"
        }
        text = getString(item.title) + hint
        setOnClickListener { open(item) }
    }

    /**
     * Opens what [item] stands for. The help pages are the web host's ("redirect?type=..." as the
     * app's other help links, "referral" for referrals), in the app's web view. The native pages
     * (favourites, address, payment methods, debug) are not in the tree and no route names them, so
     * their rows open nothing yet.
     */
    private fun open(item: MenuItem) {
        when (item.type) {
            ME_TYPE.Faq -> openWeb("redirect?type=faq", item)
            ME_TYPE.ContactUs -> openWeb("redirect?type=contact-us", item)
            ME_TYPE.ReferAFriend -> openWeb("referral", item)
            ME_TYPE.Favorites, ME_TYPE.Address, ME_TYPE.Payment, ME_TYPE.Debug -> Unit
        }
    }

    private fun openWeb(path: String, item: MenuItem) {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + path, title = getString(item.title)))
            .navigation(requireActivity())
    }
}
