package xdcl.schema.ast

// The schema syntax tree. Every node spans source offsets [loc] until [endLoc].

/** A parsed schema file: its package, imports and declarations. */
data class SchemaFile(
    val packageDecl: PackageDecl?,
    val imports: List<ImportDecl>,
    val decls: List<TopLevelDecl>,
    val loc: Int,
    val endLoc: Int,
)

data class PackageDecl(val name: QualifiedName, val loc: Int, val endLoc: Int)

data class ImportDecl(val name: QualifiedName, val loc: Int, val endLoc: Int)

data class Identifier(val name: String, val loc: Int, val endLoc: Int)

/** A dotted name such as `com.acme.build`. */
data class QualifiedName(val parts: List<Identifier>, val loc: Int, val endLoc: Int)

/** The text of one `///` line. */
data class DocComment(val text: String, val loc: Int, val endLoc: Int)

/** A template, record, trait, extension or type alias. */
sealed interface TopLevelDecl {
    val docs: List<DocComment>
    val name: Identifier
    val loc: Int
    val endLoc: Int
}

data class TemplateDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val body: BodyBlock,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

data class RecordDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

data class TraitDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

data class ExtensionDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val targetTraits: List<TypeRef>,
    val body: BodyBlock,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

data class TypeAliasDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val type: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

/** A named block of properties inside a template or extension, such as `root { ... }`. */
data class BodyBlock(val name: Identifier, val properties: List<PropertyDecl>, val loc: Int, val endLoc: Int)

data class PropertyDecl(
    val docs: List<DocComment>,
    val name: Identifier,
    val type: TypeExpr,
    val isOptional: Boolean,
    val defaultValue: LiteralValue?,
    val loc: Int,
    val endLoc: Int,
)

/** A type as written. */
sealed interface TypeExpr {
    val loc: Int
    val endLoc: Int
}

enum class PrimitiveKind { Bool, Int, Float, String, Symbol }

data class PrimitiveType(val kind: PrimitiveKind, override val loc: Int, override val endLoc: Int) : TypeExpr

data class TypeRef(val name: QualifiedName, override val loc: Int, override val endLoc: Int) : TypeExpr

data class ListType(val element: TypeExpr, override val loc: Int, override val endLoc: Int) : TypeExpr

data class MapType(val key: TypeExpr, val value: TypeExpr, override val loc: Int, override val endLoc: Int) : TypeExpr

data class UnionType(val branches: List<UnionBranch>, override val loc: Int, override val endLoc: Int) : TypeExpr

/** [base] narrowed by `where` [predicate]; the span starts at `where`, the base's at [baseLoc]. */
data class RefinedType(
    val base: TypeExpr,
    val predicate: Predicate,
    override val loc: Int,
    val baseLoc: Int,
    override val endLoc: Int,
) : TypeExpr

/** One alternative of a union, with its doc comments. */
data class UnionBranch(val docs: List<DocComment>, val type: TypeExpr, val loc: Int, val endLoc: Int)

/** What a refinement constrains: `it` or `length`. */
enum class PredicateSubject { Value, Length }

enum class ComparisonOp { EQ, NEQ, LT, LE, GT, GE }

/** The condition of a `where` clause. */
sealed interface Predicate {
    val loc: Int
    val endLoc: Int
}

data class MatchesPredicate(
    val pattern: StringLiteral,
    val matchesLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

data class SetMembershipPredicate(
    val values: List<LiteralValue>,
    val inLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

data class RangeMembershipPredicate(
    val subject: PredicateSubject,
    val lo: LiteralValue,
    val hi: LiteralValue,
    val inLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

data class ComparisonPredicate(
    val subject: PredicateSubject,
    val op: ComparisonOp,
    val value: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

/** A literal as written. */
sealed interface LiteralValue {
    val loc: Int
    val endLoc: Int
}

data class BoolLiteral(val value: Boolean, override val loc: Int, override val endLoc: Int) : LiteralValue

data class IntLiteral(val value: Long, override val loc: Int, override val endLoc: Int) : LiteralValue

data class FloatLiteral(val value: Double, override val loc: Int, override val endLoc: Int) : LiteralValue

data class StringLiteral(val value: String, override val loc: Int, override val endLoc: Int) : LiteralValue

data class SymbolLiteral(val name: String, override val loc: Int, override val endLoc: Int) : LiteralValue
