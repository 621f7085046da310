/*
 * Builds alert dialogs as a DialogFragment whose whole setup lives in its arguments Bundle.
 * Builder and its preset subclasses fill that Bundle with keyed values, then show() creates the
 * fragment and hands it to a FragmentManager. onCreateDialog reads the same keys back into an
 * AlertDialog.Builder and relays each button click to whichever host implements OnClickListener.
 * onStart then linkifies the message view once the dialog is shown.
 */
package gr.elnovan.android.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.view.linkifyCSPhoneAndEmail
import gr.elnovan.android.json.toJson
import gr.elnovan.android.json.toObject
import gr.elnovan.android.logger.Log

const val ERROR_DIALOG_TAG = "errorDialog"
private const val INFO_DIALOG_TAG = "infoDialog"

private const val ICON_ID = "iconId"
private const val TITLE_ID = "titleId"
private const val TITLE_TEXT = "titleText"
private const val VIEW_ID = "viewId"
private const val MSG_ID = "msgId"
private const val MSG_TEXT = "msgText"
private const val POSITIVE_TEXT_ID = "positiveTextId"
private const val NEGATIVE_TEXT_ID = "negativeTextId"
private const val NEUTRAL_TEXT_ID = "neutralTextId"
private const val CANCELABLE = "cancelable"
private const val INVERSE_BACKGROUND = "inverseBackground"
private const val JSON_OBJECT = "jsonObject"
private const val JSON_OBJECT_CLASS = "jsonObjectClass"

class AlertDialogFragment() : ArgedDialogFragment() {

	/**
	 * The parent fragment is checked before the activity; if neither implements OnClickListener,
	 * button clicks are dropped.
	 */
	private fun getActualListener(): OnClickListener? {
		return parentFragment as? OnClickListener ?: activity as? OnClickListener
	}

	interface OnClickListener {
		fun onClick(dialog: AlertDialogFragment, which: Int)
	}

	constructor(args: Bundle) : this() {
		arguments = args
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Without a context no AlertDialog can be built, so the superclass's default dialog is
		// returned instead.
		context?.let {context ->
			val builder = AlertDialog.Builder(context).apply {
				if (args.containsKey(ICON_ID))
					setIcon(args.getInt(ICON_ID))

				// A title resource ID wins over title text when both keys are present.
				if (args.containsKey(TITLE_ID))
					setTitle(args.getInt(TITLE_ID))
				/* CharSequence title comes after */
				else if (args.containsKey(TITLE_TEXT))
					setTitle(args.getCharSequence(TITLE_TEXT))

				if (args.containsKey(VIEW_ID))
					setView(LayoutInflater.from(activity).inflate(args.getInt(VIEW_ID), null))

				// getCharSequence yields null after setMessage(null), so that case shows no
				// message.
				val message: CharSequence? =
					when {
						/* There can be only one message either coming from an Id or text */
						args.containsKey(MSG_ID) -> getString(args.getInt(MSG_ID))
						args.containsKey(MSG_TEXT) -> args.getCharSequence(MSG_TEXT)
						else -> null
					}

				message?.let {
					setMessage(message.toString().fromHtml())
				}
			}

			// Cancelability is applied to the fragment rather than the builder, and defaults to
			// true when never set.
			isCancelable = args.getBoolean(CANCELABLE, true)

			builder.setInverseBackgroundForced(args.getBoolean(INVERSE_BACKGROUND, false))

			// Bundle.getInt returns 0 for a missing key, so an unset button reads as 0 and the
			// checks below treat it as absent.
			val positiveId = args.getInt(POSITIVE_TEXT_ID)
			val negativeId = args.getInt(NEGATIVE_TEXT_ID)
			val neutralId = args.getInt(NEUTRAL_TEXT_ID)
			// The host is resolved once here, and the listener below keeps that reference instead
			// of looking it up on each click.
			val actualListener = getActualListener()

			/* create the listener */
			val listener = object : DialogInterface.OnClickListener {
				override fun onClick(dialog: DialogInterface?, which: Int) {
					/* simply relay the click */
					actualListener?.onClick(this@AlertDialogFragment, which)
				}
			}

			// With no button ID above 0, a single OK positive button is added. If only the
			// negative ID is set, that button appears alone and no OK is added.
			if (positiveId <= 0 && negativeId <= 0 && neutralId <= 0) {
				builder.setPositiveButton(R.string.ok, listener)      // perform this action anyway
			}
			else {
				if (positiveId > 0) {
					builder.setPositiveButton(positiveId, listener)
				}
				if (negativeId > 0) {
					builder.setNegativeButton(negativeId, listener)
				}
				if (neutralId > 0) {
					builder.setNeutralButton(neutralId, listener)
				}
			}

			return builder.create()
		}
		return super.onCreateDialog(savedInstanceState)
	}

	override fun onStart() {
		(context as? Activity)?.run {
			// Returning right after super.onStart skips the remaining setup when the activity
			// is finishing.
			if (isFinishing) {
				super.onStart()
				return@onStart
			}
		}
		// super.onStart shows the dialog, so the message TextView is only looked up after it.
		super.onStart()

		// Linkify is skipped when running on robolectric
		if (Build.FINGERPRINT != "robolectric") {
			(dialog?.findViewById<TextView>(android.R.id.message))?.let { messageTv ->
				/* linkify the text */
				messageTv.linkifyCSPhoneAndEmail()
			}
		}
	}

	fun <T : View> findViewById(@IdRes viewId: Int): T? {
		return dialog?.findViewById(viewId)
	}

	/**
	 * Returns null when setJsonObject was never called. The cast to Class<T> is unchecked, so T
	 * must match the stored class.
	 */
	fun <T> getJsonObject(): T? {
		val jsonObjectClass = args.getSerializable(JSON_OBJECT_CLASS) as? Class<T>
		return jsonObjectClass?.let {
			return args.getString(JSON_OBJECT).toObject(it)
		}
	}

	/**
	 * Each setter writes one key into mArgs and returns this builder for chaining. A later call
	 * with the same key overwrites the earlier value.
	 */
	open class Builder(private var mFragmentManager: FragmentManager) {
		private var mArgs = Bundle()
		private var mTag: String? = null

		fun setIcon(@DrawableRes iconId: Int) = apply { mArgs.putInt(ICON_ID, iconId) }
		fun setTitle(@StringRes titleId: Int) = apply { mArgs.putInt(TITLE_ID, titleId) }
		fun setTitle(title: CharSequence) = apply { mArgs.putCharSequence(TITLE_TEXT, title) }
		fun setView(@LayoutRes viewId: Int) = apply { mArgs.putInt(VIEW_ID, viewId) }
		fun setMessage(@StringRes msgId: Int) = apply { mArgs.putInt(MSG_ID, msgId) }
		fun setMessage(msgText: CharSequence?) = apply { mArgs.putCharSequence(MSG_TEXT, msgText) }
		fun setPositiveButton(@StringRes textId: Int) = apply {  mArgs.putInt(POSITIVE_TEXT_ID, textId) }
		fun setNegativeButton(@StringRes textId: Int) = apply {  mArgs.putInt(NEGATIVE_TEXT_ID, textId) }
		fun setNeutralButton(@StringRes textId: Int) = apply {  mArgs.putInt(NEUTRAL_TEXT_ID, textId) }
		fun setCancelable(cancelable: Boolean) = apply {  mArgs.putBoolean(CANCELABLE, cancelable) }
		fun setTag(tag: String) = apply { mTag = tag }
		fun setInverseBackgroundForced(inverse: Boolean) = apply {  mArgs.putBoolean(INVERSE_BACKGROUND, inverse) }
		/**
		 * The object travels as a JSON string plus its runtime class, which getJsonObject uses to
		 * parse it back.
		 */
		fun setJsonObject(obj: Any) = apply {
			mArgs.putString(JSON_OBJECT, obj.toJson())
			mArgs.putSerializable(JSON_OBJECT_CLASS, obj.javaClass)
		}

		/**
		 * Returns null instead of throwing when the FragmentManager rejects the transaction or the
		 * window token is invalid; both cases are only logged.
		 */
		fun show(): DialogFragment? {
			try {
				return AlertDialogFragment(mArgs).apply { show(mFragmentManager, mTag) }
			} catch (e: IllegalStateException) {
				Log.e(DialogFragment::class.java.name, "Cannot show $mTag: ${e.message}")
			} catch (e: WindowManager.BadTokenException) {
				Log.e(DialogFragment::class.java.name, "Cannot show $mTag: ${e.message}")
			}
			return null
		}
	}

	/**
	 * Presets are written in init, so the caller's setters run afterwards and override them.
	 * setTitle(CharSequence) still leaves this title shown, because TITLE_ID takes precedence in
	 * onCreateDialog.
	 */
	class ErrorBuilder(fm: FragmentManager) : Builder(fm) {
		init {
			setIcon(android.R.drawable.ic_dialog_alert)
			setTitle(R.string.warning)
			setTag(ERROR_DIALOG_TAG)
		}
	}

	class InfoBuilder(fm: FragmentManager) : Builder(fm) {
		init {
			setIcon(android.R.drawable.ic_dialog_info)
			setTag(INFO_DIALOG_TAG)
		}
	}
}
