package xdcl.eval

/**
 * The container-fold engine. Takes a container view's ordered contribution list and
 * produces its folded value. List and map are separate instances of one pipeline; they
 * diverge only at the fold rule.
 */

/** foldList origin predicate: list order decides; `reaches(remover, origin)` iff the origin
 *  is strictly earlier. */
val indexOrderReaches: (removerIndex: Int, originIndex: Int) -> Boolean =
    { r, o -> o < r }

/**
 * Translates a nested fold's local indices to outer origin indices before asking the outer
 * predicate. With originIndices [2, 5, 7], local (2, 0) becomes outer(7, 2). When the nested fold
 * never consults reaches, plain index order is returned instead.
 */
fun projectReaches(
    outer: (Int, Int) -> Boolean,
    originIndices: List<Int>,
    needed: Boolean
): (Int, Int) -> Boolean =
    if (!needed) indexOrderReaches
    else { remover, origin -> outer(originIndices[remover], originIndices[origin]) }

fun hasRemoves(descs: List<ListDescriptor>): Boolean = descs.any { it.remove.isNotEmpty() }

fun hasRemoveKeys(descs: List<MapDescriptor>): Boolean = descs.any { it.removeKeys.isNotEmpty() }

fun consultsReaches(descriptors: List<ListDescriptor>): Boolean = hasRemoves(descriptors)

/**
 * Unlike the list check, this recurses into seed and put values, because nested folds inside a
 * value cell pass reaches on through projectReaches.
 */
fun consultsReachesMap(descriptors: List<MapDescriptor>): Boolean = descriptors.any { d ->
    d.removeKeys.isNotEmpty() ||
        d.seedEntries.any { consultsReachesInValue(it.second) } ||
        d.put.any { consultsReachesInValue(it.second) }
}

private fun consultsReachesInValue(c: MapValueContribution): Boolean = when (c) {
    is MapValueContribution.Scalar -> false
    is MapValueContribution.NestedList -> c.descriptor.remove.isNotEmpty()
    is MapValueContribution.NestedMap -> consultsReachesMap(listOf(c.descriptor))
    is MapValueContribution.NestedRecord -> c.leaves.any { consultsReachesInValue(it.contribution) }
    is MapValueContribution.UnionValue -> consultsReachesInValue(c.inner)
}

fun foldList(
    descriptors: List<ListDescriptor>,
    reaches: (removerIndex: Int, originIndex: Int) -> Boolean = indexOrderReaches
): ListFoldResult {
    if (descriptors.isEmpty()) return ListFoldResult.EMPTY

    // Seed window. A SEED contributes nothing to position; the latest RESET bounds the window
    // from below and the first RESTRICT from above. Two RESTRICTs carrying different elements
    // yield RESTRICT_COLLISION.
    var windowLow = 0
    var windowHigh = descriptors.lastIndex
    var sawReset = false
    var sawRestrict = false
    var restrictCollision = false
    for (i in descriptors.indices) {
        when (descriptors[i].seed) {
            null, SeedOp.SEED -> { /* contributes nothing */ }
            SeedOp.RESET -> { windowLow = i; sawReset = true }
            SeedOp.RESTRICT -> {
                // Every later RESTRICT is compared with the first one, whose index stays in
                // windowHigh.
                if (!sawRestrict) { windowHigh = i; sawRestrict = true }
                else if (!sameElements(descriptors[windowHigh].seedElements, descriptors[i].seedElements))
                    restrictCollision = true
            }
        }
    }
    if (restrictCollision) return ListFoldResult.RESTRICT_COLLISION
    // A RESET after the first RESTRICT leaves an empty window, so the whole fold is poisoned.
    if (sawReset && sawRestrict && windowLow > windowHigh) return ListFoldResult.POISONED

    // The seed write the active window adopts its initial elements from: the latest seed op
    // within it.
    var seedIndex = -1
    // The adopted seed op may be a SEED, RESET or RESTRICT. When there is none, seedIndex stays -1
    // and the seed is empty.
    for (i in windowLow..windowHigh) if (descriptors[i].seed != null) seedIndex = i
    val seed = if (seedIndex >= 0) descriptors[seedIndex].seedElements else emptyList()

    // Prepends (newest write first), the seed, then appends.
    val prependElems = mutableListOf<ListElement>().apply {
        // Walking newest-first puts later prepends in front, while each descriptor's own values
        // keep their order.
        for (i in windowHigh downTo windowLow) {
            for (v in descriptors[i].prepend) {
                add(ListElement(v, i, ListFoldOp.PREPEND))
            }
        }
    }
    val seedElems = seed.map { ListElement(it, seedIndex, ListFoldOp.SEED) }
    val appendElems = mutableListOf<ListElement>().apply {
        for (i in windowLow..windowHigh) {
            for (v in descriptors[i].append) {
                add(ListElement(v, i, ListFoldOp.APPEND))
            }
        }
    }
    val live = ArrayList<ListElement>().apply {
        addAll(prependElems); addAll(seedElems); addAll(appendElems)
    }

    // Apply removes in descriptor order. A remove deletes every reaching live element equal to
    // its target; none found is recorded as a no-op unless the descriptor is config-generated.
    val removed = mutableListOf<RemovedListElement>()
    val noop = mutableListOf<NoopRemove>()
    // withIndex runs before the filter, so idx is the descriptor's real index. Removes outside the
    // window are ignored.
    for ((idx, d) in descriptors.withIndex().filterIndexed { i, _ -> i in windowLow..windowHigh }) {
        for (target in d.remove) {
            // Every matching element is collected before any deletion, so duplicates are all
            // removed. Under index order a descriptor never removes its own prepends or appends.
            val hits = live.filter { reaches(idx, it.originIndex) && writtenValueEquals(it.value, target) }
            if (hits.isEmpty()) {
                if (!d.isConfigDescriptor) noop.add(NoopRemove(idx, target))
            } else {
                for (hit in hits) {
                    live.remove(hit)
                    removed.add(RemovedListElement(hit.value, hit.originIndex, idx))
                }
            }
        }
    }

    return ListFoldResult(
        poisoned = false, elements = live, removed = removed, noopRemoves = noop,
        windowLow = windowLow, windowHigh = windowHigh)
}

fun foldMap(
    descriptors: List<MapDescriptor>,
    reaches: (removerIndex: Int, originIndex: Int) -> Boolean = indexOrderReaches
): MapFoldResult {
    if (descriptors.isEmpty()) return MapFoldResult.EMPTY

    // Seed window, determined as in foldList.
    var windowLow = 0
    var windowHigh = descriptors.lastIndex
    var sawReset = false
    var sawRestrict = false
    var restrictCollision = false
    for (i in descriptors.indices) {
        when (descriptors[i].seed) {
            null, SeedOp.SEED -> { /* contributes nothing */ }
            SeedOp.RESET -> { windowLow = i; sawReset = true }
            SeedOp.RESTRICT -> {
                if (!sawRestrict) { windowHigh = i; sawRestrict = true }
                else if (!mapEntriesEqual(descriptors[windowHigh].seedEntries, descriptors[i].seedEntries))
                    restrictCollision = true
            }
        }
    }
    if (restrictCollision) return MapFoldResult.RESTRICT_COLLISION
    if (sawReset && sawRestrict && windowLow > windowHigh) return MapFoldResult.POISONED

    // The latest seed op within the window supplies the seed entries.
    var seedIndex = -1
    for (i in windowLow..windowHigh) if (descriptors[i].seed != null) seedIndex = i

    // Mentions over the active window: the seed write's entries plus all put writes.
    val mentions = mutableListOf<Mention>()
    for (i in windowLow..windowHigh) {
        if (i == seedIndex) {
            for ((k, v) in descriptors[i].seedEntries) {
                mentions.add(Mention(k, v, i, fromSeed = true))
            }
        }
        for ((k, v) in descriptors[i].put) mentions.add(Mention(k, v, i, fromSeed = false))
    }
    // First-seen order of each distinct key; one key yields at most one surviving entry.
    val firstSeen = LinkedHashMap<Any, EffectiveValue>()
    // Key order is fixed from all mentions before removes. A key that is removed and put again
    // keeps its first position.
    for (m in mentions) firstSeen.getOrPut(valueKey(m.key)) { m.key }

    // Apply removed keys in descriptor order. A removed key deletes every reaching mention with
    // an equal key; none found is recorded as a no-op unless the descriptor is config-generated.
    val removedSidecar = mutableListOf<RemovedMapEntry>()
    val noop = mutableListOf<NoopRemove>()
    val surviving = mentions.toMutableList()
    for ((idx, d) in descriptors.withIndex().filterIndexed { i, _ -> i in windowLow..windowHigh }) {
        for (target in d.removeKeys) {
            val hits = surviving.filter { reaches(idx, it.originIndex) && valueEquals(it.key, target) }
            if (hits.isEmpty()) {
                if (!d.isConfigDescriptor) noop.add(NoopRemove(idx, target))
            } else {
                for (hit in hits) {
                    surviving.remove(hit)
                    removedSidecar.add(RemovedMapEntry(hit.key, hit.originIndex, idx))
                }
            }
        }
    }

    // Bucket surviving mentions by key identity; entry order follows first-seen key order.
    val byKey = LinkedHashMap<Any, MutableList<Mention>>()
    for (m in surviving) byKey.getOrPut(valueKey(m.key)) { mutableListOf() }.add(m)

    val entries = mutableListOf<MapFoldEntry>()
    for ((keyId, keyValue) in firstSeen) {
        // A key whose every mention was removed yields no entry.
        val list = byKey[keyId] ?: continue
        entries.add(MapFoldEntry(keyValue, foldValueCell(list, reaches)))
    }

    return MapFoldResult(
        poisoned = false, entries = entries, removed = removedSidecar, noopRemoves = noop,
        windowLow = windowLow, windowHigh = windowHigh)
}

/** Fold one map entry's value cell. The latest writer decides the cell's shape; scalars take
 *  the latest value, nested contributions are folded together. */
private fun foldValueCell(mentions: List<Mention>, reaches: (Int, Int) -> Boolean): MapValueFold =
    foldContributions(mentions.map { ValueMention(it.contribution, it.originIndex, it.fromSeed) }, reaches)

private fun foldContributions(
    mentions: List<ValueMention>, reaches: (Int, Int) -> Boolean
): MapValueFold {
    // The caller must pass at least one mention, or this throws. Map buckets and record leaf lists
    // are never empty. Searching newest-first makes the last of tied mentions win, so a put beats
    // a seed entry of the same descriptor.
    val highest = mentions.asReversed().maxByOrNull { it.originIndex }!!
    // Every mention must carry the same contribution kind as the latest one, or the casts below
    // throw ClassCastException.
    return when (val c = highest.contribution) {
        is MapValueContribution.Scalar -> MapValueFold.ScalarValue(
            c.value, highest.originIndex,
            mentions.map { ScalarMention((it.contribution as MapValueContribution.Scalar).value,
                                         it.originIndex, it.fromSeed) })
        is MapValueContribution.UnionValue -> {
            // Fold the inner contributions on the latest writer's branch.
            val branch = c.branch
            // Mentions on other branches are dropped, including earlier writes.
            val onBranch = mentions.filter {
                (it.contribution as MapValueContribution.UnionValue).branch == branch
            }
            foldContributions(onBranch.map { ValueMention(
                (it.contribution as MapValueContribution.UnionValue).inner,
                it.originIndex, it.fromSeed) }, reaches)
        }
        is MapValueContribution.NestedList -> {
            // Sorting by origin makes the nested fold's index order agree with the outer order.
            // This is what projectReaches relies on.
            val sorted = mentions.sortedBy { it.originIndex }
            val descs = sorted.map { (it.contribution as MapValueContribution.NestedList).descriptor }
            val originIndices = sorted.map { it.originIndex }
            // foldList consults reaches only for removes. Nested maps instead need
            // consultsReachesMap, because their values may hold further folds.
            val nestedReaches = projectReaches(reaches, originIndices, hasRemoves(descs))
            MapValueFold.ListValue(foldList(descs, nestedReaches), descs, originIndices)
        }
        is MapValueContribution.NestedMap -> {
            val sorted = mentions.sortedBy { it.originIndex }
            val descs = sorted.map { (it.contribution as MapValueContribution.NestedMap).descriptor }
            val originIndices = sorted.map { it.originIndex }
            val nestedReaches = projectReaches(reaches, originIndices, consultsReachesMap(descs))
            MapValueFold.MapValue(foldMap(descs, nestedReaches), descs, originIndices)
        }
        is MapValueContribution.NestedRecord -> foldRecordValue(c.type, mentions, reaches)
    }
}

private fun foldRecordValue(
    type: ResolvedType, mentions: List<ValueMention>, reaches: (Int, Int) -> Boolean
): MapValueFold.RecordMerge {
    val leafNames = mentions.flatMap { m -> (m.contribution as MapValueContribution.NestedRecord)
        .leaves.map { it.name } }.distinct()
    val leaves = leafNames.map { name ->
        val leafMentions = mentions.mapNotNull { m ->
            val leaf = (m.contribution as MapValueContribution.NestedRecord)
                .leaves.lastOrNull { it.name == name }
            leaf?.let { ValueMention(it.contribution, m.originIndex, m.fromSeed) }
        }
        name to foldContributions(leafMentions, reaches)
    }
    // The merged record is attributed to its latest writer.
    return MapValueFold.RecordMerge(type, leaves, mentions.maxOf { it.originIndex })
}
