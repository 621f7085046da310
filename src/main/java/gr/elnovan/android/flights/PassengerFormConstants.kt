/*
 * Holds string keys for saving and prefilling passenger form values; @file:JvmName names the
 * generated JVM class PassengerFormKt.
 */
@file:JvmName("PassengerFormKt")

package gr.elnovan.android.flights

/**
 * Keys used by the passenger form.
 */
private const val OUT_BAGGAGE_OPTION = "outBaggageOption"
private const val RET_BAGGAGE_OPTION = "retBaggageOption"
private const val PASSENGER_ID = "passengerId"
private const val DOB_PICKER = "dobPicker"
private const val DOB = "dateOfBirth"
/**
 * Passenger-type suffixes, each wrapped in underscores.
 */
private const val PREFILL_SUFFIX_ADULT = "_adult_"
private const val PREFILL_SUFFIX_CHILD = "_child_"
private const val PREFILL_SUFFIX_INFANT = "_infant_"
/**
 * Uses the same key string as DOB.
 */
private const val PREFILL_DATE_OF_BIRTH = DOB
private const val PREFILL_FIRST_NAME = "firstName"
private const val PREFILL_FREQ_FLYER_NUMBER = "frequentFlyerNumber"
private const val PREFILL_GENDER = "gender"
private const val PREFILL_LAST_NAME = "lastName"
/**
 * Each date has one key for its picker and another for its value.
 */
private const val EXPDATE_PICKER = "expDatePicker"
private const val EXPDATE = "expDate"
private const val ISSUEDATE_PICKER = "issueDatePicker"
private const val ISSUEDATE = "issueDate"
/**
 * Travel document prefill keys start with a capital letter, unlike the other prefill keys.
 */
private const val PREFILL_DOC_NATIONALITY = "Nationality"
private const val PREFILL_DOC_COUNTRY = "Country"
private const val PREFILL_DOC_NUMBER = "Number"
private const val PREFILL_DOC_EXP_DATE = "ExpDate"
private const val PREFILL_DOC_ISSUE_DATE = "IssueDate"
