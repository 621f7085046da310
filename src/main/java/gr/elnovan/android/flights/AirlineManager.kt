/*
 * Gives ListManager the request, raw resource and Gson list type it needs for airlines. Loading
 * starts as soon as an instance is built, and the companion hands out instances through
 * SingletonHolder.
 */
package gr.elnovan.android.flights

import android.app.Activity
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.ListManager
import gr.elnovan.android.SingletonHolder
import gr.elnovan.android.netrequests.NetRequest
import java.lang.reflect.Type

/**
 * Class responsible for managing airlines.
 */
class AirlineManager
private constructor(activity: Activity) : ListManager<Airline>(activity) {

    init {
        loadList()
    }

    override fun createRequest(): NetRequest<List<Airline>> {
        return ListAirlinesRequest(activity)
    }

    override val rawResourceId: Int
        get() = gr.elnovan.android.flights.R.raw.flights_airlines

    fun getAirlineByName(name: CharSequence?): Airline? {
        return getItem(name)
    }

    fun getAirlineById(id: CharSequence?): Airline? {
        return getItemIf(id) { it.Id == id }
    }

    // An anonymous TypeToken subclass keeps the generic List<Airline> type, which Gson cannot read
    // from a plain class literal.
    override val listType: Type
        get() = object : TypeToken<List<Airline>>() {

        }.type

    companion object : SingletonHolder<AirlineManager, Activity>(::AirlineManager)
}
