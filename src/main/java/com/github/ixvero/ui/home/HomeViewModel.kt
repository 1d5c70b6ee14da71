/*
 * Holds the home screen's paged order list and total message count, and can post a test message.
 * Every page an OrderPagingSource loads writes the server's count into messageCount for observers.
 */
package com.github.ixvero.ui.home

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.MessageBody
import com.github.ixvero.api.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.io.IOException

class HomeViewModel(
    private val repository: OrderRepository,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {
    private val clearListCh = Channel<Unit>(Channel.CONFLATED)

    val messageCount = MutableLiveData<Int>()

    /**
     * The first load asks for 30 orders, three pages by the Paging default; cachedIn keeps loaded
     * pages across re-collection.
     */
    val orders: Flow<PagingData<Order>> = Pager(
        PagingConfig(pageSize = 10)
    ) {
        OrderPagingSource(messageCount)
    }.flow.cachedIn(viewModelScope)

    /**
     * Only IOException is caught and logged; the returned Job lets callers await or cancel the
     * post.
     */
    fun pushTestMessage(): Job = viewModelScope.launch(Dispatchers.Main) {
        try {
            ApiClient.service
                .postMessage(MessageBody("这是一个测试的短信", System.currentTimeMillis(), System.currentTimeMillis(), "YOUR_APP_KEY"))
        } catch (e: IOException) {
            Log.e("HomeViewModel", "pushTestMessage", e)
        }
    }
}
