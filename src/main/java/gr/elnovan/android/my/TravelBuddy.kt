/*
 * Represents a saved travel buddy as a Person and compares it with other Person data. The private
 * snake_case fields back the Person getters. The secondary constructors copy another buddy or
 * convert a plain Person. equalsOrSupersetOf and isSubsetOf both require equal names. They differ
 * in whether this buddy holds at least the person's gender and date of birth, or lacks or
 * contradicts one of them.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.Person
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.toIso8601Date

/**
 * A travel buddy.
 */
data class TravelBuddy(
        val id: String? = null,
        private val last_name: String? = null,
        private val first_name: String? = null,
        private val date_of_birth: Iso8601Date? = null,
        val email_address: String? = null,
        private val gender_code: String? = null
) : Person {

    constructor(other: TravelBuddy) : this(
            other.id, other.last_name, other.first_name, other.date_of_birth, other.email_address, other.gender_code
    )

    /**
     * A Person carries no email here, so the email is always null. The gender is stored as the
     * code string returned by getGenderCode.
     */
    constructor(id: String? = null, person: Person) : this(
            id, person.lastName, person.firstName, person.dob.toIso8601Date(), null, person.getGenderCode()
    )

    override val firstName: String?
        get() = first_name

    override val lastName: String?
        get() = last_name

    override val isMale: Boolean
        get() = gender_code == GENDER_CODE_MALE

    override val isFemale: Boolean
        get() = gender_code == GENDER_CODE_FEMALE

    override val dob: DateTime?
        get() = date_of_birth

    fun equalsOrSupersetOf(person: Person): Boolean {
        // Example: a buddy Ann Lee, Female, born 1990-01-02, against a person Ann Lee with no
        // gender and no date of birth gives true. Swapping the two gives false, because the buddy
        // would then lack data the person has.
        return nameEquals(person) && genderEqualsOrSupersetOf(person) && dobEqualsOrSupersetOf(person)
    }

    private fun nameEquals(person: Person): Boolean {
        return lastName == person.lastName && firstName == person.firstName
    }

    private fun genderEqualsOrSupersetOf(person: Person): Boolean {
        // Matches when both genders agree, or when this buddy has a gender and the person has
        // none. A conflicting gender fails.
        return genderEquals(person) || hasGender() && !person.hasGender()
    }

    private fun genderEquals(person: Person): Boolean {
        return isMale && person.isMale || isFemale && person.isFemale
    }

    private fun hasGender(): Boolean {
        return isMale || isFemale
    }

    private fun dobEqualsOrSupersetOf(person: Person): Boolean {
        val personDob = person.dob

        // Succeeds when DateTime.equals accepts the pair, or when this buddy has a date and the
        // person has none.
        return DateTime.equals(date_of_birth, personDob) || date_of_birth != null && personDob == null
    }

    fun isSubsetOf(person: Person): Boolean {
        // True when the names match but the person has a gender or date of birth that this buddy
        // lacks or holds differently.
        return nameEquals(person) && !equalsOrSupersetOf(person)
    }
}
