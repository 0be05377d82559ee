/*
 * Robolectric tests for the SwitchedSuspendLambda kinds that need Android types: scroll capture
 * (kind 2), the text classifier (kinds 8 and 12) and the main looper (kind 10). Each test builds
 * the lambda from captured objects and a kind number. It then drives the lambda once with drive
 * and scope() from SwitchedSuspendLambdaTest's companion, and checks both the returned value and
 * the effects on the captured objects. Holder is shared by kinds 8 and 12, supplying the
 * classifier, its lock and a context.
 */
package unnamed

import android.content.ContextWrapper
import android.graphics.*
import android.os.LocaleList
import android.os.Looper
import android.view.*
import android.view.textclassifier.*
import java.util.function.Consumer
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.SwitchedSuspendLambdaTest.Companion.f1
import unnamed.SwitchedSuspendLambdaTest.Companion.f2
import unnamed.SwitchedSuspendLambdaTest.Companion.scope

@RunWith(RobolectricTestRunner::class)
class SwitchedSuspendLambdaAndroidTest {
    @Test
    fun kind2CapturedBounds() {
        val session = ScrollCaptureSession(Surface(SurfaceTexture(0)), Rect(), Point())
        var asked: Any? = null
        // Records the bounds it is asked for and always answers with IntBounds(1, 2, 3, 4).
        val handler = object : ScrollCaptureHandler {
            override fun requestImage(session: ScrollCaptureSession, bounds: IntBounds, c: Continuation) =
                IntBounds(1, 2, 3, 4).also { asked = bounds }
        }
        var got: Any? = null
        // Rect(0, 10, 100, 60) goes to the handler as IntBounds(0, 10, 100, 60). The handler's
        // answer then reaches the consumer as Rect(1, 2, 3, 4).
        val body = SwitchedSuspendLambda(handler, session, Rect(0, 10, 100, 60), Consumer<Any?> { got = it }, null, 2)
        assertEquals(Unit, drive(body, scope()).first)
        assertEquals(IntBounds(0, 10, 100, 60), asked)
        assertEquals(Rect(1, 2, 3, 4), got)
    }

    private val classifier = object : TextClassifier {
        // Always suggests offsets 6 to 11. In "hello world" that span is "world".
        override fun suggestSelection(text: CharSequence, start: Int, end: Int, locales: LocaleList?) = TextSelection.Builder(6, 11).build()
    }

    /**
     * Supplies the classifier, a lock and an empty coroutine context. Its Android context returns
     * null for every system service, so no classifier can be found through that route.
     */
    class Holder(override var classifier: TextClassifier?) : ClassifierHolder {
        override val mutex = SuspendMutex()
        override val context = EmptyCoroutineContext
        override val androidContext = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getSystemService(name: String): Any? = null
        }
    }

    @Test
    fun kind8BlockWithTheClassifier() {
        val live = Holder(classifier)
        // The block returns "X" only when it is handed this exact classifier instance.
        val block = f2 { used, _ -> if (used === classifier) "X" else "?" }
        assertEquals("X", drive(SwitchedSuspendLambda(live, block, null, 8), scope()).first)
        // The lock is released once the block returns.
        assertFalse(live.mutex.mutex.isLocked)
        // With no classifier, the result is null rather than "?", which shows the block was never
        // called.
        assertNull(drive(SwitchedSuspendLambda(Holder(null), block, null, 8), scope()).first)
    }

    @Test
    fun kind10NodeWorkOnTheMainThread() {
        val steps = mutableListOf<Any?>()
        val node = object : SourceNode {
            override fun attach(handler: SourceHandler) = Unit.also { steps.add("attach") }
            override fun detach(handler: SourceHandler) = Unit.also { steps.add("detach") }
        }
        // Records whether the block runs on the main looper.
        val block = f2 { _, _ -> steps.add(Looper.myLooper() === Looper.getMainLooper()); "v" }
        assertEquals(Unit, drive(SwitchedSuspendLambda(node, object : SourceHandler {}, block, null, 10), scope()).first)
        // The order is attach, then the block on the main thread, then detach.
        assertEquals(listOf<Any?>("attach", true, "detach"), steps)
    }

    @Test
    fun kind12BetterSelection() {
        val text = "hello world"
        val layout = object : TextLayout { override fun isRtlAt(offset: Int) = false }
        val item = object : SelectableItem {
            override fun text() = text
            override val layoutProvider = { layout }
        }
        val registry = object : SelectionRegistry {
            // The selectable with id 7 is the item that holds the text.
            override val selectablesById = LongKeyMap().apply { set(7, item) }
            override val selectionMap = MutableStateHolder()
        }
        val told = mutableListOf<Any?>()
        // The pending selection whose two anchors are at offsets 6 and 11 on selectable 7.
        val range = SelectionRange(SelectionAnchor(1, 6, 7), SelectionAnchor(1, 11, 7), false)
        val controller = object : SelectionController {
            override val registry = registry
            override val classifierSource = Holder(classifier)
            override val onSelectionChange = f1 { told.add(it) }
            override var pendingSelection: SelectionRange? = range
        }
        // TextSpan packs start into the high 32 bits and end into the low 32 bits. For example,
        // start 6 and end 8 give (6 shl 32) or 8.
        fun body(start: Long, end: Long, shown: CharSequence = text) = SwitchedSuspendLambda(
            controller, Ref.ObjectRef<Any?>().apply { element = shown }, Ref.ObjectRef<Any?>().apply { element = TextSpan((start shl 32) or end) },
            Ref.LongRef().apply { element = 7 }, null, 12
        )
        // None of these changes anything. The span 6..11 already equals the suggestion, 6..6 is
        // collapsed, and the last case shows the text as a StringBuilder rather than the item's
        // String.
        for (unchanged in listOf(body(6, 11), body(6, 6), body(6, 8, StringBuilder(text)))) {
            assertEquals(Unit, drive(unchanged, scope()).first)
        }
        // No case wrote the selection map or cleared the pending range.
        assertNull(registry.selectionMap.getValue())
        assertSame(range, controller.pendingSelection)
        // For 6..8 with the item's own String, the suggestion 6..11 differs. The pending range is
        // then stored under id 7, passed to the listener, and cleared.
        assertEquals(Unit, drive(body(6, 8), scope()).first)
        assertEquals(LongKeyMap().apply { set(7, range) }, registry.selectionMap.getValue())
        assertEquals(listOf<Any?>(range), told)
        assertNull(controller.pendingSelection)
    }
}
