/*
 * Holds one payment token string in a property named PaymentToken.
 */
package gr.elnovan.android.flights

class PaymentData(val PaymentToken: String)
