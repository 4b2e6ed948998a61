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
