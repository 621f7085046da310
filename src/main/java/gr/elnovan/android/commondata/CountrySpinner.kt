/*
 * Shows countries from a shared CountryManager in a spinner with a hint row, and reads or sets the
 * selection by country code. The private adapter subscribes to the manager when it is built, and
 * only when the context is an Activity. It re-subscribes on attach and on configuration updates
 * and unsubscribes on detach. Each subscription step removes the adapter before adding it again,
 * so repeated attaches do not stack registrations. Each update rebuilds the list: the activity's
 * top origin countries come first, then the full list.
 */
package gr.elnovan.android.commondata

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import gr.elnovan.android.ListManager
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.common.R
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.OnConfigurationUpdatedListener
import gr.elnovan.android.widget.HintArrayAdapter

class CountrySpinner : AppCompatSpinner {
    /**
     * This cast throws if the adapter has been replaced with another type; every constructor
     * installs a CountriesAdapter so that it holds.
     */
    private val countriesAdapter: CountriesAdapter
        get() = adapter as CountriesAdapter

    constructor(context: Context) : super(context) { adapter = CountriesAdapter(this.context) }
    constructor(context: Context, mode: Int) : super(context, mode) { adapter = CountriesAdapter(this.context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { adapter = CountriesAdapter(this.context) }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { adapter = CountriesAdapter(this.context) }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, mode: Int) : super(context, attrs, defStyleAttr, mode) { adapter = CountriesAdapter(this.context) }

    /**
     * Null whenever the selected item is not a Country, such as when nothing is selected.
     */
    private val selectedCountry: Country?
        get() {
            val item = selectedItem
            return if (item is Country) item else null
        }

    val selectedCountryCode
        get() = selectedCountry?.id

    fun setSelectedCountry(countryCode: String?) {
        setSelection(countriesAdapter.getPositionFromIso2(countryCode))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The safe cast returns early instead of throwing if the adapter was swapped for another
        // type.
        val countries = adapter as? CountriesAdapter ?: return
        countries.mCountryManager?.removeOnUpdateListener(countries)
        countries.mCountryManager?.addOnUpdateListener(countries)
    }

    override fun onDetachedFromWindow() {
        (adapter as? CountriesAdapter)?.let { it.mCountryManager?.removeOnUpdateListener(it) }
        super.onDetachedFromWindow()
    }

    private class CountriesAdapter(context: Context)
        : HintArrayAdapter<Country>(context, R.string.select, null),
            ListManager.OnUpdateListener<Country>,
            OnConfigurationUpdatedListener {

        internal var mCountryManager: CountryManager? = null

        init {
            if (context is Activity) {
                // Without an Activity context there is no manager, so no updates arrive and the
                // list stays empty.
                mCountryManager = CountryManager.getInstance(context).also {
                    it.addOnUpdateListener(this)
                }
            }

            (context as? PDActivity)?.addOnConfigurationUpdateListener(this)
        }

        @Suppress("ReturnCount")
        override fun getItemId(position: Int): Long {
            // Positions with no item, such as the hint row, get id 0.
            val item = getItem(position) ?: return 0L
            // Ids come from the country code, so they stay the same across rebuilds, as
            // hasStableIds promises.
            return item.id.hashCode().toLong()
        }

        override fun hasStableIds(): Boolean = true

        override fun onConfigurationUpdated(configuration: Configuration, oldConf: Configuration?) {
            mCountryManager?.removeOnUpdateListener(this)
            mCountryManager?.addOnUpdateListener(this)
        }

        override fun onUpdate(countries: List<Country>) {
            // Turning notifications off stops clear and each add from refreshing the view; the
            // refresh happens once at the end.
            setNotifyOnChange(false)
            clear()

            // Add top origin countries to begin with
            val context = context as? PDActivity
            if (context != null) {
                val topOriginCountries = context.getTopOriginCountries()
                // Codes the manager cannot resolve are dropped, and the resolved countries appear
                // again in the full list that follows.
                topOriginCountries?.mapNotNull { mCountryManager?.getCountryByIso2(it) }?.forEach { add(it) }
            }

            // Add all countries next
            countries.forEach { add(it) }

            notifyDataSetChanged()
        }

        internal fun getPositionFromIso2(iso2: CharSequence?): Int {
            // Scans positions 0 to count-1 and returns the first match, or -1 when there is none.
            // A top origin country is therefore found at its upper position.
            return generateSequence(0) { it + 1 }
                .take(count)
                .map { getItem(it) }
                .indexOfFirst { it?.id == iso2 }
        }

        override fun setView(view: View, position: Int) {
            val item = getItem(position)
            (view.findViewById(R.id.itemText) as TextView).text = item?.name
        }

        override fun setDropDownView(view: View, position: Int) = setView(view, position)
    }
}
