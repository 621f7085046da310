package gr.elnovan.android.my

import android.os.Bundle

/**
 * Host of the "my account" pages. Its first page comes from createInitialPage; while the user is
 * not signed in, the sign-in page is shown instead. It keeps what its pages share: the selected
 * reservation and which lists must be loaded again from the network.
 */
abstract class MyActivity : AccountUsingActivity() {

    var selectedFlightReservation: FlightReservation? = null

    var areTravelBuddiesOutOfDate = false
        private set

    var arePriceAlertsOutOfDate = false
        private set

    /**
     * Keyed by alert id; a null id is also a key, shared by every alert without one.
     */
    private val mPriceAlertsWithResultsOutOfDate = mutableSetOf<String?>()

    abstract fun createInitialPage(): MyFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first page is made only once the user is signed in, when the sign-in page goes back.
        supportFragmentManager.addOnBackStackChangedListener {
            // Both checks keep the first page from being made before sign-in or on top of an
            // existing page.
            if (currentPage == null && isUserSignedIn())
                setInitialPage(createInitialPage())
        }
        // After a restore the fragment manager brings the pages back, so none are made again.
        if (savedInstanceState == null) {
            if (isUserSignedIn())
                setInitialPage(createInitialPage())
            else
                navigateToSidePage(SignInPage(title))
        }
    }

    fun setTravelBuddiesOutOfDate(outOfDate: Boolean) {
        areTravelBuddiesOutOfDate = outOfDate
    }

    fun setPriceAlertsOutOfDate(outOfDate: Boolean) {
        arePriceAlertsOutOfDate = outOfDate
    }

    fun setPriceAlertResultsOutOfDate(priceAlert: PriceAlert, outOfDate: Boolean) {
        if (outOfDate)
            // Set semantics make adding twice or removing an absent id harmless.
            mPriceAlertsWithResultsOutOfDate += priceAlert.id
        else
            mPriceAlertsWithResultsOutOfDate -= priceAlert.id
    }

    fun isPriceAlertResultsOutOfDate(priceAlert: PriceAlert): Boolean =
            priceAlert.id in mPriceAlertsWithResultsOutOfDate

    override fun repeatSearch() {
        // nothing to do
    }
}
