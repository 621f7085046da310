/*
 * Sums up a list of journeys as the price, time and duration bounds and the carrier, airport, stop
 * and seat-class choices a filter screen can offer, and holds the user's picks in the same shape.
 * The journey constructor scans each journey once, widening ranges and filling sets, and uses
 * initValuesFromLegs for the per-leg sets. The copy constructor builds a separate instance from
 * another, which FiltersPage uses to seed the selected values from the available ones.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.datetime.TimeDiff
import gr.elnovan.android.datetime.TimeRange
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.max
import gr.elnovan.android.money.min
import java.util.LinkedHashSet
import java.util.TreeSet

class FilterValues {

    /**
     * Bounds start at opposite extremes so the journey scan can only narrow them. With an empty
     * list the durations stay at Int.MAX_VALUE for the minimum and 0 for the maximum.
     */
    internal var mPriceMin: Money = Money("2147483647")
    internal var mPriceMax: Money = Money()
    internal var mOutDepartureRange: TimeRange = TimeRange()
    internal var mOutArrivalRange: TimeRange = TimeRange()
    internal var mOutTripDurationMin: TimeDiff = Int.MAX_VALUE
    internal var mRetDepartureRange: TimeRange = TimeRange()
    internal var mRetArrivalRange: TimeRange = TimeRange()
    internal var mRetTripDurationMin: TimeDiff = Int.MAX_VALUE
    /**
     * The journey constructor never changes the stop and baggage flags, so new instances start
     * with every option on.
     */
    internal var mNonStop: Boolean = true
    internal var mOneStop: Boolean = true
    internal var mMoreStops: Boolean = true
    /**
     * The TreeSets keep codes sorted, while mSeatClasses keeps the order in which classes were
     * first met.
     */
    internal var mAirlines: TreeSet<String> = TreeSet()
    internal var mDepartureAirports: TreeSet<String> = TreeSet()
    internal var mArrivalAirports: TreeSet<String> = TreeSet()
    internal var mStopAirports: TreeSet<String> = TreeSet()
    internal var mSeatClasses: LinkedHashSet<String> = LinkedHashSet()
    internal var mBaggagesNotIncluded: Boolean = true
    internal var mBaggagesIncluded: Boolean = true
    internal var mOutTripDurationMax: TimeDiff = 0
    internal var mRetTripDurationMax: TimeDiff = 0
    internal var mSameDepartureReturnAirport: Boolean = false
    /**
     * Pager position of the last shown tab, written by FiltersPage.storeSelectedTab and read back
     * when the page starts again.
     */
    internal var mSelectedFilterTab: Int = 0

    /**
     * A null source leaves every field at its default. Set contents are added into this instance's
     * own sets, so later edits to those sets do not reach the source. Both prices take
     * fractionDigits = 0.
     */
    constructor(other: FilterValues?) {
        if (other == null) {
            return
        }

        mPriceMax = other.mPriceMax.copy(fractionDigits = 0)
        mPriceMin = other.mPriceMin.copy(fractionDigits = 0)
        mOutDepartureRange = TimeRange(other.mOutDepartureRange)
        mOutArrivalRange = TimeRange(other.mOutArrivalRange)
        mOutTripDurationMin = other.mOutTripDurationMin
        mOutTripDurationMax = other.mOutTripDurationMax
        mRetDepartureRange = TimeRange(other.mRetDepartureRange)
        mRetArrivalRange = TimeRange(other.mRetArrivalRange)
        mRetTripDurationMin = other.mRetTripDurationMin
        mRetTripDurationMax = other.mRetTripDurationMax
        mNonStop = other.mNonStop
        mOneStop = other.mOneStop
        mMoreStops = other.mMoreStops
        mAirlines.addAll(other.mAirlines)
        mDepartureAirports.addAll(other.mDepartureAirports)
        mArrivalAirports.addAll(other.mArrivalAirports)
        mStopAirports.addAll(other.mStopAirports)
        mSeatClasses.addAll(other.mSeatClasses)
        mBaggagesNotIncluded = other.mBaggagesNotIncluded
        mBaggagesIncluded = other.mBaggagesIncluded
        mSameDepartureReturnAirport = other.mSameDepartureReturnAirport
        mSelectedFilterTab = other.mSelectedFilterTab
    }

    constructor(journeyList: List<Journey>?) {
        if (journeyList != null) {
            for (journey: Journey in journeyList) {
                val totalCost: Money? = journey.totalCost
                // The elvis keeps the previous bound when min or max returns null.
                mPriceMin = min(totalCost, mPriceMin) ?: mPriceMin
                mPriceMax = max(totalCost, mPriceMax) ?: mPriceMax

                // Out trip values
                mOutDepartureRange.include(journey.outDepartureDate)
                mOutArrivalRange.include(journey.outArrivalDate)
                val outTrip: Trip? = journey.outTrip
                if (outTrip != null) {
                    val outTripDuration: TimeDiff = outTrip.DurationInMinutes
                    mOutTripDurationMin = Math.min(outTripDuration, mOutTripDurationMin)
                    mOutTripDurationMax = Math.max(outTripDuration, mOutTripDurationMax)
                }
                journey.outDepartureAirport?.let { mDepartureAirports.add(it) }
                journey.outArrivalAirport?.let { mArrivalAirports.add(it) }

                // Only round trips reach this block. The return flight's arrival airport joins
                // mDepartureAirports and its departure airport joins mArrivalAirports, so each set
                // gathers one end of the route whatever the direction flown.
                if (journey.retTrip != null) {
                    // Return trip values
                    mRetDepartureRange.include(journey.retDepartureDate)
                    mRetArrivalRange.include(journey.retArrivalDate)
                    val retTrip: Trip? = journey.retTrip
                    journey.retArrivalAirport?.let { mDepartureAirports.add(it) }
                    journey.retDepartureAirport?.let { mArrivalAirports.add(it) }
                    if (retTrip != null) {
                        val retTripDuration: TimeDiff = retTrip.DurationInMinutes
                        mRetTripDurationMin = Math.min(retTripDuration, mRetTripDurationMin)
                        mRetTripDurationMax = Math.max(retTripDuration, mRetTripDurationMax)
                    }
                }

                // A null return trip is ignored inside initValuesFromLegs.
                initValuesFromLegs(outTrip)
                initValuesFromLegs(journey.retTrip)
            }
        }

        // Runs even for a null list, so the default bounds also go through floor and ceil.
        mPriceMin = mPriceMin.floor()
        mPriceMax = mPriceMax.ceil()
    }

    /**
     * Reads legs by index from 0 to legCount - 1 and skips null ones. For legs A→B and B→C, B is
     * the departure of index 1 and becomes a stop, while A never does.
     */
    private fun initValuesFromLegs(trip: Trip?) {
        if (trip == null) {
            return
        }

        val legsCount: Int = trip.legCount
        for (j in 0..<legsCount) {
            val leg: Leg? = trip.getLeg(j)
            if (leg != null) {
                leg.carrier?.let { mAirlines.add(it) }
                // Departure airports of all legs after the first are stops
                if (j > 0) leg.departureAirport?.let { mStopAirports.add(it) }
                leg.seatClass?.let { mSeatClasses.add(it) }
            }
        }
    }
}
