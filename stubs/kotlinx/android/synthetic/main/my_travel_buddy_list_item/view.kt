// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/my_travel_buddy_list_item.xml: a property per view the code uses, looked up by id
// on a View inflated from that layout.
package kotlinx.android.synthetic.main.my_travel_buddy_list_item.view

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.common.R

val View.showDetails: LinearLayout
    get() = findViewById(R.id.showDetails)

val View.name: TextView
    get() = findViewById(R.id.name)

val View.email: TextView
    get() = findViewById(R.id.email)

val View.dateOfBirth: TextView
    get() = findViewById(R.id.dateOfBirth)

val View.delete: ImageButton
    get() = findViewById(R.id.delete)
