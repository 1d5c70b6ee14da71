package com.github.ixvero.ui.merchants

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.Merchant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

class MerchantsViewModel : ViewModel() {
	val merchants = MutableLiveData<List<Merchant>?>()

	/**
	 * Main is needed because the result is set with value, which must run on the main thread.
	 */
	fun fetchMerchants() = viewModelScope.launch(Dispatchers.Main) {
		val response = try {
			ApiClient.service.merchants()
		} catch (e: IOException) {
			null
		}
		// On a failure null is posted, so the observer stops the spinner and keeps the old rows.
		if (response != null && response.isSuccessful && response.body()!!.isSuccess) {
			merchants.value = (response.body()?.data)
		} else {
			merchants.value = null
		}
	}
}
