package gr.elnovan.android.my

import android.view.View
import android.webkit.WebView
import android.widget.ListView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.idleAdvancingClockUntil
import gr.elnovan.android.openFromDrawer
import gr.elnovan.android.stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import org.robolectric.Shadows.shadowOf

/** The account tests' shared steps: the stand-in's sign-in form as the WebView posts it, and its bounce page handed to the sign-in page. */
object MySupport {

    const val SERVER = "http://localhost:8089"
    const val ANNA = "anna@example.com"
    const val ANNA_PASSWORD = "travel123"

    /** Opens a "my" activity from the flights activity's drawer, as the user does. */
    fun openMy(itemId: Int): MyActivity {
        val flights = launch(FlightsActivity::class.java)
        // Advances the clock, since the configuration load may wait on delayed work.
        idleAdvancingClockUntil("the configuration") { flights.configuration != null }
        return flights.openFromDrawer(itemId) as MyActivity
    }

    /** Posts the sign-in form as the WebView does; the session cookie, or null when the form refuses. */
    fun postSignInForm(email: String, password: String): String? {
        BackendServer.start()
        val conn = URL("$SERVER/my/sign_in").openConnection() as HttpURLConnection
        // Redirects are off: the 303 marks success, and its Set-Cookie must be read from that
        // response, not from the followed page.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write("email=${URLEncoder.encode(email, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray()) }
        // Keeps only name=value before the first ';' and drops attributes such as Path, so it can
        // be sent back as a Cookie header.
        return if (conn.responseCode == 303) conn.getHeaderField("Set-Cookie").substringBefore(';') else null
    }

    /** What the bounce page's body holds for this session cookie. */
    fun bouncePageBody(bounceUrl: String, cookie: String): String {
        val conn = URL(bounceUrl).openConnection() as HttpURLConnection
        conn.setRequestProperty("Cookie", cookie)
        // Only the text between the body tags is what the bridge receives.
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }.substringAfter("<body>").substringBefore("</body>")
    }

    /**
     * Signs in on the activity's sign-in page: its WebView has loaded the configuration's sign-in URL, the
     * form is posted, the WebView reaches the bounce URL and the page's bridge gets the body, as the
     * injected script hands it over.
     */
    fun MyActivity.signInOnPage(email: String = ANNA, password: String = ANNA_PASSWORD) {
        idleUntil("the sign-in page") { currentPage is SignInPage && configuration != null }
        val web = findViewById<WebView>(R.id.signinIframe)
        // Posting waits until the WebView has loaded the sign-in URL, so the bounce load comes
        // after it.
        idleUntil("the sign-in form") { shadowOf(web).lastLoadedUrl == signInUrl }
        val bounceUrl = signInBounceUrl!!
        // The bounce body is fetched here with the session cookie, because Robolectric's WebView
        // fetches no pages.
        val body = bouncePageBody(bounceUrl, postSignInForm(email, password)!!)
        web.loadUrl(bounceUrl)
        val bridge = shadowOf(web).getJavascriptInterface(INJECTED_OBJECT)
        // getJson is called by reflection, since the bridge's class is not visible here; this is
        // what the injected script would call.
        bridge.javaClass.getMethod("getJson", String::class.java).invoke(bridge, body)
    }

    /** Signs in and waits for the activity's own first page. */
    fun MyActivity.signIn(email: String = ANNA, password: String = ANNA_PASSWORD) {
        signInOnPage(email, password)
        idleUntil("the first page after signing in") { currentPage.let { it != null && it !is SignInPage } }
    }

    /** A session of its own, opened through the sign-in form: the token the bounce page hands over. */
    fun sessionToken(email: String = ANNA, password: String = ANNA_PASSWORD): String =
            JsonParser.parseString(bouncePageBody("$SERVER/my/sign_in/done", postSignInForm(email, password)!!)).asJsonObject.get("access_token").asString

    /** The row of the first list item that matches, scrolled into view. */
    fun <T> ListView.rowOf(what: String, matches: (T) -> Boolean): View {
        var position = -1
        idleUntil(what) {
            @Suppress("UNCHECKED_CAST")
            position = (0 until adapter.count).firstOrNull { matches(adapter.getItem(it) as T) } ?: -1
            // Scrolls the item into view, since a ListView only has child views for visible rows.
            if (position >= 0 && position !in firstVisiblePosition..lastVisiblePosition) setSelection(position)
            position >= 0 && position in firstVisiblePosition..lastVisiblePosition && getChildAt(position - firstVisiblePosition) != null
        }
        // Child index = position − firstVisiblePosition. For example, position 7 with row 5 first
        // visible is child 2.
        return getChildAt(position - firstVisiblePosition)
    }

    /** Calls the account service (or another, such as consents) with the session's token, as a test's check of what the server holds. */
    fun callMy(method: String, path: String, token: String?, body: String? = null, service: String = "my"): Pair<Int, String> {
        val conn = URL("$SERVER/$service/$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        token?.let { conn.setRequestProperty("Authorization", "token $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws from inputStream when the status is 400 or above, so
        // errorStream is read instead. It may be null, which gives "".
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return conn.responseCode to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
    }

    private fun postJson(path: String, body: String): String {
        val conn = URL("$SERVER/$path").openConnection() as HttpURLConnection
        // An empty body means a GET.
        conn.requestMethod = if (body.isEmpty()) "GET" else "POST"
        if (body.isNotEmpty()) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Books a one-way flight through the flights service, as the booking path does; the reservation as answered. */
    fun book(email: String, firstName: String, daysAhead: Long = 40): JsonObject {
        BackendServer.start()
        // Counted from today, so the departure stays in the future.
        val date = LocalDate.now().plusDays(daysAhead)
        val search = JsonParser.parseString(postJson("flights/searches",
                """{"From":"ATH","To":"SKG","DepartureDate":"${date}T00:00:00","OneWay":true,"Adults":1,"Children":0,"Infants":0}""")).asJsonObject
        val searchId = search.get("Id").asString
        // An empty body makes this a GET of the journeys; the first one is booked.
        val journeyId = JsonParser.parseString(postJson("flights/searches/$searchId/journeys", "")).asJsonArray[0].asJsonObject.get("Id").asString
        return JsonParser.parseString(postJson("flights/Reservations", """{"SearchId":"$searchId","JourneyId":"$journeyId",
                "PassengerInfos":[{"Firstname":"$firstName","Surname":"Papadopoulou","Gender":"F","PassengerType":"ADT","BirthDate":"1985-04-02T00:00:00"}],
                "ContactInfo":{"Email":"$email","MobilePhoneNumber":"+30 6900000001","Country":"GR"}}""")).asJsonObject
    }
}
