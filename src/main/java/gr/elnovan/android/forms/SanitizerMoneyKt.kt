/*
 * Holds the decimal separator SanitizerMoney searches for; changing it affects every later check.
 */
@file:JvmName("SanitizerMoneyKt")

package gr.elnovan.android.forms

internal var mDecimalSepChar: Char = '.'
