package gr.elnovan.android.common

/**
 * Told by PDActivity whenever the global currency changes.
 */
interface OnCurrencySelectedListener {
    fun onCurrencySelected(currencyCode: String)
}
