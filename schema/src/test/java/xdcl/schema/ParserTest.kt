/*
 * Tests the schema parser through `parseSchema`. One test parses a sample that uses every kind of
 * declaration and checks the syntax tree node by node. The other test feeds malformed snippets and
 * checks each `ParseException` for its message and its start and end offsets. The assertions pick
 * declarations by their index in `file.decls`, so they depend on the order of declarations in the
 * sample.
 */
package xdcl.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.text.ParseException

class ParserTest {
    /**
     * The sample is indented to match the code, and `trimIndent` strips that indentation, so
     * offsets found with `indexOf` on this string match the text the parser reads.
     */
    private val sample = """
        package com.acme.build
        import com.acme.base

        /// Something that can be switched off.
        trait Switchable { enabled: bool = true }
        type Level = string where it in ["low", "high"]
        type Port = int where it in 1..65535
        type Name = string where length in 1..64
        type Inclusion = none | maintain | update
        record Dependency with Switchable {
            coordinates: string
            scope: symbol = :compile
            version: string?   // optional
        }
        template app with Switchable {
            root { name: Name  deps: [Dependency]  props: [string: string] }
        }
        extension extra for Switchable { root { notes: [string] } }
    """.trimIndent()

    @Test
    fun `parseSchema builds the syntax tree of every construct`() {
        val file = parseSchema(sample)
        assertEquals(listOf("com", "acme", "build"), file.packageDecl!!.name.parts.map { it.name })
        assertEquals(listOf("com", "acme", "base"), file.imports.single().name.parts.map { it.name })
        // Template and extension names appear in source order alongside the named types.
        assertEquals(listOf("Switchable", "Level", "Port", "Name", "Inclusion", "Dependency", "app", "extra"),
            file.decls.map { it.name.name })

        val trait = file.decls[0] as TraitDecl
        // The stored doc text has no `///` marker and no leading space.
        assertEquals("Something that can be switched off.", trait.docs.single().text)
        assertEquals("enabled", trait.properties.single().name.name)

        val level = (file.decls[1] as TypeAliasDecl).type as RefinedType
        assertEquals(listOf("low", "high"),
            (level.predicate as SetMembershipPredicate).values.map { (it as StringLiteral).value })
        // The first "where" in the sample belongs to `Level`, so this shows that a refined type's
        // location starts at its `where` keyword.
        assertEquals(sample.indexOf("where"), level.loc)
        val port = ((file.decls[2] as TypeAliasDecl).type as RefinedType).predicate as RangeMembershipPredicate
        // A predicate on `it` has subject `Value`, and its integer bounds are stored as `Long`.
        assertEquals(Triple(PredicateSubject.Value, 1L, 65535L), Triple(port.subject, (port.lo as IntLiteral).value, (port.hi as IntLiteral).value))
        val name = ((file.decls[3] as TypeAliasDecl).type as RefinedType).predicate as RangeMembershipPredicate
        assertEquals(PredicateSubject.Length, name.subject)
        // Bare identifiers in a union become `TypeRef` branches, not symbol literals.
        assertEquals(listOf("none", "maintain", "update"), ((file.decls[4] as TypeAliasDecl).type as UnionType)
            .branches.map { (it.type as TypeRef).name.parts.single().name })

        val record = file.decls[5] as RecordDecl
        assertEquals("Switchable", record.traits.single().name.parts.single().name)
        val (coordinates, scope, version) = record.properties
        // The expected node reuses the actual node's `loc` and `endLoc`, so this comparison
        // effectively tests only the kind.
        assertEquals(PrimitiveType(PrimitiveKind.String, coordinates.type.loc, coordinates.type.endLoc), coordinates.type)
        assertEquals("compile", (scope.defaultValue as SymbolLiteral).name)
        // A `?` suffix marks the property optional without giving it a default value.
        assertEquals(true to null, version.isOptional to version.defaultValue)

        val template = file.decls[6] as TemplateDecl
        assertEquals("root", template.body.name.name)
        // The first property, `name`, is skipped.
        val (_, deps, props) = template.body.properties
        assertEquals("Dependency", ((deps.type as ListType).element as TypeRef).name.parts.single().name)
        assertEquals(PrimitiveKind.String, ((props.type as MapType).value as PrimitiveType).kind)
        val extension = file.decls[7] as ExtensionDecl
        assertEquals("Switchable", extension.targetTraits.single().name.parts.single().name)
    }

    /**
     * Packs the message and both offsets into one `Triple`, so each error case needs a single
     * comparison.
     */
    private fun error(source: String) =
        assertThrows<ParseException> { parseSchema(source) }.let { Triple(it.message, it.loc, it.endLoc) }

    @Test
    fun `syntax errors carry their message and span`() {
        // The input is 10 characters long, so end of input gives a zero-width span at offset 10.
        assertEquals(Triple("unexpected end of input; expected '}'", 10, 10), error("record R {"))
        // "record " takes offsets 0 to 6, so "true" spans 7 to 11 with the end offset exclusive.
        assertEquals(Triple("'true' is a reserved keyword", 7, 11), error("record true {}"))
        // The span 25..27 covers exactly the two characters "[]".
        assertEquals(Triple("empty set is not allowed in 'it in [...]' — no values can satisfy the predicate", 25, 27),
            error("type A = int where it in []"))
        // The '|' sits at offset 16, and a union is rejected inside a record property.
        assertEquals(Triple("unexpected '|'; union types must be declared via 'type' alias", 16, 17),
            error("record R { a: x | y }"))
        // The 513th '[' stands at offset 9 + 512.
        assertEquals(Triple("nesting too deep", 521, 522), error("type A = " + "[".repeat(513) + "int" + "]".repeat(513)))
        // The opening quote is at 23, and the span stops at 27 where the newline begins, so a
        // string literal cannot continue across a line break.
        assertEquals(Triple("unterminated string literal", 23, 27), error("record R { a: string = \"abc\n}"))
    }
}
