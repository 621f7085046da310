/*
 * Stores any value under a name through the fragment's persisted storage, callable as a plain
 * function.
 */
package gr.elnovan.android.my

import androidx.fragment.app.Fragment

import gr.elnovan.android.extensions.fragment.storePersisted

class ResultsPagesStorer(private val receiver: Fragment): (String, Any?) -> Unit {
    override fun invoke(name: String, value: Any?) {
        receiver.storePersisted(name, value)
    }
}
