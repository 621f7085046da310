/*
 * Robolectric test of a flight search page's support details and its rate-us action. The phone,
 * email, working hours and office address are compared with the values of the configuration that
 * BackendServer serves. RateUsListener is then clicked twice. The first click comes while no app
 * can view the store link, and nothing starts. The second comes after a ResolveInfo is registered
 * for exactly that intent, and an ACTION_VIEW intent with the same data must start.
 */
package gr.elnovan.android.common

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.flights.launchSearchPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {

    /** A page offers the support contacts of its market's configuration, and rate us opens the app in the Play Store once a store is installed. */
    @Test
    fun supportContactsComeFromTheConfigurationAndRateUsOpensThePlayStore() {
        val flights = launchSearchPage()
        idleUntil("the configuration") { flights.configuration != null }
        // The cast fails the test unless the current page is a PDFragment, the type whose support
        // fields are read below.
        val page = flights.currentPage as PDFragment
        assertEquals("+1 212 000 0000", page.supportPhoneNumber)
        assertEquals("info@elnovan.example", page.infoEmail)
        assertEquals(listOf("Mon–Fri: 09:00-21:00 (Europe/Athens)", "Sat–Sun: 10:00-18:00 (Europe/Athens)"), page.supportWorkingHours)
        assertEquals("1 Example Street, 105 00 Athens, Greece", page.officeAddress)

        // Without a store app nothing starts.
        shadowOf(flights).clearNextStartedActivities()
        page.RateUsListener().onClick(page.requireView())
        assertNull(shadowOf(flights).nextStartedActivity)

        // Built with the same action and data as the intent the page is expected to start, so the
        // ResolveInfo matches it.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
        // Registering a ResolveInfo makes the package manager report an activity for the store
        // intent; the second click needs this before it starts anything.
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        page.RateUsListener().onClick(page.requireView())
        // nextStartedActivity removes the intent it returns, so the action and data below are read
        // from this single value.
        val started = shadowOf(flights).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(store.data, started.data)
    }
}
