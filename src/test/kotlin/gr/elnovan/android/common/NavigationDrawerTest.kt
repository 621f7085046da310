package gr.elnovan.android.common

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import gr.elnovan.android.TestSupport
import gr.elnovan.android.TestSupport.visibleViews
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.idleAdvancingClockUntil
import gr.elnovan.android.stubs.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The drawer: Up on the first page opens it; each item starts its product activity, the current one is checked and not started again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class NavigationDrawerTest {

    /**
     * Runs the drawer once per menu item from the same flights activity, so each pass starts with
     * the drawer closed and flights checked.
     */
    @Test
    fun upOpensTheDrawerWhoseItemsStartEveryProductActivityButTheCurrentOne() {
        val app = TestSupport.app
        // Started before the activity is built, so its first loads have a server to reach.
        BackendServer.start()
        val controller = Robolectric.buildActivity(FlightsActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, FlightsActivity::class.java)).setup()
        val activity = controller.get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val navigation = activity.findViewById<NavigationView>(R.id.navigationDrawer)
        val menu = navigation.menu
        // Checked before any tap: the launcher's own item starts out checked.
        assertTrue(menu.findItem(R.id.flightsItem).isChecked)

        // A set of class names, compared at the end with the declared activities; two items
        // starting one class count once.
        val started = mutableSetOf<String>()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // The user taps Up on the search page, then the item in the drawer (the slide is
            // stepped by hand: nothing draws the window here).
            shadowOf(activity).clickMenuItem(android.R.id.home)
            // computeScroll() moves the slide one step per poll; without it the drawer would never
            // report open.
            idleAdvancingClockUntil("the drawer to open") { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) && navigation.isShown }
            // The row is found by its visible title, so the tap goes through what the user sees;
            // first throws if no row shows that title.
            val row = navigation.visibleViews().filterIsInstance<TextView>().first { it.text.toString() == item.title.toString() }
            // The text view has no listener itself; the walk up its parents finds the row that
            // does, and first throws if none has one.
            generateSequence(row as View) { it.parent as? View }
                    .first { it.hasOnClickListeners() }.performClick()
            idleAdvancingClockUntil("the drawer to close") { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) && !navigation.isShown }

            // nextStartedActivity also takes the intent off the queue, so each pass sees only what
            // its own tap started.
            val intent = shadowOf(activity).nextStartedActivity
            if (item.itemId == R.id.flightsItem) {
                assertNull("the current activity is started again", intent)
                continue
            }
            assertNotNull("\"${item.title}\" starts nothing", intent)
            val product = start(intent)
            assertFalse(item.title.toString(), product.isFinishing)
            // In a product activity with a drawer, its own item is the checked one.
            product.findViewById<NavigationView>(R.id.navigationDrawer)?.menu?.let {
                assertTrue(item.title.toString(), it.findItem(item.itemId).isChecked)
                assertFalse(item.title.toString(), it.findItem(R.id.flightsItem).isChecked)
            }
            // component is not null here, as start() above already built the class it names.
            started += intent.component!!.className
        }

        // Back in this activity, its own item is the checked one again.
        controller.pause().resume()
        assertTrue(menu.findItem(R.id.flightsItem).isChecked)

        // Every activity of the build but the launcher is reached from the drawer.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
                .activities.map { it.name }.toSet()
        // Every declared activity except the launcher must have been started, and nothing else.
        assertEquals(declared - FlightsActivity::class.java.name, started)
    }

    /**
     * Class.forName returns Class<*>; the cast buildActivity needs is not checked at run time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}
