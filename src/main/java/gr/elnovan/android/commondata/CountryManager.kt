/*
 * Keeps a singleton list of countries, which ListManager loads from the countries raw resource or
 * ListCountriesRequest and sorts by localized name. The list loads when the manager is built, and
 * again on every configuration update when the activity is a PDActivity.
 */
package gr.elnovan.android.commondata

import android.app.Activity
import android.content.Context
import gr.elnovan.android.ListManager
import gr.elnovan.android.SingletonHolder
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.common.R
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.OnConfigurationUpdatedListener
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class CountryManager private constructor(activity: Activity?) : ListManager<Country>(activity) {

    companion object : SingletonHolder<CountryManager, Activity?>(::CountryManager)

    init {
        (activity as? PDActivity)?.addOnConfigurationUpdateListener(object : OnConfigurationUpdatedListener {
            override fun onConfigurationUpdated(configuration: Configuration, oldConf: Configuration?) {
                loadList()
            }
        })
        loadList()
    }

    override val rawResourceId: Int
        get() = R.raw.countries

    fun getCountryByIso2(iso2: CharSequence?): Country? {
        // Only codes exactly two characters long are searched; any other code returns null without
        // a lookup.
        return if (iso2 != null && iso2.length == 2) {
            getItemIf(iso2) { it.id == iso2 }
        }
        else {
            null
        }
    }

    fun getCountryName(iso2: String?): String? {
        // Unknown codes return the code itself, and null stays null.
        return getCountryByIso2(iso2)?.name ?: iso2
    }

    fun hasStates(iso2: CharSequence?): Boolean {
        return iso2 == "US" || iso2 == "CA" || iso2 == "AU"
    }

    override fun createRequest(): ListCountriesRequest {
        return ListCountriesRequest(activity as Context)
    }

    override fun localizeSort(list: MutableList<Country>?) {
        list?.sortByName()
    }

    override val listType: Type
        get() = object : TypeToken<List<Country?>?>() {}.type

}
