package xdcl.eval

data class MapFoldResult(
    val poisoned: Boolean,
    val entries: List<MapFoldEntry>,
    val removed: List<RemovedMapEntry>,
    val noopRemoves: List<NoopRemove>,
    val restrictCollision: Boolean = false,
    /** Position of the lowest index-mode `@=` set. */
    val windowLow: Int = 0,
    /** Position just after the highest value-mode `@=` set in scope (0 if none). */
    val windowHigh: Int = 0,
) {
    companion object {
        /**
         * Shared constants leave both window bounds at 0.
         */
        val POISONED = MapFoldResult(true, emptyList(), emptyList(), emptyList())
        /**
         * Derived from POISONED, so it also reports poisoned; check restrictCollision to
         * distinguish the two.
         */
        val RESTRICT_COLLISION = POISONED.copy(restrictCollision = true)
        /**
         * Differs from POISONED only in the poisoned flag.
         */
        val EMPTY = MapFoldResult(false, emptyList(), emptyList(), emptyList())
    }
}
