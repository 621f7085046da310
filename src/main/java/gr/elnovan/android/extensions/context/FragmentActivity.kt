/*
 * Lists every fragment under a FragmentActivity: the fragment manager's top-level fragments first,
 * then each one's descendants in the same order.
 */
package gr.elnovan.android.extensions.context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import gr.elnovan.android.extensions.fragment.descendantFragments

/**
 * A new list is built on every access, so callers may change it freely.
 */
val FragmentActivity.descendantFragments: List<Fragment> get() = mutableListOf<Fragment>().also {
    it.addAll(supportFragmentManager.fragments)
    supportFragmentManager.fragments.forEach { fragment: Fragment ->
        it.addAll(fragment.descendantFragments)
    }
}
