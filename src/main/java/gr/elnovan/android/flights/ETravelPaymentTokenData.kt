/*
 * Carries a card token, which defaults to a fixed non-null string when none is given.
 */
package gr.elnovan.android.flights

class ETravelPaymentTokenData(val CardToken: String? = "Dirty hack to enable Checkout 3D")
