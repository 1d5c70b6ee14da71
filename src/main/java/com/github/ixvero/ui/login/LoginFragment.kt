/*
 * Runs the login screen: it fills in the last saved username, checks both fields, and sends
 * credentials to LoginViewModel. The view model's loginResult drives what happens next. An error
 * shows a toast. A success saves the username and account, then leaves the screen. The observer is
 * registered in onViewCreated before any click handler can start a login, so every result that
 * arrives has a listener.
 */
package com.github.ixvero.ui.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.github.ixvero.R
import com.github.ixvero.account.Account
import com.github.ixvero.account.AccountManager
import com.github.ixvero.ui.home.ToolbarFragment
import com.github.ixvero.util.PasswordInputTextChecker
import com.github.ixvero.util.PhoneNumberInputTextChecker

class LoginFragment : ToolbarFragment() {

    private val loginViewModel: LoginViewModel by viewModels()

    override fun getTitle(): String = getString(R.string.title_login)

    override fun canPopBackStack(): Boolean = false

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val username = view.findViewById<EditText>(R.id.username)
        val password = view.findViewById<EditText>(R.id.password)
        val login = view.findViewById<Button>(R.id.login)
        val passwordReset = view.findViewById<Button>(R.id.password_reset)
        val register = view.findViewById<Button>(R.id.register)
        val loading = view.findViewById<ProgressBar>(R.id.loading)

        requireContext()
            .getSharedPreferences("account", Context.MODE_PRIVATE)
            .getString("last_username", null)?.let { username.setText(it) }

        // Tying the observer to viewLifecycleOwner stops delivery once the view is destroyed, so
        // the captured views are never touched after that.
        loginViewModel.loginResult.observe(viewLifecycleOwner, Observer {
            // A null value is ignored and leaves the progress bar showing.
            val loginResult = it ?: return@Observer

            // The bar is hidden on every non-null result, which undoes the VISIBLE set when the
            // login started.
            loading.visibility = View.GONE
            // If the result has neither success nor error, for example an IOException with a null
            // message, only the bar is hidden.
            loginResult.error?.let { errorString -> showLoginFailed(errorString) }
            loginResult.success?.let { userView -> updateUiWithUser(userView) }
        })

        // The click handler decides from each field's error property, so these listeners control
        // whether a login is sent.
        username.onFocusChangeListener = PhoneNumberInputTextChecker(requireContext())

        password.onFocusChangeListener = PasswordInputTextChecker(requireContext())

        login.setOnClickListener {
            this@LoginFragment.view?.clearFocus()
            // Clearing focus checks only the focused field, so a field never focused is checked here.
            listOf(username, password).forEach { it.onFocusChangeListener.onFocusChange(it, false) }

            // The login is sent only when both fields have no error. The bar then stays visible
            // until the observer receives a result.
            if (username.error == null && password.error == null) {
                loading.visibility = View.VISIBLE
                loginViewModel.login(
                    username.text.toString(),
                    password.text.toString()
                )
            }
        }

        passwordReset.setOnClickListener {
            findNavController().navigate(R.id.action_loginFragment_to_passwordResetFragment)
        }

        register.setOnClickListener {
            findNavController().navigate(R.id.action_loginFragment_to_registerFragment)
        }
    }

    /**
     * The welcome text is the resource string followed directly by the name, with no separator
     * added here.
     */
    private fun updateUiWithUser(model: LoggedInUserView) {
        val welcome = getString(R.string.welcome) + model.userName

        // Everything below runs only while the fragment still has a context. If it is detached,
        // nothing is saved and nothing navigates.
        context
            ?.applicationContext
            ?.also { appContext ->
                Toast.makeText(appContext, welcome, Toast.LENGTH_LONG).show()

                requireContext()
                    .getSharedPreferences("account", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_username", model.userName)
                    .apply()
                // The token is stored together with the name, so the account can be used after
                // this screen closes.
                AccountManager.setAccount(appContext, Account(model.userName, model.token))

                findNavController().popBackStack()
            }
    }

    /**
     * The application context lets the toast outlive the fragment. The toast is skipped when the
     * fragment is detached.
     */
    private fun showLoginFailed(errorString: String) {
        context?.applicationContext?.let { Toast.makeText(it, errorString, Toast.LENGTH_LONG).show() }
    }
}
