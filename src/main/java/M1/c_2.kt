package M1

/** The request-code sequence: a random first value, then each next one from [a]. */
class c_2(@JvmField val a: (Any) -> Any) : Sequence<Any> {
  override fun iterator(): Iterator<Any> = b_2(this)
}
