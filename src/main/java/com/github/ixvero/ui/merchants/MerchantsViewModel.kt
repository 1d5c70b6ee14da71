package com.github.ixvero.ui.merchants

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.Merchant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MerchantsViewModel : ViewModel() {
	val merchants = MutableLiveData<List<Merchant>?>()

	/**
	 * Main is needed because the result is set with value, which must run on the main thread.
	 */
	fun fetchMerchants() = viewModelScope.launch(Dispatchers.Main) {
		val response = ApiClient.service.merchants()
		// On an HTTP failure or an unsuccessful body nothing is posted, so the observer never runs
		// and the spinner keeps turning.
		if (response.isSuccessful && response.body()!!.isSuccess) {
			merchants.value = (response.body()?.data)
		}
	}
}
