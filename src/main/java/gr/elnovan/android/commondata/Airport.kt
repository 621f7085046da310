/*
 * Models an airport as read from the common-data service and formats it for display. The
 * constructor fields hold the raw data, and the derived getters choose fallbacks between the
 * airport, city and country names. A weakly held context drives fullName, a styled CharSequence
 * that is built once and cached until a different context is set, so the cached text matches that
 * context's layout direction and colors.
 */
package gr.elnovan.android.commondata

import android.content.Context
import android.text.SpannableStringBuilder
import gr.elnovan.android.common.R
import gr.elnovan.android.datetime.Iso8601DateTime
import gr.elnovan.android.extensions.context.getColorCompat
import gr.elnovan.android.extensions.context.isLayoutDirectionRTL
import gr.elnovan.android.extensions.text.appendRtlMarkIf
import gr.elnovan.android.extensions.text.bold
import gr.elnovan.android.extensions.text.color
import gr.elnovan.android.extensions.text.relativeSize
import java.lang.ref.WeakReference

data class Airport(val Code: String, private val Name: String? = null, private val Language: String? = null,
                   private val Latitude: Double? = null, private val Longitude: Double? = null, private val TimeZone: String? = null,
                   private val Parent: String? = null, private val Active: Boolean = false, private val CurrentDateTime: Iso8601DateTime? = null,
                   private val City: City? = null, private val IsParent: Boolean = false, private val Country: Country? = null,
                   private val Region: Region? = null) {

    /**
     * Transient keeps Gson from reading or writing this field, and the weak reference means an
     * Airport never keeps its Context from being garbage collected.
     */
    @Transient
    private var mCtxtRef: WeakReference<Context>? = null
    var context: Context?
        get() = mCtxtRef?.get()
        set(ctxt) {
            // Only a different context resets the cache, because the RTL marks and hint color
            // baked into mFullName depend on it.
            if (ctxt != context) {
                mCtxtRef = WeakReference(ctxt)
                mFullName = null
            }
        }

    @Transient
    private var mFullName: CharSequence? = null
    /**
     * Getter that builds the airport's full name: the bold code and the name, followed by
     * city's name, region code (if any) and country's name in a smaller, hint-colored span.
     * RTL marks are inserted when the [context] has a right-to-left layout.
     */
    val fullName: CharSequence?
        get() {
            // The text is built lazily once, and later reads return the same spannable until the
            // context setter clears it.
            if (mFullName == null) {
                val spannable = SpannableStringBuilder()
                val ctxt = context
                val isRTL = ctxt.isLayoutDirectionRTL
                spannable.appendRtlMarkIf(isRTL)
                spannable.append(Code)
                spannable.bold()
                spannable.appendRtlMarkIf(isRTL)
                name?.let {
                    spannable.append(" ").append(it)
                }
                spannable.appendRtlMarkIf(isRTL)
                // Everything appended from here to the end is the secondary part, which is shrunk
                // to 90% and hint-colored below.
                val smallTextStart = spannable.length
                val city = cityName
                val country = countryName
                // The leading space is added only when some secondary text follows, so an airport
                // with neither city nor country gets no trailing space.
                if (city != null || country != null) {
                    spannable.append(" ")
                }
                city?.let {
                    spannable.append(it)
                }
                spannable.appendRtlMarkIf(isRTL)
                if (city != null && country != null) {
                    spannable.append(", ")
                }
                // The region id is written only when a country follows it; for example, city
                // Miami, region FL and country USA give " Miami, FL, USA".
                Region?.id?.let {
                    if (country != null) spannable.append(it).append(", ")
                }
                spannable.appendRtlMarkIf(isRTL)
                country?.let {
                    spannable.append(it)
                }
                spannable.relativeSize(.9f, smallTextStart, spannable.length)
                // Without a context the secondary text is still resized but left uncolored.
                context?.let {
                    spannable.color(it.getColorCompat(R.color.hint_color), smallTextStart)
                }
                mFullName = spannable
            }
            return mFullName
        }

    override fun toString() = fullName.toString()

    /** The airport's name, falling back to the city's name */
    val name: String?
        get() = Name ?: cityName

    val cityName: String?
        get() = City?.name

    val countryName: String?
        get() = Country?.name

    /** The country's id or null if unknown */
    val countryIsoCode: String?
        get() = Country?.id

    /**
     * Because name already falls back to the city, this yields the city, else Name, else Code.
     */
    val cityOrNameOrIata: String?
        get() = cityName ?: name ?: Code

    val regionCode: String?
        get() = Region?.id
}
