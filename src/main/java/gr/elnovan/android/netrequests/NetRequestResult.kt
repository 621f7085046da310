/*
 * Sealed root of request outcomes; it is covariant, so a Nothing result fits any type.
 */
package gr.elnovan.android.netrequests

sealed class NetRequestResult<out RESULT>
