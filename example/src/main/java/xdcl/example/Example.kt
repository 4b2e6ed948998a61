package xdcl.example

import java.io.File

import xdcl.schema.lexTokens
import xdcl.schema.parseSchema
import xdcl.text.ParseException

/** Parses the schema file named by the first argument, then prints its highlighting tokens. */
fun main(args: Array<String>) {
    val source = File(args[0]).readText()
    try {
        for (decl in parseSchema(source).decls) println("${decl::class.simpleName} ${decl.name.name}")
    } catch (e: ParseException) {
        println("syntax error at ${e.loc}..${e.endLoc}: ${e.message}")
    }
    for (token in lexTokens(source)) {
        println("${token.kind} ${source.substring(token.loc, token.loc + token.length)}")
    }
}
