package com.github.ixvero.account

/**
 * The signed-in user: the phone number it logged in with and the token the server gave it.
 */
data class Account(val name: String, val token: String)
