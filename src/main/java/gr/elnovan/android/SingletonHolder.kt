/*
 * Creates one instance lazily from the first getInstance argument, using double-checked locking on
 * the volatile field; later arguments are ignored, and the creator is released once it has run.
 */
package gr.elnovan.android

@Suppress("LeakingThis")
open class SingletonHolder<T : Any, in A>(creator: A.() -> T) {
    @Volatile
    private var instance: T? = null
    private var creator: (A.() -> T)? = creator

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!.invoke(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
