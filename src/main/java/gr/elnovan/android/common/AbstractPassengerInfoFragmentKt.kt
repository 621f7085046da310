/*
 * Argument keys for passenger info fragments; only PASSENGER is public.
 */
@file:JvmName("AbstractPassengerInfoFragmentKt")

package gr.elnovan.android.common

const val PASSENGER = "passenger"
private const val TYPE_ID = "typeId"
