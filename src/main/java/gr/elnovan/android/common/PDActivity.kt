package gr.elnovan.android.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import com.jalveren.android.JalverenClient
import com.jalveren.android.JalverenException

import gr.elnovan.android.LifecycleBroadcastManager
import gr.elnovan.android.adwords.AWTracker
import gr.elnovan.android.calendar.OnCalendarSetListener
import gr.elnovan.android.commondata.CountryManager
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.ConfigurationUtils
import gr.elnovan.android.config.OnConfigurationUpdatedListener
import gr.elnovan.android.config.SupportedCurrency
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.extensions.context.UnsupportedVersion
import gr.elnovan.android.extensions.context.runOnConnected
import gr.elnovan.android.extensions.exception.isNetworkError
import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.logger.Log
import gr.elnovan.android.money.globalCurrency
import gr.elnovan.android.money.isGlobalCurrency
import gr.elnovan.android.money.setGlobalCurrency
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AppAccountSettings
import gr.elnovan.android.settings.AppSettings
import gr.elnovan.android.threeds.ThreeDSFragment

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Key in the user settings. Once it is set, the installation is never reported again.
 */
private const val INSTALLATION_TRACKED = "installationTracked"
/**
 * Request code passed to the Play services error dialog.
 */
private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

/**
 * Host of the pages (PDFragment) shown in R.id.page_container. It holds the remote configuration,
 * the global currency and the localization used by the booking path, and forwards the calendar
 * and 3-D Secure results to the page that asked for them.
 */
open class PDActivity : AppCompatActivity(), OnCalendarSetListener, ThreeDSFragment.On3DSAuthListener,
        AppSettings.OnAppSettingsChangedListener {

    protected open val contentViewId: Int
        get() = R.layout.pd_activity

    /**
     * Lazy because the settings need the activity as Context. It is first used in onCreate.
     */
    private val mUserSettings by lazy { AppSettings(this) }

    /**
     * Null until the first load answers. After that a failed reload keeps the current value or
     * uses the fallback, so it never returns to null.
     */
    var configuration: Configuration? = null
        private set

    /**
     * These are sets, so adding a listener twice keeps one entry. Both are copied before
     * notifying, so a listener may remove itself while being told.
     */
    private val mOnConfigurationUpdatedListeners = mutableSetOf<OnConfigurationUpdatedListener>()
    private val mOnCurrencySelectedListeners = mutableSetOf<OnCurrencySelectedListener>()

    /**
     * Null while no product result limits the currencies.
     */
    private var mResultCurrencies: Collection<String>? = null
    /**
     * Non-null between setBookingPathLocalizationSettings and
     * resetBookingPathLocalizationSettings. While set, createLocalizationSettings returns it
     * unchanged.
     */
    private var mBookingPathLocalizationSettings: LocalizationSettings? = null

    /**
     * The currency this activity's pages were last told of.
     */
    private var mSelectedCurrency: String? = null

    private var mCalendarSetListener: OnCalendarSetListener? = null
    private var mOn3DSAuthListener: ThreeDSFragment.On3DSAuthListener? = null

    /**
     * Relays the system connectivity broadcast to the local receivers of runOnConnected.
     */
    private val mConnectivityRelay = object : BroadcastReceiver() {
        // The system intent is copied and sent locally, so receivers registered with
        // LocalBroadcastManager get it. The relay is registered only between onResume and onPause.
        override fun onReceive(context: Context, intent: Intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(intent))
        }
    }

    val countryManager: CountryManager? by lazy { CountryManager.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentViewId)
        // After each back-stack change, the page now in front sets the Up button and the title.
        supportFragmentManager.addOnBackStackChangedListener {
            currentPage?.run {
                supportActionBar?.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled())
                setTitle(supportActionBar)
            }
        }
        mUserSettings.addListener(this)
        // Deep links are registered on a fresh start only, never on recreation.
        if (savedInstanceState == null)
            AWTracker.registerDeepLink(this)
        // Runs on every creation, recreation included. The result arrives later through the
        // callback.
        loadConfiguration()
    }

    /**
     * Tracking starts before the page does, so that its screen view reaches the trackers.
     */
    override fun onStart() {
        GATracker.trackActivityStart(this)
        trackUserId()
        super.onStart()
    }

    private fun trackUserId() {
        AppAccountSettings(this).userId?.let { GATracker.setUserId(it) }
    }

    override fun onResume() {
        super.onResume()
        LifecycleBroadcastManager.enableReceiversFor(this)
        // Paired with the unregister in onPause, so connectivity is relayed only while the
        // activity is in front.
        registerReceiver(mConnectivityRelay, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Another activity may have changed the global currency meanwhile.
        updateGlobalCurrency()
    }

    override fun onPause() {
        super.onPause()
        // Undone in the reverse order of onResume.
        unregisterReceiver(mConnectivityRelay)
        LifecycleBroadcastManager.disableReceiversFor(this)
    }

    override fun onStop() {
        super.onStop()
        GATracker.trackActivityStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addListener in onCreate, so the settings do not keep telling a destroyed
        // activity.
        mUserSettings.removeListener(this)
        LifecycleBroadcastManager.unregisterAllReceivers(this)
    }

    override fun onBackPressed() {
        // A page returning true has handled back. False, or no page at all, falls through to the
        // back stack.
        if (currentPage?.onBackPressed() != true)
            super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean =
            currentPage?.onNavigationUp() == true || super.onSupportNavigateUp()

    /***********************************
     * Pages
     */

    @Suppress("UNCHECKED_CAST")
    fun <T : PDFragment> getCurrentPage(): T? = supportFragmentManager.findFragmentById(R.id.page_container) as? T

    val currentPage: PDFragment?
        @JvmName("getCurrentPDFragment") get() = getCurrentPage()

    /**
     * A fragment transaction committed after the state is saved throws. That is why every
     * navigation checks this first and otherwise does nothing.
     */
    fun isStateSavedOrFinishing(): Boolean = supportFragmentManager.isStateSaved || isFinishing

    /**
     * Replaces the current page, which comes back on back.
     */
    fun navigateToPage(page: PDFragment) {
        if (isStateSavedOrFinishing())
            return
        supportFragmentManager.beginTransaction()
                .replace(R.id.page_container, page)
                .addToBackStack(null)
                .commit()
    }

    /**
     * Shows the page over the current one, which is hidden but keeps its view, so that it can take
     * the side page's result (e.g. the calendar's dates). It is paused meanwhile, and resumes on
     * the way back, where it handles the result (e.g. the 3-D Secure one).
     */
    fun navigateToSidePage(page: PDFragment) {
        if (isStateSavedOrFinishing())
            return
        supportFragmentManager.beginTransaction().apply {
            // With no current page, only the add happens.
            currentPage?.let { hide(it); setMaxLifecycle(it, Lifecycle.State.STARTED) }
            add(R.id.page_container, page)
            addToBackStack(null)
        }.commit()
    }

    /**
     * Goes back to the previous page, or leaves the activity from its first page.
     */
    fun navigateToBackPage() {
        if (isStateSavedOrFinishing())
            return
        // With no back-stack entry the first page is showing, so the activity ends.
        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack()
        else
            finish()
    }

    /**
     * Puts the page in place of the current one, so back skips the current one.
     */
    fun navigateToPageNoBack(page: PDFragment) {
        if (isStateSavedOrFinishing())
            return
        if (supportFragmentManager.backStackEntryCount > 0) {
            // Both the pop and the commit are queued and run in order. A stack A, B with page C
            // ends as A, C.
            supportFragmentManager.popBackStack()
            navigateToPage(page)
        } else
            replacePage(page)
    }

    /**
     * Clears the back stack and makes the page the first one.
     */
    fun navigateToUpPage(page: PDFragment) {
        if (isStateSavedOrFinishing())
            return
        // Pops every entry, then replaces what remains without adding an entry. Back from the new
        // page therefore leaves the activity.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        replacePage(page)
    }

    protected fun replacePage(page: PDFragment) {
        if (isStateSavedOrFinishing())
            return
        supportFragmentManager.beginTransaction()
                .replace(R.id.page_container, page)
                .commit()
    }

    /***********************************
     * Configuration
     */

    fun addOnConfigurationUpdateListener(l: OnConfigurationUpdatedListener) {
        mOnConfigurationUpdatedListeners += l
    }

    fun removeOnConfigurationUpdateListener(l: OnConfigurationUpdatedListener) {
        mOnConfigurationUpdatedListeners -= l
    }

    /**
     * A failed load keeps the configuration in use, or else uses the fallback one, and is retried
     * once online. An unsupported version is handled by the page in front.
     */
    private fun loadConfiguration() {
        ConfigurationUtils.getConfiguration(this) { result ->
            if (result is Failure && result.error.isNetworkError())
                // Retries once the network returns. This result is still applied below, using the
                // kept or fallback configuration.
                runOnConnected(this::loadConfiguration)
            // Only the page in front is told, and it is told again on every load that fails this
            // way.
            if (result is Failure && result.error is UnsupportedVersion)
                currentPage?.onAnyRequestFailure(result.error)
            // Checked after the retry and the failure report, so those still happen while
            // finishing.
            if (isFinishing)
                return@getConfiguration
            val newConf = (result as? Success)?.data
                    ?: configuration ?: ConfigurationUtils.getFallbackConfiguration(this)
            val oldConf = configuration
            configuration = newConf
            if (result is Success)
                // Only a loaded configuration counts. The fallback one never reports the
                // installation.
                trackInstallationOnce()
            updateGlobalCurrency()
            // Copied first, so a listener may add or remove listeners while being told.
            mOnConfigurationUpdatedListeners.toList().forEach { it.onConfigurationUpdated(newConf, oldConf) }
        }
    }

    /**
     * The first-open conversion is reported once, with the campaigns of the loaded configuration.
     */
    private fun trackInstallationOnce() {
        // The flag is set only after trackInstallation returns. If it throws, the next successful
        // load tries again.
        if (!mUserSettings.getBoolean(INSTALLATION_TRACKED)) {
            AWTracker.trackInstallation(this)
            mUserSettings.setBoolean(INSTALLATION_TRACKED, true)
        }
    }

    /**
     * brandName takes precedence; brand is used when it is null.
     */
    val brand: String?
        get() = configuration?.let { it.brandName ?: it.brand }

    val signInUrl: String?
        get() = configuration?.androidSignInUrl

    val signInBounceUrl: String?
        get() = configuration?.androidSignInBounceUrl

    val topCarriers: List<String>?
        get() = configuration?.topCarriers

    fun getTopOriginCountries(): List<String>? = configuration?.topCustomerOriginCountries

    /**
     * Shown unless the configuration hides it. With no configuration yet, the field is shown.
     */
    fun showTaxOffice(): Boolean = configuration?.hideTaxOfficeField != true

    fun getActiveBankAccountsFor(currencyCode: String?): List<Configuration.BankAccount>? =
            configuration?.getActiveBankAccountsFor(currencyCode)

    val supportPhoneNumber: String?
        get() = configuration?.supportPhoneNumber

    val infoEmail: String?
        get() = configuration?.infoEmail

    val flightsEmail: String?
        get() = configuration?.flightsEmail

    val hotelsEmail: String?
        get() = configuration?.hotelsEmail

    val carsEmail: String?
        get() = configuration?.carsEmail

    /**
     * The configuration has no address of its own for ferries and insurance: the info one serves.
     */
    val ferriesEmail: String?
        get() = infoEmail

    val insuranceEmail: String?
        get() = infoEmail

    val supportWorkingHours: List<String>?
        get() = configuration?.getSupportWorkingHours(this)

    val officeAddress: String?
        get() = configuration?.getOfficeAddress(this)

    val mondialPhone: String?
        get() = configuration?.mondialAssistancePhoneNumber

    val mondialEmail: String?
        get() = configuration?.mondialAssistanceEmail

    /***********************************
     * Localization
     */

    /**
     * While a booking is in progress, the settings it started with.
     */
    fun createLocalizationSettings(): LocalizationSettings {
        val currencyCode = globalCurrency.currencyCode
        // The booking settings come first, then the configuration's, then the currency alone while
        // no configuration is loaded. Only the last two read the current global currency.
        return mBookingPathLocalizationSettings
                ?: configuration?.let { LocalizationSettings(it, currencyCode) }
                ?: LocalizationSettings(Currency = currencyCode)
    }

    fun setBookingPathLocalizationSettings() {
        // Cleared first, otherwise createLocalizationSettings would return the old booking
        // settings and nothing would be refreshed.
        mBookingPathLocalizationSettings = null
        mBookingPathLocalizationSettings = createLocalizationSettings()
    }

    fun resetBookingPathLocalizationSettings() {
        mBookingPathLocalizationSettings = null
    }

    /***********************************
     * Currency
     */

    fun addOnCurrencySelectedListener(l: OnCurrencySelectedListener) {
        mOnCurrencySelectedListeners += l
    }

    fun removeOnCurrencySelectedListener(l: OnCurrencySelectedListener) {
        mOnCurrencySelectedListeners -= l
    }

    fun setResultCurrencies(resultCurrencies: Collection<String>?) {
        mResultCurrencies = resultCurrencies
        updateGlobalCurrency()
    }

    open fun resetResultCurrencies() {
        setResultCurrencies(null)
    }

    /**
     * A null limit includes every currency, including a null code.
     */
    fun isIncludedInResultCurrencies(currencyCode: String?): Boolean = mResultCurrencies?.contains(currencyCode) ?: true

    /**
     * Whether this activity's product can be priced in the currency.
     */
    open fun isEligibleForProduct(currency: SupportedCurrency?): Boolean = currency?.eligibleForWebsiteSelection == true

    /**
     * The global currency is the user's currency, else the configuration's default one, as long as
     * the product takes it; otherwise the default currency.
     */
    private fun updateGlobalCurrency() {
        ConfigurationUtils.getCurrencies(this) { result ->
            val currencies = (result as? Success)?.data ?: ConfigurationUtils.defaultCurrencies
            // The user's currency is tried first, then the configuration's default. A code missing
            // from the list is not eligible. For example, with EUR not eligible and USD eligible,
            // USD is chosen.
            val currencyCode = listOf(mUserSettings.currency, configuration?.defaultCurrency)
                    .firstOrNull { code -> isEligibleForProduct(currencies.firstOrNull { it.currency == code }) }
                    ?: SupportedCurrency.defaultCurrency.currency
            // A finishing activity leaves the global currency as it is.
            if (!isFinishing)
                selectCurrency(currencyCode)
        }
    }

    protected open fun selectCurrency(currencyCode: String) {
        // The global currency is shared by all activities: this one's pages are told once per change.
        if (isGlobalCurrency(currencyCode) && currencyCode == mSelectedCurrency)
            return
        mSelectedCurrency = currencyCode
        Log.d("PDActivity", "Currency: $currencyCode")
        setGlobalCurrency(currencyCode)
        // Listeners run after the global currency is set, so they read the new one.
        mOnCurrencySelectedListeners.toList().forEach { it.onCurrencySelected(currencyCode) }
    }

    /***********************************
     * Settings
     */

    override fun onAppSettingsUserPostChanged() {
        trackUserId()
    }

    override fun onAppSettingsCountryChanged() {
        loadConfiguration()
    }

    override fun onAppSettingsCurrencyChanged() {
        updateGlobalCurrency()
    }

    /***********************************
     * Calendar and 3-D Secure results
     */

    /**
     * @param reattached true when the listener registers again after being recreated; the newest
     * listener always takes the dates
     */
    fun setCalendarSetListener(l: OnCalendarSetListener?, reattached: Boolean) {
        // The last listener given replaces the previous one. A null listener means dates are
        // dropped until another registers.
        mCalendarSetListener = l
    }

    override fun setDates(fromDate: DateTime?, toDate: DateTime?, scrollPos: Int) {
        // Dates that arrive with no listener are dropped.
        mCalendarSetListener?.setDates(fromDate, toDate, scrollPos)
    }

    fun setOn3DSAuthListener(l: ThreeDSFragment.On3DSAuthListener?) {
        // Only one listener at a time. Results that arrive with none are dropped.
        mOn3DSAuthListener = l
    }

    override fun on3DSAuthSuccess(returnUrl: String, md: String, paRes: String) {
        mOn3DSAuthListener?.on3DSAuthSuccess(returnUrl, md, paRes)
    }

    override fun on3DSAuthFailure() {
        mOn3DSAuthListener?.on3DSAuthFailure()
    }

    /***********************************
     * Device
     */

    fun isGooglePlayServicesAvailable(showDialog: Boolean = false): Boolean {
        val api = GoogleApiAvailability.getInstance()
        val result = api.isGooglePlayServicesAvailable(this)
        // The dialog shows only when asked for and when the user can resolve the error. The return
        // value is the same either way.
        if (result != ConnectionResult.SUCCESS && showDialog && api.isUserResolvableError(result))
            api.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST)?.show()
        return result == ConnectionResult.SUCCESS
    }

    /**
     * The device's first IPv4 address that is not a loopback one.
     */
    val localAddress: InetAddress?
        get() = try {
            // getNetworkInterfaces may return null or throw a SocketException, and both give null
            // here. IPv6 addresses are skipped.
            NetworkInterface.getNetworkInterfaces()?.toList()
                    ?.flatMap { it.inetAddresses.toList() }
                    ?.firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
        } catch (e: Exception) {
            null
        }

    /**
     * Opens a device-assessment session and sends it this device's fingerprint. Blocks, so it runs
     * on a request thread.
     * @return the session id, or null when the assessment failed
     */
    fun initJalveren(): String? = try {
        // Only JalverenException becomes null. Any other exception reaches the caller.
        val client = JalverenClient(this, getString(R.string.jalveren_baseurl))
        val session = client.createAssessmentSession(configuration?.jalverenKey)
        client.createDeviceFingerprint(session)
        session.id
    } catch (e: JalverenException) {
        Log.e("PDActivity", "Device assessment failed", e)
        null
    }
}
