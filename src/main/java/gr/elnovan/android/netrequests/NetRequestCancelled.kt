/*
 * Exception with no message or cause, told apart only by its type.
 */
package gr.elnovan.android.netrequests

class NetRequestCancelled : Exception()
