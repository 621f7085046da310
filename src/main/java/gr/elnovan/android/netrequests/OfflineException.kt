/*
 * IllegalStateException subtype with no message, told apart only by its type.
 */
package gr.elnovan.android.netrequests

class OfflineException : IllegalStateException()
