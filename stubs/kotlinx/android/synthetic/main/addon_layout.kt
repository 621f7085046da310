// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/addon_layout.xml: a property per view the code uses, looked up by id
// on a Fragment's view made from that layout.
package kotlinx.android.synthetic.main.addon_layout

import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import gr.elnovan.android.common.R

/**
 * Found anew on each access; the plugin cached views per fragment.
 */
val Fragment.addOnLabel: TextView
    get() = requireView().findViewById(R.id.addOnLabel)

val Fragment.addOnMainMsg: TextView
    get() = requireView().findViewById(R.id.addOnMainMsg)

val Fragment.addOnSecondaryMsg: TextView
    get() = requireView().findViewById(R.id.addOnSecondaryMsg)

val Fragment.addOnTerms: TextView
    get() = requireView().findViewById(R.id.addOnTerms)

val Fragment.addOnVariantContainer: LinearLayout
    get() = requireView().findViewById(R.id.addOnVariantContainer)
