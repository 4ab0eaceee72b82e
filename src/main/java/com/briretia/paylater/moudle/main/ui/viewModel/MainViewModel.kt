package com.briretia.paylater.moudle.main.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.user.UserInfo
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.vo.Resource
import kotlinx.coroutines.launch

/**
 * The main screen's shared state: the user's statuses (the user info the backend holds), fetched
 * again on each [refreshStatuses], for the pages of every tab.
 */
class MainViewModel(private val userRepo: UserRepo) : BaseViewModel() {
    private val statuses = MutableLiveData<Resource<UserInfo>>()

    fun getStatusesLiveData(): LiveData<Resource<UserInfo>> = statuses

    fun refreshStatuses() {
        viewModelScope.launch {
            userRepo.fetchUserInfo().collect { statuses.value = it }
        }
    }
}
