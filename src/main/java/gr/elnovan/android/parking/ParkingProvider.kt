/*
 * Abstracts where the parking page URL comes from, letting the global provider below be swapped.
 */
package gr.elnovan.android.parking

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.config.Configuration

interface ParkingProvider {
    fun getInitialUrl(
        pdActivity: PDActivity?,
        configuration: Configuration?,
        callback: (String?) -> Unit
    )
}

/**
 * Global mutable provider read each time a parking page requests its URL; it defaults to
 * LookingForParking.
 */
var parkingProvider: ParkingProvider = LookingForParking
