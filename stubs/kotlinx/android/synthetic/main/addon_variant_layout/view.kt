// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/addon_variant_layout.xml: a property per view the code uses, looked up by id
// on a View inflated from that layout.
package kotlinx.android.synthetic.main.addon_variant_layout.view

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import gr.elnovan.android.common.R

val View.addOnVariantName: TextView
    get() = findViewById(R.id.addOnVariantName)

val View.addOnVariantCost: TextView
    get() = findViewById(R.id.addOnVariantCost)

val View.addOnVariantSelect: RadioButton
    get() = findViewById(R.id.addOnVariantSelect)
