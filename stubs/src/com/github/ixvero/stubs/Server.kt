/*
 * Stands in for the app's server, which cannot be had here: a small working replacement on the
 * JDK's HTTP server that answers every call of the app's ApiService with its result wrapper. It
 * keeps users, verify codes, tokens and messages in memory; merchants and awards come from
 * stubs/data.json. A verify code is printed on its output in place of an SMS.
 */
package com.github.ixvero.stubs

import com.github.ixvero.api.ApiResult
import com.github.ixvero.api.AppVersion
import com.github.ixvero.api.Award
import com.github.ixvero.api.ChangePasswordBody
import com.github.ixvero.api.LoginBody
import com.github.ixvero.api.LoginData
import com.github.ixvero.api.Merchant
import com.github.ixvero.api.MessageBody
import com.github.ixvero.api.Order
import com.github.ixvero.api.OrderPage
import com.github.ixvero.api.RegisterBody
import com.github.ixvero.api.ResetPasswordBody
import com.github.ixvero.api.User
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.random.Random

class Server(port: Int, private val latestVersionCode: Int, dataFile: File) {
    private class Data(val merchants: List<Merchant>, val awards: Map<String, Award>)

    private class Account(var password: String, val inviteCode: String, val invitedBy: String?) {
        val messages = mutableListOf<Order>()
    }

    private class Failure(message: String) : Exception(message)

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val accounts = mutableMapOf<Long, Account>()
    private val verifyCodes = mutableMapOf<Long, Int>()
    private val tokens = mutableMapOf<String, Long>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = http.start()

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val result = try {
            ApiResult(true, null, route(exchange))
        } catch (e: Failure) {
            ApiResult(false, e.message, null)
        }
        val bytes = gson.toJson(result).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): Any? {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val body = exchange.requestBody.readBytes().decodeToString()
        return when (exchange.requestMethod + " " + exchange.requestURI.path) {
            "GET /user/verifyCode" -> sendVerifyCode(query.getValue("phone").toLong())
            "POST /user/register" -> register(gson.fromJson(body, RegisterBody::class.java))
            "POST /user/resetPassword" -> resetPassword(gson.fromJson(body, ResetPasswordBody::class.java))
            "POST /user/login" -> login(gson.fromJson(body, LoginBody::class.java))
            "POST /user/changePassword" -> changePassword(exchange, gson.fromJson(body, ChangePasswordBody::class.java))
            "GET /user/info" -> User(signedIn(exchange).second.inviteCode)
            "GET /orders" -> orders(exchange, query.getValue("index").toLong(), query.getValue("size").toInt())
            "POST /message" -> postMessage(exchange, gson.fromJson(body, MessageBody::class.java))
            "GET /merchants" -> data.merchants
            "GET /award" -> data.awards[signedIn(exchange).first.toString()] ?: Award(0.0, 0.0)
            "GET /app/version" -> AppVersion(latestVersionCode)
            else -> throw Failure("未知的请求")
        }
    }

    private fun sendVerifyCode(phone: Long): Any? {
        val code = Random.nextInt(1000, 10000)
        verifyCodes[phone] = code
        println("verify code for $phone: $code")
        return null
    }

    private fun checkVerifyCode(phone: Long, code: Int) {
        if (verifyCodes[phone] != code) throw Failure("验证码错误")
        verifyCodes.remove(phone)
    }

    private fun register(body: RegisterBody): Any? {
        if (body.username in accounts) throw Failure("该手机号已注册")
        checkVerifyCode(body.username, body.verifyCode)
        val inviteCode = UUID.randomUUID().toString().take(6).uppercase()
        accounts[body.username] = Account(body.password, inviteCode, body.inviteCode?.ifBlank { null })
        return null
    }

    private fun resetPassword(body: ResetPasswordBody): Any? {
        val account = accounts[body.phone] ?: throw Failure("该手机号未注册")
        checkVerifyCode(body.phone, body.verifyCode)
        account.password = body.password
        return null
    }

    private fun login(body: LoginBody): LoginData {
        if (accounts[body.username]?.password != body.password) throw Failure("手机号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = body.username
        return LoginData(token)
    }

    private fun signedIn(exchange: HttpExchange): Pair<Long, Account> {
        val phone = tokens[exchange.requestHeaders.getFirst("token")] ?: throw Failure("请先登录")
        return phone to accounts.getValue(phone)
    }

    private fun changePassword(exchange: HttpExchange, body: ChangePasswordBody): Any? {
        val account = signedIn(exchange).second
        if (account.password != body.oldPassword) throw Failure("原密码错误")
        account.password = body.password
        return null
    }

    private fun orders(exchange: HttpExchange, index: Long, size: Int): OrderPage {
        val messages = signedIn(exchange).second.messages
        return OrderPage(messages.filter { it.index < index }.sortedByDescending { it.index }.take(size), messages.size)
    }

    private fun postMessage(exchange: HttpExchange, body: MessageBody): Any? {
        val messages = signedIn(exchange).second.messages
        messages += Order(messages.size + 1L, body.content, body.sentTime)
        return null
    }
}
