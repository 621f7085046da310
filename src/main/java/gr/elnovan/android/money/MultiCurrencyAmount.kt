/*
 * Holds one cents string per currency code; toMoney turns an entry back into Money.Cents, and
 * times scales every entry into a new map.
 */
package gr.elnovan.android.money

import androidx.collection.ArrayMap

class MultiCurrencyAmount() : ArrayMap<String, String>() {

    constructor(amount: String, currency: String) : this() {
        addPrice(amount, currency)
    }

    constructor(map: Map<String, String>) : this() {
        map.forEach { (key, value) -> addPrice(key, value) }
    }

    constructor(money: Money) : this() {
        addPrice(money.toString(), money.currencyCode)
    }

    private fun addPrice(amount: String, currency: String) {
        put(currency, Money(amount).centsString())
    }

    /**
     * Returns null when the currency has no entry; the code defaults to globalCurrency's.
     */
    fun toMoney(currencyCode: String = globalCurrency.currencyCode): Money? =
        this[currencyCode]?.let { amount -> Money.Cents(amount, currencyCode, NO_RATE) }

    private fun multiply(multiplicand: Int?): MultiCurrencyAmount? = multiplicand?.let { multiply ->
        MultiCurrencyAmount().apply {
            for ((currency, amount) in this@MultiCurrencyAmount) {
                // Works on the stored cents string, so "250" times 3 gives "750".
                this[currency] = (amount.toBigDecimal().times((multiply.toBigDecimal()))).toString()
            }
        }
    }

    operator fun times(multiplicand: Int?) = multiply(multiplicand)
}

/**
 * Lets a nullable map be multiplied; a null receiver or a null multiplicand yields null.
 */
operator fun MultiCurrencyAmount?.times(multiplicand: Int?) = this?.times(multiplicand)
