/*
 * The start: runs the server's stand-in on 127.0.0.1 (port: the setting ixvero.port), points the
 * app's server setting at it and launches MainActivity under Robolectric, the app's host here,
 * then prints what the first screen shows. It is run by the README's start command, not by the
 * tests.
 */
package com.github.ixvero.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.ixvero.MainActivity
import com.github.ixvero.api.ApiClient
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val port = System.getProperty("ixvero.port", "8080").toInt()
        val server = Server(port, System.getProperty("ixvero.latestVersion", "23").toInt(), File("stubs/data.json"))
        server.start()
        System.setProperty(ApiClient.SERVER_SETTING, "http://127.0.0.1:$port/")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("MainActivity shows:")
            show(activity.window.decorView)
        } finally {
            server.stop()
        }
    }

    private fun show(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            if (text.isNotEmpty()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
