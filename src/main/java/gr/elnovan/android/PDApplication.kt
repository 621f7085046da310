/*
 * Sets up the application process. Construction assigns the network request manager and hotel URL
 * provider; attachBaseContext installs multidex. onCreate then forces TLS-only sockets on older
 * API levels, starts crash reporting outside Robolectric, gives DateTime the application context
 * and opens the tag manager container.
 */
package gr.elnovan.android

import android.app.Application
import android.content.Context
import android.os.Build

import androidx.multidex.MultiDex

import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.extensions.context.isOnline
import gr.elnovan.android.extensions.context.openTagManagerContainer
import gr.elnovan.android.hotels.HotelsUrlComposer
import gr.elnovan.android.hotels.hotelsProvider
import gr.elnovan.android.netrequests.NetRequestManager
import gr.elnovan.android.netrequests.netRequestManager
import gr.elnovan.android.ssl.TLSOnlySocketFactory

import io.fabric.sdk.android.Fabric

import java.security.NoSuchAlgorithmException

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

private const val CONTAINER_ID = "GTM-XXXXXXX"
private val DEFAULT_CONTAINER_RAW_ID = R.raw.gtm_kd8svk

class PDApplication : Application() {

    init {
        // This runs at construction, before attachBaseContext and onCreate; isOnline is passed as
        // a function reference, so connectivity is checked each time the manager calls it.
        netRequestManager = NetRequestManager(this::isOnline)
        hotelsProvider = HotelsUrlComposer
    }

    private fun isRobolectric(): Boolean = Build.FINGERPRINT == "robolectric"

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed here, before onCreate, so classes in secondary dex files can load for the rest
        // of startup.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        enableTLSOnlyProtocol()
        if (!isRobolectric()) Fabric.with(this, Crashlytics())
        DateTime.setContext(applicationContext)
        openTagManagerContainer(CONTAINER_ID, DEFAULT_CONTAINER_RAW_ID)
    }

    /**
     * On API 16 to 19, forces TLS-only sockets by default and installs the Play Services security provider.
     */

    private fun enableTLSOnlyProtocol() {
        // The range is API 16 to 19 inclusive; on other versions nothing changes.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.KITKAT) try {
            val factory = SSLContext.getDefault().socketFactory
            HttpsURLConnection.setDefaultSSLSocketFactory(TLSOnlySocketFactory(factory))
            // Runs only after the default socket factory was obtained and wrapped.
            installProvider()
        } catch (ignore: NoSuchAlgorithmException) {
        }
    }

    private fun installProvider() {
        try {
            ProviderInstaller.installIfNeeded(this)
        } catch (e: GooglePlayServicesRepairableException) {
            // A repairable Play Services problem shows the user a notification; an unavailable one
            // is ignored.
            GoogleApiAvailability.getInstance().showErrorNotification(this, e.connectionStatusCode)
        } catch (ignored: GooglePlayServicesNotAvailableException) {
        }

    }
}
