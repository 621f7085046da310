package gr.elnovan.android.config

/**
 * Implementations receive the previous configuration too, so they can compare old and new values.
 */
interface OnConfigurationUpdatedListener {

    /**
     * Notifies when configuration has been updated.
     *
     * @param configuration The new configuration.
     * @param oldConf The previous configuration (might be null).
     */
    fun onConfigurationUpdated(configuration: Configuration, oldConf: Configuration?)
}
