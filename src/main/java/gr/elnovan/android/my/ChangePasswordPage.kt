/*
 * Lets the user set a new password. The click handler validates the two fields, then sends a
 * ChangePasswordRequest with userId and the new text while a progress dialog is shown. On success
 * it shows a snackbar and navigates back. On failure it passes the error to onAnyRequestFailure.
 * Validation stops at the first failing check and marks only that field.
 */
package gr.elnovan.android.my

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import gr.elnovan.android.extensions.view.setFieldError
import gr.elnovan.android.extensions.view.setTextFmt
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.widget.ClearableEditText

class ChangePasswordPage : MyFragment() {
    init {
        layoutId = R.layout.my_account_change_password
        gaPageUrl = "/my/account/change_password"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When getBrand returns null, an empty string is used so the formatting still gets an
        // argument.
        requireView().findViewById<TextView>(R.id.enterNewPassword).setTextFmt(R.string.enter_new_password, getBrand() ?: "")
        requireView().findViewById<Button>(R.id.changePassword).setOnClickListener { changePassword() }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.setTitle(R.string.change_password)
    }

    private fun changePassword() {
        // A failed check leaves its error on the field, and no request is sent.
        if (!validatePassword()) return
        val request = ChangePasswordRequest(activity as Context,
                                            userId,
                                            requireView().findViewById<ClearableEditText>(R.id.newPassword).text)
        // The same tag dismisses the dialog in the callback, and that happens before the outcome
        // is checked, so both results close it.
        showProgressDialog("changePassword")
        request.execute {
            dismissProgressDialog("changePassword")
            when (it) {
                is Failure -> onAnyRequestFailure(it.error)
                is Success -> {
                    showSnackBar(R.string.change_password_successful)
                    navigateToBackPage()
                }
            }
        }
    }

    private fun validatePassword(): Boolean {
        if (requireView().findViewById<ClearableEditText>(R.id.newPassword).text.isNullOrBlank()) {
            requireView().findViewById<ClearableEditText>(R.id.newPassword).setFieldError(R.string.password_missing)
            return false
        }
        if (requireView().findViewById<ClearableEditText>(R.id.confirmNewPassword).text.isNullOrBlank()) {
            requireView().findViewById<ClearableEditText>(R.id.confirmNewPassword).setFieldError(R.string.password_missing)
            return false
        }
        // The full texts are compared, whitespace included, so "abc" and "abc " do not match even
        // though both pass the blank checks.
        if (requireView().findViewById<ClearableEditText>(R.id.newPassword).text.toString() != requireView().findViewById<ClearableEditText>(R.id.confirmNewPassword).text.toString()) {
            requireView().findViewById<ClearableEditText>(R.id.confirmNewPassword)
                .setFieldError(R.string.passwords_do_not_match)
            return false
        }
        return true
    }
}
