/*
 * Shows one email contact entry as a type spinner, an address text and a newsletter checkbox, and
 * builds an edited copy from those views. The original email is held by a PersistentValue under
 * the EMAIL key. Its restore lambda reads the email back as JSON from the fragment's store file.
 * setViewsValues copies that email into the views when the view is created, and again on setEmail
 * while the fragment is resumed. A parent fragment that implements the spinner or checkbox
 * listener interfaces receives change events from those views.
 */
package gr.elnovan.android.my

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.extensions.context.getStoreFile
import gr.elnovan.android.extensions.fragment.getPersistFilename
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.extensions.view.setMargins
import gr.elnovan.android.json.gson
import gr.elnovan.android.logger.Log

import java.io.FileNotFoundException

class MyContactInfoEmailFragment : MyContactInfoFragment {

    private var originalEmail: Email? by PersistentValue(
        EMAIL,
        { null },
        // Restores the email stored as JSON in the fragment's persist file
        { key: String ->
            val storeContext = context
            val persistFilename = getPersistFilename(key)
            // Stays null when there is no context or reading fails, so restore yields no email
            // instead of throwing.
            var restored: Email? = null
            if (storeContext != null) {
                try {
                    val json = storeContext.getStoreFile(persistFilename).readText()
                    restored = gson.fromJson<Email>(json, object : TypeToken<Email>() {}.type)
                } catch (e: Exception) {
                    // A missing file only means nothing was stored yet, so it is not logged; other
                    // failures are logged and still give null.
                    if (e !is FileNotFoundException) {
                        Log.w("restoreFromJsonInFile", "Cannot restore data from $persistFilename", e)
                    }
                }
            }
            restored
        },
        this::storePersisted
    )

    constructor() : super() {
        layoutId = R.layout.my_account_email
    }

    /**
     * Sets the email before any view exists; onViewCreated later copies it into the views.
     */
    constructor(email: Email) : this() {
        originalEmail = email
    }

    val editedEmail: Email?
        // Null when no email was ever set; otherwise only the type and newsletter flag come from
        // the views, and every other field is kept from the original.
        get() = originalEmail?.copy(
            email_type_code = getTypeCode(requireView().findViewById(R.id.type)),
            receives_newsletter = requireView().findViewById<CheckBox>(R.id.newsletter).isChecked
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Values are set before the parent's checkbox listener is attached below, so this initial
        // isChecked does not reach that listener.
        setViewsValues()
        view.setMargins(0, 0, 0, 8)

        val p = parentFragment
        (p as? AdapterView.OnItemSelectedListener)?.let { spinnerListener ->
            requireView().findViewById<Spinner>(R.id.type).onItemSelectedListener = spinnerListener
        }
        (p as? CompoundButton.OnCheckedChangeListener)?.let { checkBoxListener ->
            requireView().findViewById<CheckBox>(R.id.newsletter).setOnCheckedChangeListener(checkBoxListener)
        }
    }

    fun setEmail(email: Email?) {
        originalEmail = email
        // Only a resumed fragment's views are refreshed; otherwise the new email appears when
        // onViewCreated next runs.
        if (isResumed) setViewsValues()
    }

    private fun setViewsValues() {
        val e = originalEmail
        val adapter = EmailTypeAdapter(activity)
        requireView().findViewById<Spinner>(R.id.type).adapter = adapter
        // A missing email or type code gives position -1; otherwise the adapter maps the code to
        // its row.
        val pos = e?.email_type_code?.let { typeCode -> adapter.getPositionOfType(typeCode) } ?: -1
        (requireView().findViewById<Spinner>(R.id.type)).setSelection(pos)
        requireView().findViewById<TextView>(R.id.value).text = e?.email
        requireView().findViewById<CheckBox>(R.id.newsletter).isChecked = e?.receives_newsletter ?: false
    }

    /**
     * Supplies the email type entries from R.array.emailTypes.
     */
    private class EmailTypeAdapter(context: Context?): ContactInformationTypeAdapter(context, R.array.emailTypes)
}
