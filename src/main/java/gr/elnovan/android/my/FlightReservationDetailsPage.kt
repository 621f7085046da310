package gr.elnovan.android.my

/**
 * Argument key under which the reservation id is passed to the page.
 */
private const val RESERVATION_ID = "reservationId"

private const val FARE_RULES_DIALOG_TAG = "fareRulesDialog"
