package M1

import java.util.NoSuchElementException
import kotlin.random.Random

class b_2(@JvmField val f: c_2) : Iterator<Any> {
    // -2 before the first element, -1 after next() consumed it, 1 while an element is ready
    @JvmField var e: Int = -2
    @JvmField var d: Any? = null

    fun a() {
        val result = when (e) {
            -2 -> {
                val random = Random
                // First value lies in 65536..2147483647: nextInt yields 0..2147418111, and adding
                // 65536 stays within Int range.
                random.nextInt(2147418112) + 65536
            }
            else -> {
                val nextFunction = f.a
                nextFunction(d!!)
            }
        }
        d = result
        e = 1
    }

    override fun hasNext(): Boolean {
        if (e < 0) a()
        return e == 1
    }

    override fun next(): Any {
        if (e < 0) a()
        if (e == 0) throw NoSuchElementException()
        val result = d as Any
        e = -1
        return result
    }
}
