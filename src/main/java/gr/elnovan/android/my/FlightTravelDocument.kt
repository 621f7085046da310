/*
 * Holds one travel document's type, number, nationality, issuing country and ISO 8601 issue and
 * expiry dates, all nullable and null by default.
 */
package gr.elnovan.android.my

import gr.elnovan.android.datetime.Iso8601DateTimeZone

data class FlightTravelDocument(
        val travel_document_type: String? = null,
        val number: String? = null,
        val nationality: String? = null,
        val expiration_date: Iso8601DateTimeZone? = null,
        val issuing_date: Iso8601DateTimeZone? = null,
        val issuing_country: String? = null
)
