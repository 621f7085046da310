/*
 * Describes a person by name, sex flags and date of birth, and sets a typical age for each
 * passenger category. The age is the year difference between a default-constructed Iso8601Date and
 * the birth date, or null without a date of birth.
 */
package gr.elnovan.android.common

import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.toIso8601Date

const val TYPICAL_AGE_SENIOR = 67
const val TYPICAL_AGE_ADULT = 35
const val TYPICAL_AGE_STUDENT = 21
const val TYPICAL_AGE_CHILD = 8
const val TYPICAL_AGE_INFANT = 1

/**
 * Generic person details.
 */
interface Person {

    val firstName: String?
    val lastName: String?
    val isMale: Boolean
    val isFemale: Boolean
    val dob: DateTime?

    val age: Int?
        get() = dob?.toIso8601Date()?.let { Iso8601Date().getDiffYears(it) }
}
