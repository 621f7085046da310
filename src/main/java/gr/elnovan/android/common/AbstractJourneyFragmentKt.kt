/*
 * Public argument keys for a journey and its passenger-type counter.
 */
@file:JvmName("AbstractJourneyFragmentKt")

package gr.elnovan.android.common

const val JOURNEY = "journey"
const val PASSENGER_TYPE_COUNTER = "passengerTypeCounter"
