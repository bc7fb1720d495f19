/*
 * Produces an endless stream of values. The first is a random Int of at least 65536, and each
 * later value is what the sequence returns for the previous one.
 */
package M1

import java.util.NoSuchElementException
import kotlin.random.Random

class RequestCodeIterator(@JvmField val sequence: RequestCodeSequence) : Iterator<Any> {
    // -2 before the first element, -1 after next() consumed it, 1 while an element is ready
    @JvmField var nextState: Int = -2
    @JvmField var nextItem: Any? = null

    /**
     * calcNext always leaves the state at 1, so hasNext never returns false and next never throws.
     */
    fun calcNext() {
        val result = when (nextState) {
            -2 -> {
                val random = Random
                random.nextInt(2147418112) + 65536
            }
            else -> {
                sequence.getNextValue(nextItem!!)
            }
        }
        nextItem = result
        nextState = 1
    }

    override fun hasNext(): Boolean {
        if (nextState < 0) calcNext()
        return nextState == 1
    }

    override fun next(): Any {
        if (nextState < 0) calcNext()
        if (nextState == 0) throw NoSuchElementException()
        val result = nextItem as Any
        nextState = -1
        return result
    }
}
