/*
 * Shows an indeterminate, non-cancelable progress dialog with an optional title and an optional
 * Cancel button, both configured through delegated properties set in the secondary constructor.
 * onCreateDialog builds and shows the ProgressDialog from those values. Cancel clicks are passed
 * to the parent fragment when it implements OnClickListener.
 */
package gr.elnovan.android.dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.fragment.booleanInArgs
import gr.elnovan.android.extensions.fragment.intInArgs

private const val TITLE_ID = "titleId"
private const val SHOW_CANCEL_BUTTON = "showCancelButton"

// A progress dialog asynchronous tasks' blocking UI indication.
class ProgressDialogFragment: ArgedDialogFragment {
    interface OnClickListener {
        fun onClick(dialog: ProgressDialogFragment, which: Int)
    }

    /**
     * The default of 0 means no title, because onCreateDialog only resolves positive ids.
     */
    private var titleId: Int by intInArgs(TITLE_ID, 0)
    private var showCancel: Boolean by booleanInArgs(SHOW_CANCEL_BUTTON, false)

    constructor()

    constructor(@StringRes titleId: Int, showCancel: Boolean = false) : this() {
        this.titleId = titleId
        this.showCancel = showCancel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = activity
        val msgTitle = if (titleId > 0) act?.getText(titleId) else null
        var dialog: ProgressDialog

        ProgressDialog(act).also {
            it.setTitle(msgTitle)
            it.setMessage(act?.getText(R.string.please_wait))
            it.isIndeterminate = true
            it.setCancelable(false)

            if (showCancel) {
                // The listener is resolved once, when the dialog is built; if the parent fragment
                // does not implement OnClickListener, clicks reach no listener.
                val listener = parentFragment as? OnClickListener
                it.setButton(DialogInterface.BUTTON_NEGATIVE, act?.getText(R.string.cancel)) { _, which ->
                    listener?.onClick(this, which)
                }
            }

            dialog = it
            // A BadTokenException here is ignored and the dialog is still returned to the
            // fragment.
            try { dialog.show() } catch (e: WindowManager.BadTokenException) { }
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Setting this on the fragment as well as on the dialog keeps back presses and outside
        // taps from dismissing it.
        isCancelable = false
    }

    /**
     * Failures such as showing after state is saved or with a stale window are swallowed, so the
     * call then does nothing.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try { super.show(manager, tag) }

        catch (e: IllegalStateException) { }
        catch (e: WindowManager.BadTokenException) { }
    }

}
