@file:JvmName("FormFragmentKt")

package gr.elnovan.android.forms

import androidx.annotation.IdRes
import androidx.lifecycle.Lifecycle
import java.util.regex.Pattern

internal const val CUSTOM_LABEL_VIEWS = "customLabelViews"
internal const val CUSTOM_LABEL_STRINGS = "customLabelStrings"
internal const val HIDDEN_VIEWS = "hiddenViews"

/**
 * Lazy group 1 with a greedy number group means the number is the last token that starts with a
 * digit; "Main 12A" gives "Main " and "12A".
 */
internal val splitAddressPattern = Pattern.compile("^(.*?)(\\d+\\S*)\\s*$")

/**
 * Makes a view initially hidden. Views that should initially be hidden have a visibility of
 * [View.GONE]. The "visibility" of the view can later be changed normally.
 *
 * **NOTE:** If the fragment has not been started yet, the views are hidden once its view is
 * created, in [FormFragment.onViewCreated].
 *
 * @param viewIds IDs of views to hide
 * @see setLabelText
 */
fun <T : FormFragment> T.hide(@IdRes vararg viewIds: Int): T {
    // Stored in the arguments so the IDs survive recreation and are reapplied in onViewCreated.
    args.putIntArray(HIDDEN_VIEWS, viewIds)
    // If the view has already been inflated, hide the fields immediately.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        doHide()
    }
    return this
}
