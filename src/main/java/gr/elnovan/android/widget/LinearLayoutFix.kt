package gr.elnovan.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Used in layouts in place of a LinearLayout (a layout work-around); it behaves as a plain
 * LinearLayout.
 */
open class LinearLayoutFix @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr)
