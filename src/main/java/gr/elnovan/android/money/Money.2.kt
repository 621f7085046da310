package gr.elnovan.android.money

import androidx.annotation.CheckResult
import com.google.android.gms.tagmanager.Container
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

val MILLION = BigDecimal(1_000_000)

val NO_RATE = BigDecimal(1)

val EURO: Currency = Currency.getInstance("EUR")

const val MAX_MONEY_AMOUNT = "2147483647"

private val HUNDRED = BigDecimal(100)

// region formatter
private var gCurrencyFormat: NumberFormat = DecimalFormat.getCurrencyInstance(Locale.getDefault())

private val gExchangeRate = Money.ExchangeRate()

@Synchronized
fun getGlobalCurrency(): Currency = gCurrencyFormat.currency

@Synchronized
fun isGlobalCurrency(currencyCode: String) = getGlobalCurrency().currencyCode == currencyCode

fun setDefaultGlobalCurrencyAndRate() {
    setGlobalCurrency(EURO)
    setGlobalExchangeRate(NO_RATE)
}

fun setGlobalCurrency(currencyCode: String) {
    val currency = Currency.getInstance(currencyCode)
    setGlobalCurrency(currency)
}

@Synchronized
private fun setGlobalCurrency(currency: Currency) {
    // The currency is set before the digit counts because assigning a currency can reset them.
    gCurrencyFormat.currency = currency
    val defaultFractionDigits = getDefaultFractionDigits(currency)
    gCurrencyFormat.apply {
        maximumFractionDigits = defaultFractionDigits
        minimumFractionDigits = defaultFractionDigits
    }
}

fun updateGlobalCurrencyFormat() {
    val oldCurrency = getGlobalCurrency()
    // Rebuilding from the current default locale resets the fraction digits, so only the currency
    // is carried over.
    gCurrencyFormat = DecimalFormat.getCurrencyInstance(Locale.getDefault())
    gCurrencyFormat.currency = oldCurrency
}

@Synchronized
fun setGlobalExchangeRate(rate: BigDecimal) {
    gExchangeRate.set(rate)
}
// endregion formatter

// region fractions map
private var gFractionDigitsMap: WeakReference<Container>? = null

// Missing or non-numeric entries yield null so the currency default is used
fun WeakReference<Container>?.getFractionDigits(currencyCode: String): Int? =
    try {
        this?.get()?.getString(currencyCode)?.let { Integer.parseInt(it) }
    } catch (e: Exception) {
        null
    }

/**
 * A numeric entry in the container map overrides the currency's own default fraction digits.
 */
private fun getDefaultFractionDigits(currency: Currency) =
    gFractionDigitsMap?.getFractionDigits(currency.currencyCode) ?:
    currency.defaultFractionDigits

fun setFractionDigitsMap(container: Container?) {
    // Held weakly, so once the container is collected the currency defaults apply again.
    gFractionDigitsMap = if (container != null) WeakReference(container) else null
}
// endregion fractions map

operator fun Money?.plus(other: Money?): Money? = this?.plus(other) ?: other

/**
 * Subtracting from a null amount yields the negated other amount, so null - x gives -x rather than
 * x.
 */
operator fun Money?.minus(other: Money?): Money? = this?.minus(other) ?: other?.times(-1)

operator fun Money?.times(multiplicand: Number?): Money? = this?.times(multiplicand)

operator fun Money?.div(divisor: Number): Money? = this?.div(divisor)

val Money?.isZero get(): Boolean = this?.signum() == 0

val Money?.isNotZero get(): Boolean = this != null && this.signum() != 0

/**
 * A null amount is treated as zero, so it is never positive or negative.
 */
val Money?.isPositive get(): Boolean = this?.signum()?.div(1) ?: 0 > 0

val Money?.isNegative get(): Boolean = this?.signum()?.div(1) ?: 0 < 0

// region inlined money
inline infix fun Money?.whenNotZero(action: (Money) -> Unit) {
    // isNotZero already rules out null, so the non-null assertion cannot fail.
    if (isNotZero) action(this!!)
}
// endregion inlined money

// region max min
@CheckResult
fun max(lhs: Money?, rhs: Money?): Money? =
    if (if (lhs != null && rhs != null) lhs.compareTo(rhs) <= 0 else lhs == null) rhs else lhs

@CheckResult
fun min(lhs: Money?, rhs: Money?): Money? =
    if (if (lhs != null && rhs != null) lhs.compareTo(rhs) >= 0 else lhs == null) rhs else lhs
// endregion max min
