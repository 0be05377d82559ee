/*
 * Stand-in for the UI toolkit's text selection: a packed text range, the text classifier's
 * suggestion of a better range, selection anchors and ranges, and the map of selections by
 * selectable id.
 */
package unnamed

import android.os.LocaleList
import android.text.Layout
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier

/** A text range packed in one Long: the start in the high 32 bits, the end in the low 32. */
class TextSpan(val packedValue: Long) {
    override fun equals(other: Any?): Boolean = other is TextSpan && other.packedValue == packedValue

    override fun hashCode(): Int = packedValue.hashCode()

    companion object {
        fun isCollapsed(packed: Long): Boolean = (packed shr 32).toInt() == packed.toInt()

        fun equalsBoxed(packed: Long, other: Any?): Boolean = other is TextSpan && other.packedValue == packed
    }
}

/** Kind 6 gets the system's text classifier, keeps it in the holder and returns it (null when there is none). */
class ClassifierLambda(private val holder: ClassifierHolder, completion: Continuation?, private val kind: Int) :
    SuspendLambda(2, completion), TwoArgFunction {
    override fun create(value: Any?, completion: Continuation?): Continuation = ClassifierLambda(holder, completion, kind)

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as ClassifierLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        val manager = holder.androidContext.getSystemService(TextClassificationManager::class.java)
        val classifier = manager?.textClassifier
        holder.classifier = classifier
        return classifier
    }
}

/** Asks the classifier for a better selection of the packed range of text: the suggested TextSpan. */
class ClassifyLambda(
    private val packed: Long,
    completion: Continuation?,
    private val holder: ClassifierHolder,
    private val text: CharSequence
) : SuspendLambda(2, completion), TwoArgFunction {
    private lateinit var classifier: TextClassifier

    override fun create(value: Any?, completion: Continuation?): Continuation =
        ClassifyLambda(packed, completion, holder, text).also { it.classifier = value as TextClassifier }

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as ClassifyLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        val selection = classifier.suggestSelection(text, (packed shr 32).toInt(), packed.toInt(), LocaleList.getDefault())
        return TextSpan((selection.selectionStartIndex.toLong() shl 32) or selection.selectionEndIndex.toLong())
    }
}

object TextDirections {
    fun directionAt(layout: TextLayout, offset: Int): Int =
        if (layout.isRtlAt(offset)) Layout.DIR_RIGHT_TO_LEFT else Layout.DIR_LEFT_TO_RIGHT
}

data class SelectionAnchor(val direction: Int, val offset: Int, val selectableId: Long)

data class SelectionRange(val start: SelectionAnchor, val end: SelectionAnchor, val handlesCrossed: Boolean)

/** Values by Long key; two maps are equal when they hold the same entries. */
class LongKeyMap {
    private val entries = HashMap<Long, Any?>()

    fun set(key: Long, value: Any?) {
        entries[key] = value
    }

    fun lookup(key: Long): Any? = entries[key]

    override fun equals(other: Any?): Boolean = other is LongKeyMap && other.entries == entries

    override fun hashCode(): Int = entries.hashCode()
}

object EmptyMaps {
    @JvmField val EMPTY: LongKeyMap = LongKeyMap()
}
