/*
 * Status strings with extension checks that match them by exact, case-sensitive equality.
 */
package gr.elnovan.android.flights

const val ACCEPTED = "Accepted"
const val DISALLOWED = "Disallowed"
const val REQUIRED = "Required"

fun String.isRequired() = this == REQUIRED
fun String.isDisallowed() = this == DISALLOWED
fun String.isAccepted() = this == ACCEPTED
