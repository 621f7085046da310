// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/calendar_page.xml: a property per view the code uses, looked up by id
// on a Fragment's view made from that layout.
package kotlinx.android.synthetic.main.calendar_page

import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import gr.elnovan.android.calendar.MonthdaysGridView
import gr.elnovan.android.common.R

/**
 * Found anew on each access; the plugin cached each view per fragment.
 */
val Fragment.fromDateLabel: TextView
    get() = requireView().findViewById(R.id.fromDateLabel)

val Fragment.fromDateValue: TextView
    get() = requireView().findViewById(R.id.fromDateValue)

val Fragment.toDateLabel: TextView
    get() = requireView().findViewById(R.id.toDateLabel)

val Fragment.toDateValue: TextView
    get() = requireView().findViewById(R.id.toDateValue)

val Fragment.weekdaysGridView: GridView
    get() = requireView().findViewById(R.id.weekdaysGridView)

val Fragment.monthdays: MonthdaysGridView
    get() = requireView().findViewById(R.id.monthdays)

val Fragment.clearButton: Button
    get() = requireView().findViewById(R.id.clearButton)
