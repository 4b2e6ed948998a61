/*
 * Checks foldList and foldMap by folding short descriptor lists built from string values and
 * comparing the results field by field. Each descriptor's position in the list is its origin
 * index, which the expected ListElement, RemovedListElement and ScalarMention values carry. The
 * tests cover element order, removes, the seed window with RESET and RESTRICT, and value cells
 * that hold nested lists, records and unions.
 */
package xdcl.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import xdcl.eval.ListFoldOp.APPEND
import xdcl.eval.ListFoldOp.PREPEND
import xdcl.eval.ListFoldOp.SEED
import xdcl.eval.MapValueContribution.NestedList
import xdcl.eval.MapValueContribution.NestedRecord
import xdcl.eval.MapValueContribution.Scalar
import xdcl.eval.MapValueContribution.UnionValue
import xdcl.eval.MapValueFold.ScalarValue

class ContainerFoldTest {
    /**
     * Short builders: s wraps text as a StringValue, put pairs a key with a contribution, and
     * scalar wraps text as a Scalar contribution.
     */
    private fun s(v: String) = StringValue(v)
    private fun put(key: String, c: MapValueContribution) = s(key) to c
    private fun scalar(v: String) = Scalar(s(v))

    @Test
    fun `foldList puts prepends newest first, then the seed, then appends, and applies removes`() {
        val fold = foldList(listOf(
            ListDescriptor(SeedOp.SEED, listOf(s("a")), prepend = listOf(s("p0")), append = listOf(s("x0"))),
            ListDescriptor(prepend = listOf(s("p1"), s("p2")), append = listOf(s("x1")), remove = listOf(s("x0"), s("zz"))),
            ListDescriptor(remove = listOf(s("zz")), isConfigDescriptor = true),
        ))
        // Descriptor 1's prepends p1 and p2 come before descriptor 0's p0 and keep their written
        // order inside the descriptor; the seed a and the surviving append x1 follow.
        assertEquals(listOf(
            ListElement(s("p1"), 1, PREPEND), ListElement(s("p2"), 1, PREPEND), ListElement(s("p0"), 0, PREPEND),
            ListElement(s("a"), 0, SEED), ListElement(s("x1"), 1, APPEND),
        ), fold.elements)
        // Descriptor 0 appended x0 and descriptor 1's remove deleted it, so the origin is 0 and
        // the remover is 1; descriptor 1's remove of zz matched nothing.
        assertEquals(listOf(RemovedListElement(s("x0"), 0, 1)), fold.removed)
        // The config descriptor's no-op remove is not recorded.
        assertEquals(listOf(NoopRemove(1, s("zz"))), fold.noopRemoves)
    }

    @Test
    fun `foldMap keeps first-seen key order, removes keys and lets the latest write win`() {
        val fold = foldMap(listOf(
            MapDescriptor(SeedOp.SEED, listOf(put("a", scalar("1")), put("b", scalar("2"))),
                put = listOf(put("a", scalar("10")), put("c", scalar("5")))),
            MapDescriptor(put = listOf(put("b", scalar("20"))), removeKeys = listOf(s("c"))),
        ))
        // Descriptor 0 put c and descriptor 1 removed its key, so only a and b survive, in seed
        // order.
        assertEquals(listOf(s("a"), s("b")), fold.entries.map { it.key })
        // The put beats the seed entry of its own descriptor.
        assertEquals(ScalarValue(s("10"), 0, listOf(ScalarMention(s("1"), 0, true), ScalarMention(s("10"), 0, false))),
            fold.entries[0].value)
        // Descriptor 0 seeds b as 2, and descriptor 1 later puts 20, which wins.
        assertEquals(s("20"), (fold.entries[1].value as ScalarValue).value)
        assertEquals(listOf(RemovedMapEntry(s("c"), 0, 1)), fold.removed)
    }

    @Test
    fun `seed window rules`() {
        // The latest RESET bounds the window from below.
        val reset = foldList(listOf(
            ListDescriptor(SeedOp.SEED, listOf(s("a")), append = listOf(s("x"))),
            ListDescriptor(SeedOp.RESET, listOf(s("b")), append = listOf(s("y"))),
        ))
        // The RESET at index 1 drops descriptor 0's seed a and append x, so the window starts at
        // 1.
        assertEquals(listOf(ListElement(s("b"), 1, SEED), ListElement(s("y"), 1, APPEND)), reset.elements)
        assertEquals(1, reset.windowLow)

        // Two RESTRICT seeds give the shared RESTRICT_COLLISION instance, checked by identity, for
        // lists and maps alike.
        assertSame(ListFoldResult.RESTRICT_COLLISION, foldList(listOf(
            ListDescriptor(SeedOp.RESTRICT, listOf(s("a"))), ListDescriptor(SeedOp.RESTRICT, listOf(s("b"))))))
        assertSame(MapFoldResult.RESTRICT_COLLISION, foldMap(listOf(
            MapDescriptor(SeedOp.RESTRICT, listOf(put("k", scalar("1")))),
            MapDescriptor(SeedOp.RESTRICT, listOf(put("k", scalar("2")))))))
        // A RESET after the first RESTRICT leaves no window.
        assertSame(ListFoldResult.POISONED, foldList(listOf(
            ListDescriptor(SeedOp.RESTRICT, listOf(s("a"))), ListDescriptor(SeedOp.RESET))))
    }

    @Test
    fun `value cells fold nested lists, records and unions`() {
        // The nested remove at local (1, 0) must reach outer (2, 0), the only pair this predicate
        // allows.
        val nested = foldMap(listOf(
            MapDescriptor(put = listOf(put("k", NestedList(ListDescriptor(append = listOf(s("x"))))))),
            MapDescriptor(put = listOf(put("other", scalar("o")))),
            MapDescriptor(put = listOf(put("k", NestedList(ListDescriptor(remove = listOf(s("x"))))))),
        )) { r, o -> r == 2 && o == 0 }
        val list = nested.entries[0].value as MapValueFold.ListValue
        // Outer descriptors 0 and 2 wrote k, while descriptor 1 wrote only other.
        assertEquals(listOf(0, 2), list.originIndices)
        assertEquals(emptyList<ListElement>(), list.fold.elements)
        // The nested fold indexes its own two descriptors, so there the removed x has origin 0 and
        // remover 1.
        assertEquals(listOf(RemovedListElement(s("x"), 0, 1)), list.fold.removed)

        val type = ResolvedType(QName(listOf("com", "acme", "Dep")))
        val record = foldMap(listOf(
            MapDescriptor(put = listOf(put("k", NestedRecord(type, listOf(
                RecordLeaf("name", scalar("a")), RecordLeaf("port", scalar("1"))))))),
            MapDescriptor(put = listOf(put("k", NestedRecord(type, listOf(RecordLeaf("port", scalar("2"))))))),
        )).entries[0].value as MapValueFold.RecordMerge
        // Descriptor 1 is the latest writer of the record.
        assertEquals(1, record.originIndex)
        // name keeps descriptor 0's leaf because descriptor 1 wrote only port, whose 2 replaces 1.
        assertEquals(listOf("name" to s("a"), "port" to s("2")),
            record.leaves.map { (name, v) -> name to (v as ScalarValue).value })

        // The latest writer's branch decides; writes on the other branch are dropped.
        val union = foldMap(listOf(
            MapDescriptor(put = listOf(put("k", UnionValue("items", NestedList(ListDescriptor(append = listOf(s("x")))))))),
            MapDescriptor(put = listOf(put("k", UnionValue("name", scalar("n"))))),
        ))
        // Only the write on the name branch remains, so the mention list holds descriptor 1's
        // write alone.
        assertEquals(ScalarValue(s("n"), 1, listOf(ScalarMention(s("n"), 1, false))), union.entries[0].value)
    }
}
