/*
 * Shows the user's flight reservations as four tabs in a CanScrollViewPager linked to the
 * activity's shared tab bar. Each tab is a FlightReservationListFragment with its own cancelled,
 * flown and paid filters. onViewCreated fills mListFragments before attaching ListsPagerAdapter,
 * which reads its items, count and titles from that array. The tab bar is shown while the view
 * exists and hidden again in onDestroyView.
 */
package gr.elnovan.android.my

import android.os.Bundle
import android.util.SparseArray
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.tabs.TabLayout

import gr.elnovan.android.extensions.fragment.findFragmentByPos
import gr.elnovan.android.widget.CanScrollViewPager

import java.util.Locale

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * These indices are both the keys in mListFragments and the pager positions; getCount is the array
 * size, so the keys must stay contiguous from 0.
 */
const val TAB_PENDING_PAYMENT = 0
const val TAB_UPCOMING = 1
const val TAB_PAST = 2
const val TAB_CANCELLED = 3

internal class FlightReservationResultsPage : MyFragment() {

    internal var mListFragments = SparseArray<FlightReservationListFragment>()

    init {
        layoutId = R.layout.my_flight_reservation_results
        gaPageUrl = "/my/reservations"
    }

    /**
     * Returns the view of the fragment at the pager's current position, or null if the adapter is
     * not a ListsPagerAdapter or that fragment has no view yet; the fragment's own view must
     * exist.
     */
    fun getCurrentTabView(): View? = view!!
            .findViewById<CanScrollViewPager>(R.id.flightReservationsPager)
            .let { it.adapter as? ListsPagerAdapter }
            ?.let { it.getItem(view!!.findViewById<CanScrollViewPager>(R.id.flightReservationsPager).currentItem)?.view }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // We've got menu options
        setHasOptionsMenu(true)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each setter returns the fragment, so the end of the chain is what gets stored; pending
        // payment means not cancelled, not flown and not paid.
        mListFragments.put(
            TAB_PENDING_PAYMENT, getOrCreateListFragment(TAB_PENDING_PAYMENT)
                .setCancelled(false).setFlown(false).setPaid(false)
        )

        mListFragments.put(
            TAB_UPCOMING, getOrCreateListFragment(TAB_UPCOMING)
                .setCancelled(false).setFlown(false).setPaid(true)
        )

        // Unlike the two tabs above, setPaid is not called for past, and only setCancelled is
        // called for cancelled.
        mListFragments.put(
            TAB_PAST, getOrCreateListFragment(TAB_PAST)
                .setCancelled(false).setFlown(true)
        )

        mListFragments.put(
            TAB_CANCELLED, getOrCreateListFragment(TAB_CANCELLED)
                .setCancelled(true)
        )

        // The adapter is attached only after all four entries exist, because it takes its count
        // and items from mListFragments.
        view.findViewById<CanScrollViewPager>(R.id.flightReservationsPager).apply {
            adapter = ListsPagerAdapter(childFragmentManager)
        }

        activity?.findViewById<TabLayout>(R.id.tabBar)?.apply {
            visibility = View.VISIBLE
        }

        activity?.findViewById<TabLayout>(R.id.tabBar)?.apply {
            setupWithViewPager(view.findViewById<CanScrollViewPager>(R.id.flightReservationsPager))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The tab bar belongs to the activity, so hiding it here keeps it off other pages.
        activity?.findViewById<TabLayout>(R.id.tabBar)?.apply {
            visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.manage_flight_ticket, menu)
        inflater?.inflate(R.menu.manage_travel_insurance, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item?.itemId) {
        // let { true } drops the navigation result and reports the item as handled.
        R.id.manage_flight_tickets -> navigateToPage(CaseGeneratorFlightsPage()).let { true }
        R.id.manage_travel_insurance -> navigateToPage(CaseGeneratorInsurancePage()).let { true }
        else -> super.onOptionsItemSelected(item)
    }

    override fun setTitle(actionBar: ActionBar?) {
        // Page title
        actionBar?.setTitle(R.string.my_reservations)

        // No subtitle
        actionBar?.subtitle = null
    }

    /**
     * Reuses a list fragment already held for this pager position rather than making a second one,
     * and builds a new one with the tab index only when none is found.
     */
    private fun getOrCreateListFragment(index: Int): FlightReservationListFragment =
            // First check if it already exists
            findFragmentByPos<FlightReservationListFragment>(
                    view!!.findViewById<CanScrollViewPager>(R.id.flightReservationsPager), index)
            // If not create and return a new instance
                    ?: FlightReservationListFragment(index)

    override fun isTopLevelPage() = true

    inner class ListsPagerAdapter(fm: FragmentManager)
        : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment = mListFragments[position]

        override fun getCount(): Int = mListFragments.size()

        /**
         * Position 2 maps to R.string.past and comes back uppercased in the default locale;
         * position 4 maps to 0 and yields null.
         */
        override fun getPageTitle(position: Int): CharSequence? = position
                .takeIf { getPageTitleId(it) > 0 }
                ?.let { getPageTitleId(it) }
                ?.let { getString(it).uppercase(Locale.getDefault()) }

        @StringRes
        private fun getPageTitleId(position: Int): Int = when (position) {
            TAB_PENDING_PAYMENT -> R.string.pending_payment
            TAB_UPCOMING -> R.string.upcoming
            TAB_PAST -> R.string.past
            TAB_CANCELLED -> R.string.cancelled
            else -> 0
        }

    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class MyReservationsTab

}
