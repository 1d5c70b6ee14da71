package com.github.ixvero.account

import android.content.Context

/**
 * Keeps the signed-in account in the app's "account" preferences, so that it outlives a restart,
 * and in memory for the callers that have no context at hand.
 */
object AccountManager {
    /**
     * Only getAccount and setAccount fill account, so it stays null until one of them has run
     * since the process started.
     */
    private const val PREFERENCES = "account"
    private const val KEY_NAME = "name"
    private const val KEY_TOKEN = "token"

    /**
     * ApiClient reads this on every request for the token header.
     */
    var account: Account? = null
        private set

    /**
     * Reads the saved account, or null when nobody is signed in; the app's start calls it first.
     */
    fun getAccount(context: Context): Account? {
        val preferences = preferences(context)
        val name = preferences.getString(KEY_NAME, null)
        val token = preferences.getString(KEY_TOKEN, null)
        // Both keys must be present; if only one is stored, nobody counts as signed in.
        account = if (name != null && token != null) Account(name, token) else null
        return account
    }

    fun setAccount(context: Context, account: Account) {
        // apply() writes in the background, but the in-memory account below changes at once.
        preferences(context).edit()
            .putString(KEY_NAME, account.name)
            .putString(KEY_TOKEN, account.token)
            .apply()
        this.account = account
    }

    /**
     * Removes the account but keeps the last username that the login screen fills in.
     */
    fun clearAccount(context: Context) {
        preferences(context).edit()
            .remove(KEY_NAME)
            .remove(KEY_TOKEN)
            .apply()
        account = null
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Throws IllegalStateException when nobody is signed in.
     */
    fun requireAccountName(): String = checkNotNull(account) { "No account is signed in" }.name
}
