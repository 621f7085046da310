/*
 * Holds the swappable ferry provider that FerriesPage asks, FerryHopper by default.
 */
@file:JvmName("FerriesProviderKt")

package gr.elnovan.android.ferries

var ferriesProvider: FerriesProvider = FerryHopper
