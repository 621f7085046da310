/*
 * Holds the delay, five seconds in milliseconds, used when scheduling notification requests.
 */
@file:JvmName("AbstractNotificationsRequestKt")

package gr.elnovan.android.my

import gr.elnovan.android.datetime.seconds

@JvmField
internal val SCHEDULE_DELAY = 5.seconds.inMillis
