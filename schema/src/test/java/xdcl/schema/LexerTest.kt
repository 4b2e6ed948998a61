/*
 * Checks the highlighting kinds from lexTokens and the payloads and kinds from Lexer.tokenize on
 * small sources.
 */
package xdcl.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import xdcl.schema.TokenKind.*

class LexerTest {
    @Test
    fun `lexTokens tags keywords by context and merges comments in source order`() {
        // type after { and record after | are expected as identifiers, and the // inside the
        // string stays part of the string.
        val source = "/// doc\nrecord R { type: string = \"a//b\" } // note\ntype U = a | record"
        assertEquals(listOf(
            "DocComment:/// doc", "Keyword:record", "Identifier:R", "Punctuation:{",
            "Identifier:type", "Punctuation::", "PrimitiveType:string", "Operator:=",
            "StringLiteral:\"a//b\"", "Punctuation:}", "LineComment:// note",
            "Keyword:type", "Identifier:U", "Operator:=", "Identifier:a", "Operator:|", "Identifier:record",
        ), lexTokens(source).map { "${it.kind}:${source.substring(it.loc, it.loc + it.length)}" })
    }

    @Test
    fun `literal payloads, ranges and the colon after a name`() {
        // The Kotlin escapes put a backslash-quote and a backslash-n into the source, which the
        // lexer turns into a quote and a newline.
        val source = "7 -2.5 1e3 \"a\\\"b\\n\" :sym 1..5 a:b"
        val tokens = Lexer.tokenize(source).toList()
        assertEquals(listOf(7L, -2.5, 1000.0, "a\"b\n", "sym"), tokens.take(5).map { it.payload })
        // a:b gives COLON rather than a symbol literal because a name comes before the colon.
        assertEquals(listOf(INT_LIT, DOT_DOT, INT_LIT, IDENT, COLON, IDENT, EOF), tokens.drop(5).map { it.kind })
        assertEquals(Token(EOF, source.length, 0, null), tokens.last())
    }
}
