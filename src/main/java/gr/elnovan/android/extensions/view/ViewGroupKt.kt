/*
 * Helpers that inflate a layout into a ViewGroup, reuse or create a child view, and walk children
 * of one type. inflate uses the parent's layout params, runs setup, then optionally attaches the
 * view; reuseOrNew calls inflate without attaching.
 */
package gr.elnovan.android.extensions.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

fun ViewGroup?.indexOf(child: View?) = this?.indexOfChild(child) ?: -1

fun <T : View> ViewGroup?.inflate(
    @LayoutRes resource: Int,
    addView: Boolean = true,
    addIndex: Int? = null,
    setup: T.() -> Unit = {}
): T? {
    // A null group, missing context or failed cast to T yields null.
    return (this?.context?.let { LayoutInflater.from(it) }?.inflate(resource, this, false) as? T)
        ?.apply {
            // setup runs before the view is attached.
            setup.invoke(this)
            if (addView) {
                // Inserts at addIndex when given, otherwise appends.
                addIndex
                    ?.let { this@inflate?.addView(this, it) }
                    ?: this@inflate?.addView(this)
            }
        }
}

fun ViewGroup.reuseOrNew(view: View?, @LayoutRes layout: Int, setup: (View) -> Unit): View? {
    // Inflates only when view is null.
    return (view ?: inflate(layout, false))?.let {
        setup.invoke(it)
        return it
    }
}

private inline fun <reified V : View> ViewGroup.forEach(action: ((V) -> Unit)) {
    (0 until childCount).forEach { index ->
        (getChildAt(index) as? V)?.let(action)
    }
}

/**
 * The index is the position among all children, so TextViews at 0 and 2 get 0 and 2.
 */
private inline fun <reified V : View> ViewGroup.forEachIndexed(action: ((Int, V) -> Unit)) {
    (0 until childCount).forEach { index ->
        (getChildAt(index) as? V)?.let{ action(index, it) }
    }
}
