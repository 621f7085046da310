/*
 * Holds one price alert's fields, all optional and named as in its JSON form, and derives from
 * them the values the details screen reads back: frequency, trip kind, active, paused or expired
 * state, a EUR max price and a whole-month range. A null boolean counts as false throughout, and
 * toJson writes every field, nulls included.
 */
package gr.elnovan.android.my

import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.json.toJson
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

data class PriceAlert(
  val id: String? = null,
  val title: String? = null,
  val dates_type: String? = null,
  val min_departure_date: Iso8601Date? = null,
  val max_departure_date: Iso8601Date? = null,
  val min_stay_duration: Int? = null,
  val max_stay_duration: Int? = null,
  val min_departure_day: Int? = null,
  val max_departure_day: Int? = null,
  val departure_date: Iso8601Date? = null,
  val return_date: Iso8601Date? = null,
  val origin_airport_codes: List<String>? = null,
  val destination_airport_codes: List<String>? = null,
  val one_way: Boolean? = null,
  val direct: Boolean? = null,
  /**
   * `1` => "Daily"
   */
  val email_interval: Int? = null,
  val max_price: Money.Cents? = null,
  val active: Boolean? = null,
  val expired: Boolean? = null,
  val upcoming: Boolean? = null
) {
  val isFrequencyDaily: Boolean get() = email_interval == 1
  val isRoundTrip: Boolean
    get() {
      // A null one_way is not a round trip; besides one_way being false, either a return date or a
      // stay duration must be set.
      return one_way == false && (return_date != null || min_stay_duration != null)
    }

  fun isActive(): Boolean {
    return active ?: false
  }

  fun isPaused(): Boolean {
    return !isActive()
  }

  fun isExpired(): Boolean {
    return expired ?: false
  }

  /**
   * The max price in EUR; prices in another currency are relabelled as EUR without a rate.
   */
  val maxPrice: Money?
    get() = when {
      max_price?.hasCustomCurrency("EUR") == true -> max_price as Money
      max_price != null -> max_price.copy(currency = "EUR", exchangeRate = NO_RATE)
      else -> null
    }

  /** Months from now until the end of the range, if the range covers whole months; otherwise null. */
  fun getSpecificRangeMonthsFromNow(): Int? {
    // Both ends must be present, with the start on a first day and the end on a last day; any
    // other range counts as custom and gives null.
    val isFullMonthsRange = min_departure_date != null && min_departure_date.isFirstDayOfMonth()
      && max_departure_date != null && max_departure_date.isLastDayOfMonth()
    return if (isFullMonthsRange)
      max_departure_date!!.getDiffMonths(Iso8601Date())
    else
      null
  }

  val isSpecificDates get() = dates_type == DATE_TYPE_SPECIFIC

  val isFlexible get() = dates_type == DATE_TYPE_FLEXIBLE

  /**
   * Nulls are serialized, so cleared fields appear as explicit nulls in the output rather than
   * being left out.
   */
  fun toJson(): String {
    return toJson(serializeNulls = true)
  }

  val hasMaxPrice: Boolean get() = this.max_price != null
}

const val DATE_TYPE_SPECIFIC = "Specific"

const val DATE_TYPE_FLEXIBLE = "Flexible"
