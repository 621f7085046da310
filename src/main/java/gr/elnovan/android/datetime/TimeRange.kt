/*
 * Keeps the earliest and latest of the date-times it has been given: include widens the two ends
 * and stores each as a new Iso8601DateTime built from the given date, while set overwrites both
 * ends from epoch millis. includes compares against the ends' millisecond values, and
 * JsonConverter writes and reads those values with Gson. Both ends stay null until the first
 * include, set or copy of a non-empty range.
 */
package gr.elnovan.android.datetime

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * The earliest and latest of a set of date-times (both ends included); empty until one is included.
 */
class TimeRange() {

    /**
     * Null means empty. Only include, set and the copy constructor change min and max.
     */
    var min: DateTime? = null
        private set
    var max: DateTime? = null
        private set

    /**
     * Each non-null end is rebuilt as a new Iso8601DateTime; a null end stays null.
     */
    constructor(other: TimeRange) : this() {
        min = other.min?.let { Iso8601DateTime(it) }
        max = other.max?.let { Iso8601DateTime(it) }
    }

    /**
     * An empty range reads as 0 for both ends, so includes on an empty range accepts only a date
     * at exactly epoch 0.
     */
    val minInMillis: Long
        get() = min?.timeInMillis ?: 0L

    val maxInMillis: Long
        get() = max?.timeInMillis ?: 0L

    /**
     * Widens the range so that it holds the date; a null date changes nothing.
     */
    fun include(date: DateTime?) {
        if (date == null) return
        // `min?.after(date) != false` is also true when min is null, so the first date sets both
        // ends. Example: for 10:00–12:00, including 09:00 moves min to 09:00 and leaves max,
        // because 12:00 is not before 09:00.
        if (min?.after(date) != false) min = Iso8601DateTime(date)
        if (max?.before(date) != false) max = Iso8601DateTime(date)
    }

    /**
     * Both ends count as inside the range.
     */
    fun includes(date: DateTime?): Boolean =
        date != null && date.timeInMillis >= minInMillis && date.timeInMillis <= maxInMillis

    /**
     * Any Number is accepted; toLong drops a fraction, so 1.9 becomes 1 ms.
     */
    fun set(min: Number, max: Number) {
        this.min = Iso8601DateTime(min.toLong())
        this.max = Iso8601DateTime(max.toLong())
    }

    /**
     * An empty range formats as " - ".
     */
    fun formatDMaT(): String = "${min?.formatDMaT() ?: ""} - ${max?.formatDMaT() ?: ""}"

    /**
     * Written as {"min": millis, "max": millis}; an empty range is {}.
     */
    class JsonConverter : JsonSerializer<TimeRange>, JsonDeserializer<TimeRange> {
        @Throws(JsonParseException::class)
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): TimeRange =
            TimeRange().apply {
                val obj = json.asJsonObject
                // If either key is missing, the range stays empty. A JSON value that is not a
                // number makes asLong throw.
                if (obj.has("min") && obj.has("max")) set(obj["min"].asLong, obj["max"].asLong)
            }

        override fun serialize(src: TimeRange, type: Type, context: JsonSerializationContext): JsonElement =
            JsonObject().apply {
                // An empty range is written as {}, which reads back as an empty range.
                if (src.min != null && src.max != null) {
                    addProperty("min", src.minInMillis)
                    addProperty("max", src.maxInMillis)
                }
            }
    }
}
