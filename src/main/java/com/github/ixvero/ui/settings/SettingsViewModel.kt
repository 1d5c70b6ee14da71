/*
 * Runs one app-version request per call in viewModelScope and publishes the outcome to
 * upgradeState. An IOException or a failed response produces an error state. Otherwise the
 * server's version code is compared with 23.
 */
package com.github.ixvero.ui.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.ixvero.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

class SettingsViewModel : ViewModel() {

    val upgradeState = MutableLiveData<UpgradeState>()

    /**
     * Running on the main dispatcher allows upgradeState.value to be set directly.
     */
    fun checkAppUpgrade() = viewModelScope.launch(Dispatchers.Main) {
        val response = try {
            ApiClient.service.appVersion()
        } catch (e: IOException) {
            upgradeState.value = UpgradeState(null, e.message)
            return@launch
        }
        if (response.isSuccessful && response.body()!!.isSuccess) {
            val appVersion = response.body()!!.data
            // A missing data object or version code counts as 0, which reports no upgrade.
            val latestVersionCode = appVersion?.versionCode ?: 0

            // 23 is the version code of this build
            upgradeState.value = UpgradeState(latestVersionCode > 23, null)
        } else {
            // The body's error message is preferred, with the HTTP status message as fallback.
            upgradeState.value = UpgradeState(null, response.body()?.errorMessage ?: response.message())
        }
    }
}
