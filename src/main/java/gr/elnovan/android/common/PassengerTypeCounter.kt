package gr.elnovan.android.common

/**
 * PassengerTypeCounter is a read-only get-only interface of types that represent persons having
 * [adultCount], [childrenCount] and [infantCount] persons per type.
 *
 * @property [adultCount] Count of adults.
 * @property [childrenCount] Count of children.
 * @property [infantCount] Count of infants.
 */
interface PassengerTypeCounter {
    /**
     * Each count is the number of persons of that type.
     */
    val adultCount: Int
    val childrenCount: Int
    val infantCount: Int
}
