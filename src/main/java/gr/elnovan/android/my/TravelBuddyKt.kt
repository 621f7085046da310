/*
 * Defines the gender code strings shared by TravelBuddy and the details form, and list and Person
 * helpers built on TravelBuddy's superset and subset checks.
 */
@file:JvmName("TravelBuddyKt")

package gr.elnovan.android.my

import gr.elnovan.android.common.Person

const val GENDER_CODE_MALE = "Male"

const val GENDER_CODE_FEMALE = "Female"

/** Do these travel buddy(s) contain a superset of the given person's data? */
fun List<TravelBuddy>.containsSupersetOf(person: Person) =
        any { it.equalsOrSupersetOf(person) }

/**
 * Returns the first buddy with the same name that lacks or contradicts the person's gender or date
 * of birth, or null.
 */
fun List<TravelBuddy>.findSubsetOf(person: Person): TravelBuddy? =
        find { it.isSubsetOf(person) }

fun Person.getGenderCode() =
        when {
            isMale -> GENDER_CODE_MALE
            isFemale -> GENDER_CODE_FEMALE
            else -> null
        }

internal fun Person.hasGender() = isMale || isFemale
