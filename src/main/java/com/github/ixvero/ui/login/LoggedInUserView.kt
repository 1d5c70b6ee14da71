/*
 * Holds the signed-in user's name and the token the login call returned.
 */
package com.github.ixvero.ui.login

data class LoggedInUserView(
    val userName: String,
    val token: String,
)
