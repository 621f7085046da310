/*
 * Sends Google Analytics hits from one shared object: screen views, categorised events, and
 * e-commerce transactions with their items. trackActivityStart builds the shared tracker list when
 * the first activity starts. It also keeps the launching intent's URI for the next page view.
 * Until then, hits reach no tracker. Event helpers all go through trackEvent, which hands a built
 * hit map to send, and send copies it to every tracker. Each e-commerce method sends one
 * transaction hit, then item hits for its non-zero charges, with amounts converted to EUR.
 */
package gr.elnovan.android.ga

import android.app.Activity
import android.net.Uri
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import gr.elnovan.android.common.R
import gr.elnovan.android.logger.Log
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.isZero
import gr.elnovan.android.money.plus

object GATracker {

    private var logTag = "GATracker"

    private var prodRollupUA = "YOUR_PROD_ROLLUP_UA"
    private val testRollupUA = "YOUR_TEST_ROLLUP_UA"
    /**
     * Only setupTracking fills this, with one tracker per configured ID; while it is empty, every
     * send and page view does nothing.
     */
    private val trackerList = ArrayList<Tracker>()

    /**
     * Category names used by the wrapper methods below; each wrapper fixes the category and
     * forwards its action, label and value to trackEvent.
     */
    private var ERROR_EVENT = "On Error"
    private var NO_RESULTS_EVENT = "No Results"
    private var SEARCH_COMPLETED_EVENT = "Search Completed"
    private var SUBMIT_EVENT = "Successful submit"

    private var FILTER_RESULTS_EVENT = "Filter Results"
    private var NO_FILTER_RESULTS_EVENT = "No Filter Results"
    private var FLIGHTS_CHECKOUT_EVENT = "Flights Checkout"
    private var ANCILLARIES_EVENT = "Ancillaries"
    private var DELAYED_BAGGAGE_EVENT = "Delayed Baggage"
    private var CANCELLATION_WAIVER_EVENT = "Cancellation Waiver"
    private var SUPPORT_PACKAGE_EVENT = "Support Package"
    private var NOTIFICATION_EVENT = "Notification"
    private var DEEP_LINK_EVENT = "Deep link"

    /**
     * Reads the dispatch period from resources, then builds one tracker for the app's tracking ID
     * and one for the rollup ID, so every hit is recorded under both.
     */
    private fun setupTracking(activity: Activity) {
        val resources = activity.resources
        val dispatchPeriod = resources.getInteger(R.integer.ga_dispatchPeriod)
        GoogleAnalytics.getInstance(activity.applicationContext).apply {
            setLocalDispatchPeriod(dispatchPeriod)
            // Clearing first stops a repeated setup from leaving two sets of trackers; a repeated
            // setup happens when all activities stopped and a new one starts.
            trackerList.clear()
            // Configure trackers
            arrayOf(resources.getString(R.string.ga_trackingId), prodRollupUA).forEach { trackingUA ->
                trackerList.add(newTracker(trackingUA).apply {
                    enableAdvertisingIdCollection(true)
                })
                Log.d(logTag, "Setup tracker for UA: ${trackingUA}")
            }
        }
    }

    /**
     * A null map, as createItem returns for free charges, is dropped; otherwise the same hit goes
     * to each tracker.
     */
    private fun send(parameters: Map<String, String>?) {
        if (parameters != null) {
            trackerList.forEach { tracker ->
                tracker.send(parameters)
            }
        }
    }

    /**
     * Count of started activities, plus the data URI of the intent that began the current session,
     * which the next page view consumes.
     */
    private var mActivityCount: Int = 0
    private var mStartUri: Uri? = null

    @Synchronized
    fun trackActivityStart(activity: Activity) {
        // The post-increment tests the old count: the first start sees 0 and sets up, and a second
        // sees 1 and skips. After two stops the count is 0 again, so the next start rebuilds the
        // trackers.
        if (mActivityCount++ == 0) {
            setupTracking(activity)
            mStartUri = activity.intent.data
        }
    }

    @Synchronized
    fun trackActivityStop() {
        --mActivityCount
    }

    /**
     * A null URL sends nothing and leaves the start URI in place for the next call.
     */
    fun trackPageView(pageUrl: String?) {
        if (pageUrl != null) {
            trackerList.forEach { tracker ->
                tracker.apply {
                    setScreenName(pageUrl)
                    val builder = HitBuilders.ScreenViewBuilder()
                    // Campaign parameters from the launching URI go on this page view for each
                    // tracker. The URI is then cleared below, so later page views carry none.
                    mStartUri?.let {
                        val startUri = it.toString()
                        Log.d(logTag, "Started through URI: ${it.toString()}")
                        builder.setCampaignParamsFromUrl(startUri)
                    }
                    // Inside apply this resolves to the tracker's own send, so each tracker gets
                    // one screen view built just for it.
                    send(builder.build())
                }
            }
            mStartUri = null
            Log.d(logTag, "Page View: $pageUrl")
        }
    }

    /**
     * Logs, then builds one event hit; the value is set only when given, so a null value is left
     * out of the hit.
     */
    fun trackEvent(category: String, action: String?, label: String? = null, value: Long? = null) {
        Log.d(logTag, "Event: Category = $category, Action = $action, Label = $label, Value = $value")
        send(HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).apply {
            if (value != null) setValue(value)
        }.build())
    }

    fun trackError(action: String, label: String? = null, value: Long? = null) {
        trackEvent(ERROR_EVENT, action, label, value)
    }

    fun trackNoResults(action: String?) {
        trackEvent(NO_RESULTS_EVENT, action)
    }

    fun trackSearchCompleted(action: String = "Loaded", label: String?, value: Long? = null) {
        trackEvent(SEARCH_COMPLETED_EVENT, action, label, value)
    }

    internal fun trackSubmit(action: String, label: String? = null) {
        trackEvent(SUBMIT_EVENT, action, label)
    }

    fun trackFilterResults(action: String?) {
        trackEvent(FILTER_RESULTS_EVENT, action)
    }

    fun trackNoFilterResults(action: String?) {
        trackEvent(NO_FILTER_RESULTS_EVENT, action)
    }

    fun trackFlightsCheckout(action: String, label: String?) {
        trackEvent(FLIGHTS_CHECKOUT_EVENT, action, label)
    }

    fun trackAncillaries(action: String) {
        trackEvent(ANCILLARIES_EVENT, action)
    }

    fun trackDelayedBaggage(action: String) {
        trackEvent(DELAYED_BAGGAGE_EVENT, action)
    }

    fun trackCancellationWaiver(action: String) {
        trackEvent(CANCELLATION_WAIVER_EVENT, action)
    }

    fun trackSupportPackage(action: String, label: String?) {
        trackEvent(SUPPORT_PACKAGE_EVENT, action, label)
    }

    fun trackNotification(action: String?, label: String?) {
        trackEvent(NOTIFICATION_EVENT, action, label)
    }

    fun trackDeepLink(action: String, label: String) {
        trackEvent(DEEP_LINK_EVENT, action, label)
    }

    // eCommerce tracking

    fun trackFlightsECommerce(
        transactionId: String?,
        airlineName: String?,
        ticketPrice: Money?,
        serviceFee: Money?,
        obFee: Money,
        cardClearanceFee: Money,
        extraBaggageCost: Money,
        supportPackageCost: Money,
        delayedBaggageCost: Money,
        cancellationWaiverCost: Money,
        flexibleTicketCost: Money
    ) {
        // Converts each of the nine charges to EUR and adds them with the money package's plus.
        // Its use on ticketPrice?.inEUR() means it accepts a null left side from a missing ticket
        // price or service fee.
        val totalTransaction =
            ((((((((ticketPrice?.inEUR() + serviceFee?.inEUR()) + obFee.inEUR()) + cardClearanceFee.inEUR()) +
                extraBaggageCost.inEUR()) + supportPackageCost.inEUR()) + delayedBaggageCost.inEUR()) + cancellationWaiverCost.inEUR())
                + flexibleTicketCost.inEUR())
        // The transaction hit carries the summed revenue, and the item hits below list each
        // charge. createItem drops null or zero ones, so a booking with no delayed baggage sends
        // no FlightsDelayedBaggage item.
        send(createTransaction(transactionId, totalTransaction))

        send(createItem(transactionId, "FlightsTicket", ticketPrice, 1, airlineName))
        send(createItem(transactionId, "FlightsServiceFee", serviceFee, 1, "FlightsServiceFee"))
        send(createItem(transactionId, "FlightsCreditCardFee", obFee, 1, airlineName))
        send(createItem(transactionId, "FlightsCardClearanceFee", cardClearanceFee, 1, "FlightsCardClearanceFee"))
        send(createItem(transactionId, "FlightsAncillaries", extraBaggageCost, 1, "FlightsAncillaries"))
        send(createItem(transactionId, "FlightsSupportPackage", supportPackageCost, 1, "FlightsSupportPackage"))
        send(createItem(transactionId, "FlightsDelayedBaggage", delayedBaggageCost, 1, "FlightsDelayedBaggage"))
        send(createItem(transactionId, "FlightsCancellationWaiver", cancellationWaiverCost, 1, "FlightsCancellationWaiver"))
        send(createItem(transactionId, "FlightsFlexibleTicket", flexibleTicketCost, 1, "FlightsFlexibleTicket"))
    }

    fun trackFerriesECommerce(transactionId: String?, firstFerryCompany: String?, ticketPrice: Money, serviceFee: Money?) {
        // Revenue here is the ticket price alone; the service fee shows up only as its own item.
        send(createTransaction(transactionId, ticketPrice))

        send(createItem(transactionId, "FerriesTicket", ticketPrice, 1, firstFerryCompany))
        send(createItem(transactionId, "FerriesServiceFee", serviceFee, 1, "FerriesServiceFee"))
    }

    fun trackCarsECommerce(transactionId: String?, agencyName: String?, rentalPrice: Money?, extrasPrice: Money?) {
        // Summed in their own currency; createTransaction converts the sum to EUR.
        val totalTransaction = rentalPrice + extrasPrice
        send(createTransaction(transactionId, totalTransaction))

        send(createItem(transactionId, "CarRental", rentalPrice, 1, agencyName))
        send(createItem(transactionId, "CarExtraEquipment", extrasPrice, 1, agencyName))
    }

    fun trackInsuranceV3ECommerce(transactionId: String?, productGroupId: String?, insuranceProduct: String, totalPrice: Money, isUpSell: Boolean) {
        // Builds the product name from group and product: group 5 and "Basic" give "Group 5 -
        // Basic", and a null group id prints as "Group null".
        trackInsuranceECommerce(transactionId, "Group $productGroupId - $insuranceProduct", totalPrice, isUpSell)
    }

    fun trackInsuranceECommerce(transactionId: String?, insuranceProduct: String, totalPrice: Money, isUpSell: Boolean) {
        send(createTransaction(transactionId, totalPrice))
        // Category is "Insurance", or "Insurance (up-sell)" when isUpSell is set; the full price
        // is both the transaction revenue and the single item's price.
        send(createItem(transactionId, "Insurance", totalPrice, 1, insuranceProduct, "Insurance${if (isUpSell)  " (up-sell)" else ""}"))
    }

    private fun createTransaction(transactionId: String?, total: Money?): Map<String, String> {
        // A null total falls back to a default-constructed Money before conversion; tax and
        // shipping are fixed at zero and the currency code at EUR.
        val totalEUR = (total ?: Money()).inEUR()
        Log.d(logTag, "Transaction: Id = $transactionId, Total = ${totalEUR.format()}")
        return HitBuilders.TransactionBuilder()
                .setTransactionId(transactionId)
                .setAffiliation("")
                .setRevenue(totalEUR.toDouble())
                .setTax(0.0)
                .setShipping(0.0)
                .setCurrencyCode("EUR")
                .build()
    }

    /**
     * Category defaults to the SKU, so items are filed under their own SKU unless a caller passes
     * one, as the insurance item does.
     */
    private fun createItem(transactionId: String?, sku: String, price: Money?, quantity: Long, product: String?, category: String? = sku): Map<String, String>? {
        // Returns null for a missing or zero price or a zero quantity, which send then skips.
        if (price == null || price.isZero || quantity == 0L) {
            return null
        }

        Log.d(logTag, "Add Item: SKU = $sku, Product Name = $product, Price = ${price.inEUR().format()}, Quantity = $quantity, Category = $category")
        return HitBuilders.ItemBuilder()
                .setTransactionId(transactionId)
                .setName(product)
                .setSku(sku)
                .setCategory(category)
                .setPrice(price.inEUR().toDouble())
                .setQuantity(quantity)
                .setCurrencyCode("EUR")
                .build()
    }

    /**
     * Empty ids are ignored. A non-empty id is set as "&uid" on the current trackers only, so
     * trackers rebuilt by a later setup start without it.
     */
    fun setUserId(userId: String) {
        if (userId.isNotEmpty()) {
            Log.d(logTag, "Setting userId = $userId")
            trackerList.forEach { tracker ->
                tracker.set("&uid", userId)
            }
        }
    }
}
