/*
 * Backs a phone-number registration screen by validating form input, requesting a verification
 * code, running a 60-second countdown and submitting the registration. Results reach observers
 * only through the three LiveData fields. fetchVerifyCode starts the countdown only after the
 * server reports success. register sends the phone number as a Long and the password as
 * Strings.md5 of the input. Network calls run in viewModelScope on the main dispatcher, so they
 * are cancelled when the ViewModel is cleared.
 */
package com.github.ixvero.ui.register

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.ixvero.R
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.RegisterBody
import com.github.ixvero.util.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

class RegisterViewModel : ViewModel() {

    /**
     * Written by both fetchVerifyCode and registerDataChanged, so each new state replaces the
     * previous one and observers see only the latest write.
     */
    val registerFormState = MutableLiveData<RegisterFormState>()
    val registerResult = MutableLiveData<RegisterResult>()
    /**
     * Remaining seconds, posted from a background thread and falling from 60 to 0.
     */
    val verifyCodeDelay = MutableLiveData<Int>()

    fun fetchVerifyCode(phoneNumber: String) = viewModelScope.launch(Dispatchers.Main) {
        if (!isUserNameValid(phoneNumber)) {
            registerFormState.value = RegisterFormState(usernameError = R.string.invalid_username)
            return@launch
        }
        val response = try {
            ApiClient.service.fetchVerifyCode(phoneNumber)
        } catch (e: IOException) {
            null
        }
        // An IOException becomes null, so network failures, non-2xx responses and server-side
        // failures all take the error branch; body() is read only after isSuccessful.
        if (response != null && response.isSuccessful && response.body()!!.isSuccess) {
            registerFormState.value = RegisterFormState(
                null, null, R.string.toast_verify_code_sent_success
            )
            countdownVerifyCodeDelay()
        } else {
            registerFormState.value = RegisterFormState(
                null, null, R.string.toast_verify_code_sent_error
            )
        }
    }

    /**
     * Elapsed wall-clock time is measured from the start instead of counting ticks, so the 500 ms
     * waits cannot add drift. For example, after 59.6 s, 59600 / 1000 = 59, so 1 is posted; at
     * 60.0 s, 0 is posted and the loop ends. postValue is needed because this runs on
     * Dispatchers.Default.
     */
    private fun countdownVerifyCodeDelay() = viewModelScope.launch(Dispatchers.Default) {
        val lastTime = System.currentTimeMillis()
        while (true) {
            // Seconds left of a 60 second countdown
            val delay = (60 -
                    (System.currentTimeMillis() - lastTime) / 1000).toInt().coerceAtLeast(0)
            verifyCodeDelay.postValue(delay)
            if (delay <= 0) {
                break
            }
            delay(500L)
        }
    }

    fun register(
        phoneNumber: String,
        password: String,
        verifyCode: Int,
        inviteCode: String? = null
    ) = viewModelScope.launch(Dispatchers.Main) {
        val response = try {
            // phoneNumber must be all digits for toLong to succeed.
            ApiClient.service.register(
                RegisterBody(
                    username = phoneNumber.toLong(),
                    password = Strings.md5(password),
                    verifyCode = verifyCode,
                    inviteCode = inviteCode
                )
            )
        } catch (e: IOException) {
            registerResult.value = RegisterResult(success = false, message = e.message)
            return@launch
        }
        // The failure message comes from one of three sources: the IOException message above, the
        // errorMessage of a 2xx body, or the HTTP status message.
        if (response.isSuccessful) {
            val result = response.body()!!
            if (result.isSuccess) {
                registerResult.value = RegisterResult(success = true)
            } else {
                registerResult.value = RegisterResult(success = false, message = result.errorMessage)
            }
        } else {
            registerResult.value = RegisterResult(success = false, message = response.message())
        }
    }

    fun registerDataChanged(
        username: String,
        verifyCode: String,
        password: String,
        repeatPassword: String
    ) {
        // Checks stop at the first failure, so only one field error shows at a time; for example,
        // an invalid username hides a short password.
        if (!isUserNameValid(username)) {
            registerFormState.value = RegisterFormState(usernameError = R.string.invalid_username)
        } else if (!isVerifyCodeValid(verifyCode)) {
            registerFormState.value = RegisterFormState(
                verifyCodeError = R.string.invalid_verify_code
            )
        } else if (!isPasswordValid(password)) {
            registerFormState.value = RegisterFormState(passwordError = R.string.invalid_password)
        } else if (password != repeatPassword) {
            registerFormState.value = RegisterFormState(
                repeatPasswordError = R.string.invalid_password_repeat
            )
        } else {
            registerFormState.value = RegisterFormState(isDataValid = true)
        }
    }

    // Username must be numeric and look like a phone number
    private fun isUserNameValid(username: String): Boolean = try {
        // toLong only rejects non-numeric input or input past the Long range by throwing; its
        // value is unused inside run.
        username.toLong().run {
            Patterns.PHONE.matcher(username).matches()
        }
    } catch (e: NumberFormatException) {
        false
    }

    // Password must be longer than 5 characters
    private fun isPasswordValid(password: String): Boolean = password.length > 5

    // Verify code must be numeric and longer than 3 characters
    private fun isVerifyCodeValid(verifyCode: String): Boolean = try {
        verifyCode.toInt().run {
            // toInt throws for values past the Int range, such as "12345678901". Leading zeros
            // count toward the length, so "0123" passes.
            verifyCode.length > 3
        }
    } catch (e: NumberFormatException) {
        false
    }
}
