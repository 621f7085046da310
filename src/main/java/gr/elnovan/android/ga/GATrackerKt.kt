/*
 * Extension helpers that let requests, strings and exceptions report error and submit events,
 * labelling exceptions by their innermost cause.
 */
@file:JvmName("GATrackerKt")

package gr.elnovan.android.ga

import gr.elnovan.android.netrequests.NetRequest

fun NetRequest<*>.trackError(error: Exception) = this.toStringWithBody().trackError(error)

fun String.trackError(error: Exception) = this.trackError(error.getGaLabel())

fun String.trackError(label: String? = null) {
    GATracker.trackError(this, label)
}

fun Exception.getGaLabel(): String {
    var cause: Throwable = this
    // Walks to the root cause, so a wrapped timeout yields its own class name and message.
    while (cause.cause != null) {
        cause = cause.cause!!
    }
    return "${cause.javaClass.simpleName}: ${cause.message}"
}

fun String.trackSubmit(label: String? = null) {
    GATracker.trackSubmit(this, label)
}
