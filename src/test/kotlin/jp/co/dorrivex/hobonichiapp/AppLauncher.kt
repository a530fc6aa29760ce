package jp.co.dorrivex.hobonichiapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start (not one of the tests): runs DorrivexApp and MainActivity under Robolectric,
 * the app's host here, against the stand-in content server, starts the screens the app asks for,
 * and writes a screenshot of each to target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        // Printed so the run shows which server the app fetched from.
        println("content server: " + TestServer.server.url())
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var screen = 1
        while (true) {
            waitForNetwork()
            screenshot(activity, "${screen++}-${activity.javaClass.simpleName}.png")
            // Stops at the first screen that starts no further activity.
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
    }

    private fun waitForNetwork() {
        // A fixed three seconds per screen, not a condition.
        val end = System.currentTimeMillis() + 3000
        // The clock goes on too: Picasso hands its images to the views in timed batches.
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).also { Thread.sleep(50) }
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView.rootView
        // Native graphics mode makes draw paint real pixels into this bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // mkdirs returns false when the directory already exists, which is fine here.
        val file = File("target/screenshots", name).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
