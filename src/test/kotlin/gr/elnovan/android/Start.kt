package gr.elnovan.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import gr.elnovan.android.stubs.server.BackendServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, as the README says (`mvn -B test -Dtest=Start`): the backend
 * stand-in comes up, the manifest's Application is created and the launcher activity is launched
 * from its MAIN/LAUNCHER intent; prints what the screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        BackendServer.start()
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The first launcher activity the manifest declares, or null if there is none.
        val launcher = app.packageManager.queryIntentActivities(intent, 0).firstOrNull()?.activityInfo
        if (launcher == null) {
            println("The Application is up; the manifest declares no launcher activity yet.")
            return
        }
        intent.setClassName(app, launcher.name)
        // Unchecked because the class is looked up by name at run time.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher.name) as Class<Activity>, intent).setup().get()
        // Requests run on background threads and post their results to the main looper.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeping lets background threads post their results between idles; about two seconds
            // in all.
            Thread.sleep(100)
        }
        val decor = activity.window.decorView
        println("Launched ${launcher.name}; the screen shows:")
        printTexts(decor)
        // A decor never laid out has zero size, and createBitmap rejects 0, so each side is at
        // least 1.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    private fun printTexts(view: View) {
        // Hidden and gone views are skipped with all their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
