/*
 * Constants shared by the sign-in page.
 */
@file:JvmName("SignInPageKt")

package gr.elnovan.android.my

/**
 * Fragment argument key for the page title.
 */
internal const val TITLE = "title"
/**
 * JavaScript global name under which JSInterface is exposed.
 */
internal const val INJECTED_OBJECT = "injectedObject"
