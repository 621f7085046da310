/*
 * String values that the support-package checks compare against, grouped as package names, then
 * priority levels, then shared type markers.
 */
package gr.elnovan.android.common

internal const val BASIC = "Basic"
internal const val PLATINUM = "Platinum"
internal const val PREMIUM = "Premium"

internal const val STANDARD = "Standard"
internal const val DEDICATED_AGENTS = "DedicatedAgents"
internal const val TOP_PRIORITY = "TopPriority"
internal const val NOT_APPLICABLE = "NotApplicable"
internal const val SPECIFIC_VALUE = "SpecificValue"
