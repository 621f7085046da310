package gr.elnovan.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import gr.elnovan.android.stubs.server.BackendServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Test helpers shared by the job tests: the app as a user drives it, against the backend stand-in. */
object TestSupport {

    /**
     * The Application Robolectric created for this test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** The trackers GATracker set up (Analytics stand-ins, which keep their fields and hits). */
    @Suppress("UNCHECKED_CAST")
    val gaTrackers: List<com.google.android.gms.analytics.Tracker>
        get() = gr.elnovan.android.ga.GATracker::class.java.getDeclaredField("trackerList").apply { isAccessible = true }
                .get(gr.elnovan.android.ga.GATracker) as List<com.google.android.gms.analytics.Tracker>

    /** Runs the main looper, giving background requests time, until the condition holds (or fails after 15 s). */
    fun idleUntil(what: String = "condition", condition: () -> Boolean) {
        // A wall-clock deadline, because the requests run on real threads that the looper's clock
        // does not drive.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Idles before checking, so results already posted count.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // fail throws, which ends the loop on time-out.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // Short sleeps give background threads time to post their results.
            Thread.sleep(50)
        }
    }

    /** Runs the main looper for a while, letting requests started now finish. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // Idles for the whole period; e.g. idleFor(500) runs about ten rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Starts the backend stand-in and launches the activity as the system would, fully set up. */
    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent = Intent(app, activityClass)): T {
        // Started before the activity, whose setup may already send requests.
        BackendServer.start()
        // setup takes the activity through create, start and resume until it is visible.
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
    // The drawer's id comes from the common module's R.
    val drawer = findViewById<com.google.android.material.navigation.NavigationView>(gr.elnovan.android.common.R.id.navigationDrawer)
    // performIdentifierAction returns false when no item has this id, which fails the test here.
    org.junit.Assert.assertTrue(drawer.menu.performIdentifierAction(itemId, 0))
    // Robolectric records the started intent instead of launching it, so the activity is launched
    // here.
    val intent = shadowOf(this).nextStartedActivity ?: throw AssertionError("the drawer item started no activity")
    @Suppress("UNCHECKED_CAST")
    return TestSupport.launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

/** Like idleUntil, but also moves the main looper's clock on, so that retry delays of failing requests run out. */
fun idleAdvancingClockUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    // Checks before idling, so a condition already true returns at once.
    while (!condition()) {
        if (System.currentTimeMillis() > end) org.junit.Assert.fail("timed out waiting for $what")
        // Each round moves the looper clock on 1 s, so messages posted with a delay come due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        Thread.sleep(50)
    }
}

/**
 * Runs a Filter on its own worker thread, as Android does. Robolectric's ShadowFilter runs it inline
 * on the main thread, where the airport autocomplete's blocking request would wait on the main
 * looper for ever.
 */
@Implements(Filter::class)
class WorkerThreadFilter {
    @RealObject
    private lateinit var realFilter: Filter

    @Implementation
    protected fun filter(constraint: CharSequence?, listener: Filter.FilterListener?) =
            reflector(FilterReflector::class.java, realFilter).filter(constraint, listener)

    @ForType(Filter::class)
    interface FilterReflector {
        @Direct
        fun filter(constraint: CharSequence?, listener: Filter.FilterListener?)
    }
}
