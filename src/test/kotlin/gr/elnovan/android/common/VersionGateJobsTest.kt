/*
 * Robolectric tests of the unsupported-version gate. withUnsupportedVersion swaps the shared
 * containerHolder for one whose container sets minSupportedVersion to 90000, runs the test body,
 * and restores the original even if the body fails. Inside it, two actions must each end with the
 * page's unsupportedVersionDialog fragment: a refresh of the price-alerts list, and a fresh launch
 * of the flights activity. The first test also taps the dialog's upgrade button and checks that a
 * view intent for the store link starts.
 */
package gr.elnovan.android.common

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.tagmanager.Container
import com.google.android.gms.tagmanager.ContainerHolder
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.flights.SearchPage
import gr.elnovan.android.extensions.context.containerHolder
import gr.elnovan.android.idleAdvancingClockUntil
import gr.elnovan.android.my.MySupport.openMy
import gr.elnovan.android.my.MySupport.signIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VersionGateJobsTest {

    /** With the container's minSupportedVersion above the installed 80500, a page's request fails with UnsupportedVersion and the page offers the upgrade in the Play Store. */
    @Test
    fun anUnsupportedVersionShowsTheUpgradeDialogWhichOpensThePlayStore() {
        // openMy opens the My area on the price-alerts entry. Signing in comes before anything
        // else, so the page can load its list.
        val my = openMy(gr.elnovan.android.my.R.id.myPriceAlertsItem)
        my.signIn()
        // The page is captured before the refresh, because the dialog is looked up in this page's
        // child fragment manager.
        val page = my.currentPage!!
        // The list's first load is answered before the container changes (a refresh meanwhile would join that load).
        idleUntil("the price alerts") { my.findViewById<ListView>(gr.elnovan.android.my.R.id.itemsList).adapter.count > 0 }

        withUnsupportedVersion {
            // The refresh starts a new request while the raised minimum is in place, and that
            // request is the one refused.
            shadowOf(my).clickMenuItem(gr.elnovan.android.my.R.id.refresh)
            idleAdvancingClockUntil("the upgrade dialog") { page.childFragmentManager.findFragmentByTag("unsupportedVersionDialog") != null }
            // requireDialog gives the Dialog that the fragment shows, so its message and buttons
            // can be read as views; it throws if the fragment has no dialog.
            val dialog = (page.childFragmentManager.findFragmentByTag("unsupportedVersionDialog") as DialogFragment).requireDialog()
            assertTrue(dialog.findViewById<android.widget.TextView>(android.R.id.message).text.toString() == app.getString(R.string.unsupported_version))

            // The store intent matches the one the upgrade button is expected to start, including
            // its data.
            val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
            // Until a ResolveInfo is registered, the package manager reports no activity for the
            // store intent; registering one lets the upgrade tap start it.
            shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
            })
            // android.R.id.button1 is the positive button of an AlertDialog, and its label must be
            // the upgrade string.
            val upgrade = dialog.findViewById<Button>(android.R.id.button1)
            assertEquals(app.getString(R.string.upgrade), upgrade.text.toString())
            // Clearing earlier starts ensures that the intent seen below is the one the upgrade
            // tap started.
            shadowOf(my).clearNextStartedActivities()
            upgrade.performClick()
            idleAdvancingClockUntil("the Play Store") { shadowOf(my).peekNextStartedActivity() != null }
            // nextStartedActivity removes the intent that peekNextStartedActivity only looked at,
            // so the action and data are read from that same intent.
            val started = shadowOf(my).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(store.data, started.data)
        }
    }

    /** The launcher's search page: its activity's configuration load is refused, and the page offers the upgrade. */
    @Test
    fun theLaunchersPageShowsTheUpgradeDialog() {
        withUnsupportedVersion {
            // The launch happens inside the block, so the configuration load that the activity
            // starts already sees the raised minimum.
            val flights = launch(FlightsActivity::class.java)
            idleAdvancingClockUntil("the upgrade dialog") { flights.currentPage?.childFragmentManager?.findFragmentByTag("unsupportedVersionDialog") != null }
            // The dialog is shown over the search page, so the launcher's first page remains the
            // current page.
            assertTrue(flights.currentPage is SearchPage)
        }
    }

    /** Runs the block with the container as Tag Manager would refresh it with a minimum version above the installed one. */
    private fun withUnsupportedVersion(block: () -> Unit) {
        // The original holder must exist before it is saved; otherwise null would be saved and
        // later restored.
        idleUntil("the container") { containerHolder != null }
        val shipped = containerHolder
        try {
            // The new holder is built from the same raw container resource. Its private container
            // field is then replaced, by reflection, with a Container whose JSON holds only
            // minSupportedVersion. 90000 is above the installed 80500, so the gate is triggered.
            containerHolder = ContainerHolder(app, R.raw.gtm_kd8svk).also { holder ->
                ContainerHolder::class.java.getDeclaredField("container").apply { isAccessible = true }
                        .set(holder, Container(JSONObject(mapOf("minSupportedVersion" to 90000L))))
            }
            block()
        } finally {
            // containerHolder is a top-level property shared by the whole app. Restoring it in
            // finally keeps the raised minimum from carrying over into later tests.
            containerHolder = shipped
        }
    }
}
