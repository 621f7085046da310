/*
 * Refreshes the loaded container; before loading, !! throws.
 */
package gr.elnovan.android.extensions.context

import java.util.TimerTask

class RefreshTimerTask : TimerTask() {
    override fun run() {
        containerHolder!!.refresh()
    }
}
