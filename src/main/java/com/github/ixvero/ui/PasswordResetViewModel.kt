/*
 * Drives a password-reset screen by validating the phone number, verification code and passwords,
 * requesting a code, and submitting the reset. Outcomes reach the screen only through the three
 * LiveData fields. Validation errors and code-request errors go to registerFormState. A successful
 * code request starts a countdown on verifyCodeDelay. The reset outcome goes to registerResult.
 * The coroutines run in viewModelScope, so they are cancelled when the ViewModel is cleared.
 */
package com.github.ixvero.ui

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.ixvero.R
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.ResetPasswordBody
import com.github.ixvero.ui.register.RegisterFormState
import com.github.ixvero.ui.register.RegisterResult
import com.github.ixvero.util.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

class PasswordResetViewModel:ViewModel() {

    val registerFormState = MutableLiveData<RegisterFormState>()
    val registerResult = MutableLiveData<RegisterResult>()
    /**
     * Seconds left in the countdown, published from 60 down to 0.
     */
    val verifyCodeDelay = MutableLiveData<Int>()


    /**
     * An invalid number skips the network call. An IOException is handled like a failed response
     * and sets only verifyCodeSentResult.
     */
    fun fetchVerifyCode(phoneNumber: String) = viewModelScope.launch(Dispatchers.Main) {
        if (!isUserNameValid(phoneNumber)) {
            registerFormState.value = RegisterFormState(usernameError = R.string.invalid_username)
        } else {
            val response = try {
                ApiClient.service.fetchVerifyCode(phoneNumber)
            } catch (e: IOException) {
                null
            }
            // The countdown starts only once the server has sent the code.
            if (response != null && response.isSuccessful && response.body()!!.isSuccess) {
                countdownVerifyCodeDelay()
            } else {
                registerFormState.value = RegisterFormState(verifyCodeSentResult = R.string.toast_verify_code_sent_error)
            }
        }
    }

    // Posts the remaining seconds of a 60 second countdown every half second
    private fun countdownVerifyCodeDelay() = viewModelScope.launch(Dispatchers.Default){
        // Remaining time is computed from elapsed wall-clock time rather than by counting ticks,
        // so late wake-ups do not stretch the countdown. For example, 2500 ms after start gives 60
        // - 2500/1000 = 58.
        val start = System.currentTimeMillis()
        do {
            val remaining = (60 - (System.currentTimeMillis() - start)/1000).toInt().coerceAtLeast(0)
            // postValue is needed because this coroutine runs on Dispatchers.Default, not the main
            // thread.
            verifyCodeDelay.postValue(remaining)
            // The loop stops only after 0 has been posted, so observers always receive the final
            // zero.
            if (remaining == 0) break
            delay(500)
        }while (true)
    }

    fun resetPassword(
        phoneNumber: String,
        password: String,
        verifyCode: Int
    ) = viewModelScope.launch(Dispatchers.Main){
        // Only IOException is caught. It becomes a failed result carrying the exception message
        // and ends the coroutine early.
        val response = try {
            ApiClient.service.resetPassword(
                ResetPasswordBody(
                    phone = phoneNumber.toLong(),
                    password = Strings.md5(password),
                    verifyCode = verifyCode
                )
            )
        } catch (e: IOException) {
            registerResult.value = RegisterResult(success = false, message = e.message)
            return@launch
        }
        // A non-2xx response reports response.message(). A 2xx response can still fail through
        // isSuccess, and then the server's errorMessage is reported.
        if(response.isSuccessful){
            if(response.body()!!.isSuccess){
                registerResult.value = RegisterResult(success = true)
            }else{
                registerResult.value = RegisterResult(success = false, message = response.body()!!.errorMessage)
            }
        }else{
            registerResult.value = RegisterResult(success = false, message = response.message())
        }
    }

    /**
     * Checks run in order and only the first failing field is reported. isDataValid is set only
     * when all four pass.
     */
    fun dataChanged(username: String, verifyCode: String, password: String, repeatPassword: String) {
        if (!isUserNameValid(username)) {
            registerFormState.value = RegisterFormState(usernameError = R.string.invalid_username)
        } else if (!isVerifyCodeValid(verifyCode)) {
            registerFormState.value = RegisterFormState(verifyCodeError = R.string.invalid_verify_code)
        } else if (!isPasswordValid(password)) {
            registerFormState.value = RegisterFormState(passwordError = R.string.invalid_password)
        } else if (password != repeatPassword) {
            registerFormState.value = RegisterFormState(repeatPasswordError = R.string.invalid_password_repeat)
        } else {
            registerFormState.value = RegisterFormState(isDataValid = true)
        }
    }

    private fun isUserNameValid(username: String): Boolean {
        return try {
            // Text that does not parse as a Long, such as "555-1234", returns false before
            // Patterns.PHONE is tried.
            username.toLong()
            Patterns.PHONE.matcher(username).matches()
        }catch (e:NumberFormatException){
            false
        }
    }

    private fun isPasswordValid(password: String): Boolean {
        // Requires at least 6 characters.
        return password.length > 5
    }

    private fun isVerifyCodeValid(verifyCode: String):Boolean{
        return try {
            verifyCode.toInt()
            // The code must parse as an Int and have at least 4 characters. For example, "0123"
            // passes and "123" fails.
            verifyCode.length > 3
        }catch (e:NumberFormatException){
            false
        }
    }
}
