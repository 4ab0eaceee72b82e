package com.briretia.paylater.moudle.me.message

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class MessagesRepo(private val apiFactory: ApiFactory) {
    fun fetchMessageList(limit: Int, scroll: String?) = flow {
        emit(createApi().getMessages(limit, scroll))
    }

    fun deleteMessage(messageId: String) = flow {
        val response = createApi().updateMessageStatus(
            messageId,
            readOrDelete = "delete"
        )
        mutableUnreadCount.value = response.data?.unreadCount ?: 0
        emit(response)
    }.asFlowResource().asLiveData()

    fun readAllMessage() = flow {
        val response = createApi().readAll()
        if (response.code == "SUCCESS") {
            mutableUnreadCount.value = 0
        }
        emit(response)
    }.asFlowResource().asLiveData()

    fun readMessage(messageId: String) = flow {
        val response = createApi().updateMessageStatus(
            messageId,
            readOrDelete = "read"
        )
        mutableUnreadCount.value = response.data?.unreadCount ?: 0
        emit(response)
    }.asFlowResource().asLiveData()

    fun readMessageWithoutResult(messageId: String) {
        GlobalScope.launch(Dispatchers.IO) {
            // The outcome is ignored on both success and error.
            flow {
                val r = createApi().updateMessage(messageId)
                emit(r)
            }.asFlowResource().onSuccess {
            }.onError { _, _, _ ->
            }.collect()
        }
    }

    private val mutableUnreadCount = MutableLiveData<Int>()
    val unreadCount: LiveData<Int> = mutableUnreadCount

    private fun createApi() = apiFactory.create(ApiService::class.java)
}
