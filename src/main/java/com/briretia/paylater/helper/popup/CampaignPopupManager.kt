/*
 * Keeps an in-memory list of campaign popups and shows at most one of them per call of
 * showAvailableCampaign. On the IO dispatcher, that method picks the first popup whose conditions
 * all lie in the caller's set and that isShown does not reject, then stamps the user's database
 * row for it. It then preloads the popup's images through Glide and, only if all of them load,
 * switches to Main to register a one-shot button listener and show the dialog. addCampaignPopups
 * must run first, because it fills the shared list.
 */
package com.briretia.paylater.helper.popup

import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.db.PayerLaterDataBase
import com.briretia.commonbiz.flutter.event.MethodEvent
import com.briretia.commonbiz.network.CampaignPopup
import com.briretia.commonbiz.widget.CampaignDialogFragment
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import mapper.fromPopup
import timber.log.Timber

object CampaignPopupManager {
    /**
     * Shared by all calls; addCampaignPopups only appends, so duplicates are kept and entries are
     * never removed.
     */
    private val campaignPopups = mutableListOf<CampaignPopup>()

    fun addCampaignPopups(popups: List<CampaignPopup>) {
        campaignPopups.addAll(popups)
    }

    suspend fun showAvailableCampaign(
        activity: FragmentActivity,
        userId: String,
        conditions: Set<String>
    ) {
        // Pick the first matching popup not yet shown and record it for the user.
        val popup = withContext(Dispatchers.IO) {
            val app = Utils.getApp()
            val campaignDao = PayerLaterDataBase.getInstance(app).campaignDao()

            val userCampaignEntries = campaignDao.getCampaigns(userId).orEmpty()
            // With conditions {A, B}, a popup needing {A} qualifies but one needing {A, C} does
            // not; a popup with no conditions always qualifies.
            val availableCampaigns = campaignPopups.filter { conditions.containsAll(it.conditionsOf()) }

            // Returning null here makes the outer ?: return end the call without any dialog.
            val nextOne = availableCampaigns
                .filterNot { it.isShown(userCampaignEntries) }
                .firstOrNull() ?: return@withContext null
            // An existing entry for this code gets its timestamp updated; otherwise a new row
            // built from the popup, user and current time is inserted.
            if (userCampaignEntries.findEntry(nextOne.code) == null) {
                val newEntity = fromPopup(
                    nextOne,
                    userId,
                    System.currentTimeMillis()
                )
                campaignDao.insert(newEntity)
            } else {
                campaignDao.update(userId, nextOne.code, System.currentTimeMillis())
            }
            Timber.d("pending campaign popup:${nextOne.name} ${nextOne.code}")
            nextOne
        } ?: return
        // Preload all popup images; the popup is shown only if every one loaded.
        val shouldShowPopup = withContext(Dispatchers.IO) {
            val urlList = mutableListOf<String?>(popup.imageUrl)
            popup.buttons?.let { urlList.addAll(it.map { b -> b.buttonImage?.unclickUrl }) }

            val urls = urlList.filterNotNull()
            // With no image URLs there is nothing to preload, so the popup is shown directly.
            if (urls.isEmpty()) {
                return@withContext true
            }
            val jobs = urls.map { url ->
                async {
                    try {
                        Glide.with(Utils.getApp())
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .submit()
                            .let { target ->
                                try {
                                    // Blocks this IO coroutine until Glide finishes; the finally
                                    // clears the target whether the load succeeds or throws.
                                    target.get()
                                } finally {
                                    Glide.with(Utils.getApp()).clear(target)
                                }
                            }
                    } catch (e: Throwable) {
                        // Any load failure becomes null, which fails the check below.
                        null
                    }
                }
            }
            val results = jobs.awaitAll()

            // For example, three URLs with one failure give [image, image, null], so the dialog is
            // skipped.
            results.all { it != null }
        }
        if (shouldShowPopup) {
            withContext(Dispatchers.Main) {
                // The listener is registered before showing, so it is ready for any result the
                // dialog sets.
                listenForButtonAction(activity)
                CampaignDialogFragment.showDialog(activity.supportFragmentManager, popup)
            }
        }
    }

    /** A button's LINK opens its link, a CUSTOMIZED_ACTION goes to the Flutter side's listener. */
    private fun listenForButtonAction(activity: FragmentActivity) {
        val fm = activity.supportFragmentManager
        // Registering the same key again replaces the earlier listener, and clearing it on the
        // first result makes it fire once.
        fm.setFragmentResultListener("REQUEST_KEY_ACTION_CALLBACK", activity) { key, bundle ->
            fm.clearFragmentResultListener(key)
            val actionType = bundle.getString("KEY_ACTION_TYPE")
            // Action types other than these two are ignored.
            when (actionType) {
                "LINK" -> DeepLinkHandler().handleDeepLink(bundle.getString("KEY_ACTION_PARAMS_URL"))
                "CUSTOMIZED_ACTION" -> MethodEvent.onCampaignActionCallback(
                    actionType, bundle.getString("KEY_ACTION_PARAMS_URL"), bundle.getStringArrayList("KEY_ACTION_PARAMS_COMMANDS"),
                )
            }
        }
    }
}
