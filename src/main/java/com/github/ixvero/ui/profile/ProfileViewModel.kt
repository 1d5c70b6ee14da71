/*
 * Holds profile state for the fragment and performs its account actions: logout clears the stored
 * account, and fetchUserInfo loads the current user on viewModelScope and publishes it through the
 * user LiveData. Failed fetches are only logged, so observers keep whatever value they had.
 */
package com.github.ixvero.ui.profile

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.ixvero.account.AccountManager
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException

class ProfileViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is profile Fragment"
    }
    val text: LiveData<String> = _text

    fun logout(context: Context) {
        AccountManager.clearAccount(context)
    }

    val user = MutableLiveData<User?>()

    fun fetchUserInfo(): Job = viewModelScope.launch(Dispatchers.Main) {
        // An IOException is logged and ends the coroutine without posting, so user keeps its
        // previous value.
        val apiResult = try {
            ApiClient.service.userInfo()
        } catch (e: IOException) {
            Log.e("ProfileViewModel", "fetchUserInfo", e)
            return@launch
        }
        // Posts only when both the HTTP status and the body's own isSuccess flag report success;
        // any other response is logged with its body instead.
        if (apiResult.isSuccessful && apiResult.body()!!.isSuccess) {
            user.postValue(apiResult.body()?.data!!)
        } else {
            Log.e("ProfileViewModel", "fetchUserInfo:${apiResult.body()}")
        }
    }
}
