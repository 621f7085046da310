/*
 * String values for payment types and support providers, matched against reservation fields by
 * Reservation.
 */
package gr.elnovan.android.flights

const val PAYMENT_TYPE_BANK_DEPOSIT = "Cash"
const val PAYMENT_TYPE_CC = "CreditCard"
const val PAYMENT_TYPE_RAPIDA = "Rapida"
const val PAYMENT_TYPE_PAYPAL = "Paypal"
const val PAYMENT_TYPE_SOFORT = "Sofort"
const val CUSTOMER_SUPPORT_AIRLINE = "Airline"
const val CUSTOMER_SUPPORT_ETRAVEL = "ETravel"
