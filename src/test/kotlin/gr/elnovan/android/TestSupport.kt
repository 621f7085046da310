package gr.elnovan.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import gr.elnovan.android.stubs.server.BackendServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers shared by the job tests: the app as a user drives it, against the backend stand-in. */
object TestSupport {

    val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper, giving background requests time, until the condition holds (or fails after 15 s). */
    fun idleUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Runs the main looper for a while, letting requests started now finish. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Starts the backend stand-in and launches the activity as the system would, fully set up. */
    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent = Intent(app, activityClass)): T {
        BackendServer.start()
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /** All visible views under the root, depth first. */
    fun View.visibleViews(): List<View> =
        if (visibility != View.VISIBLE) emptyList()
        else listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).visibleViews() } } ?: emptyList())

    /** The visible texts on the activity's screen. */
    val Activity.screenTexts: List<String>
        get() = window.decorView.visibleViews().mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    /** The visible view showing exactly this text. */
    fun Activity.viewWithText(text: String): TextView =
        window.decorView.visibleViews().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
            ?: throw AssertionError("no visible view shows \"$text\"; the screen shows $screenTexts")
}

/** Picks the item in the activity's navigation drawer and launches the activity it starts, as the system would. */
fun Activity.openFromDrawer(itemId: Int): Activity {
    val drawer = findViewById<com.google.android.material.navigation.NavigationView>(gr.elnovan.android.common.R.id.navigationDrawer)
    org.junit.Assert.assertTrue(drawer.menu.performIdentifierAction(itemId, 0))
    val intent = shadowOf(this).nextStartedActivity ?: throw AssertionError("the drawer item started no activity")
    @Suppress("UNCHECKED_CAST")
    return TestSupport.launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

/** Like idleUntil, but also moves the main looper's clock on, so that retry delays of failing requests run out. */
fun idleAdvancingClockUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) org.junit.Assert.fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        Thread.sleep(50)
    }
}

/**
 * Robolectric's own Filter shadow filters on the calling (main) thread; the app's network-backed
 * autocomplete filters (AirportAdapter) then wait on the main looper for their answer and hang.
 * This one filters on a worker thread and publishes on the main looper, as Android does.
 * Use with @Config(shadows = [AsyncFilterShadow::class]).
 */
@org.robolectric.annotation.Implements(android.widget.Filter::class)
class AsyncFilterShadow {
    @org.robolectric.annotation.RealObject
    lateinit var realObject: android.widget.Filter

    @org.robolectric.annotation.Implementation
    fun filter(constraint: CharSequence?, listener: android.widget.Filter.FilterListener?) {
        val resultsClass = Class.forName("android.widget.Filter\$FilterResults")
        val main = android.os.Handler(Looper.getMainLooper())
        Thread {
            val results: Any? = org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(realObject, "performFiltering",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence::class.java, constraint))
            main.post {
                org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(realObject, "publishResults",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence::class.java, constraint),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(resultsClass, results))
                listener?.onFilterComplete(results?.let { resultsClass.getField("count").getInt(it) } ?: -1)
            }
        }.start()
    }
}
