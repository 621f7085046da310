/*
 * Shows one editable phone entry, a value text field and a type spinner, and builds the edited
 * Phone back from those views. The starting phone lives in a persisted value, so it survives
 * fragment recreation. onViewCreated and setPhone both fill the views from it through
 * setViewsValues. If the parent fragment implements the spinner or text listener interfaces, it is
 * wired in to receive change events from this entry.
 */
package gr.elnovan.android.my

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import gr.elnovan.android.PersistentValue
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.extensions.view.setMargins
import gr.elnovan.android.extensions.view.trimString
import gr.elnovan.android.widget.ClearableEditText

private const val PHONE = "phone"

class MyContactInfoPhoneFragment : MyContactInfoFragment {
	// Kept across fragment recreation through the fragment's persisted store
	private var originalPhone: Phone? by PersistentValue<Phone?>(PHONE, { null }, this::restorePersisted, this::storePersisted)

	constructor() {
		layoutId = R.layout.my_account_phone
	}

	/**
	 * Assigning through the delegated property also writes the phone into the persisted store.
	 */
	constructor(phone: Phone?) : this() {
		originalPhone = phone
	}

	val editedPhone: Phone
		get() {
			// Only valid while the fragment has a view, because view!! throws otherwise.
			val value = view!!.findViewById<ClearableEditText>(R.id.value).trimString
			val typeCode = getTypeCode(view!!.findViewById(R.id.type))

			// A hidden (removed) entry is marked for deletion
			return (originalPhone?.let {
				// copy keeps every other field of the original phone and replaces only the value
				// and type code. A new Phone is built only when there was no original.
				it
						.copy(phone = value, phone_type_code = typeCode)
			} ?: Phone(phone = value, phone_type_code = typeCode))
					.apply {
						toBeDeleted = !isVisible
					}

		}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		setViewsValues()

		view.findViewById<ImageButton>(R.id.remove).setOnClickListener { remove() }

		view.setMargins(0, 0, 0, 8)

		val parent = parentFragment
		// The parent hears selection and text changes from this entry without this fragment
		// knowing the parent's type.
		if (parent is AdapterView.OnItemSelectedListener) {
			view.findViewById<Spinner>(R.id.type).onItemSelectedListener = parent
		}
		if (parent is TextWatcher) {
			view.findViewById<ClearableEditText>(R.id.value).addTextChangedListener(parent)
		}
	}

	private fun setViewsValues() {
		val adapter = PhoneTypeAdapter(activity)
		view!!.findViewById<Spinner>(R.id.type).adapter = adapter
		val originalPhone = originalPhone
		view!!.findViewById<Spinner>(R.id.type).setSelection(
				originalPhone?.phone_type_code?.let { adapter.getPositionOfType(it) } ?: -1)
		view!!.findViewById<ClearableEditText>(R.id.value).setText(originalPhone?.phone)
	}

	fun setPhone(newPhone: Phone?) {
		originalPhone = newPhone
		// The views exist only after onViewCreated. Before that, onViewCreated reads the new
		// originalPhone itself.
		if (isResumed) {
			setViewsValues()
		}
	}

	private class PhoneTypeAdapter(context: Context?)
		: ContactInformationTypeAdapter(context, R.array.phoneTypes)
}
