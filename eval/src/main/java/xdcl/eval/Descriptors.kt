package xdcl.eval

/** How a descriptor's seed replaces what came before: see the seed window in [foldList]. */
enum class SeedOp { SEED, RESET, RESTRICT }

/** One write to a list container, in contribution order. */
data class ListDescriptor(
    val seed: SeedOp? = null,
    val seedElements: List<EffectiveValue> = emptyList(),
    val prepend: List<EffectiveValue> = emptyList(),
    val append: List<EffectiveValue> = emptyList(),
    val remove: List<EffectiveValue> = emptyList(),
    /** Generated from configuration: its no-op removes are not recorded. */
    val isConfigDescriptor: Boolean = false,
)

/** One write to a map container, in contribution order. */
data class MapDescriptor(
    val seed: SeedOp? = null,
    val seedEntries: List<Pair<EffectiveValue, MapValueContribution>> = emptyList(),
    val put: List<Pair<EffectiveValue, MapValueContribution>> = emptyList(),
    val removeKeys: List<EffectiveValue> = emptyList(),
    /** Generated from configuration: its no-op removes are not recorded. */
    val isConfigDescriptor: Boolean = false,
)

/** What one write puts into a map entry's value cell. */
sealed class MapValueContribution {
    data class Scalar(val value: EffectiveValue) : MapValueContribution()
    data class NestedList(val descriptor: ListDescriptor) : MapValueContribution()
    data class NestedMap(val descriptor: MapDescriptor) : MapValueContribution()
    data class NestedRecord(val type: ResolvedType, val leaves: List<RecordLeaf>) : MapValueContribution()
    data class UnionValue(val branch: String, val inner: MapValueContribution) : MapValueContribution()
}

/** One named field of a [MapValueContribution.NestedRecord]. */
data class RecordLeaf(val name: String, val contribution: MapValueContribution)
