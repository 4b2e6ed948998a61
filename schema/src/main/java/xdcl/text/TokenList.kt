package xdcl.text

/** Tokens stored by column: kind ordinal, source offset, length and payload of each. */
class TokenList internal constructor(
    private val kinds: IntArray,
    private val locs: IntArray,
    private val lengths: IntArray,
    private val payloads: Array<Any?>,
) {
    val size: Int get() = payloads.size

    fun kindOrdinal(i: Int): Int = kinds[i]

    fun loc(i: Int): Int = locs[i]

    fun length(i: Int): Int = lengths[i]

    fun payload(i: Int): Any? = payloads[i]
}

/** Appends tokens in source order, then [build]s the [TokenList]. */
class TokenListBuilder {
    private var kinds = IntArray(64)
    private var locs = IntArray(64)
    private var lengths = IntArray(64)
    private val payloads = ArrayList<Any?>()

    fun add(kindOrdinal: Int, loc: Int, length: Int, payload: Any?) {
        val n = payloads.size
        if (n == kinds.size) {
            kinds = kinds.copyOf(n * 2)
            locs = locs.copyOf(n * 2)
            lengths = lengths.copyOf(n * 2)
        }
        kinds[n] = kindOrdinal
        locs[n] = loc
        lengths[n] = length
        payloads.add(payload)
    }

    fun build(): TokenList {
        val n = payloads.size
        return TokenList(kinds.copyOf(n), locs.copyOf(n), lengths.copyOf(n), payloads.toTypedArray())
    }
}

/** A syntax error over the source span [loc] until [endLoc]. */
class ParseException(message: String, val loc: Int, val endLoc: Int) : RuntimeException(message)

/**
 * Base of recursive-descent parsers: a position in [tokens], whose last token is the end of
 * input, and the helpers that read tokens and report errors by source span.
 */
abstract class TokenCursor(protected val source: String, protected val tokens: TokenList) {
    protected var pos = 0

    /** The index of the current token. */
    protected fun peek(): Int = pos

    /** Returns the current token's index and moves on; never past the last token. */
    protected fun advance(): Int {
        val i = pos
        if (pos < tokens.size - 1) pos++
        return i
    }

    protected fun locOf(i: Int): Int = tokens.loc(i)

    protected fun endOf(i: Int): Int = tokens.loc(i) + tokens.length(i)

    protected fun payloadOf(i: Int): Any? = tokens.payload(i)

    protected fun tokenText(i: Int): String = source.substring(locOf(i), endOf(i))

    /** The end of the token before the current one, 0 at the start. */
    protected fun previousEnd(): Int = if (pos == 0) 0 else endOf(pos - 1)

    protected fun fail(loc: Int, endLoc: Int, message: String): Nothing =
        throw ParseException(message, loc, endLoc)

    protected fun failTok(i: Int, message: String): Nothing = fail(locOf(i), endOf(i), message)
}
