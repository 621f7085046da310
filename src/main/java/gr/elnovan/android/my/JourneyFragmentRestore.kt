/*
 * Reads a FlightReservation back from JSON in the fragment's store file and is the reader handed
 * to the persistent value; any failure gives null.
 */
package gr.elnovan.android.my

import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.extensions.context.getStoreFile
import gr.elnovan.android.extensions.fragment.getPersistFilename
import gr.elnovan.android.json.gson
import gr.elnovan.android.logger.Log
import java.io.FileNotFoundException

class JourneyFragmentRestore(obj: Fragment): (String) -> FlightReservation? by obj.let<Fragment, (String) -> FlightReservation?>({ fragment ->
    { name ->
        val context = fragment.context
        // The key is turned into a per-fragment filename, which the warning also names.
        val realName = fragment.getPersistFilename(name)
        if (context != null) {
            try {
                val json = context.getStoreFile(realName).readText()
                if (json != null) {
                    val type = object: TypeToken<FlightReservation>() {}.type
                    gson.fromJson<FlightReservation>(json, type)
                } else null
            } catch (ex: Exception) {
                // A missing file means nothing was stored yet, so it is not logged; other errors
                // are.
                if (ex !is FileNotFoundException)
                    Log.w("restoreFromJsonInFile", "Cannot restore data from $realName", ex)
                null
            }
        } else null
    }
})
