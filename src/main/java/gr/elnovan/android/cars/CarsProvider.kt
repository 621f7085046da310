/*
 * Interface for whatever supplies the cars start URL; the replaceable carsProvider defaults to
 * RentalCars.
 */
package gr.elnovan.android.cars

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.config.Configuration

interface CarsProvider {
    fun getInitialUrl(pdActivity : PDActivity?,configuration : Configuration?, callback : (String?) -> Unit)
}

var carsProvider : CarsProvider = RentalCars
