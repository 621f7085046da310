package gr.elnovan.android

import android.os.Looper
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.extensions.context.container
import gr.elnovan.android.extensions.context.isSupportedVersion
import gr.elnovan.android.extensions.context.minSupportedVersion
import gr.elnovan.android.money.Money
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Checks what the manifest's Application sets up as it starts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun theManifestApplicationStartsAndOpensTheTagManagerContainer() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is PDApplication)
        // Runs the work the application posted during start before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()

        // DateTime formats through the context that onCreate handed it.
        assertEquals("Jan 5, 2026", Iso8601Date(2026, 0, 5).formatDMaY())
        // The container was opened from the raw default, and the version gate reads it.
        assertEquals(80000L, app.container.minSupportedVersion)
        assertTrue(app.isSupportedVersion())
        // Its fraction-digits map reaches Money: HUF shows no decimals.
        assertEquals(0, Money("1234.56", "HUF").fractionDigits)
    }
}
