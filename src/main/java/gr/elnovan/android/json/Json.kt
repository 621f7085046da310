/*
 * Provides two lazily built Gson instances that share one pretty-printing configuration with
 * custom adapters. Helpers serialize any object, or parse a string into a given Type.
 */
package gr.elnovan.android.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.TimeRange
import gr.elnovan.android.money.Money
import java.lang.reflect.Type

val gson: Gson by lazy {
    getGsonBuilder()
        .create()
}

val gsonSerializeNulls: Gson by lazy {
    getGsonBuilder()
        .serializeNulls()
        .create()
}

@Synchronized
fun Any.toJson(serializeNulls: Boolean = false): String =
    (if (serializeNulls) gsonSerializeNulls else gson).toJson(this)

@Synchronized
private inline fun <reified T> String?.toObject(): T? =
    this?.let { gson.fromJson<T>(it, genericType<T>()) }

/**
 * A null string returns null without calling Gson.
 */
@Synchronized
fun <T> String?.toObject(type: Type): T? =
    this?.let { gson.fromJson<T>(it, type) }

internal fun getGsonBuilder(): GsonBuilder = GsonBuilder()
    .registerTypeAdapter(Money::class.java, Money.JsonConverter())
    .registerTypeAdapter(Money.Cents::class.java, Money.Cents.JsonConverter())
    .registerTypeAdapter(TimeRange::class.java, TimeRange.JsonConverter())
    .registerTypeHierarchyAdapter(DateTime::class.java, DateTime.JsonConverter())
    .setPrettyPrinting()

/**
 * The anonymous TypeToken subclass keeps the full generic type, such as List<Money>, which a plain
 * class literal would lose.
 */
private inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type
