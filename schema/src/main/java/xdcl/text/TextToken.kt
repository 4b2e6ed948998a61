package xdcl.text

/** A language-neutral token kind, for highlighting. */
enum class TextTokenKind {
    Identifier, Keyword, PrimitiveType, BoolLiteral, IntLiteral, FloatLiteral,
    StringLiteral, SymbolLiteral, Punctuation, Operator, LineComment, DocComment,
}

/** A highlighted span of source: [length] characters from offset [loc]. */
data class TextToken(val kind: TextTokenKind, val loc: Int, val length: Int)

/**
 * Each `//` comment that is neither a `///` doc comment nor inside a `"..."` string, as a
 * [TextTokenKind.LineComment] up to the end of its line, in source order.
 */
fun scanLineComments(source: String): List<TextToken> {
    val out = mutableListOf<TextToken>()
    var i = 0
    while (i < source.length) {
        when {
            source[i] == '"' -> {
                // Skip the string; an unterminated one ends at its line break.
                i++
                while (i < source.length && source[i] != '"' && source[i] != '\n' && source[i] != '\r') {
                    // Only an escaped quote or backslash can hide a string's end.
                    if (source[i] == '\\' && source.getOrNull(i + 1).let { it == '"' || it == '\\' }) i++
                    i++
                }
                i++
            }
            source.startsWith("//", i) -> {
                val end = lineEnd(source, i)
                if (!source.startsWith("///", i)) out.add(TextToken(TextTokenKind.LineComment, i, end - i))
                i = end
            }
            else -> i++
        }
    }
    return out
}

/** The offset of the line break at or after [from], or the end of [source]. */
internal fun lineEnd(source: String, from: Int): Int =
    source.indexOfAny(charArrayOf('\n', '\r'), from).let { if (it < 0) source.length else it }
