/*
 * Unit tests for Money. They cover parsing and currency formatting, and an exchange rate that
 * scales the value but not the amount. They also check addition across rates and currencies,
 * division by an integer, and the JSON form of a Money field.
 */
package gr.elnovan.android.money

import gr.elnovan.android.json.toJson
import gr.elnovan.android.json.toObject
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoneyTest {

    /**
     * A holder for Gson to read and write a Money field; the JSON test expects that field as a
     * quoted plain amount.
     */
    private class Price(val amount: Money?)

    @Test
    fun anAmountIsParsedAndFormattedInItsCurrency() {
        val money = Money("1234.5", "EUR")
        assertEquals(BigDecimal("1234.5"), money.amount)
        assertEquals("€1,234.50", money.format())
        assertEquals("+€1,234.50", money.formatWithSignAlways())
        /**
         * An empty string parses to the same Money as "0".
         */
        assertEquals(Money("0"), Money(""))
    }

    @Test
    fun anExchangeRateConvertsTheValueButNotTheAmount() {
        val money = Money("10", "EUR", 1.5)
        assertEquals(BigDecimal("10"), money.amount)
        // 10 at a rate of 1.5 gives a value of 15. compareTo is used because it ignores the
        // BigDecimal scale, unlike equals.
        assertEquals(0, BigDecimal("15").compareTo(money.value))
        assertEquals("€15.00", money.format())
        // Same rates add raw amounts; different rates add converted values.
        assertEquals(0, BigDecimal("20").compareTo((money + Money("10", "EUR", 1.5)).amount))
        // Converted values add: 10 × 1.5 + 10 × 1 = 25.
        assertEquals(0, BigDecimal("25").compareTo((money + Money("10", "EUR")).value))
    }

    @Test(expected = IllegalArgumentException::class)
    fun amountsInDifferentCurrenciesDoNotAdd() {
        Money("1", "EUR") + Money("1", "USD")
    }

    @Test
    fun divisionByZeroGivesNoAmount() {
        assertNull(Money("10", "EUR") / 0)
        // 10 / 3 gives 3.33, at two decimals, and keeps the currency EUR.
        assertEquals(Money("3.33", "EUR"), Money("10", "EUR") / 3)
    }

    @Test
    fun jsonCarriesThePlainAmount() {
        val price = """{"amount":"99.90"}""".toObject<Price>(Price::class.java)!!
        assertEquals(BigDecimal("99.90"), price.amount!!.amount)
        assertEquals("""{"amount":"99.90"}""", price.toJson().replace(Regex("\\s"), ""))
    }
}
