/*
 * Id values a Coverage may carry. They are the allowed values of Coverage.CoverageKey and the
 * suffixes of its coverage_ and coverage_tooltip_ resource names.
 */
@file:JvmName("CoverageKt")

package gr.elnovan.android.common

const val BAGGAGE_LOSS_DAMAGE = "BaggageLossDamage"

const val CANCELLATION = "Cancellation"

const val CASH_TRANSFER = "CashTransfer"

const val MEDICAL_ASSISTANCE_24 = "MedicalAssistance24"

const val MEDICAL_HOSPITALIZATION_EXPENSES = "MedicalHospitalizationExpenses"

const val PERSONAL_ACCIDENT = "PersonalAccident"

const val REPATRIATION_EXPENSES = "RepatriationExpenses"

const val REQUIRED_FOR_VISA = "RequiredForVisa"
