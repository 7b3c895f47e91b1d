package app.text

@PublishedApi
internal fun equalsMaybeIgnoreCase(a: String?, b: String?, ignoreCase: Boolean): Boolean {
    return if (a == null) b == null else if (!ignoreCase) a == b else a.equals(b, ignoreCase)
}

@PublishedApi
internal fun String.startsWithMaybeIgnoreCase(prefix: String, ignoreCase: Boolean): Boolean {
    return if (!ignoreCase) this.startsWith(prefix) else this.regionMatchesMaybeIgnoreCase(0, prefix, 0, prefix.length, ignoreCase)
}

@PublishedApi
internal fun CharSequence.isBlank(): Boolean = this.all { it.isWhitespace() }

@PublishedApi
internal fun String.regionMatchesMaybeIgnoreCase(
    thisOffset: Int,
    other: String,
    otherOffset: Int,
    length: Int,
    ignoreCase: Boolean
): Boolean {
    return if (!ignoreCase)
        this.regionMatches(thisOffset, other, otherOffset, length)
    else
        this.regionMatches(thisOffset, other, otherOffset, length, ignoreCase)
}
