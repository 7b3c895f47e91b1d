package app.text

@PublishedApi
internal val CharSequence.indices: IntRange
  get() {
    return IntRange(0, this.length - 1)
  }

@PublishedApi
internal val CharSequence.lastIndex: Int
  get() {
    return this.length - 1
  }

@PublishedApi
internal fun CharSequence.indexOfAny(chars: CharArray, startIndex: Int, ignoreCase: Boolean): Int {
    if (!ignoreCase && chars.size == 1 && this is String) {
      val char = chars.single()
      return this.indexOf(char, startIndex)
    }
    for (index in startIndex.coerceAtLeast(0)..this.lastIndex) {
      val charAtIndex = this[index]
      if (chars.any { it.equals(charAtIndex, ignoreCase = ignoreCase) }) {
        return index
      }
    }
    return -1
}

@PublishedApi
internal fun CharSequence.indexOfChar(char: Char, startIndex: Int = 0, ignoreCase: Boolean = false): Int {
    return if (ignoreCase || this !is String) indexOfAny(charArrayOf(char), startIndex, ignoreCase) else this.indexOf(char, startIndex)
}
