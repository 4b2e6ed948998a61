package xdcl.conventions

/** How schema names map to the names of generated Java classes. */
object JavaNames {
    /** The Java class name of schema name [name]: its first character upper-cased. */
    fun javaName(name: String): String = name.replaceFirstChar { it.uppercaseChar() }
}
