/*
 * Runs the account flows end to end through the real screens against the mock server: login and
 * logout, register, the terms screens, password reset and password change. Each test queues server
 * answers first, then starts the app, types into fields and taps buttons, and checks toasts,
 * destinations, saved state and the exact requests sent. Most tests also switch a path to a
 * refusal or a dropped connection to see that the screen stays put and shows a toast.
 */
package com.github.ixvero

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.test.platform.app.InstrumentationRegistry
import com.github.ixvero.account.AccountManager
import com.github.ixvero.ui.register.RegisterFragmentDirections
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AccountJobsTest : AppTest() {
    /**
     * The hashed password that every request body below must carry for the typed password
     * "secret1".
     */
    private val md5Secret1 = "e5e86212b9af265ceaa0d65f329d0f32"

    /**
     * Reads the toolbar title, which tells which screen is showing.
     */
    private fun title() = view<MaterialToolbar>(R.id.toolbar).title.toString()

    /**
     * Fills a valid form: a four-digit code and matching six-character passwords.
     */
    private fun typeCodeAndPasswords() {
        type(R.id.verify_code, "1234")
        type(R.id.password, "secret1")
        type(R.id.password_repeat, "secret1")
    }

    @Test
    fun loginSavesTheAccountAndLogoutKeepsTheUsername() {
        // Login answers a token, so the account saved afterwards can be checked against it.
        answer("/user/login", """{"token":"t-9"}""")
        start()
        type(R.id.username, "13800138000")
        type(R.id.password, "secret1")
        click(R.id.login)
        waitFor("main tabs") { destination() == R.id.navigation_main }

        // The phone number travels as a JSON number, since LoginBody declares username a Long, and
        // the password only in hashed form.
        assertEquals("""{"username":13800138000,"password":"$md5Secret1"}""", request("/user/login").body.readUtf8())
        assertEquals("欢迎，13800138000", toast())
        assertEquals("t-9", AccountManager.getAccount(context)?.token)
        // Opening the main tabs loads the messages, and that request has to carry the new token
        // through ApiClient's interceptor.
        assertEquals("t-9", request("/orders").getHeader("token"))

        click(R.id.logout)
        assertEquals(R.id.loginFragment, destination())
        assertNull(AccountManager.getAccount(context))
        // The username field still shows the number after logout, so the user does not have to
        // type it again.
        assertEquals("13800138000", view<EditText>(R.id.username).text.toString())
    }

    @Test
    fun loginRefusesABadFormAndToastsTheServerError() {
        refuse("/user/login", "手机号或密码错误")
        // A touch screen gives no field focus at start, so no checker has run before the tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        start()
        val username = view<EditText>(R.id.username)
        val password = view<EditText>(R.id.password)
        // With empty fields the first tap still flags the username.
        click(R.id.login)
        assertEquals("请输入正确的手机号", username.error)
        username.setText("12")
        password.setText("12345")
        // Moving focus from username to password makes the username field lose focus, which runs
        // its checker.
        username.requestFocus()
        password.requestFocus()
        click(R.id.login)
        assertEquals("请输入正确的手机号", username.error)
        assertEquals("密码需多于5位", password.error)
        // No invalid form reached the server.
        assertEquals(0, server.requestCount)

        username.setText("13800138000")
        password.setText("secret1")
        username.requestFocus()
        password.requestFocus()
        click(R.id.login)
        // A refusal toasts the server's errorMessage and neither navigates nor saves an account.
        waitFor("error toast") { toast() == "手机号或密码错误" }
        assertEquals(R.id.loginFragment, destination())
        assertNull(AccountManager.getAccount(context))

        offline("/user/login")
        click(R.id.login)
        // A dropped connection gives some other toast, checked only as not being the refusal text.
        waitFor("offline toast") { toast() != "手机号或密码错误" }
        // The loading view is hidden again after the failed call.
        assertEquals(View.GONE, view<View>(R.id.loading).visibility)
    }

    @Test
    fun registerCountsDownTheCodeButtonAndSendsTheForm() {
        // The data "null" is enough for calls answered with ApiResult<Any>.
        answer("/user/verifyCode", "null")
        answer("/user/register", "null")
        start()
        click(R.id.register)
        assertEquals("注册", title())
        type(R.id.username, "13800138000")
        click(R.id.get_verify_code)
        val codeButton = view<Button>(R.id.get_verify_code)
        // The label ends in a seconds suffix while counting down, and the button stays disabled
        // until the countdown ends.
        waitFor("countdown") { codeButton.text.endsWith("秒后获取") }
        assertFalse(codeButton.isEnabled)
        assertEquals("验证码已发送", toast())
        // The phone travels as a query parameter.
        assertEquals("phone=13800138000", request("/user/verifyCode").requestUrl!!.query)

        val registerButton = view<Button>(R.id.register)
        // Register stays disabled until the terms box is checked, whatever the fields hold.
        assertFalse(registerButton.isEnabled)
        view<CheckBox>(R.id.checkbox_terms).isChecked = true
        assertTrue(registerButton.isEnabled)
        typeCodeAndPasswords()
        type(R.id.invite_code, "ABC123")
        click(R.id.register)
        waitFor("back to login") { destination() == R.id.loginFragment }
        assertEquals("注册成功", toast())
        // The body carries the number, the hashed password, the code as a number and the invite
        // code as typed.
        assertEquals(
            """{"username":13800138000,"password":"$md5Secret1","verifyCode":1234,"inviteCode":"ABC123"}""",
            request("/user/register").body.readUtf8()
        )
    }

    @Test
    fun registerToastsTheServersErrors() {
        refuse("/user/verifyCode", "busy")
        refuse("/user/register", "该手机号已注册")
        start()
        click(R.id.register)
        type(R.id.username, "13800138000")
        click(R.id.get_verify_code)
        // A refused send shows a fixed failure toast rather than the server's message, and starts
        // no countdown, so the button stays enabled.
        waitFor("send error toast") { toast() == "验证码发送失败" }
        assertTrue(view<Button>(R.id.get_verify_code).isEnabled)
        offline("/user/verifyCode")
        // Clearing the toasts keeps the next wait from matching the identical toast that is
        // already showing.
        ShadowToast.reset()
        click(R.id.get_verify_code)
        waitFor("offline send toast") { toast() == "验证码发送失败" }

        view<CheckBox>(R.id.checkbox_terms).isChecked = true
        click(R.id.register)
        // With the terms checked but no code typed, tapping register flags the verify code field
        // and sends nothing.
        assertEquals("验证码格式不正确", view<EditText>(R.id.verify_code).error)
        typeCodeAndPasswords()
        click(R.id.register)
        waitFor("register error toast") { toast() == "该手机号已注册" }
        // A refused registration keeps the user on the form.
        assertEquals(R.id.registerFragment, destination())
        offline("/user/register")
        click(R.id.register)
        waitFor("offline register toast") { toast() != "该手机号已注册" }
        assertEquals(R.id.registerFragment, destination())
    }

    @Test
    fun theTermsScreensShowTheirTextAndGoBack() {
        start()
        click(R.id.register)
        click(R.id.label_service_terms)
        assertEquals("服务条款", title())
        assertTrue(view<TextView>(R.id.text_terms).text.startsWith("欢迎使用信测"))
        assertNotNull(view<MaterialToolbar>(R.id.toolbar).navigationIcon)
        // The toolbar's second child is taken as its navigation button, and tapping it goes back
        // to registration.
        view<MaterialToolbar>(R.id.toolbar).getChildAt(1).performClick()
        idle()
        assertEquals(R.id.registerFragment, destination())

        // The privacy terms screen is reached through its navigation action directly rather than
        // by a tap.
        Navigation.findNavController(activity, R.id.nav_host_fragment)
            .navigate(RegisterFragmentDirections.actionRegisterFragmentToPrivacyTermsFragment())
        idle()
        assertEquals("隐私条款", title())
        assertTrue(view<TextView>(R.id.text_terms).text.startsWith("我们只收集"))
    }

    @Test
    fun passwordResetChecksTheFormAndPopsBackToLogin() {
        refuse("/user/verifyCode", "busy")
        refuse("/user/resetPassword", "验证码错误")
        start()
        click(R.id.password_reset)
        assertEquals("重置密码", title())
        type(R.id.username, "13800138000")
        click(R.id.get_verify_code)
        waitFor("send error toast") { toast() == "验证码发送失败" }
        val codeButton = view<Button>(R.id.get_verify_code)
        assertTrue(codeButton.isEnabled)
        // Swapping the answer after a refusal shows that the button can be used again without
        // leaving the screen.
        answer("/user/verifyCode", "null")
        click(R.id.get_verify_code)
        waitFor("countdown") { codeButton.text.endsWith("秒后获取") }
        type(R.id.verify_code, "12")
        // Typing into any field revalidates the form, so a two-digit code is flagged without a
        // loss of focus.
        assertEquals("验证码格式不正确", view<EditText>(R.id.verify_code).error)
        typeCodeAndPasswords()
        val resetButton = view<Button>(R.id.password_reset)
        assertTrue(resetButton.isEnabled)

        click(R.id.password_reset)
        waitFor("error toast") { toast() == "验证码错误" }
        assertEquals(R.id.passwordResetFragment, destination())
        offline("/user/resetPassword")
        click(R.id.password_reset)
        waitFor("offline toast") { toast() != "验证码错误" }

        answer("/user/resetPassword", "null")
        click(R.id.password_reset)
        waitFor("back to login") { destination() == R.id.loginFragment }
        assertEquals("密码修改成功", toast())
        // Unlike RegisterBody, this body names the number phone.
        assertEquals(
            """{"phone":13800138000,"password":"$md5Secret1","verifyCode":1234}""",
            request("/user/resetPassword").body.readUtf8()
        )
    }

    @Test
    fun changePasswordChecksTheFormAndSignsOut() {
        refuse("/user/changePassword", "原密码错误")
        // Saving an account before start() makes the app open on the main tabs.
        signIn()
        start()
        click(R.id.btn_profile_settings)
        click(R.id.btn_settings_change_password)
        assertEquals("修改密码", title())
        type(R.id.password_old, "secret1")
        type(R.id.password, "secret2")
        type(R.id.password_again, "secret3")
        // A mismatched repeat is flagged at once and keeps the button disabled.
        assertEquals("两次输入的密码不一致", view<EditText>(R.id.password_again).error)
        assertFalse(view<Button>(R.id.password_reset).isEnabled)
        type(R.id.password_again, "secret2")
        assertTrue(view<Button>(R.id.password_reset).isEnabled)

        click(R.id.password_reset)
        waitFor("error toast") { toast() == "原密码错误" }
        assertEquals(R.id.changePasswordFragment, destination())
        offline("/user/changePassword")
        click(R.id.password_reset)
        waitFor("offline toast") { toast() != "原密码错误" }
        assertEquals(R.id.changePasswordFragment, destination())

        answer("/user/changePassword", "null")
        click(R.id.password_reset)
        // A successful change signs out: the app returns to login and the saved account is gone.
        waitFor("login") { destination() == R.id.loginFragment }
        assertEquals("密码修改成功", toast())
        assertNull(AccountManager.getAccount(context))
        val sent = request("/user/changePassword")
        // The change call is authorised by the signed-in token, and its body holds both passwords
        // hashed.
        assertEquals("token-1", sent.getHeader("token"))
        assertEquals("""{"oldPassword":"$md5Secret1","password":"e54cfb3714f76cedd4b27889e1f6a174"}""", sent.body.readUtf8())
    }
}
