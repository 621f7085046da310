package gr.elnovan.android.my

/**
 * Contact information that the account service deletes when it is sent with its destroy flag set.
 */
abstract class DeletableContactInformation {

    /**
     * A null id marks an entry the service has not stored yet.
     */
    abstract val idField: String?

    abstract var destroyFlag: String?

    var toBeDeleted: Boolean
        get() = destroyFlag == DESTROY
        set(value) {
            // Clearing sends no destroy marker, so the service keeps the entry.
            destroyFlag = if (value) DESTROY else null
        }

    /**
     * Added and removed again before it was ever sent, so there is nothing to send.
     */
    val isToBeAddedAndToBeDeleted: Boolean
        get() = idField == null && toBeDeleted

    private companion object {
        const val DESTROY = "1"
    }
}
