/*
 * Supplies the promotion screen's award and user data as LiveData, filling each from an ApiClient
 * call launched in viewModelScope on the main dispatcher. The two fetches behave differently on
 * failure: fetchAward always publishes an award, while fetchUserInfo publishes only on success and
 * otherwise logs.
 */
package com.github.ixvero.ui.spread

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.Award
import com.github.ixvero.api.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

class SpreadViewModel : ViewModel() {
    val award: MutableLiveData<Award> = MutableLiveData()
    val user: MutableLiveData<User> = MutableLiveData()
    fun fetchAward() = viewModelScope.launch(Dispatchers.Main) {
        val response = try {
            ApiClient.service.award()
        } catch (e: IOException) {
            null
        }
        // A network IOException, an HTTP error or an isSuccess of false all publish Award(0.00,
        // 0.00), so the screen shows zeros instead of keeping older amounts.
        award.value = (
                if (response != null && response.isSuccessful && response.body()!!.isSuccess) {
                    response.body()?.data ?: Award(0.00, 0.00)
                } else {
                    Award(0.00, 0.00)
                })
    }

    fun fetchUserInfo() = viewModelScope.launch(Dispatchers.Main) {
        val response = try {
            ApiClient.service.userInfo()
        } catch (e: IOException) {
            Log.e("ProfileViewModel", "fetchUserInfo", e)
            // Ends the coroutine without touching user, so observers keep their previous state.
            return@launch
        }
        if (response.isSuccessful && response.body()!!.isSuccess) {
            user.postValue(response.body()?.data!!)
        } else {
            Log.e("ProfileViewModel", "fetchUserInfo:" + response.body())
        }
    }

}
