/*
 * Holds one email address with its type, newsletter choice and verification state and times;
 * identity rests on the address alone, compared without regard to case.
 */
package gr.elnovan.android.my

import gr.elnovan.android.datetime.Iso8601DateTimeZone
import java.util.Locale

data class Email constructor(
	val id: String? = null,
	val email: String,
	val email_type_code: String? = null,
	val receives_newsletter: Boolean = false,
	val verified: Boolean = false,
	val verification_token: String? = null,
	val verification_sent_at: Iso8601DateTimeZone? = null,
	val verified_at: Iso8601DateTimeZone? = null,
	val verification_reason_name: String? = null,
) {
	// Two emails are the same when their addresses match, ignoring case
	override fun equals(other: Any?): Boolean = (other is Email) && email.equals(other.email, true)
	override fun hashCode() = email.lowercase(Locale.getDefault()).hashCode()
}
