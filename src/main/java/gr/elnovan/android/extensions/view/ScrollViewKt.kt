/*
 * Smoothly scrolls so the given view's top reaches the top. view.top is read when the posted
 * action runs, not when scrollTo is called.
 */
package gr.elnovan.android.extensions.view

import android.view.View
import android.widget.ScrollView

fun ScrollView?.scrollTo(view: View?) {
    if (view != null && this != null) {
        this.post {
            this.smoothScrollTo(0, view.top)
        }
    }
}
