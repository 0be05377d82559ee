/*
 * Lazily enumerates the occupied slots of source as a suspend state machine. Each step finds the
 * next slot whose metadata byte is below 128, stores its index in target, and passes the matching
 * element to scope.yield with this object as continuation. The scan position is kept in fields across
 * suspensions, so a resume at label 1 continues with the next byte of the same word. create copies
 * the receiver value into scope, which must be a SequenceScope when the run starts.
 */
package unnamed

/** Walks the packed metadata words of [source] and yields the element of every occupied slot. */
class PackedScanCoroutine(
    @JvmField val source: ScatterSetWrapper,
    @JvmField val target: IteratorSlot,
    completion: Continuation?,
) : SuspendLambda(2, completion), TwoArgFunction {
    /**
     * These fields mirror invokeSuspend's locals. They are written just before suspending and read
     * back at label 1.
     */
    @JvmField
    var emitter: IteratorSlot? = null

    @JvmField
    var sourceRef: ScatterSetWrapper? = null

    @JvmField
    var words: LongArray? = null

    @JvmField
    var lastIndex = 0

    @JvmField
    var wordIndex = 0

    @JvmField
    var byteLimit = 0

    @JvmField
    var byteIndex = 0

    /**
     * packedWord holds the current word already shifted right by byteIndex bytes, so its low byte
     * is always the one being tested.
     */
    @JvmField
    var packedWord = 0L

    @JvmField
    var label = 0

    @JvmField
    var scope: Any? = null

    override fun create(value: Any?, completion: Continuation?): Continuation {
        val copy = PackedScanCoroutine(source, target, completion)
        copy.scope = value
        return copy
    }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation?) as PackedScanCoroutine).invokeSuspend(Unit)

    public override tailrec fun invokeSuspend(result: Any?): Any? {
        var byteIndex = 0
        var byteLimit = 0
        var packedWord = 0L
        var wordIndex = 0
        val lastIndex: Int
        val words: LongArray
        val sourceRef: ScatterSetWrapper
        val emitter: IteratorSlot
        val scope: SequenceScope
        var found = false

        when (label) {
            0 -> {
                CoroutineHelpers.throwOnFailure(result)
                scope = this.scope as SequenceScope
                sourceRef = source
                words = sourceRef.parent.metadata
                // The last word to scan sits two before the end. For example, a single-word array
                // gives lastIndex -1 and the run ends at once.
                lastIndex = words.size - 2
                if (lastIndex < 0) return Unit
                emitter = target
                wordIndex = 0
            }

            1 -> {
                byteIndex = this.byteIndex
                byteLimit = this.byteLimit
                packedWord = this.packedWord
                wordIndex = this.wordIndex
                lastIndex = this.lastIndex
                words = this.words!!
                sourceRef = this.sourceRef!!
                emitter = this.emitter!!
                scope = this.scope as SequenceScope
                CoroutineHelpers.throwOnFailure(result)

                // Continue with the bytes after the slot that was yielded last.
                while (true) {
                    // Shift to the next byte. Once byteLimit bytes are used up, move on to the
                    // next full word, or stop when this was the last, shorter word.
                    packedWord = packedWord shr 8
                    if (++byteIndex >= byteLimit) {
                        if (byteLimit == 8 && wordIndex != lastIndex) {
                            wordIndex++
                            break
                        }
                        return Unit
                    }
                    if ((0xffL and packedWord) < 128L) {
                        found = true
                        break
                    }
                }
            }

            else -> {
                ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }

        if (!found) {
            scan@ while (true) {
                packedWord = words[wordIndex]
                // Skip words whose eight metadata bytes are all marked as unused.
                if (((packedWord.inv() shl 7) and packedWord and -9187201950435737472L) != -9187201950435737472L) {
                    byteIndex = 0
                    // byteLimit is 8 for every word before lastIndex and 7 at lastIndex. For
                    // example, with wordIndex 1 and lastIndex 3 the difference is negative, inv()
                    // is non-negative and the shift gives 0, so the limit is 8. At wordIndex 3 the
                    // difference is 0, inv() is -1 and the shift gives 1, so the limit is 7.
                    byteLimit = 8 - ((wordIndex - lastIndex).inv() ushr 31)
                    while (byteIndex < byteLimit) {
                        // A metadata byte below 0x80 marks an occupied slot.
                        if ((0xffL and packedWord) < 128L) break@scan
                        packedWord = packedWord shr 8
                        byteIndex++
                    }
                    // Only the last word has a limit other than 8, so exhausting it ends the scan.
                    if (byteLimit != 8) return Unit
                }
                if (wordIndex == lastIndex) return Unit
                wordIndex++
            }
        }

        // The slot index is eight per word plus the byte position: wordIndex 2 and byteIndex 3
        // give 19. That index is used both for target.current and for the element lookup.
        val index = (wordIndex shl 3) + byteIndex
        emitter.current = index
        val element = sourceRef.parent.elements[index]
        this.scope = scope
        this.emitter = emitter
        this.sourceRef = sourceRef
        this.words = words
        this.lastIndex = lastIndex
        this.wordIndex = wordIndex
        this.packedWord = packedWord
        this.byteLimit = byteLimit
        this.byteIndex = byteIndex
        // After saving state the next step comes through label 1: on a resume when scope.yield
        // suspends, else at once.
        label = 1
        if (scope.yield(element, this) == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return CoroutineSingletons.COROUTINE_SUSPENDED
        }
        return invokeSuspend(Unit)
    }
}
