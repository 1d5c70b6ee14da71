package com.github.ixvero.api

/**
 * What every call answers: isSuccess, and either data or the errorMessage to show.
 */
data class ApiResult<T>(val isSuccess: Boolean, val errorMessage: String?, val data: T?)

/**
 * username is a Long because an 11-digit phone such as 13800138000 is past Int's 2147483647. It is
 * sent as a JSON number.
 */
data class LoginBody(val username: Long, val password: String)

/**
 * A null inviteCode is left out of the JSON, since Gson drops nulls by default.
 */
data class RegisterBody(val username: Long, val password: String, val verifyCode: Int, val inviteCode: String?)

data class ResetPasswordBody(val phone: Long, val password: String, val verifyCode: Int)

data class ChangePasswordBody(val oldPassword: String, val password: String)

data class MessageBody(val content: String, val sentTime: Long, val receivedTime: Long, val appKey: String)

data class LoginData(val token: String)

data class User(val inviteCode: String)

/**
 * A message posted for the account; created is in epoch milliseconds.
 */
data class Order(val index: Long, val content: String, val created: Long)

/**
 * count is the total on the server, not the size of list.
 */
data class OrderPage(val list: List<Order>, val count: Int)

data class Merchant(val title: String)

data class Award(val proPrice: Double, val recPrice: Double)

data class AppVersion(val versionCode: Int)
