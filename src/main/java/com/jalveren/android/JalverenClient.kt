package com.jalveren.android

import android.content.Context
import com.google.gson.Gson
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL

/**
 * Both calls block on network I/O and throw JalverenException on any failure.
 */
internal class JalverenClient(private val mCtxt: Context, private val mBaseApiUrl: String) {

    init {
        // A CookieManager is installed only if no process-wide cookie handler exists, so one set
        // elsewhere is kept.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(CookieManager())
        }
    }

    fun createAssessmentSession(fpApiKey: String?): AssessmentSession {

        var urlConnection: HttpURLConnection? = null

        try {
            val url = URL("$mBaseApiUrl/assessment_sessions")
            // Connection: close stops the connection being reused once disconnect runs.
            urlConnection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_IN_MSEC
                readTimeout = TIMEOUT_IN_MSEC
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
            }

            val requestBody = ApiKey(fpApiKey)

            val gson = Gson()
            // Gson omits a null key, so a null fpApiKey sends "{}".
            val jsonInputString = gson.toJson(requestBody) ?: ""

            // The body is sent with a fixed length, which has to be set before the output stream is opened
            urlConnection.apply {
                doOutput = true

                //convert the body to a byte array in UTF-8 character format
                val contentByteArray = jsonInputString.toByteArray(Charsets.UTF_8).let {
                    setFixedLengthStreamingMode(it.size)
                    it
                }

                //send the data as an array of bytes
                BufferedOutputStream(outputStream).apply {
                    write(contentByteArray)
                    close()
                }
            }

            // An error status makes inputStream throw IOException, which is reported as the
            // exception message plus the key.
            val responseStream = urlConnection.inputStream
            val code: Int = urlConnection.responseCode
            // Only 201 Created counts as success.
            if (code != HttpURLConnection.HTTP_CREATED) {
                throw JalverenException("$code ${urlConnection.responseMessage}")
            }

            val responseString = responseStream.bufferedReader().use {
                it.readText()
            }

            if (responseString.isEmpty()) {
                throw JalverenException("Empty response body!")
            }

            // Gson can return null for a body of just "null", which then fails when the field is
            // read.
            val assessmentSessionResponse = gson.fromJson(responseString, ResponseAssessmentSession::class.java)
            return assessmentSessionResponse.assessment_session

        } catch (e: IOException) {
            // Every IOException, timeouts included, is wrapped together with the API key.
            throw JalverenException("${e.message}: $fpApiKey", e)
        } finally {
            // Runs on success and on failure, so the socket is always released.
            urlConnection?.disconnect()
        }
    }

    fun createDeviceFingerprint(session: AssessmentSession) {

        var urlConnection: HttpURLConnection? = null

        try {
            // Whatever the session id holds goes into the query string unencoded.
            val url = URL("$mBaseApiUrl/d?sid=${session.id}")
            urlConnection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_IN_MSEC
                readTimeout = TIMEOUT_IN_MSEC
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
            }

            val requestBody = RequestDeviceInfo(mCtxt)

            val gson = Gson()
            val jsonInputString = gson.toJson(requestBody) ?: ""

            // The body is sent with a fixed length, which has to be set before the output stream is opened
            urlConnection.apply {
                doOutput = true

                //convert the body to a byte array in UTF-8 character format
                val contentByteArray = jsonInputString.toByteArray(Charsets.UTF_8).let {
                    setFixedLengthStreamingMode(it.size)
                    it
                }

                //send the data as an array of bytes
                BufferedOutputStream(outputStream).apply {
                    write(contentByteArray)
                    close()
                }
            }

            // Reading responseCode sends the request; any response body is never read.
            val code: Int = urlConnection.responseCode
            // Unlike session creation, this endpoint must answer 200.
            if (code != HttpURLConnection.HTTP_OK) {
                throw JalverenException("$code ${urlConnection.responseMessage}")
            }

        } catch (e: IOException) {
            throw JalverenException("${e.message}: ${session.id}", e)
        } finally {
            urlConnection?.disconnect()
        }
    }
}
