/*
 * Reads the fragment's persisted file for a name and parses its JSON into a list of results pages,
 * giving null when there is no context, no file or the read or parse fails.
 */
package gr.elnovan.android.my

import androidx.fragment.app.Fragment

import gr.elnovan.android.extensions.context.getStoreFile
import gr.elnovan.android.extensions.fragment.getPersistFilename
import gr.elnovan.android.json.gson
import gr.elnovan.android.logger.Log

import java.io.FileNotFoundException

class ResultsPagesRestorer(private val receiver: Fragment): (String) -> List<FlightReservationListFragment.ResultsPage>? {
    override fun invoke(name: String): List<FlightReservationListFragment.ResultsPage>? {
        // A fragment without an attached context has no store to read, so the result is null.
        return receiver.context?.let {
            try {
                it.getStoreFile(receiver.getPersistFilename(name)).readText()?.let { jsonString ->
                    gson.fromJson(
                        jsonString,
                        ResultsPagesTypeToken().type
                    )
                }
            } catch (e: Exception) {
                // A missing file yields null silently; any other failure, such as bad JSON, is
                // logged first.
                if (e !is FileNotFoundException)
                    Log.w("restoreFromJsonInFile", "Cannot restore data from " + receiver.getPersistFilename(name), e)
                null
            }
        }
    }
}
