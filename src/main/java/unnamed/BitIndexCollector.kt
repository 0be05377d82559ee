/*
 * Lazily expands an index set: the boxed extra indices come first, then each set bit of the lower
 * word as offset plus bit, then each set bit of the upper word as offset plus 64 plus bit.
 */
package unnamed

/**
 * Yields the extra indices first, then the index of every set bit of the lower word and
 * of the upper word, counted from [BitIndexSource.bitOffset].
 */
fun BitIndexSource.indexSequence(): Sequence<Long> = sequence {
    val high = upperBits
    val baseIndex = bitOffset
    val low = lowerBits
    val boxed = extraIndices

    boxed?.forEach { value ->
        yield(value)
    }

    var mask = 1L
    repeat(64) { bit ->
        if (low and mask != 0L) yield(baseIndex + bit)
        mask = mask shl 1
    }

    mask = 1L
    // Example: a bitOffset of 10 with bit 0 of the upper word set yields 74.
    repeat(64) { bit ->
        if (high and mask != 0L) yield(baseIndex + bit + 64)
        mask = mask shl 1
    }
}
