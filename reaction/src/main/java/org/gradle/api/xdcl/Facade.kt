package org.gradle.api.xdcl

/**
 * Implemented by every generated facade. Each facade class also has a public static
 * `from(ConfigurationNode, ProviderFactory)` that builds it.
 */
interface Facade

/** A node of evaluated configuration, handed in by the caller to a facade's `from`. */
interface ConfigurationNode
