/*
 * Loads pages of orders from the API for Paging, keyed by order index, and reports the server's
 * total count through the shared LiveData. Network errors, bad HTTP status and responses whose
 * isSuccess is false all become LoadResult.Error.
 */
package com.github.ixvero.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.Order
import java.io.IOException
import retrofit2.HttpException

class OrderPagingSource(private val messageCount: MutableLiveData<Int>) : PagingSource<Int, Order>() {
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Order> {
        return try {
            // The first load has no key and passes Int.MAX_VALUE; later loads pass the last index
            // of the previous page.
            val response = ApiClient.service.orders(params.key ?: Int.MAX_VALUE, params.loadSize)
            if (response.isSuccessful) {
                val orders = response.body()!!
                if (orders.isSuccess) {
                    val data = orders.data?.list ?: emptyList()
                    messageCount.postValue(orders.data?.count ?: 0)
                    // Only appends: indices 57 down to 48 give nextKey 48, and an empty page ends
                    // loading.
                    LoadResult.Page(
                        data = data,
                        prevKey = null,
                        nextKey = if (data.isEmpty()) null else data.last().index.toInt()
                    )
                } else {
                    LoadResult.Error(IOException(orders.errorMessage))
                }
            } else {
                LoadResult.Error(HttpException(response))
            }
        } catch (e: IOException) {
            LoadResult.Error(e)
        } catch (e: HttpException) {
            LoadResult.Error(e)
        }
    }

    /**
     * A refresh always starts again from the newest orders.
     */
    override fun getRefreshKey(state: PagingState<Int, Order>): Int? = null
}
