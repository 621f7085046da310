/*
 * Adapter for an airport autocomplete field that gets its suggestions from the network. The
 * NetFilter base does the fetch, using the request from getRequest and the list type from
 * itemListType. AirportFilter remembers the last non-empty result list and shows it again when a
 * later query returns nothing. It also caches every returned airport by IATA code in
 * CommonDataUtils, and after publishing gives each item this adapter's context. getView shows the
 * code, the name and a city, region and country line.
 */
package gr.elnovan.android.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.commondata.AutoCompleteAirportRequest
import gr.elnovan.android.commondata.CommonDataUtils
import gr.elnovan.android.extensions.text.appendRtlMarkIf
import gr.elnovan.android.extensions.view.isLayoutDirectionRTL
import java.lang.reflect.Type

open class AirportAdapter(f: PDFragment, progressView: View?) :
    NetFilterAdapter<Airport>(f, progressView) {
  /**
   * Last non-empty result list; it is reused when a query yields nothing and reset by clear().
   */
  private var mCurrentValues: List<Airport>? = null


  private var mFilter: AirportFilter = AirportFilter()

  init {
    enableShowProgress(true, false)
    setNotifyOnNetworkError(true)
  }

  override fun getView(position: Int, view: View?, parent: ViewGroup): View {
    // Check if an existing view is being reused, otherwise inflate the view
    val convertView = view ?: LayoutInflater.from(context).inflate(
        R.layout.flights_airports_item, parent, false)

    val airport: Airport? = getItem(position)

    if (airport != null) {
      convertView.findViewById<TextView>(R.id.iata).also { iata -> iata.text = airport.Code }

      convertView.findViewById<TextView>(R.id.name).also { name -> name.text = airport.name }

      val cityName = airport.cityName
      val countryName = airport.countryName
      val regionCode = airport.regionCode
      val isRtl = convertView.isLayoutDirectionRTL

      convertView.findViewById<TextView>(R.id.cityAndCountry).apply {
        // For city "Chicago", region "IL", country "USA" this builds "Chicago, IL, USA"; without a
        // region it is "Athens, Greece"; without a country only the city remains. When the layout
        // is RTL, marks are placed before each part.
        hint = buildString {
          appendRtlMarkIf(isRtl)

          cityName?.let {
            append(it)
          }
          appendRtlMarkIf(isRtl)

          if (cityName != null && countryName != null) {
            append(", ")
          }
          if (regionCode != null && countryName != null) {
            append(regionCode).append(", ")
          }
          appendRtlMarkIf(isRtl)

          countryName?.let {
            append(it)
          }
        }
      }


    }

    return convertView
  }

  override fun clear() {
    super.clear()
    mCurrentValues = null
  }

  /**
   * The anonymous TypeToken subclass captures the generic element type, which a plain class
   * literal would lose.
   */
  override val itemListType: Type
    get() = object : TypeToken<List<Airport?>?>() {
    }.type

  override fun getRequest(keyword: CharSequence): AutoCompleteAirportRequest {
    return AutoCompleteAirportRequest(context, keyword)
  }


  override fun getFilter(): Filter {
    return mFilter
  }

  protected open inner class AirportFilter : NetFilter() {

    override fun performFiltering(prefix: CharSequence?): FilterResults {
      val results: FilterResults = super.performFiltering(prefix)

      // An empty or failed query keeps the previous suggestions instead of clearing the list.
      if (results.values == null || results.count == 0) {
        if (mCurrentValues != null) {
          results.apply {
            values = mCurrentValues
            // values are surely NOT null, but the IDE does not understand that :(
            count = mCurrentValues!!.size
          }
        }
      }

      // Unchecked cast; the values come from the parent filter or the fallback above.
      mCurrentValues = results.values as List<Airport>?

      // Cache each airport by its IATA code
      val currentValues = mCurrentValues
      if (currentValues != null) {
        for (airport in currentValues) {
          // A later airport with the same code replaces the earlier cache entry.
          CommonDataUtils.setAirportByIata(airport.Code, airport)
        }
      }

      return results
    }


    override fun publishResults(prefix: CharSequence?, results: FilterResults) {
      super.publishResults(prefix, results)
      // itemList holds what super.publishResults just published.
      for (airport in itemList) {
        airport.context = context
      }
    }

    /**
     * Fills the input with fullName when an airport is picked.
     */
    override fun convertResultToString(resultValue: Any): CharSequence? {
      return if (resultValue is Airport) {
        resultValue.fullName
      } else {
        super.convertResultToString(resultValue)
      }
    }
  }

}
