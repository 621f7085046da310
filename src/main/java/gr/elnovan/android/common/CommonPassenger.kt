/*
 * Passenger record that sorts itself into age groups by the inherited age: adults from 18,
 * children from 2 to 17 and infants from 0 to 1.
 */
package gr.elnovan.android.common

import gr.elnovan.android.datetime.DateTime

data class CommonPassenger(
        override val firstName: String? = null,
        override val lastName: String? = null,
        override val dob: DateTime? = null,
        override val isMale: Boolean = false,
        override val isFemale: Boolean = false
) : Person {
    /**
     * A null age makes all three flags false; for example, age 17 sets only isChild.
     */
    val isAdult get() = age?.let { it >= 18 } ?: false
    val isChild get() = age?.let { (2..17).contains(it) } ?: false
    val isInfant get() = age?.let { (0..1).contains(it) } ?: false
}
