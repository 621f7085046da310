/*
 * Holds the 60-second connect and read timeout that both client requests use.
 */
@file:JvmName("JalverenClientKt")

package com.jalveren.android

internal const val TIMEOUT_IN_MSEC: Int = 60_000
