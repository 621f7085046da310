package gr.elnovan.android.extensions.fragment.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

/**
 *  Set an action that will be executed when the lifecycle of the [LifecycleOwner] has fulfilled the state restrictions.
 *  If the lifecycle is already at the state the [action] will be executed immediately rather than scheduling an action.
 */
fun LifecycleOwner.onAtLeastState(state: Lifecycle.State, action: () -> Unit) {
    val lifecycle = lifecycle
    // Already at or past the state, so the action runs now and no observer is registered.
    if (lifecycle.currentState.isAtLeast(state)) {
        action()
    } else {
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
            fun onEvent() {
                // Re-read on every event; the action runs at most once because the observer
                // removes itself right after.
                val lifecycle = lifecycle
                if (lifecycle.currentState.isAtLeast(state)) {
                    action()
                    lifecycle.removeObserver(this)
                }
            }
        })
    }
}
