/*
 * Exercises the tabs and the screens reached from profile against the mock server: message paging
 * with its error footer, retry, expanding rows and reloads, the test message post, the spread
 * figures and share, profile settings, merchants and the version check. Each test signs in before
 * start() so the main tabs open first, and reads requests in order to check which pages were asked
 * for.
 */
package com.github.ixvero

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.ixvero.ui.home.HomeFragment
import com.github.ixvero.ui.profile.ProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TabJobsTest : AppTest() {
    private val longMessage = "您的验证码是1234，请勿告诉他人。".repeat(20)

    /**
     * The nav host's primary fragment is MainNavFragment, whose child tabs are tagged with their
     * menu item ids.
     */
    private fun tab(itemId: Int): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.findFragmentByTag(itemId.toString())!!

    /**
     * Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
     * directly, as a finished pull would; the spinner itself is not set.
     */
    private fun pullToRefresh() {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(view<SwipeRefreshLayout>(R.id.refresh_Layout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /**
     * Row text from android.R.id.text1; children without that view are skipped.
     */
    private fun rows(): List<String> = view<RecyclerView>(R.id.recycler_view).let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(android.R.id.text1)?.text?.toString() }
    }

    /**
     * Takes the next messages request and returns its index parameter.
     */
    private fun ordersFrom(): String? = request("/orders").requestUrl!!.queryParameter("index")

    /** Skips the appends still under way until the first page is asked for again. */
    private fun reloaded() {
        // Int.MAX_VALUE is the index of the first page, since the server returns messages with an
        // index below it.
        while (ordersFrom() != "2147483647") continue
    }

    @Test
    fun messagesArePagedByIndexExpandAndReload() {
        // The first page is asked with size 30, the later ones with size 10; the answers are keyed
        // on the full path and query.
        answer("/orders?index=2147483647&size=30",
            """{"list":[{"index":45,"content":"$longMessage","created":0},{"index":44,"content":"b","created":0}],"count":45}""")
        refuse("/orders?index=44&size=10", "加载失败")
        signIn()
        start()
        waitFor("count") { view<TextView>(R.id.text_count).text == "共45条短信" }
        waitFor("footer error") { activity.findViewById<TextView>(R.id.error_msg)?.text == "加载失败" }
        assertEquals(View.VISIBLE, view<View>(R.id.retry_button).visibility)
        // The next page starts from 44, the lowest index on the first page, and its refusal shows
        // in the footer with a retry button.
        assertEquals(listOf("2147483647", "44"), listOf(ordersFrom(), ordersFrom()))

        answer("/orders?index=44&size=10", """{"list":[{"index":43,"content":"c","created":0}],"count":45}""")
        // An empty list ends the paging, so no further append follows.
        answer("/orders?index=43&size=10", """{"list":[],"count":45}""")
        click(R.id.retry_button)
        val list = view<RecyclerView>(R.id.recycler_view)
        waitFor("third message") { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("44", "43"), listOf(ordersFrom(), ordersFrom()))

        val first = list.getChildAt(0)
        val content = first.findViewById<TextView>(R.id.text_content)
        assertEquals(longMessage, content.text.toString())
        first.performClick()
        // Tapping a row opens its text to Int.MAX_VALUE lines, and a second tap folds it back to
        // two.
        assertEquals(Int.MAX_VALUE, content.maxLines)
        first.performClick()
        assertEquals(2, content.maxLines)

        pullToRefresh()
        reloaded()
        // The broadcast that a message was posted reloads the list from the first page, as a pull
        // to refresh does.
        context.sendBroadcast(Intent("com.github.ixvero.MESSAGE_POSTED_ACTION"))
        idle()
        reloaded()

        // Back from settings the list has a new view, and the old one is no longer driven.
        val oldSpinner = view<SwipeRefreshLayout>(R.id.refresh_Layout)
        click(R.id.btn_profile_settings)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        oldSpinner.isRefreshing = true
        pullToRefresh()
        reloaded()
        waitFor("reload") { !view<SwipeRefreshLayout>(R.id.refresh_Layout).isRefreshing }
        // Only the new view's spinner was stopped by the reload.
        assertTrue(oldSpinner.isRefreshing)
    }

    @Test
    fun pushTestMessagePostsItForTheAccount() {
        answer("/message", "null")
        signIn()
        start()
        (tab(R.id.navigation_home) as HomeFragment).viewModel.pushTestMessage()
        idle()
        val sent = request("/message")
        assertEquals("token-1", sent.getHeader("token"))
        assertTrue(sent.body.readUtf8().startsWith("""{"content":"这是一个测试的短信","""))

        offline("/message")
        // pushTestMessage hands back its Job, so the test can wait for it.
        val offlinePost = (tab(R.id.navigation_home) as HomeFragment).viewModel.pushTestMessage()
        waitFor("offline post") { offlinePost.isCompleted }
        // Not cancelled means the offline failure did not escape the job.
        assertFalse(offlinePost.isCancelled)
    }

    @Test
    fun spreadShowsTheAwardSharesTheInviteCodeAndExplains() {
        answer("/user/info", """{"inviteCode":"ABC123"}""")
        answer("/award", """{"proPrice":12.5,"recPrice":3}""")
        signIn()
        start()
        val promote = view<Button>(R.id.btn_promote)
        waitFor("invite code") { promote.isEnabled }
        // The prices are shown with two decimals: 12.5 becomes "12.50" and 3 becomes "3.00".
        waitFor("award") { view<TextView>(R.id.text_pro_price).text == "12.50" }
        assertEquals("3.00", view<TextView>(R.id.text_rec_price).text)

        click(R.id.btn_promote)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share goes through a chooser, and the text carries the invite code.
        assertEquals("欢迎使用信测，请使用邀请码ABC123注册", share.getStringExtra(Intent.EXTRA_TEXT))

        for ((button, title) in listOf(R.id.btn_about_withdraw to "关于提现", R.id.btn_about_promote to "关于推广")) {
            click(button)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            dialog.dismiss()
        }
    }

    @Test
    fun spreadShowsNoAwardAndNoShareWhenTheCallsFail() {
        offline("/award")
        offline("/user/info")
        signIn()
        start()
        waitFor("zero award") { view<TextView>(R.id.text_pro_price).text == "0.00" }
        assertEquals("0.00", view<TextView>(R.id.text_rec_price).text)
        // When both calls fail, the prices fall back to zero and sharing stays off without an
        // invite code.
        assertFalse(view<Button>(R.id.btn_promote).isEnabled)
    }

    @Test
    fun profileShowsTheAccountAndOpensSettingsWithTheInviteCode() {
        answer("/user/info", """{"inviteCode":"ABC123"}""")
        signIn()
        start()
        assertEquals("当前账号：13800138000", view<TextView>(R.id.text_account).text)
        val profile = ViewModelProvider(tab(R.id.navigation_profile)).get(ProfileViewModel::class.java)
        // The user must be loaded before settings opens, because its invite code is the
        // promoteCode argument shown there.
        waitFor("user") { profile.user.value != null }
        click(R.id.btn_profile_settings)
        assertEquals(R.id.settingsFragment, destination())
        assertEquals("ABC123", view<TextView>(R.id.text_promote_code).text.toString())
        assertEquals("版本 1.0（23）", view<TextView>(R.id.text_settings_app_version).text)
    }

    @Test
    fun merchantsShowTheirTitlesAndRefresh() {
        answer("/merchants", """[{"title":"华联超市"}]""")
        signIn()
        start()
        click(R.id.btn_profile_merchants)
        assertEquals(R.id.merchantsFragment, destination())
        waitFor("merchants") { rows() == listOf("华联超市") }

        answer("/merchants", """[{"title":"华联超市"},{"title":"便民药房"}]""")
        pullToRefresh()
        waitFor("refreshed merchants") { rows() == listOf("华联超市", "便民药房") }
        val spinner = view<SwipeRefreshLayout>(R.id.refresh_Layout)
        assertFalse(spinner.isRefreshing)

        // A refusal and a dropped connection must each stop the spinner and keep the last rows.
        for (fail in listOf({ refuse("/merchants", "忙") }, { offline("/merchants") })) {
            fail()
            spinner.isRefreshing = true
            pullToRefresh()
            waitFor("spinner stops") { !spinner.isRefreshing }
            assertEquals(listOf("华联超市", "便民药房"), rows())
        }
    }

    @Test
    fun settingsToastsWhetherThereIsAnUpgrade() {
        signIn()
        start()
        click(R.id.btn_profile_settings)
        for ((answer, shown) in listOf("24" to "有新版本可以升级", "23" to "已是最新版本", null to "版本服务不可用")) {
            // 24 is newer and 23 is the same as the installed version; for a refusal the expected
            // toast is the server's own message.
            if (answer == null) refuse("/app/version", shown) else answer("/app/version", """{"versionCode":$answer}""")
            click(R.id.btn_settings_app_update)
            waitFor(shown) { toast() == shown }
        }
        offline("/app/version")
        click(R.id.btn_settings_app_update)
        // Offline gives some other toast.
        waitFor("offline toast") { toast() != "版本服务不可用" }
        click(R.id.btn_settings_change_password)
        assertEquals(R.id.changePasswordFragment, destination())
    }
}
