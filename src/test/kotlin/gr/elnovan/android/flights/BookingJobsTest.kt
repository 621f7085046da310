/*
 * Drives the flight booking flow under Robolectric against the local backend server, from a search
 * passed in an intent through the passengers form and the payment outcomes (a refused card, a
 * card, 3-D Secure, bank deposit, a web payment page) to the confirmation page and the hotel
 * cross-sell. The private helpers chain together: openPaxPage starts the server and walks through
 * search, results and details, openPayPage fills passengers and contact details and books, and
 * payByCard and buy fill the payment form and submit it. Each helper waits with idleUntil for the
 * page it expects, so they must be called in that order. The controller field lets a test drive
 * the activity's lifecycle afterwards.
 */
package gr.elnovan.android.flights

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.google.ads.conversiontracking.AdWordsConversionReporter
import gr.elnovan.android.WorkerThreadFilter
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.gaTrackers
import gr.elnovan.android.TestSupport.idleFor
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.screenTexts
import gr.elnovan.android.commondata.CountrySpinner
import gr.elnovan.android.config.ConfigurationUtils
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.hotels.HotelsActivity
import gr.elnovan.android.hotels.xSellUrl
import gr.elnovan.android.settings.AppSettings
import gr.elnovan.android.stubs.server.AssessmentService
import gr.elnovan.android.stubs.server.BackendServer
import gr.elnovan.android.stubs.server.BookingService
import gr.elnovan.android.threeds.ThreeDSFragment
import gr.elnovan.android.threeds.ThreeDSView
import gr.elnovan.android.widget.NumberPickerSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate

/** The booking path, continuing from a search started at the launcher: passengers, payment, confirmation, hotel cross-sell. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkerThreadFilter::class])
class BookingJobsTest {

    /**
     * Set by openPaxPage; a test may use it only after openPaxPage or openPayPage has run.
     */
    private lateinit var controller: ActivityController<FlightsActivity>

    /** The flights activity launched with a round-trip search in its intent and two adults picked; the first result's details, then Select. */
    private fun openPaxPage(): FlightsActivity {
        BackendServer.start()
        // Dates counted from today keep the search in the future whatever day the test runs.
        val out = LocalDate.now().plusDays(30)
        val back = out.plusDays(5)
        // Iso8601Date takes a zero-based month, hence monthValue - 1: a LocalDate in March (3)
        // becomes month 2.
        val intent = Intent(app, FlightsActivity::class.java).addSearchParameters("ATH", "SKG",
                Iso8601Date(out.year, out.monthValue - 1, out.dayOfMonth), Iso8601Date(back.year, back.monthValue - 1, back.dayOfMonth), false)!!
        // The activity is created, started and post-created but not resumed, so the configuration
        // can load and the adults count can be set first.
        controller = Robolectric.buildActivity(FlightsActivity::class.java, intent).create().start().postCreate(null)
        val activity = controller.get()
        // The app has its configuration and currency before the search page reads the intent.
        var currencies = false
        ConfigurationUtils.getCurrencies(activity) { currencies = true }
        idleUntil("the configuration") { activity.configuration != null && currencies }
        // Gives queued main-thread work another 500 ms, which the condition above does not wait
        // for.
        idleFor(500)
        // The adults picker starts at one (see the passenger-count test in SearchJobsTest), so
        // position 1 means two adults.
        activity.findViewById<Spinner>(R.id.numOfAdults).setSelection(1)
        controller.resume().visible()
        // The intent's search runs at once; with the airports not yet looked up it stops at "select the airport", and the user taps Search.
        val from = activity.findViewById<TextView>(R.id.airportFrom)
        val to = activity.findViewById<TextView>(R.id.airportTo)
        // The wait ends on either outcome: the results are already shown, or both airport fields
        // are filled and a popup is showing.
        idleUntil("the search") { activity.currentPage is ResultsPage || from.text.isNotEmpty() && to.text.isNotEmpty() && shadowOf(app).latestPopupWindow?.isShowing == true }
        // Search is tapped only when the intent's search stopped before reaching the results.
        if (activity.currentPage !is ResultsPage) activity.findViewById<Button>(R.id.flightsSearchButton).performClick()
        idleUntil("the results") { activity.currentPage is ResultsPage && activity.findViewById<ListView>(R.id.flightsResultsList)?.adapter?.isEmpty == false }
        val list = activity.findViewById<ListView>(R.id.flightsResultsList)
        // A row view for position 0 is built from the adapter and passed with id 0, which selects
        // the first result.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        idleUntil("the details") { activity.currentPage is DetailsPage }
        activity.findViewById<Button>(R.id.flightsSelectButton).performClick()
        idleUntil("the passengers page") { activity.currentPage is PaxPage }
        return activity
    }

    /**
     * Takes the i-th passenger form (zero-based), taps the gender radio button and sets both
     * names; the !! throws if getPassenger has no form for i.
     */
    private fun PaxPage.fillPassenger(i: Int, female: Boolean, first: String, last: String) = getPassenger(i)!!.requireView().run {
        findViewById<RadioButton>(if (female) R.id.female else R.id.male).performClick()
        findViewById<EditText>(R.id.firstName).setText(first)
        findViewById<EditText>(R.id.lastName).setText(last)
    }

    /**
     * Fills every contact field with fixed values and picks GR as the country; the email is
     * checked against the reservation later.
     */
    private fun PaxPage.fillContact() = mContactInfoForm!!.requireView().run {
        findViewById<EditText>(R.id.email).setText("maria@example.com")
        findViewById<EditText>(R.id.mobilePhone).setText("+30 6912345678")
        findViewById<EditText>(R.id.address).setText("Ermou 10")
        findViewById<EditText>(R.id.city).setText("Athens")
        findViewById<EditText>(R.id.zipCode).setText("10563")
        findViewById<CountrySpinner>(R.id.country).setSelectedCountry("GR")
    }

    /**
     * Waits only for the payment page, so it is used only where the server is expected to accept
     * the form.
     */
    private fun FlightsActivity.book(): PayPage {
        findViewById<Button>(R.id.flightsBookButton).performClick()
        idleUntil("the payment page") { currentPage is PayPage }
        return currentPage as PayPage
    }

    /** Two passengers and the contact details entered, booked: the payment page. */
    private fun openPayPage(): Pair<FlightsActivity, PayPage> {
        val activity = openPaxPage()
        (activity.currentPage as PaxPage).run {
            fillPassenger(0, true, "Maria", "Papadopoulou")
            fillPassenger(1, false, "Nikos", "Papadopoulos")
            fillContact()
        }
        return activity to activity.book()
    }

    /** On the payment page: a card of the type its number tells, Basic support, no insurance; then Buy. */
    private fun PayPage.payByCard(number: String, cvv: String = "123") {
        val form = mCreditCardForm!!.requireView()
        val types = form.findViewById<Spinner>(R.id.ccType)
        // The card type comes from the first digit: a number starting with 4 picks Visa and any
        // other picks MasterCard, so 5555… selects MasterCard.
        val type = if (number.startsWith("4")) "Visa" else "MasterCard"
        // Finds the spinner position whose PaymentOption has that CardType; first throws if that
        // type is not offered.
        types.setSelection((0 until types.adapter.count).first { (types.adapter.getItem(it) as? PaymentOption)?.CardType == type })
        form.findViewById<EditText>(R.id.ccNumber).setText(number)
        form.findViewById<EditText>(R.id.cvv).setText(cvv)
        form.findViewById<EditText>(R.id.ccHolder).setText("MARIA PAPADOPOULOU")
        form.findViewById<EditText>(R.id.ccBankName).setText("Alpha Bank")
        // An expiry year two years after the current one keeps the card unexpired whenever the
        // test runs.
        form.findViewById<NumberPickerSpinner>(R.id.ccExpYear).setCurrent(LocalDate.now().year + 2)
        buy()
    }

    /**
     * Taps the first support package and the last quotation, then Pay; this relies on the order
     * that gives Basic support and no insurance.
     */
    private fun PayPage.buy() {
        requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).getChildAt(0).findViewById<RadioButton>(R.id.selectButton).performClick()
        val quotations = requireView().findViewById<LinearLayout>(R.id.quotationList)
        quotations.getChildAt(quotations.childCount - 1).findViewById<RadioButton>(R.id.selectButton).performClick()
        requireView().findViewById<Button>(R.id.flightsPayButton).performClick()
    }

    /** Posts a form as the WebView would; the connection, its redirects not followed. */
    private fun post(url: String, vararg fields: Pair<String, String?>) = (URL(url).openConnection() as HttpURLConnection).apply {
        // Redirects are not followed, so the web-payment test can read the Location header of the
        // reply itself.
        instanceFollowRedirects = false
        requestMethod = "POST"
        doOutput = true
        // Values are URL-encoded as UTF-8 and joined with &, in the way an HTML form posts them;
        // the keys are written as they are.
        outputStream.use { out -> out.write(fields.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }.toByteArray()) }
    }

    /**
     * Reads the whole reply body as UTF-8 and closes the stream; getInputStream also sends the
     * request if it has not been sent yet.
     */
    private val HttpURLConnection.page get() = inputStream.use { it.readBytes().toString(Charsets.UTF_8) }

    private fun FlightsActivity.awaitAuthenticationPage(): ThreeDSView {
        idleUntil("the authentication page") { currentPage is ThreeDSFragment }
        // Returns the web view hosted by the fragment; it carries the ACS URL, the term URL and
        // the MD that the 3-D Secure tests post.
        return (currentPage as ThreeDSFragment).webView
    }

    private fun FlightsActivity.awaitConfirmation(): ConfirmationPage {
        idleUntil("the confirmation page") { currentPage is ConfirmationPage }
        return currentPage as ConfirmationPage
    }

    @Test
    fun twoPassengersAndContactDetailsCreateTheReservationAndARejectedNameIsMarked() {
        val activity = openPaxPage()
        val page = activity.currentPage as PaxPage
        // The app takes a one-letter first name; the server rejects it, and the form marks it.
        page.fillPassenger(0, true, "Maria", "Papadopoulou")
        page.fillPassenger(1, false, "N", "Papadopoulos")
        page.fillContact()
        activity.findViewById<Button>(R.id.flightsBookButton).performClick()
        val firstName = page.getPassenger(1)!!.requireView().findViewById<EditText>(R.id.firstName)
        // The wait ends when the server's rejection reaches the form and marks the second
        // passenger's first name.
        idleUntil("the rejected name marked") { firstName.error != null }
        // The dialog text puts the activity's support phone number into the string through its
        // format argument.
        assertEquals(app.getString(R.string.flights_booking_error_passengers, activity.supportPhoneNumber),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(activity.currentPage is PaxPage)
        // Only the rejected field is marked; the first passenger's first name has no error.
        assertEquals(null, page.getPassenger(0)!!.requireView().findViewById<EditText>(R.id.firstName).error)

        // After the dialog is dismissed and the name corrected, the same form is booked again and
        // this time reaches the payment page.
        ShadowDialog.getLatestDialog()?.dismiss()
        firstName.setText("Nikos")
        activity.book()
        val reservation = activity.reservation!!
        assertEquals(listOf("Maria", "Nikos"), reservation.PassengerInfos!!.map { it.Firstname })
        assertEquals("maria@example.com", reservation.ContactInfo!!.Email)
        // The Buy label on screen shows that the payment page is displayed.
        assertTrue(activity.screenTexts.contains(app.getString(R.string.buy)))
    }

    @Test
    fun theReservationCarriesTheDeviceAssessmentSession() {
        val (activity, _) = openPayPage()
        // The session id is checked in three places: on the reservation, in AssessmentService, and
        // in the booking that BookingService keeps under the itinerary id.
        val sessionId = activity.reservation!!.JalveRenSessionId
        assertTrue(!sessionId.isNullOrEmpty())
        // The stand-in got the device fingerprint for that session, and the reservation it keeps names it.
        assertTrue(AssessmentService.isAssessed(sessionId!!))
        assertEquals(sessionId, BookingService.booking(activity.reservation!!.ItineraryId!!).body.get("JalveRenSessionId").asString)
    }

    /** The declined card tracks nothing; the paid booking reaches AdWords and Analytics' e-commerce. */
    @Test
    fun aDeclinedCardIsRefusedAndAnotherCardPays() {
        val (activity, page) = openPayPage()
        // Only the change from this count is asserted, so reports made before this test don't
        // affect the result.
        val sales = AdWordsConversionReporter.reports.count { it[1] == "flights-sale" }
        page.payByCard("4000000000000002")
        // The refusal appears as a dialog while the payment page stays current.
        idleUntil("the payment error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(activity.currentPage is PayPage)
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(sales, AdWordsConversionReporter.reports.count { it[1] == "flights-sale" })

        // Paying again on the same page with a number starting with 5 selects MasterCard, and this
        // payment is expected to succeed.
        page.payByCard("5555555555554444")
        activity.awaitConfirmation()
        assertTrue(activity.reservation!!.isPaid)
        assertEquals(sales + 1, AdWordsConversionReporter.reports.count { it[1] == "flights-sale" })
        assertTrue(gaTrackers.isNotEmpty())
        // Each registered tracker must have sent a hit of type transaction (&t) whose transaction
        // id (&ti) is the itinerary id.
        gaTrackers.forEach { tracker -> assertTrue(tracker.hits.any { it["&t"] == "transaction" && it["&ti"] == activity.reservation!!.ItineraryId }) }
    }

    @Test
    fun theConfirmationPageShowsThePaidBooking() {
        val (activity, page) = openPayPage()
        page.payByCard("4111111111111111")
        activity.awaitConfirmation()
        // The texts are filled in after the page appears, so the wait is for the reservation-code
        // line and not only for the page.
        idleUntil("the confirmation texts") { activity.screenTexts.any { it.startsWith(app.getString(R.string.your_reservation_code)) } }
        val code = activity.reservation!!.RecordLocator!!
        val texts = activity.screenTexts
        assertTrue(texts.toString(), texts.contains("${app.getString(R.string.your_reservation_code)} $code"))
        assertTrue(texts.toString(), texts.contains("Thank you for your reservation!"))
        // The first passenger's name passes whether it appears upper-cased or as typed.
        assertTrue(texts.toString(), texts.any { it.contains("MARIA") || it.contains("Maria") })
    }

    /** Opened by its reservation id alone, the confirmation fetches the booking and its journey, and shows the journey's hotel offers. */
    @Test
    fun theConfirmationOpenedByReservationIdShowsTheJourneysHotelOffers() {
        val (activity, _) = openPayPage()
        val id = activity.reservation!!.ItineraryId!!
        // With reservation and selectedJourney cleared, the page built from the id alone must
        // fetch both.
        activity.reservation = null
        activity.selectedJourney = null
        activity.navigateToPage(ConfirmationPage(id))
        val page = activity.awaitConfirmation()
        // view may still be null while the fetch runs, hence the safe call.
        idleUntil("the hotel offers") { page.view?.findViewById<Button>(R.id.showHotelOffers) != null }
    }

    /** A bank deposit in the GR market: the confirmation asks for the amount with its currency, by the deadline in its time zone. */
    @Test
    fun aBankDepositShowsTheAmountAndTheDeadlineOnTheConfirmation() {
        // The country setting is changed before openPayPage builds the activity.
        AppSettings(app).country = "GR"
        val (activity, page) = openPayPage()
        page.requireView().findViewById<RadioButton>(R.id.paymentTypeBankDeposit).performClick()
        page.buy()
        activity.awaitConfirmation()
        idleUntil("the deposit line") { activity.findViewById<TextView>(R.id.paymentDeadlineMsg)?.isShown == true }
        val line = activity.findViewById<TextView>(R.id.paymentDeadlineMsg).text.toString()
        // The line must contain the total exactly as format() renders it, the Greece time-zone
        // label, and no literal "null" from a missing part.
        assertTrue(line, line.contains(activity.reservation!!.SaleInfo!!.totalCost!!.format()))
        assertTrue(line, line.contains(app.getString(R.string.tz_Greece_time)) && !line.contains("null"))
    }

    @Test
    fun theHotelCrossSellOpensTheHotelsPage() {
        val (activity, page) = openPayPage()
        page.payByCard("4111111111111111")
        activity.awaitConfirmation()
        idleUntil("the hotel offers") { activity.findViewById<Button>(R.id.showHotelOffers) != null }
        val button = activity.findViewById<Button>(R.id.showHotelOffers)
        button.performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null value is stored
        // in started.
        idleUntil("the hotels page started") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(app.getString(R.string.intent_action_hotels), started!!.action)
        val url = started!!.xSellUrl!!
        // The cross-sell URL points at the local backend server.
        assertTrue(url, url.startsWith("http://localhost:"))
        // The started intent is given to a new HotelsActivity to check that its web view actually
        // loads a URL.
        val hotels = Robolectric.buildActivity(HotelsActivity::class.java, started).setup().get()
        idleUntil("the hotels page") { hotels.webView?.let { shadowOf(it).lastLoadedUrl } != null }
    }

    @Test
    fun aThreeDSecureCardPaysOnceTheBankPageReturnsToTheTermUrl() {
        val (activity, page) = openPayPage()
        page.payByCard("4000000000003220")
        val web = activity.awaitAuthenticationPage()
        // The bank's page, posted the term URL, MD and PaReq; the user confirms and the bank posts MD and PaRes back to the term URL.
        val args = (activity.currentPage as ThreeDSFragment).requireArguments()
        // First step: post to the bank's ACS URL with approve as the user's decision; the reply is
        // a form that carries MD and PaRes.
        val bank = post(web.acsUrl!!, "TermUrl" to web.termUrl, "MD" to web.md, "PaReq" to args.getString("paReq"), "decision" to "approve").page
        // Extracts a field's value from the bank's reply, which writes fields as name='X'
        // value='Y' in single quotes.
        fun field(name: String) = Regex("name='$name' value='([^']*)'").find(bank)!!.groupValues[1]
        // Second step: post MD and PaRes to the term URL and keep the reply HTML, which is handed
        // to the app below.
        val term = post(web.termUrl, "MD" to field("MD"), "PaRes" to field("PaRes")).page
        // The page callbacks are called directly for the term URL; after onPageFinished the app
        // has loaded a javascript: URL, as asserted next.
        shadowOf(web).webViewClient.onPageStarted(web, web.termUrl, null)
        shadowOf(web).webViewClient.onPageFinished(web, web.termUrl)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:"))
        (shadowOf(web).getJavascriptInterface("injectedObject") as ThreeDSView.D3SJSInterface).processHTML(term)
        activity.awaitConfirmation()
        assertTrue(activity.reservation!!.isPaid)
    }

    /** A bank page that returns to the term URL without a PaRes: the card error is shown once, and not again when the payment page resumes. */
    @Test
    fun aThreeDSecureReturnWithoutPaResShowsTheErrorOnce() {
        val (activity, page) = openPayPage()
        page.payByCard("4000000000003220")
        val web = activity.awaitAuthenticationPage()
        shadowOf(web).webViewClient.onPageStarted(web, web.termUrl, null)
        shadowOf(web).webViewClient.onPageFinished(web, web.termUrl)
        (shadowOf(web).getJavascriptInterface("injectedObject") as ThreeDSView.D3SJSInterface).processHTML("<body></body>")
        idleUntil("the card error") { activity.currentPage is PayPage && ShadowDialog.getLatestDialog()?.isShowing == true }
        val error = ShadowDialog.getLatestDialog()
        error.dismiss()
        // The user leaves the app and comes back: the page resumes and is drawn again.
        controller.pause().stop().restart().start().resume()
        activity.window.decorView.invalidate()
        // Frames are run until the page is resumed, then 500 ms more give any delayed dialog time
        // to appear.
        idleFramesUntil("the page drawn again") { page.isResumed }
        idleFor(500)
        // The latest dialog is still the same instance and is hidden, so no new dialog was shown
        // on resume.
        assertTrue(ShadowDialog.getLatestDialog() === error && !error.isShowing)
    }

    /** The bank's page fails to load, as when the connection drops: the card error is shown on the payment page. */
    @Test
    fun aBankPageThatFailsToLoadShowsTheCardError() {
        val (activity, page) = openPayPage()
        page.payByCard("4000000000003220")
        val web = activity.awaitAuthenticationPage()
        // A minimal main-frame request for the ACS URL, as the web view would report for a failed
        // load.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(web.acsUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "POST"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        // The error is passed straight to the app's WebViewClient.
        shadowOf(web).webViewClient.onReceivedError(web, request, error)
        // === checks that the app is back on the very same payment page instance.
        idleUntil("the card error") { activity.currentPage === page && ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun payPalPaysThroughItsPageAndItsReturnUrl() {
        val (activity, page) = openPayPage()
        page.requireView().findViewById<RadioButton>(R.id.paymentTypePaypal).performClick()
        page.buy()
        val web = activity.awaitAuthenticationPage()
        // The payment page is loaded by plain URL, so lastLoadedUrl equals acsUrl.
        assertEquals(web.acsUrl, shadowOf(web).lastLoadedUrl)
        // The user pays on PayPal's page, which sends the browser to the landing URL with the payment token.
        val landing = post(web.acsUrl!!, "decision" to "approve").getHeaderField("Location")
        // Only onPageStarted is called, so the app must act as soon as the landing URL starts to
        // load.
        shadowOf(web).webViewClient.onPageStarted(web, landing, null)
        activity.awaitConfirmation()
        // The paid reservation records the chosen method in its PaymentType.
        assertEquals("Paypal", activity.reservation!!.SaleInfo!!.PaymentType)
    }
}
