/*
 * Runs NetRequest executions, with optional delays, on a background HandlerThread that is started
 * in the constructor. Each posted task is also kept in a list, so all pending tasks can be dropped
 * together or re-posted to run at once. A task removes its own entry only after a run that does
 * not throw.
 */
package gr.elnovan.android.netrequests

import android.os.Handler
import android.os.HandlerThread
import android.os.Process

class NetRequestScheduleThread(name: String): HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND) {

    private val scheduled = ArrayList<() -> Unit>()
    private val mHandler: Handler

    init {
        start()
        mHandler = Handler(looper)
    }

    internal fun <T> scheduleForExecution(
            delayMillis: Long,
            req: NetRequest<T>,
            callback: (NetRequestResult<T>) -> Unit
    ): Boolean {
        // Declared before assignment so that the lambda can refer to itself when removing its list
        // entry.
        lateinit var f: () -> Unit
        f = {
            try {
                req.executeInThisThread(callback)
                // Removes this task's own entry, leaving other pending tasks tracked.
                scheduled.remove(f)
            } catch (e : Exception){

            }
        }
        scheduled.add(f)
        return mHandler.postDelayed(f, delayMillis)
    }

    internal fun cancelScheduled(){
        scheduled.clear()
        mHandler.removeCallbacksAndMessages(null)
    }

    internal fun executeScheduledNow() {
        // Copied first because cancelScheduled clears the list and removes the pending posts.
        val f = scheduled.toList()
        cancelScheduled()
        for (function in f) {
            mHandler.post(function)
        }
    }
}
