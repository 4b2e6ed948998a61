package xdcl.schema

import xdcl.schema.ast.SchemaFile

/** Parses schema [source] into its syntax tree; a syntax error throws [xdcl.text.ParseException] with its span. */
fun parseSchema(source: String): SchemaFile = ParserImpl(source, Lexer.tokenize(source)).parseFile()
