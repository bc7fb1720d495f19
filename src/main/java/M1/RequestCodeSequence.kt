package M1

/** The request-code sequence: a random first value, then each next one from [getNextValue]. */
class RequestCodeSequence(@JvmField val getNextValue: (Any) -> Any) : Sequence<Any> {
  override fun iterator(): Iterator<Any> = RequestCodeIterator(this)
}
