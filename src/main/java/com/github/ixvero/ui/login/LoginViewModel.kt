/*
 * Keeps the login screen's state in private MutableLiveData and exposes read-only LiveData views
 * of it. login calls the API and posts a LoginResult. loginDataChanged posts a LoginFormState from
 * the two validation helpers.
 */
package com.github.ixvero.ui.login

import android.util.Patterns

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.github.ixvero.R
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.LoginBody
import com.github.ixvero.util.Strings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException

class LoginViewModel : ViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    /**
     * Running on Main makes the direct value assignments legal. viewModelScope cancels the job
     * when the ViewModel is cleared.
     */
    fun login(username: String, password: String): Job = viewModelScope.launch(Dispatchers.Main) {
        val response = try {
            ApiClient.service.login(LoginBody(username.toLong(), Strings.md5(password)))
        } catch (e: IOException) {
            // Only IOException is caught here. A null message leaves both fields of the result
            // null.
            _loginResult.value = LoginResult(error = e.message)
            return@launch
        }
        // Success requires both an HTTP success status and a body whose isSuccess is true.
        if (response.isSuccessful && response.body()!!.isSuccess) {
            _loginResult.value =
                LoginResult(success = LoggedInUserView(username, response.body()!!.data!!.token))
        } else {
            // The body's errorMessage is preferred, and the HTTP status message is used as the
            // fallback.
            _loginResult.value =
                LoginResult(error = response.body()?.errorMessage ?: response.message())
        }
    }

    /**
     * Only the first failing check is reported: if both fields are bad, only usernameError is set.
     */
    fun loginDataChanged(username: String, password: String) {
        if (!isUserNameValid(username)) {
            _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
        } else if (!isPasswordValid(password)) {
            _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
        } else {
            _loginForm.value = LoginFormState(isDataValid = true)
        }
    }

    // Username must be numeric and look like a phone number
    private fun isUserNameValid(username: String): Boolean {
        // The text must parse as a Long, so a value with too many digits to fit fails, and it must
        // also match Patterns.PHONE.
        return try {
            username.toLong()
            Patterns.PHONE.matcher(username).matches()
        } catch (e: NumberFormatException) {
            false
        }
    }

    private fun isPasswordValid(password: String): Boolean {
        // Six or more characters pass, and an empty string passes too. For example, "abcde" fails.
        return password.length > 5 || password.isEmpty()
    }
}
