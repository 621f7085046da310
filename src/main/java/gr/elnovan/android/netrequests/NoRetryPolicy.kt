/*
 * Policy allowing a single try, with zero delay and a zero multiplier.
 */
package gr.elnovan.android.netrequests

class NoRetryPolicy : NetRequestRetryPolicy(1, 0, 0F)
