package gr.elnovan.android.my

private const val PRICE_ALERT = "priceAlert"

const val DEPARTING_ON_ANYTIME_INDEX = 0

/**
 * The specific range spans this many months.
 */
const val SPECIFIC_RANGE_MONTHS_COUNT = 6
const val DEPARTING_ON_SPECIFIC_RANGE_INDEX = 1

/**
 * The picker indices run from zero in the order anytime, specific range, first month.
 */
const val DEPARTING_ON_FIRST_MONTH_INDEX = 2

const val DATE_TYPE_SPECIFIC_INDEX = 0
const val DATE_TYPE_FLEXIBLE_INDEX = 1
