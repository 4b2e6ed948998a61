package xdcl.schema

import xdcl.text.TokenList
import xdcl.text.TokenListBuilder

/**
 * Built once, so each [kind] lookup indexes an array instead of copying the entries. This relies
 * on [add] storing the ordinal.
 */
private val KINDS = TokenKind.entries.toTypedArray()

/** The [TokenKind] of token [i]. */
fun TokenList.kind(i: Int): TokenKind = KINDS[kindOrdinal(i)]

/** Appends a [TokenKind] token (stored by ordinal). */
fun TokenListBuilder.add(kind: TokenKind, loc: Int, length: Int, payload: Any? = null) =
    add(kind.ordinal, loc, length, payload)

/** Materializes the list as object [Token]s. */
fun TokenList.toList(): List<Token> = List(size) { Token(kind(it), loc(it), length(it), payload(it)) }

/** The kinds of schema tokens. */
enum class TokenKind {
    LBRACE, RBRACE, LBRACKET, RBRACKET, COLON, DOT, COMMA, QUESTION,
    EQUALS, PIPE, AMP, EQ_EQ, NOT_EQ, LT, LE, GT, GE, DOT_DOT,
    PACKAGE, IMPORT, TEMPLATE, RECORD, TRAIT, EXTENSION, TYPE, WITH, FOR,
    BOOL_KW, INT_KW, FLOAT_KW, STRING_KW, SYMBOL_KW, TRUE, FALSE,
    IDENT, INT_LIT, FLOAT_LIT, STRING_LIT, SYMBOL_LIT, DOC_COMMENT,
    EOF, INVALID,
}

/** One schema token: [length] characters from offset [loc], with its value or message in [payload]. */
data class Token(val kind: TokenKind, val loc: Int, val length: Int, val payload: Any?)
