/*
 * Gives dialog fragments a non-null args view of their arguments, starting from an empty Bundle.
 */
package gr.elnovan.android.dialogs

import android.os.Bundle
import androidx.fragment.app.DialogFragment

abstract class ArgedDialogFragment: DialogFragment() {
	val args: Bundle
		get() {
			return arguments as Bundle
		}

	init {
		arguments = Bundle()
	}
}
