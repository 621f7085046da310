/*
 * Lists the states of one country in a spinner with a hint row. setup must run before
 * setSelectedState, because the adapter is created there. For AU, CA and US the adapter parses a
 * bundled JSON list and localizes each name. It then sorts the states by localized name with a
 * collator for the default locale. Any other country only logs an error and leaves no states.
 */
package gr.elnovan.android.commondata

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.context.rawResourceToString
import gr.elnovan.android.extensions.text.toStringOrEmpty
import gr.elnovan.android.json.gson
import gr.elnovan.android.logger.Log
import gr.elnovan.android.widget.HintArrayAdapter
import java.text.Collator
import java.util.Locale

class CountryStateSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {
    private val countryStatesAdapter: CountryStatesAdapter
        get() = adapter as CountryStatesAdapter

    private val selectedState: CountryState?
        get() = selectedItem as CountryState?

    val selectedStateCode: String?
        get() = selectedState?.Code

    fun setup(countryCode: String?) {
        adapter = CountryStatesAdapter(context, countryCode.toStringOrEmpty())
    }

    /**
     * Fails if setup has not run yet, because the adapter cast then has nothing to cast.
     */
    fun setSelectedState(stateCode: String?) {
        setSelection(countryStatesAdapter.getPositionFromIso2(stateCode))
    }

    internal class CountryStatesAdapter(context: Context, countryIso2: String)
        : HintArrayAdapter<CountryState>(context, R.string.select, null) {
        private val LOG_TAG = javaClass.name

        init {
            val stateRes = when (countryIso2) {
                "AU" -> R.raw.states_au
                "CA" -> R.raw.states_ca
                "US" -> R.raw.states_us
                else -> -1
            }

            // The -1 sentinel marks countries with no bundled state list.
            if(stateRes > 0) {
                val json = context.rawResourceToString(stateRes)
                val list = json?.let { gson.fromJson<List<CountryState>>(json, object: TypeToken<List<CountryState>>() {}.type) }
                // apply changes each element in place, so the list then carries the localized
                // names that the sort uses.
                list?.map { it.apply { setContext(context) } }

                // A collator orders names by the locale's rules, not by raw character codes.
                val collator = Collator.getInstance(Locale.getDefault())
                list?.sortedWith(Comparator { o1, o2 -> collator.compare(o1.getName(), o2.getName()) })
                    ?.forEach { add(it) }

            } else {
                Log.e(LOG_TAG, "No states for country $countryIso2")
            }
        }

        fun getIso2(position: Int) = getItem(position)?.Code

        /**
         * The adapter position, counting the hint row; -1 when not found.
         */
        fun getPositionFromIso2(iso2: CharSequence?): Int {
            return generateSequence(0) { it + 1 }
                .take(count)
                .map { getItem(it) }
                .indexOfFirst { it?.Code == iso2 }
        }

        override fun setView(view: View, position: Int) {
            val item = getItem(position)
            (view.findViewById(R.id.itemText) as TextView).text = item?.getName()
        }

        override fun setDropDownView(view: View, position: Int) = setView(view, position)
    }
}
