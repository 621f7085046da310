/*
 * Plain value holder for an account's id, reason and platform, each optional and null by default.
 */
package gr.elnovan.android.my

data class AccountCreationInfo(
	val id: String? = null,
	val reason: String? = null,
	val platform: String? = null
)
