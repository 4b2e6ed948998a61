package xdcl.schema

import xdcl.schema.TokenKind.*
import xdcl.text.TextToken
import xdcl.text.TextTokenKind
import xdcl.text.scanLineComments

/**
 * Lexical tokens from [Lexer], in source order, with line comments merged in.
 * Locations are UTF-16 indices into [source].
 */
fun lexTokens(source: String): List<TextToken> {
    val tokens = Lexer.tokenize(source).toList()
    val comments = scanLineComments(source)
    // Sized for every comment plus every token. Dropped tokens leave only unused capacity.
    val out = ArrayList<TextToken>(comments.size + tokens.size)
    var ci = 0
    for (token in tokens) {
        // End-of-input and invalid tokens are dropped. Comments before them are still emitted
        // before the next kept token or by the trailing loop.
        val kind = mapKind(token.kind) ?: continue
        // Interleave any comments that lie before this token, so the output is in
        // source order; the trailing loop flushes comments after the last real token.
        while (ci < comments.size && comments[ci].loc < token.loc) out.add(comments[ci++])
        out.add(TextToken(kind, token.loc, token.length))
    }
    while (ci < comments.size) out.add(comments[ci++])
    return reclassifyContextualKeywords(source, out)
}

// -- Contextual keywords ------------------------------------------------------
//
// The lexer scans keywords unconditionally; where one is used as a plain name it is
// re-tagged here from its local context.

/** Token kinds that can name something; decides a keyword that follows `|`. */
private val NAME_TOKEN_KINDS = setOf(
    TextTokenKind.Identifier, TextTokenKind.Keyword,
    TextTokenKind.PrimitiveType, TextTokenKind.BoolLiteral)

/**
 * Re-tags keywords used as plain names back to [TextTokenKind.Identifier]. Line and doc
 * comments are skipped and never count as the previous token.
 */
private fun reclassifyContextualKeywords(
    source: String, tokens: List<TextToken>,
): List<TextToken> {
    // With no keywords there is nothing to re-tag, so the input list is returned as is.
    if (tokens.none { it.kind == TextTokenKind.Keyword }) return tokens
    // Works on a copy so that re-tagging never changes the caller's list.
    val out = ArrayList(tokens)
    var prev: TextToken? = null
    for (i in out.indices) {
        val tok = out[i]
        if (tok.kind == TextTokenKind.LineComment || tok.kind == TextTokenKind.DocComment) continue
        if (tok.kind == TextTokenKind.Keyword && namesSomething(source, prev, out, i))
            out[i] = tok.copy(kind = TextTokenKind.Identifier)
        // Uses the possibly re-tagged token, so a keyword turned into a name counts as an
        // Identifier for the token after it.
        prev = out[i]
    }
    return out
}

/**
 * Whether the keyword at [i] is used as a name rather than as a keyword: after another
 * keyword or after one of `&` `.` `:` `=` `[`; after `{` when a `{` follows; after `|`
 * unless a name-kind token follows; otherwise when a `:` follows.
 */
private fun namesSomething(
    source: String, prev: TextToken?, tokens: List<TextToken>, i: Int,
): Boolean {
    if (prev != null) {
        if (prev.kind == TextTokenKind.Keyword) return true
        // Only one-character tokens are matched by their text. Longer tokens such as `==` or `..`
        // map to a blank and fall through to the `:` check.
        when (if (prev.length == 1) source[prev.loc] else ' ') {
            '&', '.', ':', '=', '[' -> return true
            '{' -> if (nextIsPunctuation(source, tokens, i, '{')) return true
            '|' -> {
                val nextKind = nextNonLineComment(tokens, i)?.kind
                // End of input after `|` counts as a name.
                return nextKind == null || nextKind !in NAME_TOKEN_KINDS
            }
        }
    }
    // The first real token has no previous token, so only a following `:` can make it a name.
    return nextIsPunctuation(source, tokens, i, ':')
}

/** Whether the next token after [i], skipping line comments, is the single punctuation [c]. */
private fun nextIsPunctuation(
    source: String, tokens: List<TextToken>, i: Int, c: Char,
): Boolean = nextNonLineComment(tokens, i)?.let {
    // The length check keeps a longer token that starts with [c] from matching.
    it.kind == TextTokenKind.Punctuation && it.length == 1 && source[it.loc] == c
} ?: false

/** The next token after [i], skipping line comments. */
private fun nextNonLineComment(tokens: List<TextToken>, i: Int): TextToken? {
    var j = i + 1
    while (j < tokens.size && tokens[j].kind == TextTokenKind.LineComment) j++
    return tokens.getOrNull(j)
}

/** Maps a front-end kind to a text kind, or null for end-of-input and invalid tokens. */
private fun mapKind(kind: TokenKind): TextTokenKind? = when (kind) {
    LBRACE, RBRACE, LBRACKET, RBRACKET, COLON, DOT, COMMA, QUESTION ->
        TextTokenKind.Punctuation
    EQUALS, PIPE, AMP, EQ_EQ, NOT_EQ, LT, LE, GT, GE, DOT_DOT ->
        TextTokenKind.Operator
    PACKAGE, IMPORT, TEMPLATE, RECORD, TRAIT, EXTENSION, TYPE, WITH, FOR ->
        TextTokenKind.Keyword
    BOOL_KW, INT_KW, FLOAT_KW, STRING_KW, SYMBOL_KW -> TextTokenKind.PrimitiveType
    TRUE, FALSE -> TextTokenKind.BoolLiteral
    IDENT -> TextTokenKind.Identifier
    INT_LIT -> TextTokenKind.IntLiteral
    FLOAT_LIT -> TextTokenKind.FloatLiteral
    STRING_LIT -> TextTokenKind.StringLiteral
    SYMBOL_LIT -> TextTokenKind.SymbolLiteral
    DOC_COMMENT -> TextTokenKind.DocComment
    EOF -> null
    INVALID -> null
}
