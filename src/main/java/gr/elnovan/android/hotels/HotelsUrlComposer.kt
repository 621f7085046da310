/*
 * Implements HotelsProvider by running a GetHotelsUrlRequest and passing the url of a successful
 * result to the callback. The initial URL request sends only the activity, while the cross-sell
 * request also sends the trip details and the tag "flights".
 */
package gr.elnovan.android.hotels

import gr.elnovan.android.common.CommonPassenger
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.netrequests.Success

object HotelsUrlComposer : HotelsProvider {

    override fun getInitialUrl(
        pdActivity: PDActivity?,
        configuration: Configuration?,
        callback: (url: String?) -> Unit
    ) {
        // Any result other than Success is dropped, so the callback is never invoked and callers
        // get no failure signal.
        GetHotelsUrlRequest(pdActivity).execute { result ->
            if (result is Success) {
                callback(result.data.url)
            }
        }
    }

    override fun getFlightsXSellUrl(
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
    ) {
        GetHotelsUrlRequest(
            pdActivity,
            destination,
            checkinDate,
            checkoutDate,
            passengers,
            origin,
            departureDate,
            reservationDate,
            "flights"
        ).execute { result ->
            if (result is Success) {
                // The same rule as in getInitialUrl applies here: only a Success reaches the
                // callback.
                callback(result.data.url)
            }
        }
    }
}
