// The start: Android launches the manifest's launcher activity; here Robolectric is the host. It prints
// each visible text with its view id and writes target/screen.png. Run by the README's start command.
package net.valdevex.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, so the saved PNG shows the
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        BackendStandIn.start()
        try {
            val context = RuntimeEnvironment.getApplication()
            // The activity comes from the manifest's launcher entry through the package manager,
            // not from a fixed class. The !! fails the run if none is declared.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup().get()
            // Runs the work posted on the main looper so far, before anything is printed or drawn.
            shadowOf(Looper.getMainLooper()).idle()
            val screen = activity.window.decorView
            show(screen)
            // The bitmap takes the decor view's laid-out size.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The path is relative to the working directory, and opening the stream throws if
            // target does not exist.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/screen.png")
        } finally {
            // Runs even when launching or drawing throws, so the server and the Fuel interceptor
            // do not outlive the run.
            BackendStandIn.stop()
        }
    }

    private fun show(view: View) {
        // A view that is not VISIBLE is skipped together with all its children, even visible ones.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val id = if (view.id == View.NO_ID) "-" else view.resources.getResourceEntryName(view.id)
            // An empty text falls back to the hint, and then to an empty string.
            println("$id: ${view.text.ifEmpty { view.hint ?: "" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
