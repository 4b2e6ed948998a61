package xdcl.eval

data class ListFoldResult(
    val poisoned: Boolean,
    val elements: List<ListElement>,
    val removed: List<RemovedListElement>,
    val noopRemoves: List<NoopRemove>,
    val restrictCollision: Boolean = false,
    /** Position of the lowest index-mode `@=` set. */
    val windowLow: Int = 0,
    /** Position just after the highest value-mode `@=` set in scope (0 if none). */
    val windowHigh: Int = 0,
) {
    companion object {
        val POISONED = ListFoldResult(true, emptyList(), emptyList(), emptyList())
        /**
         * Copied from POISONED, so poisoned is also true here; only restrictCollision tells this
         * result apart from POISONED.
         */
        val RESTRICT_COLLISION = POISONED.copy(restrictCollision = true)
        val EMPTY = ListFoldResult(false, emptyList(), emptyList(), emptyList())
    }
}
