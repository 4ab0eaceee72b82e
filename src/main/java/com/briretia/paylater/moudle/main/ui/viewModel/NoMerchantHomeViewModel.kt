package com.briretia.paylater.moudle.main.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.CampaignPopup
import com.briretia.commonbiz.network.Campaigns
import com.briretia.commonbiz.network.FloatingButton
import com.briretia.commonbiz.user.UserInfo
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.trackEvent
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.main.data.HomeRepo
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass.Action

/**
 * The home page of a user with no merchant: the user's credit status (the user info the backend
 * holds, cached user info first), the campaign floating button and the home-page pop-ups of the
 * campaigns, kept until the page is shown.
 */
class NoMerchantHomeViewModel(
    private val userRepo: UserRepo,
    private val homeRepo: HomeRepo,
    private val deepLinkHandler: DeepLinkHandler,
) : BaseViewModel() {
    private var showing = false
    private var needShowPopup = false
    private var popupData: List<CampaignPopup>? = null

    private val credit: LiveData<Resource<UserInfo>> by lazy {
        MutableLiveData<Resource<UserInfo>>().also { live ->
            viewModelScope.launch { userRepo.fetchUserInfo().collect { live.value = it } }
        }
    }
    private val floatingButton = MutableLiveData<FloatingButton?>()

    fun setShowing(showing: Boolean) {
        this.showing = showing
    }

    fun needShowPopup(): Boolean = needShowPopup

    fun setNeedShowPopup(need: Boolean) {
        needShowPopup = need
    }

    fun getPopupData(): List<CampaignPopup>? = popupData

    fun setPopupData(data: List<CampaignPopup>?) {
        popupData = data
    }

    /** The user info, fetched from the backend the first time the page asks for it. */
    fun getCreditLiveData(): LiveData<Resource<UserInfo>> = credit

    fun getUserInfo(): UserInfo? = userRepo.getUserInfo()

    fun getFloatingButtonLiveData(): LiveData<FloatingButton?> = floatingButton

    /** Loads the campaigns: posts their floating button and keeps their home-page pop-ups for the page's next show. */
    fun getCampaignFloatingButton() {
        viewModelScope.launch {
            homeRepo.fetchCampaigns().asFlowResource().onSuccess { data ->
                val campaigns = data as Campaigns? ?: return@onSuccess
                floatingButton.value = campaigns.floatingButton
                val homepagePopups = campaigns.popUps?.filter { it.location == "HOMEPAGE" }
                if (!homepagePopups.isNullOrEmpty()) {
                    popupData = homepagePopups
                    needShowPopup = true
                }
            }.collect()
        }
    }

    fun onFloatingButtonClick(floatingButton: FloatingButton) {
        trackEvent(
            Action.CampaignFloatButtonClick,
            extras = mapOf("id" to floatingButton.id, "displayName" to floatingButton.name)
        )
        deepLinkHandler.handleDeepLink(floatingButton.actionUrl)
    }
}
