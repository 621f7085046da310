/*
 * Persists per-activity values as JSON files whose names join the activity class name and a key.
 * Storing waits, through onAtLeastState, until the lifecycle reaches at least CREATED, and a null
 * value removes the file instead of writing it. Restoring reads the file and parses it into the
 * reified type, and the persistent helpers wrap restore and store into a PersistentValue.
 */
package gr.elnovan.android.extensions.context

import androidx.core.app.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.PersistentValue
import gr.elnovan.android.extensions.fragment.lifecycle.onAtLeastState
import gr.elnovan.android.json.gson
import gr.elnovan.android.logger.Log
import java.io.File
import java.io.FileNotFoundException

/**
 * For an activity class MainActivity and key "cart", this gives MainActivity/cart.
 */
fun ComponentActivity.getPersistFilename(key: String) = this.javaClass.simpleName + File.separator + key

fun ComponentActivity.storePersisted(key: String, value: Any?) = onAtLeastState(Lifecycle.State.CREATED) {
    val filename = getPersistFilename(key)
    if (value != null)
        saveAsJsonToFile(value, filename)
    else
        removeJsonFile(filename)
}

// A missing file just means nothing was stored yet; other failures are logged
private inline fun <reified T : Any?> ComponentActivity.restorePersisted(key: String): T? {
    val filename = getPersistFilename(key)
    return try {
        val json = getStoreFile(filename).readText()
        // Because T is reified, the anonymous TypeToken keeps generic arguments such as
        // List<String> for Gson.
        gson.fromJson<T>(json, object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        if (e !is FileNotFoundException)
            Log.w("restoreFromJsonInFile", "Cannot restore data from $filename", e)
        null
    }
}

private inline fun <reified T : Any?> ComponentActivity.persistent(key: String) =
    PersistentValue<T?>(
        key,
        { null },
        this::restorePersisted,
        this::storePersisted
    )

private inline fun <reified T : Any?> ComponentActivity.persistent(key: String, noinline initializeValue: () -> T?) =
    PersistentValue(
        key,
        initializeValue,
        this::restorePersisted,
        this::storePersisted
    )
