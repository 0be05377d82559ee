/*
 * Drives PackedScanCoroutine over a ScatterSet made of packed long words plus an element array.
 * The tests check that it yields the element of each occupied slot in order and writes that slot's
 * index into the IteratorSlot before each yield. SequenceYielder suspends on every yield, so the
 * slot can be read after each one. An eager scope that never suspends shows that the whole scan
 * finishes in a single run.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PackedScanCoroutineTest {
    @Test
    fun yieldsEveryOccupiedSlotInOrderAcrossWords() {
        // The asserts below expect exactly slots 3, 9 and 14 from these words, spread over the
        // first two words.
        val words = longArrayOf(0x8080808003808080uL.toLong(), 0xFF07808080800580uL.toLong(), -1)
        val target = IteratorSlot()
        val yielder = SequenceYielder()
        val (result, recorder) = drive(PackedScanCoroutine(ScatterSetWrapper(ScatterSetWrapper.ScatterSet(words, Array(16) { "e$it" })), target, null), yielder)
        assertSame(SUSPENDED, result)
        val slots = mutableListOf(target.current)
        repeat(2) { yielder.next(); slots += target.current }
        assertEquals(listOf(3, 9, 14), slots)
        // This third next resumes after the last yield and lets the scan finish, so the recorder
        // gets Unit.
        yielder.next()
        assertEquals(listOf<Any?>("e3", "e9", "e14"), yielder.values)
        assertEquals(listOf<Any?>(Unit), recorder.received)
        // A set of a single -1 word yields nothing. The run returns Unit at once, and the yielder
        // still holds its earlier three values.
        val oneWord = PackedScanCoroutine(ScatterSetWrapper(ScatterSetWrapper.ScatterSet(longArrayOf(-1), arrayOf())), IteratorSlot(), null)
        assertEquals(Unit, drive(oneWord, yielder).first)
        assertEquals(3, yielder.values.size)
        // a scope that takes each element without suspending gets them all in one run
        val taken = mutableListOf<Any?>()
        val eager = object : SequenceScope() { override fun yield(value: Any?, completion: Continuation) = Unit.also { taken += value } }
        assertEquals(Unit, drive(PackedScanCoroutine(ScatterSetWrapper(ScatterSetWrapper.ScatterSet(words, Array(16) { "e$it" })), IteratorSlot(), null), eager).first)
        assertEquals(listOf<Any?>("e3", "e9", "e14"), taken)
    }
}
