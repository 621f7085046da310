package gr.elnovan.android

/**
 * A table whose cells are kept only where a value has been put.
 */
class SparseTable<T> {

    data class Position(val row: Int, val col: Int)

    private val mCells = HashMap<Position, T>()

    /**
     * A null position gives null, just as an empty cell does.
     */
    operator fun get(pos: Position?): T? = pos?.let { mCells[it] }

    fun put(row: Int, col: Int, value: T) {
        mCells[Position(row, col)] = value
    }

    fun clear() = mCells.clear()
}
