/*
 * Holds the form state for binding a bank account. The two validators are called with the entered
 * text. Each one records the text and whether it passed, then calls updateNextEnabled, which posts
 * to buttonEnabled. fetchBankList turns the repo call into a flow and maps its running, success
 * and error states onto loadingStateLiveData. submitBindAccount builds its request from the last
 * validated text and the currently selected bank. isNeedFetchResult is kept in the
 * SavedStateHandle, so it survives the ViewModel being recreated.
 */
package com.briretia.payment.bind.ui.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.Bank
import com.briretia.commonbiz.network.BindBankAccountReq
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.bridge.AppContextHolder
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.AppConfig
import com.briretia.core.utils.IdNumberChecker
import com.briretia.core.utils.ResourceUtils
import com.briretia.payment.bind.data.BindBankAccountRepo
import com.dylanc.loadinghelper.ViewType
import kotlinx.coroutines.flow.Flow
import java.util.ArrayList
import java.util.regex.Pattern

class BindBankAccountViewModel(
    private val bindBankAccountRepo: BindBankAccountRepo,
    private val userRepo: UserRepo,
    private val savedStateHandle: SavedStateHandle
) : BaseViewModel() {
    val bankListLiveData = MutableLiveData<List<Bank>>()
    val loadingStateLiveData = MutableLiveData<ViewType>(ViewType.LOADING)
    private var inputText: String? = null
    var selectedBank: Bank? = null
    private var inputValid: Boolean = false
    var bindAccountId: String? = null

    /**
     * Has no backing field and reads through to savedStateHandle; it is false until something sets
     * it.
     */
    var isNeedFetchResult: Boolean
        get() = savedStateHandle.get<Boolean>(NEED_FETCH_RESULT_KEY) ?: false
        set(value) {
            savedStateHandle[NEED_FETCH_RESULT_KEY] = value
        }

    /**
     * Returns the error text, which is empty when the input is valid, and stores the text and its
     * validity as a side effect. In debug builds only the pattern check applies; otherwise
     * IdNumberChecker.check must also pass. For example, "A123456789" matches the pattern, but
     * "a123456789" fails it.
     */
    val idNumberValidator: (String?) -> String = { string ->
        val errorText: String
        if (isValidIdNumber(string) &&
            (if (AppConfig.isDebug) true else IdNumberChecker.check(string))
        ) {
            inputValid = true
            errorText = ""
        } else {
            errorText = ResourceUtils.getString(R.string.id_num_error_tip)
            inputValid = false
        }
        inputText = string.toString()
        updateNextEnabled()
        errorText
    }

    /**
     * Has the same side effects as idNumberValidator, but any non-blank text passes, so "  x " is
     * valid and "   " is not.
     */
    val nonEmptyValidator: (String?) -> String = { string ->
        val errorText: String
        if (string != null && !string.isBlank()) {
            inputValid = true
            errorText = ""
        } else {
            errorText = ResourceUtils.getString(R.string.id_num_error_tip)
            inputValid = false
        }
        inputText = string.toString()
        updateNextEnabled()
        errorText
    }

    private fun isValidIdNumber(id: String?): Boolean {
        // one uppercase letter followed by nine digits
        return if (id == null) {
            false
        } else {
            Pattern.compile("^[A-Z]\\d{9}$").matcher(id).matches()
        }
    }

    fun fetchBankList(): Flow<Resource<List<Bank>>> {
        return bindBankAccountRepo.fetchBankList().asFlowResource()
            .onSuccess {
                // Null success data posts nothing, so the loading state and the bank list stay as
                // they were.
                it?.run {
                    loadingStateLiveData.postValue(ViewType.CONTENT)
                    val itemList = ArrayList<Bank>()
                    // Clears the selected flag on each bank before the list is published, so no
                    // earlier selection shows in the new list.
                    forEach { bank ->
                        bank.selected = false
                        itemList.add(bank)
                    }
                    bankListLiveData.postValue(itemList)
                }
            }.onError { _, _, _ ->
                loadingStateLiveData.postValue(ViewType.ERROR)
            }.onRunning {
                loadingStateLiveData.postValue(ViewType.LOADING)
            }
    }

    /**
     * Returns the raw resource flow without touching any LiveData; the caller handles its states.
     */
    fun fetchBindAccountStatus(bindAccountId: String): Flow<Resource<Any>> {
        return bindBankAccountRepo.fetchBindAccountResult(bindAccountId).asFlowResource()
    }

    fun getInputText(): String? {
        return inputText
    }

    /**
     * Text and a bank are both required before the stored validity counts. Valid text with no bank
     * posts false; choosing a bank and calling this again posts true. postValue delivers the value
     * asynchronously.
     */
    fun updateNextEnabled() {
        if (inputText.isNullOrBlank() || selectedBank == null) {
            buttonEnabled.postValue(false)
        } else {
            buttonEnabled.postValue(inputValid)
        }
    }

    /**
     * A missing text or bank becomes an empty string here instead of failing. forceBind is passed
     * through unchanged.
     */
    fun submitBindAccount(forceBind: Boolean): Flow<Resource<Any>> {
        val bankAccountNumber = inputText.orEmpty()
        val bankCode = selectedBank?.bankCode.orEmpty()
        val userId = AppContextHolder.instance.userInfoProvider.userId
        val req = BindBankAccountReq(bankAccountNumber, bankCode, userId, forceBind)
        return bindBankAccountRepo.bindBankAccount(req).asFlowResource()
    }

    companion object {
        private const val NEED_FETCH_RESULT_KEY = "need_fetch_result"
    }
}
