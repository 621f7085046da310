package gr.elnovan.android.extensions.collections

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Null for both a null list and an empty one.
 */
val <T> List<T>?.lastItem: T?
    get() = if (isNullOrEmpty()) null else this[size - 1]

/**
 * True for both a null collection and an empty one.
 */
@OptIn(ExperimentalContracts::class)
fun <T> Collection<T>?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}
