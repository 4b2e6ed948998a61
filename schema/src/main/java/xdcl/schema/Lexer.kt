/*
 * Scans schema source once, left to right, and picks a branch from the current character:
 * whitespace, comments, names and keywords, numbers, strings, symbol literals or punctuation.
 * Every token passes through a local emit, which stores it in a TokenListBuilder, records its kind
 * for the next decision and moves the cursor to its end. String literals go to lexString, which
 * calls the same emit. The small scanners at the bottom find where a name or a run of digits ends.
 */
package xdcl.schema

import xdcl.schema.TokenKind.*
import xdcl.text.TokenList
import xdcl.text.TokenListBuilder
import xdcl.text.lineEnd

/**
 * Turns schema source into tokens. It never throws: a bad spot becomes an [INVALID] token whose
 * payload is the message, and lexing goes on. The last token is [EOF].
 */
internal object Lexer {
    /**
     * Keywords are matched only against a whole name, so records lexes as an identifier.
     */
    private val KEYWORDS = mapOf(
        "package" to PACKAGE, "import" to IMPORT, "template" to TEMPLATE, "record" to RECORD,
        "trait" to TRAIT, "extension" to EXTENSION, "type" to TYPE, "with" to WITH, "for" to FOR,
        "bool" to BOOL_KW, "int" to INT_KW, "float" to FLOAT_KW, "string" to STRING_KW,
        "symbol" to SYMBOL_KW, "true" to TRUE, "false" to FALSE,
    )

    /** Punctuation and operators, two-character ones first so that they win. */
    private val SYMBOLS = listOf(
        "==" to EQ_EQ, "!=" to NOT_EQ, "<=" to LE, ">=" to GE, ".." to DOT_DOT,
        "{" to LBRACE, "}" to RBRACE, "[" to LBRACKET, "]" to RBRACKET, ":" to COLON, "." to DOT,
        "," to COMMA, "?" to QUESTION, "=" to EQUALS, "<" to LT, ">" to GT, "|" to PIPE, "&" to AMP,
    )

    /**
     * Maps each escape letter after a backslash to the character it stands for; any other letter
     * is an invalid escape.
     */
    private val ESCAPES = mapOf('"' to '"', '\\' to '\\', 'n' to '\n', 't' to '\t', 'r' to '\r')

    fun tokenize(source: String): TokenList {
        val out = TokenListBuilder()
        // prev holds the kind of the last emitted token; whitespace and plain comments leave it
        // unchanged, so in name :b the colon still follows a name.
        var prev: TokenKind? = null
        var i = 0
        fun emit(kind: TokenKind, start: Int, end: Int, payload: Any? = null) {
            out.add(kind, start, end - start, payload)
            prev = kind
            i = end
        }
        while (i < source.length) {
            val c = source[i]
            when {
                c == ' ' || c == '\t' || c == '\r' || c == '\n' -> i++
                source.startsWith("//", i) -> {
                    val end = lineEnd(source, i)
                    // A doc comment keeps its text after the three slashes, trimmed; a plain
                    // comment emits nothing and jumps to the line break, which the whitespace
                    // branch then consumes.
                    if (source.startsWith("///", i)) emit(DOC_COMMENT, i, end, source.substring(i + 3, end).trim())
                    else i = end
                }
                isNameStart(c) -> {
                    val end = nameEnd(source, i)
                    val text = source.substring(i, end)
                    val keyword = KEYWORDS[text]
                    if (keyword != null) emit(keyword, i, end) else emit(IDENT, i, end, text)
                }
                // A minus counts as a sign only when a digit follows it; digitsEnd starts one past
                // i to skip either the sign or the first digit.
                isDigit(source, i) || c == '-' && isDigit(source, i + 1) -> {
                    var end = digitsEnd(source, i + 1)
                    var isFloat = false
                    // A fraction needs a digit after the dot, so in 1..5 the 1 ends before the ..
                    // and stays an integer.
                    if (source.getOrNull(end) == '.' && isDigit(source, end + 1)) {
                        end = digitsEnd(source, end + 1)
                        isFloat = true
                    }
                    if (source.getOrNull(end) == 'e' || source.getOrNull(end) == 'E') {
                        // sign is 1 when + or - follows the exponent letter; if no digits come
                        // after it, the e is left for the next token, so 1e3 gives 1000.0 but 1e
                        // gives 1 and then a name.
                        val sign = if (source.getOrNull(end + 1) == '+' || source.getOrNull(end + 1) == '-') 1 else 0
                        if (isDigit(source, end + 1 + sign)) {
                            end = digitsEnd(source, end + 1 + sign)
                            isFloat = true
                        }
                    }
                    val text = source.substring(i, end)
                    val long = text.toLongOrNull()
                    when {
                        // A literal too large for a Long becomes an INVALID token instead of
                        // throwing.
                        isFloat -> emit(FLOAT_LIT, i, end, text.toDouble())
                        long != null -> emit(INT_LIT, i, end, long)
                        else -> emit(INVALID, i, end, "integer literal out of range")
                    }
                }
                c == '"' -> lexString(source, i, ::emit)
                // After a name or `]` this is the colon of `name: type` or `[K: V]`.
                c == ':' && isNameStart(source.getOrNull(i + 1)) && !(prev == IDENT || prev in KEYWORDS.values || prev == RBRACKET) ->
                    nameEnd(source, i + 1).let { emit(SYMBOL_LIT, i, it, source.substring(i + 1, it)) }
                else -> {
                    val symbol = SYMBOLS.firstOrNull { source.startsWith(it.first, i) }
                    if (symbol != null) emit(symbol.second, i, i + symbol.first.length)
                    else emit(INVALID, i, i + 1, "unexpected character '$c'")
                }
            }
        }
        // EOF is added after the loop, at the end offset with length 0.
        out.add(EOF, source.length, 0)
        return out.build()
    }

    /** A `"..."` literal from [start]: its unescaped text, or an [INVALID] token over it. */
    private fun lexString(source: String, start: Int, emit: (TokenKind, Int, Int, Any?) -> Unit) {
        val text = StringBuilder()
        var error: String? = null
        var i = start + 1
        while (i < source.length && source[i] != '"' && source[i] != '\n' && source[i] != '\r') {
            val c = source[i++]
            if (c != '\\') { text.append(c); continue }
            val next = source.getOrNull(i)
            // A line break or the end of input after `\` leaves the string unterminated.
            if (next == null || next == '\n' || next == '\r') break
            i++
            val escaped = ESCAPES[next]
            if (escaped != null) text.append(escaped)
            else if (error == null) error = "invalid escape sequence '\\$next'"
        }
        when {
            // In an unterminated string the token stops before the line break or at the end of
            // input, so the break is lexed normally.
            source.getOrNull(i) != '"' -> emit(INVALID, start, i, "unterminated string literal")
            // A bad escape still consumes the whole literal through its closing quote, and only
            // the first bad escape is reported.
            error != null -> emit(INVALID, start, i + 1, error)
            else -> emit(STRING_LIT, start, i + 1, text.toString())
        }
    }

    private fun isNameStart(c: Char?): Boolean = c != null && (c.isLetter() || c == '_')

    private fun nameEnd(source: String, from: Int): Int {
        var i = from
        while (i < source.length && (source[i].isLetterOrDigit() || source[i] == '_')) i++
        return i
    }

    /**
     * getOrNull makes any offset past the end read as not a digit.
     */
    private fun isDigit(source: String, i: Int): Boolean = source.getOrNull(i) in '0'..'9'

    private fun digitsEnd(source: String, from: Int): Int {
        var i = from
        while (isDigit(source, i)) i++
        return i
    }
}
