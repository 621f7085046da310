/*
 * Carries one passenger travel document, with every field nullable and defaulting to null so that
 * partially filled data can still construct it.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.datetime.Iso8601DateTime

data class TravelDocument(
        val Type: String? = null,
        val Number: String? = null,
        val IssuingDate: Iso8601DateTime? = null,
        val ExpirationDate: Iso8601DateTime? = null,
        val IssuingCountry: String? = null,
        val Nationality: String? = null
)
