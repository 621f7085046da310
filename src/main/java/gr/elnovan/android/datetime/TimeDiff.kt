package gr.elnovan.android.datetime

/**
 * A length of time in minutes, e.g. a trip's duration.
 */
typealias TimeDiff = Int
