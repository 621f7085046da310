/*
 * Models a monetary amount as a BigDecimal with a currency format and an exchange rate, where
 * value is amount times rate. Instances built without a valid currency or with a null rate share
 * the file-level global format and global ExchangeRate holder by reference. Later calls to
 * setGlobalCurrency, updateGlobalCurrencyFormat or setGlobalExchangeRate therefore change how
 * those existing instances report currency, value and formatting. Fraction digits per currency
 * come from an optional Container set through setFractionDigitsMap, else the currency default.
 * Arithmetic and comparison require equal currency codes, and Gson converters read and write plain
 * amount strings or cent counts.
 */
package gr.elnovan.android.money

import androidx.annotation.CheckResult
import com.google.android.gms.tagmanager.Container
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate", "unused")
open class Money : Number, Comparable<Money> {

    /**
     * Going through toString keeps a Double such as 0.1 as BigDecimal 0.1 rather than its binary
     * expansion.
     */
    constructor(amount: Number, currency: String? = null, exchangeRate: Number? = null, fractionDigits: Int? = null) : this(
        amount.toString(),
        currency,
        exchangeRate,
        fractionDigits
    )

    constructor(
        amount: String? = null,
        currency: String? = null,
        exchangeRate: Number? = null,
        fractionDigits: Int? = null
    ) : super() {
        // Null or blank text gives zero; other unparseable text throws NumberFormatException
        // before currency and rate are set.
        this.amount = BigDecimal(if (amount.isNullOrBlank()) "0" else amount)
        setCurrency(currency)
        setExchangeRate(exchangeRate)
        mFractionDigits = fractionDigits
    }

    /**
     * Amount without exchange rate
     */
    val amount: BigDecimal

    /**
     * Custom currency or null in case of global
     */
    private var mCurrencyFormat: NumberFormat? = null
    /**
     * Without its own format an instance reads the shared global format, so it follows later
     * global currency changes.
     */
    private val currencyFormat
        get() = mCurrencyFormat ?: gCurrencyFormat

    /**
     * Exchange rate with local value the [mValue]
     */
    private var mExchangeRate: ExchangeRate? = null

    /**
     * A mutable holder; the global one is shared by reference, and a null mValue makes
     * exchangeRate read as NO_RATE.
     */
    class ExchangeRate(var mValue: BigDecimal? = null) {

        fun set(rate: Number) {
            // Parsed from toString for the same reason as the Number constructor.
            mValue = BigDecimal(rate.toString())
        }
    }

    /**
     * Amount with exchange rate
     */
    val value: BigDecimal
        get() = amount.multiply(exchangeRate)

    /**
     * Comes from the instance's own format if set, else from the global one.
     */
    val currency: Currency
        get() = currencyFormat.currency

    val currencyCode: String
        get() = currency.currencyCode

    /**
     * The global holder starts with a null mValue, so the rate reads 1 until setGlobalExchangeRate
     * is called.
     */
    val exchangeRate: BigDecimal
        get() = mExchangeRate?.mValue ?: NO_RATE

    private var mFractionDigits: Int? = null
    /**
     * An explicit value wins; otherwise the format's maximum digits, which setCurrency takes from
     * the map or the currency default, e.g. 2 for EUR.
     */
    var fractionDigits: Int
        get() = mFractionDigits ?: currencyFormat.maximumFractionDigits
        set(value) {
            mFractionDigits = value
        }

    fun isInEUR(): Boolean = currency == EURO

    /**
     * Defaults pass the current code, rate and digits explicitly, so a copy gets its own format
     * and holder and stops following global changes.
     */
    fun copy(
        amount: String? = this.amount.toString(),
        currency: String? = this.currencyCode,
        exchangeRate: Number? = this.exchangeRate,
        fractionDigits: Int? = this.fractionDigits
    ) = Money(amount, currency, exchangeRate, fractionDigits)

    fun copy(
        amount: Number,
        currency: String? = this.currencyCode,
        exchangeRate: Number? = this.exchangeRate,
        fractionDigits: Int? = this.fractionDigits
    ) =
        Money(amount, currency, exchangeRate, fractionDigits)


    /**
     * Rounds amount, not value, toward positive infinity, e.g. 2.301 at 1 digit gives 2.4 and
     * -2.35 gives -2.3.
     */
    fun ceil(fractionDigits: Int = 0): Money = copy(amount.setScale(fractionDigits, RoundingMode.CEILING), fractionDigits = fractionDigits)

    /**
     * Rounds amount toward negative infinity, e.g. 2.39 at 1 digit gives 2.3 and -2.31 gives -2.4.
     */
    fun floor(fractionDigits: Int = 0): Money = copy(amount.setScale(fractionDigits, RoundingMode.FLOOR), fractionDigits = fractionDigits)

    /**
     * Currency.getInstance throws on a null or unknown code, and the catch leaves mCurrencyFormat
     * null so the global format is used; otherwise a default-locale format gets this currency and
     * its digits from the map or default.
     */
    private fun setCurrency(currency: String?) = try {
        Currency.getInstance(currency).apply {
            mCurrencyFormat = DecimalFormat.getCurrencyInstance(Locale.getDefault())
            mCurrencyFormat?.run {
                this.currency = this@apply
                val digits = getDefaultFractionDigits(this@apply)
                maximumFractionDigits = digits
                minimumFractionDigits = digits
            }
        }
        Unit
    } catch (e: Exception) {
        mCurrencyFormat = null
    }

    /**
     * False for an instance on the global format even when the codes match.
     */
    fun hasCustomCurrency(currencyCode: String): Boolean {
        return hasCustomCurrency && hasCurrency(currencyCode)
    }

    val hasCustomCurrency
        get() = mCurrencyFormat != null

    fun hasCurrency(currencyCode: String) = this.currencyCode == currencyCode

    /**
     * A null rate shares the global holder so it follows setGlobalExchangeRate; any other rate
     * gets a private holder.
     */
    private fun setExchangeRate(exchangeRate: Number?) {
        if (exchangeRate == null)
            mExchangeRate = gExchangeRate
        else
            ExchangeRate().apply { set(exchangeRate) }.also { mExchangeRate = it }
    }

    /**
     * BigDecimal equals also compares scale, so 1.0 and 1 differ, and a holder with a null mValue
     * never matches.
     */
    fun hasExchangeRate(exchangeRate: Number) = mExchangeRate?.mValue == BigDecimal(exchangeRate.toString())

    /**
     * Compares holders by reference, so a private holder with the same numeric rate still counts
     * as custom.
     */
    fun hasCustomExchangeRate(): Boolean {
        return mExchangeRate != gExchangeRate
    }

    /**
     * Keeps amount as is and sets EUR with rate 1, so the result's value equals amount and the old
     * rate is not applied.
     */
    @CheckResult
    fun inEUR() = copy(currency = "EUR", exchangeRate = NO_RATE)

    ///////////////////////////////////////////////////////////////////////////
    // Implemented methods
    ///////////////////////////////////////////////////////////////////////////
    override fun toByte() = value.toByte()

    override fun toChar() = value.toChar()

    /**
     * These Number conversions use value, so the rate is applied, and the integer ones drop any
     * fraction.
     */
    override fun toDouble() = value.toDouble()

    override fun toFloat() = value.toFloat()

    override fun toInt() = value.toInt()

    override fun toLong() = value.toLong()

    override fun toShort() = value.toShort()

    /**
     * Truncates toward zero, e.g. value 12.345 gives 1234.
     */
    private fun centsValue() = value.multiply(HUNDRED).toLong()

    fun centsString(): String = centsValue().toString()

    /**
     * Same scaling but on amount, so the rate is ignored; the Cents serializer writes this.
     */
    fun noRateCentsValue() = amount.multiply(HUNDRED).toLong()

    /**
     * Reports value, while the JSON converter writes amount, so the two differ when the rate is
     * not 1.
     */
    override fun toString() = value.toString()

    /**
     * When fractionDigits differs from the format's maximum, the format is changed for one call
     * and restored in finally even if formatting throws, so a shared global format is left as
     * found; e.g. 12.5 with 0 digits prints with no decimals and the format returns to 2.
     */
    @Synchronized
    fun format(): String = currencyFormat.run {
        val usedFractionDigits = fractionDigits
        val initialFractionDigits = maximumFractionDigits
        val doNotOverrideFractionDigits = usedFractionDigits == initialFractionDigits

        try {
            if (!doNotOverrideFractionDigits) {
                maximumFractionDigits = usedFractionDigits
                minimumFractionDigits = usedFractionDigits
            }
            format(value)
        } finally {
            if (!doNotOverrideFractionDigits) {
                maximumFractionDigits = initialFractionDigits
                minimumFractionDigits = initialFractionDigits
            }
        }
    }

    @Synchronized
    fun formatWithSignAlways(): String? = format().let { formatted ->
        when {
            // Zero also gets a plus sign; the sign is read from amount, not value.
            signum() >= 0 && !formatted.startsWith("+") -> "+$formatted"
            else -> formatted
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Aggregation & Validation
    ///////////////////////////////////////////////////////////////////////////

    override fun equals(other: Any?): Boolean {
        // Both values are rounded half-up to this instance's digits, so with 2 digits 1.004 equals
        // 1.00, and equal scales make BigDecimal equals compare magnitude only.
        if (this === other) return true
        if (other !is Money) return false
        val fractionDigits = fractionDigits
        return value.setScale(fractionDigits, BigDecimal.ROUND_HALF_UP) == other.value.setScale(fractionDigits, BigDecimal.ROUND_HALF_UP) &&
                currency == other.currency
    }

    override fun hashCode(): Int {
        // Hashes the currency only, since equals compares values rounded to digit counts that may
        // differ between instances, so equal instances always hash alike.
        return currency.hashCode()
    }

    /**
     * Throws IllegalArgumentException on different codes; compares values, ignoring scale.
     */
    override fun compareTo(other: Money): Int {
        checkCurrencies(other)
        return value.compareTo(other.value)
    }

    /**
     * Uses amount, ignoring the rate.
     */
    internal fun signum() = amount.signum()

    /**
     * A null other returns this. Equal rates add amounts and keep the rate, e.g. 10 and 5 at rate
     * 2 give 15 at rate 2; different rates add values, e.g. 10 at 2 plus 5 at 3 give 35 at rate 1.
     */
    operator fun plus(other: Money?): Money = other?.let { other ->
        checkCurrencies(other)
        val (sum, rate) = if (exchangeRate == other.exchangeRate)
            amount.add(other.amount) to exchangeRate
        else
            value.add(other.value) to NO_RATE

        /**
         * If global currency, do not set currency because both are the same. Otherwise the local set currency is copied
         */
        val currentCurrency = if (currency == globalCurrency) null else currencyCode
        // The rate is passed non-null, so the result always gets a private holder, and no
        // fractionDigits is passed, so it uses the currency's digits.
        Money(sum, currentCurrency, rate)
    } ?: this

    operator fun minus(other: Money?): Money = other?.let { other ->
        checkCurrencies(other)
        // With equal rates the raw amounts subtract and keep that rate; otherwise the converted
        // values subtract and the result carries NO_RATE.
        val (difference, rate) = if (exchangeRate == other.exchangeRate)
            amount.subtract(other.amount) to exchangeRate
        else
            value.subtract(other.value) to NO_RATE
        // copy carries this instance's currency code and fractionDigits onto the result.
        copy(difference, exchangeRate = rate)
    } ?: this

    /**
     * Codes are compared, so a global-currency instance and one with the same explicit code pass.
     */
    private fun checkCurrencies(other: Money) {
        if (currencyCode != other.currencyCode) {
            require(false) { "Different currencies: $currencyCode vs ${other.currencyCode}" }
        }
    }

    /**
     * A null multiplier yields null, not this; only amount is multiplied and copy keeps the rate,
     * e.g. 2.50 times 3 gives 7.50.
     */
    operator fun times(multiplicand: Number?): Money? = multiplicand?.let { number ->
        amount.multiply(BigDecimal(number.toString())).let { copy(it) }
    }

    /**
     * A zero divisor yields null; otherwise amount is divided to fractionDigits places half-up,
     * e.g. 10 over 3 with 2 digits gives 3.33.
     */
    @CheckResult
    operator fun div(divisor: Number): Money? = when (BigDecimal(divisor.toString()).signum() == 0) {
        true -> null
        else -> BigDecimal(divisor.toString())
            .let { bigDec -> amount.divide(bigDec, fractionDigits, BigDecimal.ROUND_HALF_UP) }
            .let { amount -> copy(amount) }
    }

    //    Monetary
    @CheckResult
    fun inCents() = Cents(amount.multiply(HUNDRED).toString(), currencyCode, exchangeRate)

    /**
     * Reading builds Money from the string alone, so currency and rate come from the globals;
     * writing keeps only amount.
     */
    class JsonConverter : JsonSerializer<Money>, JsonDeserializer<Money> {
        @Throws(JsonParseException::class)
        override fun deserialize(
            json: JsonElement,
            type: Type,
            context: JsonDeserializationContext
        ): Money = Money(json.asString)

        override fun serialize(
            src: Money,
            type: Type,
            context: JsonSerializationContext
        ): JsonElement = JsonPrimitive(src.amount.toString())
    }

    /**
     * The cent count is divided by 100, e.g. "1234" gives amount 12.34.
     */
    class Cents constructor(amountInCents: String, currency: String? = null, exchangeRate: Number? = null) : Money(
        BigDecimal(amountInCents).divide(HUNDRED), currency, exchangeRate
    ) {
        /**
         * Reads a cent string with global currency and rate, and writes the truncated cent count
         * of amount as a number.
         */
        class JsonConverter : JsonSerializer<Cents>, JsonDeserializer<Cents> {
            @Throws(JsonParseException::class)
            override fun deserialize(
                json: JsonElement,
                type: Type,
                context: JsonDeserializationContext
            ): Cents = json.asString.let { Cents(it) }

            override fun serialize(
                src: Cents,
                type: Type,
                context: JsonSerializationContext
            ): JsonElement = JsonPrimitive(src.noRateCentsValue())
        }
    }
}

val MILLION = BigDecimal(1_000_000)

/**
 * A rate of 1 makes value equal amount.
 */
val NO_RATE = BigDecimal(1)

val EURO: Currency = Currency.getInstance("EUR")

const val MAX_MONEY_AMOUNT = "2147483647"

/**
 * Scale factor between units and cents.
 */
private val HUNDRED = BigDecimal(100)

// region formatter
private var gCurrencyFormat: NumberFormat = DecimalFormat.getCurrencyInstance(Locale.getDefault())

/**
 * Shared by every instance built with a null rate.
 */
private val gExchangeRate = Money.ExchangeRate()

val globalCurrency: Currency
    @Synchronized get() = gCurrencyFormat.currency

@Synchronized
fun isGlobalCurrency(currencyCode: String) = globalCurrency.currencyCode == currencyCode

/**
 * Affects every instance still on the global format or holder.
 */
fun setDefaultGlobalCurrencyAndRate() {
    setGlobalCurrency(EURO)
    setGlobalExchangeRate(NO_RATE)
}

/**
 * An unknown code throws IllegalArgumentException before the global format is touched.
 */
fun setGlobalCurrency(currencyCode: String) {
    val currency = Currency.getInstance(currencyCode)
    setGlobalCurrency(currency)
}

@Synchronized
private fun setGlobalCurrency(currency: Currency) {
    // Mutates the shared format in place so instances already using it see the new currency and
    // digits.
    gCurrencyFormat.currency = currency
    val defaultFractionDigits = getDefaultFractionDigits(currency)
    gCurrencyFormat.apply {
        maximumFractionDigits = defaultFractionDigits
        minimumFractionDigits = defaultFractionDigits
    }
}

/**
 * Rebuilds the global format for the current default locale, keeping the currency read before the
 * swap; digits from the fraction map are not reapplied here.
 */
fun updateGlobalCurrencyFormat() {
    val oldCurrency = globalCurrency
    gCurrencyFormat = DecimalFormat.getCurrencyInstance(Locale.getDefault())
    gCurrencyFormat.currency = oldCurrency
}

@Synchronized
fun setGlobalExchangeRate(rate: BigDecimal) {
    // Changes value retroactively for every instance sharing the global holder.
    gExchangeRate.set(rate)
}
// endregion formatter

// region fractions map
private var gFractionDigitsMap: WeakReference<Container>? = null

// Missing or non-numeric entries yield null so the currency default is used
fun WeakReference<Container>?.getFractionDigits(currencyCode: String): Int? =
    try {
        // The entry text must parse as an Int, e.g. "2" gives 2.
        this?.get()?.getString(currencyCode)?.let { Integer.parseInt(it) }
    } catch (e: Exception) {
        null
    }

/**
 * A map entry wins over the currency default, e.g. "JPY" mapped to "2" gives 2 digits.
 */
private fun getDefaultFractionDigits(currency: Currency) =
    gFractionDigitsMap?.getFractionDigits(currency.currencyCode) ?:
    currency.defaultFractionDigits

fun setFractionDigitsMap(container: Container?) {
    // Held weakly, so once the container is collected lookups return null and currency defaults
    // apply.
    gFractionDigitsMap = if (container != null) WeakReference(container) else null
}
// endregion fractions map

operator fun Money?.plus(other: Money?): Money? = this?.plus(other) ?: other

/**
 * A null receiver returns the negation of other, e.g. null minus 5 gives -5; both null gives null.
 */
operator fun Money?.minus(other: Money?): Money? = this?.minus(other) ?: other?.times(-1)

operator fun Money?.times(multiplicand: Number?): Money? = this?.times(multiplicand)

operator fun Money?.div(divisor: Number): Money? = this?.div(divisor)

/**
 * Null is not zero here, since null compared with 0 is false.
 */
val Money?.isZero get(): Boolean = this?.signum() == 0

val Money?.isNotZero get(): Boolean = this != null && this.signum() != 0

/**
 * Null falls to 0 and so is neither positive nor negative.
 */
val Money?.isPositive get(): Boolean = this?.signum()?.div(1) ?: 0 > 0

val Money?.isNegative get(): Boolean = this?.signum()?.div(1) ?: 0 < 0

// region inlined money
inline infix fun Money?.whenNotZero(action: (Money) -> Unit) {
    // The !! cannot fail because isNotZero is false for null.
    if (isNotZero) action(this!!)
}
// endregion inlined money

// region max min
@CheckResult
fun max(lhs: Money?, rhs: Money?): Money? =
    if (if (lhs != null && rhs != null) lhs.compareTo(rhs) <= 0 else lhs == null) rhs else lhs

/**
 * Either null returns the other. Both non-null return lhs only when strictly smaller, so ties
 * return rhs, and max mirrors this; different currencies throw from compareTo.
 */
@CheckResult
fun min(lhs: Money?, rhs: Money?): Money? =
    if (if (lhs != null && rhs != null) lhs.compareTo(rhs) >= 0 else lhs == null) rhs else lhs
// endregion max min
