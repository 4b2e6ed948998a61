package xdcl.schema

import xdcl.schema.ast.BodyBlock
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.Identifier
import xdcl.schema.ast.ImportDecl
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.PackageDecl
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionBranch
import xdcl.schema.ast.UnionType
import xdcl.text.TokenCursor
import xdcl.text.TokenList

/**
 * Schema grammar parser (recursive descent).
 * Token-level errors raise via `failTok` / `failExpectedAfter` / `failExpectingClose`, which stamp the offending
 * span. Construct-level errors (e.g. empty `it in []`) raise via `fail(open, close, ...)` to span the whole construct.
 */
internal class ParserImpl(source: String, tokens: TokenList) : TokenCursor(source, tokens) {
    /**
     * Counts open list/map brackets inside nested. It bounds the recursion parseListOrMapType ->
     * parseTypeExpr -> parseAtomType, so deeply bracketed input fails with a located error.
     */
    private var depth = 0

    /** Top-level driver: `package? import* decl* EOF`. */
    fun parseFile(): SchemaFile {
        val pkg = if (at(TokenKind.PACKAGE)) parsePackageDecl() else null
        val imports = mutableListOf<ImportDecl>()
        while (at(TokenKind.IMPORT)) {
            imports.add(parseImportDecl())
        }
        val decls = mutableListOf<TopLevelDecl>()
        // DOC_COMMENT also counts as a declaration start. Docs followed by anything else fail in
        // parseTopLevelDecl.
        while (canStartDecl(peekKind())) {
            decls.add(parseTopLevelDecl())
        }
        if (!at(TokenKind.EOF)) {
            // Only a file with no package, import or declaration reports that a declaration was
            // expected. Any earlier progress makes the leftover token an expected end of input.
            val anythingParsed = pkg != null || imports.isNotEmpty() || decls.isNotEmpty()
            val expected = if (anythingParsed) "end of input" else "a top-level declaration"
            failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected $expected")
        }
        // The file span is always the whole source, independent of where the first token sits.
        return SchemaFile(pkg, imports, decls, 0, source.length)
    }

    // package decl

    private fun parsePackageDecl(): PackageDecl {
        val kw = advance() // 'package'
        val name = parseQualifiedName()
        return PackageDecl(name, locOf(kw), name.endLoc)
    }

    // import decl

    private fun parseImportDecl(): ImportDecl {
        val kw = advance() // 'import'
        val name = parseQualifiedName()
        return ImportDecl(name, locOf(kw), name.endLoc)
    }

    // top-level decls

    private fun parseTopLevelDecl(): TopLevelDecl {
        val docs = collectDocComments()
        return when (peekKind()) {
            TokenKind.TEMPLATE -> parseTemplateDecl(docs)
            TokenKind.RECORD -> parseRecordDecl(docs)
            TokenKind.TRAIT -> parseTraitDecl(docs)
            TokenKind.EXTENSION -> parseExtensionDecl(docs)
            TokenKind.TYPE -> parseTypeAliasDecl(docs)
            else -> failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected a top-level declaration")
        }
    }

    private fun parseTemplateDecl(docs: List<DocComment>): TemplateDecl {
        val kw = advance() // 'template'
        val name = expectIdentifier("expected template name")
        val traits = parseOptionalWithClause()
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after template name")
        advance()
        val body = parseBodyBlock()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val close = advance()
        return TemplateDecl(docs, name, traits, body, locOf(kw), endOf(close))
    }

    private fun parseRecordDecl(docs: List<DocComment>): RecordDecl {
        val kw = advance() // 'record'
        val name = expectIdentifier("expected record name")
        val traits = parseOptionalWithClause()
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after record name")
        advance()
        val properties = parsePropertyList()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val close = advance()
        return RecordDecl(docs, name, traits, properties, locOf(kw), endOf(close))
    }

    private fun parseTraitDecl(docs: List<DocComment>): TraitDecl {
        val kw = advance() // 'trait'
        val name = expectIdentifier("expected trait name")
        val properties: List<PropertyDecl>
        val end: Int
        // The trait body is optional. `trait T` alone ends at its name with no properties.
        if (at(TokenKind.LBRACE)) {
            advance()
            properties = parsePropertyList()
            if (!at(TokenKind.RBRACE)) failExpectingClose("}")
            val close = advance()
            end = endOf(close)
        } else {
            properties = emptyList()
            end = name.endLoc
        }
        return TraitDecl(docs, name, properties, locOf(kw), end)
    }

    private fun parseExtensionDecl(docs: List<DocComment>): ExtensionDecl {
        val kw = advance() // 'extension'
        val name = expectIdentifier("expected extension name")
        val traits = parseOptionalWithClause()
        // Clause order is fixed: name, optional `with` list, required `for` list, then the body.
        if (!at(TokenKind.FOR)) failExpectedAfter("expected 'for' after extension name")
        advance()
        val targetTraits = parseTraitList()
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after extension target")
        advance()
        val body = parseBodyBlock()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val close = advance()
        return ExtensionDecl(docs, name, traits, targetTraits, body, locOf(kw), endOf(close))
    }

    /**
     * `with_clause?` — returns the type-ref list following `with`, or an empty list when absent. The caller is
     * responsible for checking that the trailing token is the block's opening brace; this method does not consume
     * anything beyond the `with` keyword and its trait list.
     */
    private fun parseOptionalWithClause(): List<TypeRef> {
        if (!at(TokenKind.WITH)) return emptyList()
        advance()
        return parseTraitList()
    }

    private fun parseTraitList(): List<TypeRef> {
        val refs = mutableListOf<TypeRef>()
        refs.add(parseTypeRef())
        // At least one reference is required, and further ones are joined by '&', e.g. `A & b.C`.
        while (at(TokenKind.AMP)) {
            advance()
            refs.add(parseTypeRef())
        }
        return refs
    }

    private fun parseTypeAliasDecl(docs: List<DocComment>): TypeAliasDecl {
        val kw = advance() // 'type'
        val name = expectIdentifier("expected type alias name")
        if (!at(TokenKind.EQUALS)) failExpectedAfter("expected '=' after type alias name")
        advance()
        val type = parseAliasRhs()
        return TypeAliasDecl(docs, name, type, locOf(kw), type.endLoc)
    }

    /**
     * TypeAliasDecl. Right-hand side accepts:
     *  - single atom type (with optional `where` refinement)
     *  - union of atom types separated by `|` (no refinement on the union level)
     *  - [ListType] / [MapType] — handled by [parseAtomType]
     * Examples:
     *  - `type Inclusion = none | maintain | update`
     *  - `type Name = string where length in 1..256`
     */
    private fun parseAliasRhs(): TypeExpr {
        // canStartBranch admits DOC_COMMENT, so a documented first branch is allowed right after
        // '='.
        if (!canStartBranch(peekKind())) failExpectedAfter("expected a type after '='")
        val first = parseUnionBranch()
        if (!at(TokenKind.PIPE)) {
            // Single alternative — may optionally carry a refinement. Doc-commented branches always
            // stand on their own as a UnionType even without a `|`, so a leading doc here forces the
            // single-branch refinement check off.
            if (first.docs.isEmpty() && atIdent("where")) {
                return parseRefinement(first.type)
            }
            // Branch with documentation: wrap in a UnionType even if no `|`, so docs survive.
            if (first.docs.isNotEmpty()) {
                return UnionType(listOf(first), first.loc, first.endLoc)
            }
            return first.type
        }
        val branches = mutableListOf(first)
        var unionEnd = first.endLoc
        while (at(TokenKind.PIPE)) {
            val pipe = advance()
            unionEnd = endOf(pipe)
            // A '|' with no branch after it is accepted as trailing, and the union span then ends
            // at that '|'. Example: `type A = x | y |` yields two branches.
            if (!canStartBranchAfterDocs()) break // trailing '|'
            val next = parseUnionBranch()
            branches.add(next)
            unionEnd = next.endLoc
        }
        // Refinements attach to a single alternative only, so a union followed by `where` is
        // rejected at that token.
        if (atIdent("where")) {
            failTok(peek(), "refinement clauses (`where ...`) cannot follow a union type")
        }
        return UnionType(branches, first.loc, unionEnd)
    }

    // Refinement: `where` subject predicate

    /** RefinementClause: `where` followed by a subject (`it` or `length`) and a single predicate on it. */
    private fun parseRefinement(base: TypeExpr): RefinedType {
        val whereTok = advance()
        val (subject, subjectLoc) =
            when {
                // `it` and `length` are plain identifiers matched by text, so they stay usable as
                // names elsewhere.
                atIdent("it") -> advance().let { PredicateSubject.Value to locOf(it) }
                atIdent("length") -> advance().let { PredicateSubject.Length to locOf(it) }
                else -> failExpectedAfter("expected 'it' or 'length' after 'where'")
            }
        val pred: Predicate =
            when {
                atIdent("matches") -> parseMatchesPredicate(subjectLoc, subject)
                atIdent("in") -> parseInPredicate(subjectLoc, subject)
                isComparisonOp(peekKind()) -> parseComparisonPredicate(subjectLoc, subject)
                else -> failExpectedAfter("expected 'matches', 'in', or a comparison operator after subject")
            }
        // The span starts at `where`, and base.loc is passed separately for the base type.
        return RefinedType(base, pred, locOf(whereTok), base.loc, pred.endLoc)
    }

    private fun parseMatchesPredicate(
        itStartLoc: Int,
        subject: PredicateSubject,
    ): MatchesPredicate {
        // Checked before advancing, so the error lands on the 'matches' token.
        if (subject != PredicateSubject.Value) {
            failTok(peek(), "'matches' requires 'it' as subject (got 'length')")
        }
        val matchesTok = advance()
        if (!at(TokenKind.STRING_LIT)) failExpectedAfter("expected a string literal after 'matches'")
        val patTok = advance()
        val pattern = StringLiteral(payloadOf(patTok) as String, locOf(patTok), endOf(patTok))
        return MatchesPredicate(pattern, locOf(matchesTok), itStartLoc, endOf(patTok))
    }

    private fun parseInPredicate(
        itStartLoc: Int,
        subject: PredicateSubject,
    ): Predicate {
        val inTok = advance()
        return when {
            at(TokenKind.LBRACKET) -> {
                // Sets apply to the value only, while ranges accept either subject.
                if (subject == PredicateSubject.Length) {
                    failTok(peek(), "set membership is not supported on 'length' (use a range like `1..5`)")
                }
                parseSetMembership(itStartLoc, locOf(inTok))
            }
            canStartLiteralValue() -> parseRangeMembership(itStartLoc, subject, locOf(inTok))
            else -> failExpectedAfter("expected '[' (set) or a literal (range bound) after 'in'")
        }
    }

    private fun parseSetMembership(
        itStartLoc: Int,
        inLoc: Int,
    ): SetMembershipPredicate {
        val open = advance() // '['
        val values = mutableListOf<LiteralValue>()
        if (!at(TokenKind.RBRACKET)) {
            values.add(parseLiteral())
            while (at(TokenKind.COMMA)) {
                advance()
                // Trailing comma allowed: `[a, b,]` gives two values.
                if (at(TokenKind.RBRACKET)) break // trailing comma
                values.add(parseLiteral())
            }
        }
        if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
        val close = advance()
        // This runs after ']' is consumed, so the error spans the whole `[` ... `]`. `[]` parses
        // cleanly and is rejected here, while `[,]` already fails in parseLiteral on the comma.
        if (values.isEmpty()) {
            fail(locOf(open), endOf(close), "empty set is not allowed in 'it in [...]' — no values can satisfy the predicate")
        }
        return SetMembershipPredicate(values, inLoc, itStartLoc, endOf(close))
    }

    private fun parseRangeMembership(
        itStartLoc: Int,
        subject: PredicateSubject,
        inLoc: Int,
    ): RangeMembershipPredicate {
        val lo = parseLiteral()
        if (!at(TokenKind.DOT_DOT)) failExpectedAfter("expected '..' after range lower bound")
        advance()
        if (!canStartLiteralValue()) failExpectedAfter("expected a literal as range upper bound after '..'")
        val hi = parseLiteral()
        // Bounds are kept as parsed literals, and their order and kinds are not compared here.
        return RangeMembershipPredicate(subject, lo, hi, inLoc, itStartLoc, hi.endLoc)
    }

    private fun parseComparisonPredicate(
        itStartLoc: Int,
        subject: PredicateSubject,
    ): ComparisonPredicate {
        val opTok = advance()
        val op =
            when (kindOf(opTok)) {
                TokenKind.EQ_EQ -> ComparisonOp.EQ
                TokenKind.NOT_EQ -> ComparisonOp.NEQ
                TokenKind.LT -> ComparisonOp.LT
                TokenKind.LE -> ComparisonOp.LE
                TokenKind.GT -> ComparisonOp.GT
                TokenKind.GE -> ComparisonOp.GE
                else -> error("unreachable — caller verified isComparisonOp")
            }
        if (!canStartLiteralValue()) failExpectedAfter("expected a literal after comparison operator")
        val value = parseLiteral()
        return ComparisonPredicate(subject, op, value, itStartLoc, value.endLoc)
    }

    /** Token kinds that are comparison operators in a `where` predicate. */
    private fun isComparisonOp(kind: TokenKind): Boolean = when (kind) {
        TokenKind.EQ_EQ,
        TokenKind.NOT_EQ,
        TokenKind.LT,
        TokenKind.LE,
        TokenKind.GT,
        TokenKind.GE,
        -> true
        else -> false
    }

    /** Lookahead: can the current token start a literal value? */
    private fun canStartLiteralValue(): Boolean = when (peekKind()) {
        TokenKind.TRUE,
        TokenKind.FALSE,
        TokenKind.INT_LIT,
        TokenKind.FLOAT_LIT,
        TokenKind.STRING_LIT,
        TokenKind.SYMBOL_LIT,
        -> true
        else -> false
    }

    /** Lookahead: is the cursor sitting on an identifier token with the given text? */
    private fun atIdent(name: String): Boolean {
        val t = peek()
        // Keyword tokens never match, since only IDENT kinds are compared by payload text.
        return kindOf(t) == TokenKind.IDENT && payloadOf(t) == name
    }

    // union branch + type refs + doc-comments

    /** UnionBranch: `(doc_comment NL)* atom_type` — doc-comments precede the branch's type, one per line. */
    private fun parseUnionBranch(): UnionBranch {
        val docs = collectDocComments()
        val type = parseAtomType()
        // A documented branch's span starts at its first doc-comment, so union spans include
        // branch docs.
        val branchLoc = docs.firstOrNull()?.loc ?: type.loc
        return UnionBranch(docs, type, branchLoc, type.endLoc)
    }

    /** Tokens that may start a union branch, including a leading doc-comment. */
    private fun canStartBranch(kind: TokenKind): Boolean = when (kind) {
        TokenKind.BOOL_KW,
        TokenKind.INT_KW,
        TokenKind.FLOAT_KW,
        TokenKind.STRING_KW,
        TokenKind.SYMBOL_KW,
        TokenKind.LBRACKET,
        TokenKind.IDENT,
        TokenKind.DOC_COMMENT,
        -> true
        else -> isContextualKeyword(kind)
    }

    /** Tokens that may start a branch's type once any doc-comments have been consumed. */
    private fun canStartBranchType(kind: TokenKind): Boolean = when (kind) {
        TokenKind.BOOL_KW,
        TokenKind.INT_KW,
        TokenKind.FLOAT_KW,
        TokenKind.STRING_KW,
        TokenKind.SYMBOL_KW,
        TokenKind.LBRACKET,
        TokenKind.IDENT,
        -> true
        else -> isContextualKeyword(kind)
    }

    /**
     * Look past any DOC_COMMENT tokens from `pos` and ask whether a branch type follows. A contextual keyword
     * followed by a name token starts a new declaration rather than a branch.
     */
    private fun canStartBranchAfterDocs(): Boolean {
        // Scans ahead without moving pos, so when no branch follows a trailing '|', any
        // doc-comments stay unconsumed and are picked up by the next top-level declaration.
        var i = pos
        while (i < tokens.size && kindOf(i) == TokenKind.DOC_COMMENT) i++
        if (i >= tokens.size) return false
        val kind = kindOf(i)
        // A contextual keyword followed by a name, such as `record Foo`, starts the next
        // declaration and ends the union. Followed by anything else, such as another '|', it is a
        // type reference named by that keyword.
        if (isContextualKeyword(kind)) {
            return i + 1 >= tokens.size || !isNameToken(kindOf(i + 1))
        }
        return canStartBranchType(kind)
    }

    /** Greedy run of `DOC_COMMENT` tokens, each turned into a [DocComment] with its payload and source span. */
    private fun collectDocComments(): List<DocComment> {
        if (!at(TokenKind.DOC_COMMENT)) return emptyList()
        val docs = mutableListOf<DocComment>()
        while (at(TokenKind.DOC_COMMENT)) {
            val t = advance()
            docs.add(DocComment(payloadOf(t) as String, locOf(t), endOf(t)))
        }
        return docs
    }

    /** TypeRef: `qualified_name`. Trait references in `with`/`for` clauses and named types both use this shape. */
    private fun parseTypeRef(): TypeRef {
        val name = parseQualifiedName()
        return TypeRef(name, name.loc, name.endLoc)
    }

    private fun parseQualifiedName(): QualifiedName {
        val first = expectIdentifier("expected identifier")
        val parts = mutableListOf(first)
        var lastEnd = first.endLoc
        while (at(TokenKind.DOT)) {
            advance()
            val next = expectIdentifier("expected identifier after '.'")
            parts.add(next)
            lastEnd = next.endLoc
        }
        return QualifiedName(parts, first.loc, lastEnd)
    }

    // body_block + property list

    private fun parseBodyBlock(): BodyBlock {
        // The body block carries its own name before its braces, e.g. `template T { root { ... }
        // }`.
        val rootName = expectIdentifier("expected body block name")
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after body block name")
        advance()
        val properties = parsePropertyList()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val close = advance()
        return BodyBlock(rootName, properties, rootName.loc, endOf(close))
    }

    /** Greedy sequence of `property_decl`s. Stops when the next token cannot start one — caller checks for `}`. */
    private fun parsePropertyList(): List<PropertyDecl> {
        val properties = mutableListOf<PropertyDecl>()
        while (canStartProperty()) {
            properties.add(parsePropertyDecl())
        }
        return properties
    }

    /** Tokens that may start a property: an identifier, a `DOC_COMMENT` line, or a contextual keyword followed by `:`. */
    private fun canStartProperty(): Boolean = when (val kind = peekKind()) {
        TokenKind.IDENT, TokenKind.DOC_COMMENT -> true
        else -> isContextualKeyword(kind) && tokens.kind(pos + 1) == TokenKind.COLON
    }

    private fun parsePropertyDecl(): PropertyDecl {
        val docs = collectDocComments()
        val name = expectIdentifier("expected property name")
        if (!at(TokenKind.COLON)) {
            failExpectedAfter("expected ':' after property name '${name.name}'")
        }
        advance()
        val type = parseTypeExpr()
        var typeEnd = type.endLoc
        // Order is type, then '?', then '= default', and the span grows to cover whichever comes
        // last.
        val isOptional = at(TokenKind.QUESTION)
        if (isOptional) {
            val q = advance()
            typeEnd = endOf(q)
        }
        val defaultValue: LiteralValue?
        if (at(TokenKind.EQUALS)) {
            // '?' and a default exclude each other. The error points at '=' before it is consumed.
            if (isOptional) failTok(peek(), "optional property '${name.name}' cannot have a default value")
            advance()
            val lit = parseLiteral()
            defaultValue = lit
            typeEnd = lit.endLoc
        } else {
            defaultValue = null
        }
        // The span starts at the name, not at any leading doc-comments.
        return PropertyDecl(docs, name, type, isOptional, defaultValue, name.loc, typeEnd)
    }

    // type expressions

    /**
     * TypeExpression outside an alias RHS: a single atom from [parseAtomType]. A following `|` is rejected here —
     * unions are accepted only at the `type` alias RHS.
     */
    private fun parseTypeExpr(): TypeExpr {
        val type = parseAtomType()
        if (at(TokenKind.PIPE)) {
            // Elsewhere a '|' after a type stops here with a dedicated message.
            failTok(peek(), "unexpected '|'; union types must be declared via 'type' alias")
        }
        return type
    }

    private fun parseAtomType(): TypeExpr {
        val tok = peek()
        val kind = kindOf(tok)
        return when (kind) {
            TokenKind.BOOL_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.Bool, locOf(tok), endOf(tok))
            }
            TokenKind.INT_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.Int, locOf(tok), endOf(tok))
            }
            TokenKind.FLOAT_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.Float, locOf(tok), endOf(tok))
            }
            TokenKind.STRING_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.String, locOf(tok), endOf(tok))
            }
            TokenKind.SYMBOL_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.Symbol, locOf(tok), endOf(tok))
            }
            TokenKind.LBRACKET -> {
                parseListOrMapType()
            }
            TokenKind.IDENT -> {
                parseTypeRef()
            }
            else -> {
                // Contextual keywords (template, record, package, ...) lex as their own keyword kinds but
                // must still be usable as user-defined type-ref names. Reserved keywords (`true`, `false`,
                // ...) cannot.
                if (isContextualKeyword(kind)) parseTypeRef() else failTok(tok, "expected a type, got '${tokenDisplay(tok)}'")
            }
        }
    }

    private fun parseListOrMapType(): TypeExpr {
        val open = advance() // '['
        // Depth-limit errors point at this '[' token.
        return nested(open) {
            // `[]` is rejected before recursing.
            if (at(TokenKind.RBRACKET)) failTok(peek(), "expected a type before ']'")
            val first = parseTypeExpr()
            // A ':' after the first type makes a map `[K: V]`, otherwise a list `[T]`. Both sides
            // go through parseTypeExpr, so a '|' inside brackets is rejected.
            if (at(TokenKind.COLON)) {
                advance()
                val value = parseTypeExpr()
                if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
                val close = advance()
                MapType(first, value, locOf(open), endOf(close))
            } else {
                if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
                val close = advance()
                ListType(first, locOf(open), endOf(close))
            }
        }
    }

    // literal values

    private fun parseLiteral(): LiteralValue {
        val tok = peek()
        return when (kindOf(tok)) {
            TokenKind.TRUE -> {
                advance()
                BoolLiteral(true, locOf(tok), endOf(tok))
            }
            TokenKind.FALSE -> {
                advance()
                BoolLiteral(false, locOf(tok), endOf(tok))
            }
            TokenKind.INT_LIT -> {
                advance()
                // INT_LIT payloads are cast to Long and FLOAT_LIT payloads to Double. Any other
                // payload type throws ClassCastException.
                IntLiteral(payloadOf(tok) as Long, locOf(tok), endOf(tok))
            }
            TokenKind.FLOAT_LIT -> {
                advance()
                FloatLiteral(payloadOf(tok) as Double, locOf(tok), endOf(tok))
            }
            TokenKind.STRING_LIT -> {
                advance()
                StringLiteral(payloadOf(tok) as String, locOf(tok), endOf(tok))
            }
            TokenKind.SYMBOL_LIT -> {
                advance()
                SymbolLiteral(payloadOf(tok) as String, locOf(tok), endOf(tok))
            }
            // A lone ':' here gets a symbol-specific message instead of the generic one.
            TokenKind.COLON -> {
                failTok(tok, "expected symbol name after ':'")
            }
            TokenKind.INVALID -> {
                // The INVALID token's payload is the lexer's message and is reported unchanged.
                failTok(tok, payloadOf(tok) as String)
            }
            else -> {
                failTok(tok, "expected a literal, got '${tokenDisplay(tok)}'")
            }
        }
    }

    /** Runs [body] one nesting level deeper, failing at [open] once the depth limit is exceeded. */
    private inline fun <T> nested(
        open: Int,
        body: () -> T,
    ): T {
        // Depth rises before the check, so with MAX_NESTING_DEPTH at 512 the 513th nested '['
        // fails. The finally restores depth whether body returns or the failure propagates.
        depth++
        if (depth > MAX_NESTING_DEPTH) failTok(open, "nesting too deep")
        try {
            return body()
        } finally {
            depth--
        }
    }

    // token helpers

    private fun peekKind(): TokenKind = tokens.kind(pos)

    private fun at(kind: TokenKind): Boolean = tokens.kindOrdinal(pos) == kind.ordinal

    private fun kindOf(i: Int): TokenKind = tokens.kind(i)

    /** Reports [message] at the current token, or just after the previous token when at end of input. */
    private fun failExpectedAfter(message: String): Nothing {
        // At EOF the error is zero-width just after the previous token rather than on the EOF
        // token itself.
        if (at(TokenKind.EOF)) {
            val loc = previousEnd()
            fail(loc, loc, message)
        }
        failTok(peek(), message)
    }

    /** Reports a missing closing delimiter at the current token. */
    private fun failExpectingClose(closer: String): Nothing {
        val t = peek()
        // An unclosed construct at end of input is reported zero-width at the EOF token.
        if (kindOf(t) == TokenKind.EOF) {
            fail(locOf(t), locOf(t), "unexpected end of input; expected '$closer'")
        }
        failTok(t, "expected '$closer'")
    }

    /** Consumes an identifier; contextual keywords are accepted as names, reserved keywords are rejected. */
    private fun expectIdentifier(message: String): Identifier {
        val t = peek()
        val kind = kindOf(t)
        if (kind == TokenKind.IDENT) {
            advance()
            return Identifier(payloadOf(t) as String, locOf(t), endOf(t))
        }
        if (isContextualKeyword(kind)) {
            advance()
            // Keyword tokens supply their source text as the name, whereas IDENT uses its payload.
            return Identifier(tokenText(t), locOf(t), endOf(t))
        }
        if (isReservedKeyword(kind)) {
            failTok(t, "'${tokenText(t)}' is a reserved keyword")
        }
        failTok(t, message)
    }

    /** Token text for error messages; EOF is shown as "end of input". */
    private fun tokenDisplay(i: Int): String = when (kindOf(i)) {
        TokenKind.EOF -> "end of input"
        else -> tokenText(i)
    }

    /**
     * DOC_COMMENT is included so that docs before a declaration keep the parseFile loop going.
     */
    private fun canStartDecl(kind: TokenKind): Boolean = when (kind) {
        TokenKind.TEMPLATE,
        TokenKind.RECORD,
        TokenKind.TRAIT,
        TokenKind.EXTENSION,
        TokenKind.TYPE,
        TokenKind.DOC_COMMENT,
        -> true
        else -> false
    }

    /** Keywords that may still be used as names. */
    private fun isContextualKeyword(kind: TokenKind): Boolean = when (kind) {
        TokenKind.TEMPLATE,
        TokenKind.RECORD,
        TokenKind.TRAIT,
        TokenKind.EXTENSION,
        TokenKind.TYPE,
        TokenKind.PACKAGE,
        TokenKind.IMPORT,
        TokenKind.WITH,
        TokenKind.FOR,
        -> true
        else -> false
    }

    /** Keywords that can never be used as names. */
    private fun isReservedKeyword(kind: TokenKind): Boolean = when (kind) {
        TokenKind.TRUE,
        TokenKind.FALSE,
        TokenKind.BOOL_KW,
        TokenKind.INT_KW,
        TokenKind.FLOAT_KW,
        TokenKind.STRING_KW,
        TokenKind.SYMBOL_KW,
        -> true
        else -> false
    }

    /**
     * Reserved keywords count here too, so `record int` is still taken as a declaration start and
     * then fails at the name with the reserved-keyword message.
     */
    private fun isNameToken(kind: TokenKind): Boolean =
        kind == TokenKind.IDENT || isContextualKeyword(kind) || isReservedKeyword(kind)

    private companion object {
        const val MAX_NESTING_DEPTH = 512
    }
}
