package gr.elnovan.android.my

/**
 * Keys for saved state of the details screen.
 */
private const val TRAVEL_BUDDY = "travelBuddy"
private const val EDITED_DOB = "editedDob"
private const val DOB_PICKER = "dobPicker"
