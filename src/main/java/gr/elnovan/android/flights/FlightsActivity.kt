package gr.elnovan.android.flights

import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.FragmentManager

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.common.NavigationDrawerActivity
import gr.elnovan.android.config.SupportedCurrency
import gr.elnovan.android.extensions.context.removeJsonFile
import gr.elnovan.android.extensions.context.restoreFromJsonInFile
import gr.elnovan.android.extensions.context.saveAsJsonToFile
import gr.elnovan.android.money.MILLION
import gr.elnovan.android.money.NO_RATE
import gr.elnovan.android.money.setGlobalExchangeRate

import java.math.BigDecimal
import java.math.MathContext

/**
 * Keys for saving the activity's journeys, search, selection, rates and reservation across state
 * restores.
 */
private const val ALL_JOURNEYS = "allJourneys"
private const val FILTERED_JOURNEYS = "filteredJourneys"
private const val PM3_JOURNEYS = "pm3Journeys"
private const val SEARCH = "search"
private const val SELECTED_JOURNEY = "selectedJourney"
private const val RESULT_CURRENCIES_RATES = "resultCurrenciesRates"
private const val RESERVATION = "reservation"

/**
 * The flights product: search, results, details and the booking path. Its pages share the search,
 * the journeys and the reservation held here.
 */
class FlightsActivity : NavigationDrawerActivity(), FiltersPage.OnFilterListener {

    var search: Search? = null
    var selectedJourney: Journey? = null
    var reservation: Reservation? = null
    var allJourneys: List<Journey>? = null
    var filteredJourneys: List<Journey>? = null
    var pm3Journeys: List<Journey>? = null

    /**
     * Rates of the result currencies, in millionths.
     */
    private var mResultCurrenciesRates: Map<String, Long>? = null

    private val mOnFilterListeners = mutableSetOf<FiltersPage.OnFilterListener>()

    val airlineManager: AirlineManager by lazy { AirlineManager.getInstance(this) }

    override fun MenuItem.isForCurrentActivity(): Boolean = itemId == R.id.flightsItem

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before the pages are, since they read it as they are created again.
        if (savedInstanceState != null)
            restoreState()
        super.onCreate(savedInstanceState)
        // A search intent (R.string.intent_action_flights) is read by the search page itself.
        if (savedInstanceState == null)
            setInitialPage(SearchPage())
        else
            setResultCurrencies(mResultCurrenciesRates?.keys)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept in files rather than in the bundle, which the journey lists could overflow.
        store(search, SEARCH)
        store(selectedJourney, SELECTED_JOURNEY)
        store(reservation, RESERVATION)
        store(allJourneys, ALL_JOURNEYS)
        store(filteredJourneys, FILTERED_JOURNEYS)
        store(pm3Journeys, PM3_JOURNEYS)
        store(mResultCurrenciesRates, RESULT_CURRENCIES_RATES)
    }

    private fun store(data: Any?, key: String) {
        if (data != null)
            saveAsJsonToFile(data, key)
        else
            removeJsonFile(key)
    }

    private fun restoreState() {
        val journeysType = object : TypeToken<List<Journey>>() {}.type
        search = restoreFromJsonInFile(SEARCH, Search::class.java)
        selectedJourney = restoreFromJsonInFile(SELECTED_JOURNEY, Journey::class.java)
        reservation = restoreFromJsonInFile(RESERVATION, Reservation::class.java)
        allJourneys = restoreFromJsonInFile(ALL_JOURNEYS, journeysType)
        filteredJourneys = restoreFromJsonInFile(FILTERED_JOURNEYS, journeysType)
        pm3Journeys = restoreFromJsonInFile(PM3_JOURNEYS, journeysType)
        mResultCurrenciesRates = restoreFromJsonInFile(RESULT_CURRENCIES_RATES, object : TypeToken<Map<String, Long>>() {}.type)
    }

    /***********************************
     * Result currencies
     */

    /**
     * The currencies the search priced its journeys in become the only ones offered.
     */
    fun setResultCurrenciesRates(resultCurrenciesRates: Map<String, Long>?) {
        mResultCurrenciesRates = resultCurrenciesRates
        setResultCurrencies(resultCurrenciesRates?.keys)
    }

    override fun resetResultCurrencies() {
        mResultCurrenciesRates = null
        super.resetResultCurrencies()
    }

    /**
     * @return the rate from euro, or null for a currency the search did not price in
     */
    fun getExchangeRate(currencyCode: String): BigDecimal? =
            mResultCurrenciesRates?.get(currencyCode)?.let { BigDecimal(it).divide(MILLION, MathContext.DECIMAL64) }

    override fun selectCurrency(currencyCode: String) {
        setGlobalExchangeRate(getExchangeRate(currencyCode) ?: NO_RATE)
        super.selectCurrency(currencyCode)
    }

    override fun isEligibleForProduct(currency: SupportedCurrency?): Boolean =
            super.isEligibleForProduct(currency) && currency != null && currency.eligibleForFlightsV2 &&
                    isIncludedInResultCurrencies(currency.currency)

    /***********************************
     * Navigation
     */

    fun goBackToSearchPage() {
        if (isStateSavedOrFinishing())
            return
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Goes back to the results, e.g. after a journey could not be sold, and loads them again.
     */
    fun goBackToResultsPageAndRefreshJourneys() {
        if (isStateSavedOrFinishing())
            return
        while (currentPage !is ResultsPage && supportFragmentManager.popBackStackImmediate()) {
        }
        (currentPage as? ResultsPage)?.refreshJourneys()
    }

    override fun repeatSearch() {
        if (search == null)
            return
        goBackToSearchPage()
        (currentPage as? SearchPage)?.createSearchWithoutCache()
    }

    /***********************************
     * Filters
     */

    fun addOnFilterListener(l: FiltersPage.OnFilterListener) {
        mOnFilterListeners += l
    }

    fun rmOnFilterListener(l: FiltersPage.OnFilterListener) {
        mOnFilterListeners -= l
    }

    /**
     * Passes the filters page's result on to the results page.
     */
    override fun onFilter(filteredJourneyList: List<Journey>, availableValues: FilterValues?, selectedValues: FilterValues?) {
        mOnFilterListeners.toList().forEach { it.onFilter(filteredJourneyList, availableValues, selectedValues) }
    }
}
