/*
 * Declares an asynchronous source of hotel URLs and a global slot for the implementation that
 * hotel screens use. Results arrive through a callback rather than a return value.
 */
package gr.elnovan.android.hotels

import gr.elnovan.android.common.CommonPassenger
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.datetime.Iso8601Date

/**
 * This must be assigned before any page or fragment reads it; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var hotelsProvider: HotelsProvider

interface HotelsProvider {

    fun getInitialUrl(
        pdActivity: PDActivity?,
        configuration: Configuration?,
        callback: (url: String?) -> Unit
    )

    fun getFlightsXSellUrl(
        pdActivity: PDActivity?,
        configuration: Configuration?,
        destination: Airport?,
        checkinDate: Iso8601Date?,
        checkoutDate: Iso8601Date?,
        passengers: List<CommonPassenger>?,
        origin: String?,
        departureDate: Iso8601Date?,
        reservationDate: Iso8601Date?,
        callback: (url: String?) -> Unit
    )

}
