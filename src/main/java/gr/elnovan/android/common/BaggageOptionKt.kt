/*
 * String values that a baggage option's status is compared against.
 */
@file:JvmName("BaggageOptionKt")

package gr.elnovan.android.common

const val STATUS_BOOKED = "Booked"

const val STATUS_RESERVED = "Reserved"

const val STATUS_FAILED = "Failed"
