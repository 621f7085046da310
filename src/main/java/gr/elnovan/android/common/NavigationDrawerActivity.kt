package gr.elnovan.android.common

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import gr.elnovan.android.cars.CarsActivity
import gr.elnovan.android.ferries.FerriesActivity
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.hotels.HotelsActivity
import gr.elnovan.android.my.MyChangePasswordActivity
import gr.elnovan.android.my.MyContactInfoActivity
import gr.elnovan.android.my.MyPriceAlertsActivity
import gr.elnovan.android.my.MyPrivacyActivity
import gr.elnovan.android.my.MyReservationsActivity
import gr.elnovan.android.my.MyTravelBuddiesActivity
import gr.elnovan.android.parking.ParkingActivity
import gr.elnovan.android.settings.SettingsActivity

/**
 * This is read only on a fresh start, so a recreated activity does not open the drawer again.
 */
private const val EXTRA_SHOW_NAVIGATIONAL_DRAWER = "showNavigationalDrawer"

/**
 * Makes the started NavigationDrawerActivity open with its drawer shown.
 */
fun Intent.showNavigationalDrawer(): Intent = putExtra(EXTRA_SHOW_NAVIGATIONAL_DRAWER, true)

/**
 * Product activity with a drawer (R.id.navigationDrawer) holding one item per product activity; the
 * item of this activity is checked and does not start it again.
 */
abstract class NavigationDrawerActivity : PDActivity(), NavigationView.OnNavigationItemSelectedListener {

    override val contentViewId: Int
        get() = R.layout.navigation_drawer_activity

    /**
     * True when the activity was created again from a saved state.
     */
    protected var mIsRecreated = false

    // Set when the country changes. The search then runs in onPostResume, once this activity is
    // back in front.
    private var mMustRepeatSearch = false

    private val drawerLayout: DrawerLayout?
        get() = findViewById(R.id.drawerLayout)

    private val navigationView: NavigationView?
        get() = findViewById(R.id.navigationDrawer)

    // Decides both which drawer item is checked and which selection is ignored because it is
    // already showing.
    abstract fun MenuItem.isForCurrentActivity(): Boolean

    /**
     * Searches again with the current settings, if the activity holds a search.
     */
    abstract fun repeatSearch()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses can read this as soon as super.onCreate returns.
        mIsRecreated = savedInstanceState != null
        navigationView?.setNavigationItemSelectedListener(this)
        setupDrawerContent()
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_SHOW_NAVIGATIONAL_DRAWER, false))
            drawerLayout?.openDrawer(GravityCompat.START)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Picking another activity's item checked it here: back in front, this one's is checked again.
        setupDrawerContent()
        if (mMustRepeatSearch) {
            // Cleared before the search, so it runs once per country change.
            mMustRepeatSearch = false
            repeatSearch()
        }
    }

    protected fun setInitialPage(page: PDFragment) {
        // No back-stack entry is added, so back from this page leaves the activity.
        replacePage(page)
    }

    open fun setupDrawerContent() {
        val menu = navigationView?.menu ?: return
        for (i in 0 until menu.size()) {
            menu.getItem(i).run { isChecked = isForCurrentActivity() }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawerLayout?.closeDrawer(GravityCompat.START)
        // The drawer closes either way. The current product is never started again.
        if (item.isForCurrentActivity())
            return true
        val activityClass = when (item.itemId) {
            R.id.flightsItem -> FlightsActivity::class.java
            R.id.hotelsItem -> HotelsActivity::class.java
            R.id.carsItem -> CarsActivity::class.java
            R.id.ferriesItem -> FerriesActivity::class.java
            R.id.parkingItem -> ParkingActivity::class.java
            R.id.myReservationsItem -> MyReservationsActivity::class.java
            R.id.myPriceAlertsItem -> MyPriceAlertsActivity::class.java
            R.id.myTravelBuddiesItem -> MyTravelBuddiesActivity::class.java
            R.id.myContactInfoItem -> MyContactInfoActivity::class.java
            R.id.myPrivacyItem -> MyPrivacyActivity::class.java
            R.id.myChangePasswordItem -> MyChangePasswordActivity::class.java
            R.id.settingsItem -> SettingsActivity::class.java
            else -> return false
        }
        // An activity already in the task is brought back instead of being stacked again.
        startActivity(Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        return true
    }

    override fun onBackPressed() {
        val drawerLayout = drawerLayout
        // Back closes an open drawer first. The page only sees back once the drawer is closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    /**
     * Up from a page that has nowhere to go opens the drawer.
     */
    override fun onSupportNavigateUp(): Boolean {
        // Always returns true. When neither the page nor the default handling takes Up, the drawer
        // opens rather than the activity being left.
        if (super.onSupportNavigateUp())
            return true
        drawerLayout?.openDrawer(GravityCompat.START)
        return true
    }

    /**
     * The search is repeated once the activity is back in front, with the new country's
     * configuration.
     */
    override fun onAppSettingsCountryChanged() {
        super.onAppSettingsCountryChanged()
        // super reloads the configuration now. The search waits because this activity may be in
        // the background while the settings change.
        mMustRepeatSearch = true
    }
}
