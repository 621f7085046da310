/*
 * Holds a role whose optional id, code and name default to null.
 */
package gr.elnovan.android.my

data class UserRole(
        val id: String? = null,
        val code: String? = null,
        val name: String? = null
)
