/*
 * JourneyTravelDocument holds one travel document's fields as plain strings and adds a cached,
 * localized label for its type.
 */
package gr.elnovan.android.flights

import android.content.Context
import gr.elnovan.android.extensions.context.getString

data class JourneyTravelDocument(
    val Type: String? = null,
    val IssuingDate: String? = null,
    val BirthDate: String? = null,
    val Number: String? = null,
    val ExpirationDate: String? = null,
    val IssuingCountry: String? = null,
    val Nationality: String? = null
) {

    @Transient
    private var mTypeL10n: String? = null

    fun getType(ctxt: Context): String? {
        if (null == mTypeL10n) {
            // The resource name is "travel_doc_" followed by Type, for example "travel_doc_null"
            // when Type is null. If the lookup fails, the raw Type is used. If both are null, the
            // cache stays null and the lookup repeats on every call.
            mTypeL10n = ctxt.getString("travel_doc_${Type}") ?: Type
        }
        return mTypeL10n
    }

}
