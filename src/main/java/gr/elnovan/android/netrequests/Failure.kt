/*
 * Failed-result variant holding the exception; its Nothing type parameter fits any result type.
 */
package gr.elnovan.android.netrequests

data class Failure(val error: Exception) : NetRequestResult<Nothing>()
