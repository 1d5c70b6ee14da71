/*
 * Sets up each test: a MockWebServer whose dispatcher answers from a map of canned bodies, the
 * server setting that points ApiClient at it, and Robolectric helpers to start MainActivity, run
 * the main looper, find views, type, click and read toasts. Tests register answers before calling
 * start(), then use waitFor to let network threads and the looper meet, and request() to check
 * what was sent.
 */
package com.github.ixvero

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import com.github.ixvero.account.Account
import com.github.ixvero.account.AccountManager
import com.github.ixvero.api.ApiClient
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts MainActivity under Robolectric against a MockWebServer that answers each path with the
 * server's result wrapper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A marker body that the dispatcher turns into a dropped connection instead of a reply.
     */
    private val OFFLINE = "offline"
    private val answers = mutableMapOf<String, String>()
    val server = MockWebServer()
    lateinit var activity: MainActivity
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The full path with its query is looked up first, then the bare path, so one path
                // can answer each page differently; anything unregistered gets a refusal.
                val body = answers[request.path] ?: answers[request.requestUrl!!.encodedPath]
                    ?: """{"isSuccess":false,"errorMessage":"no answer"}"""
                // DISCONNECT_AT_START closes the socket before any response, so the client sees an
                // I/O failure instead of an error body.
                return if (body == OFFLINE) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                else MockResponse().setBody(body)
            }
        }
        server.start()
        // Each server listens on a new port, and ApiClient rebuilds its service whenever this
        // setting changes.
        System.setProperty(ApiClient.SERVER_SETTING, server.url("/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    fun answer(path: String, data: String) {
        answers[path] = """{"isSuccess":true,"data":$data}"""
    }

    fun refuse(path: String, message: String) {
        answers[path] = """{"isSuccess":false,"errorMessage":"$message"}"""
    }

    /** Drops each connection to [path], as a lost network does. */
    fun offline(path: String) {
        answers[path] = OFFLINE
    }

    fun signIn() = AccountManager.setAccount(context, Account("13800138000", "token-1"))

    fun start() {
        // setup() takes the activity through create, start and resume, so the navigation graph and
        // the first screen are in place.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Runs the main looper over 20 ms of fake time, which fires posted work and short delays.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Up to 500 rounds of looper idling plus 5 ms of real sleep, about 2.5 s of wall time, so
     * OkHttp's threads can answer between rounds.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The next request to [path], skipping those to other paths. */
    fun request(path: String): RecordedRequest {
        while (true) {
            // Requests are taken in arrival order and are gone once taken, so each call sees only
            // later requests; it fails after 5 s with none.
            val request = checkNotNull(server.takeRequest(5, TimeUnit.SECONDS)) { "no request to $path" }
            if (request.requestUrl!!.encodedPath == path) return request
        }
    }

    /**
     * The id of the destination now shown by the nav host.
     */
    fun destination(): Int = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .navController.currentDestination!!.id

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }
}
