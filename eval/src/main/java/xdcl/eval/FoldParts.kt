package xdcl.eval

/** Where a folded list element came from. */
enum class ListFoldOp { PREPEND, SEED, APPEND }

/** A surviving list element and the descriptor that wrote it. */
data class ListElement(val value: EffectiveValue, val originIndex: Int, val op: ListFoldOp)

/** A list element deleted by the remove of descriptor [removerIndex]. */
data class RemovedListElement(val value: EffectiveValue, val originIndex: Int, val removerIndex: Int)

/** A remove of descriptor [descriptorIndex] that found nothing to delete. */
data class NoopRemove(val descriptorIndex: Int, val target: EffectiveValue)

/** A map entry deleted by the removed key of descriptor [removerIndex]. */
data class RemovedMapEntry(val key: EffectiveValue, val originIndex: Int, val removerIndex: Int)

/** A surviving map entry with its folded value cell. */
data class MapFoldEntry(val key: EffectiveValue, val value: MapValueFold)

/** One write of a scalar value cell. */
data class ScalarMention(val value: EffectiveValue, val originIndex: Int, val fromSeed: Boolean)

/** A map entry's folded value cell. */
sealed class MapValueFold {
    /** The latest scalar, with every write of the cell. */
    data class ScalarValue(
        val value: EffectiveValue,
        val originIndex: Int,
        val mentions: List<ScalarMention>,
    ) : MapValueFold()

    /** A nested list folded from [descriptors], written at outer [originIndices]. */
    data class ListValue(
        val fold: ListFoldResult,
        val descriptors: List<ListDescriptor>,
        val originIndices: List<Int>,
    ) : MapValueFold()

    /** A nested map folded from [descriptors], written at outer [originIndices]. */
    data class MapValue(
        val fold: MapFoldResult,
        val descriptors: List<MapDescriptor>,
        val originIndices: List<Int>,
    ) : MapValueFold()

    /** A record whose leaves are folded field by field. */
    data class RecordMerge(
        val type: ResolvedType,
        val leaves: List<Pair<String, MapValueFold>>,
        val originIndex: Int,
    ) : MapValueFold()
}

internal data class Mention(
    val key: EffectiveValue,
    val contribution: MapValueContribution,
    val originIndex: Int,
    val fromSeed: Boolean,
)

internal data class ValueMention(
    val contribution: MapValueContribution,
    val originIndex: Int,
    val fromSeed: Boolean,
)
