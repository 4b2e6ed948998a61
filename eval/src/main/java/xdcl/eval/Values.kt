package xdcl.eval

/** A qualified schema name, such as `com.acme.app`. */
data class QName(val parts: List<String>) {
    /** The simple name: the last part. */
    val last: String get() = parts.last()
}

/** A schema type after name resolution. */
data class ResolvedType(val name: QName)

/** A value as evaluated: one data class per schema primitive kind. */
sealed interface EffectiveValue

data class BoolValue(val value: Boolean) : EffectiveValue
data class IntValue(val value: Long) : EffectiveValue
data class FloatValue(val value: Double) : EffectiveValue
data class StringValue(val value: String) : EffectiveValue
data class SymbolValue(val name: String) : EffectiveValue

/** The identity of [v] as a map key; data-class equality is key identity. */
fun valueKey(v: EffectiveValue): Any = v

/** Whether [a] and [b] are the same key. */
fun valueEquals(a: EffectiveValue, b: EffectiveValue): Boolean = valueKey(a) == valueKey(b)

/** Whether [a] and [b] are the same written value. */
fun writtenValueEquals(a: EffectiveValue, b: EffectiveValue): Boolean = a == b

/** Whether two element lists are equal pairwise, in order. */
fun sameElements(a: List<EffectiveValue>, b: List<EffectiveValue>): Boolean =
    a.size == b.size && a.indices.all { writtenValueEquals(a[it], b[it]) }

/** Whether two entry lists have the same keys and contributions, in order. */
fun mapEntriesEqual(
    a: List<Pair<EffectiveValue, MapValueContribution>>,
    b: List<Pair<EffectiveValue, MapValueContribution>>,
): Boolean = a.size == b.size && a.indices.all {
    valueEquals(a[it].first, b[it].first) && a[it].second == b[it].second
}
