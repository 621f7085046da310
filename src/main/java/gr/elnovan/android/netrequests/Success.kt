/*
 * Result variant carrying returned data; it is open so that Cached can extend it.
 */
package gr.elnovan.android.netrequests

open class Success<RESULT>(val data: RESULT) : NetRequestResult<RESULT>()
