/*
 * Exercises three branches of MultiCaseSuspendLambda, picked by the integer given to body as its
 * third argument. The test runs under Robolectric so that a real View and its tag storage exist.
 * Each test builds a lambda with body and runs it through drive. It then checks the first element
 * of the returned pair, which is the immediate result, together with side effects on the block,
 * the view tag, or the Recorder that receives the completion.
 */
package unnamed

import android.view.View
import android.view.textclassifier.TextClassifier
import com.wnapp.id1795675325975.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job as KJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.MultiCaseSuspendLambdaTest.Companion.awaitReceived
import unnamed.MultiCaseSuspendLambdaTest.Companion.body
import unnamed.MultiCaseSuspendLambdaTest.Companion.fn
import unnamed.MultiCaseSuspendLambdaTest.Companion.scope
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MultiCaseSuspendLambdaViewTest {
    @Test
    fun case3CallsTheClassifierBlock() {
        var calls = 0
        // The block counts its calls and checks that it gets the very classifier handed to body.
        // The final count of 1 therefore shows that the null-classifier run never reaches it.
        val block = fn { classifier, _ -> calls++; assertSame(TextClassifier.NO_OP, classifier); "c" }
        assertEquals("c", drive(body(TextClassifier.NO_OP, block, 3), null).first)
        // With a null classifier, case 3 yields null without calling the block.
        assertNull(drive(body(null, block, 3), null).first)
        assertEquals(1, calls)
    }

    @Test
    fun case7ReportsWithoutATransactionAndAWrongStateGivesNull() {
        val action = object : SuspendAction {
            override fun invoke(c: Continuation) = "done"
        }
        assertNull(drive(body(null, action, 7), scope(EmptyCoroutineContext)).first)
        // create makes a fresh instance that completes into a new Recorder. Setting state to 7 on
        // a copy built for case 5 makes invokeSuspend run from that state, which the test expects
        // to return null.
        val copy = body(null, fn { _, _ -> "h" }, 5).create("v", Recorder()) as MultiCaseSuspendLambda
        copy.state = 7
        assertNull(copy.invokeSuspend(Unit))
    }

    @Test
    fun elseClearsTheCompositionTagOnlyIfItStillPointsAtTheContent() {
        val id = R.id.androidx_compose_ui_view_composition_context
        val content = object : DispatchContent {
            override val content = EmptyCoroutineContext
        }
        val view = View(RuntimeEnvironment.getApplication())
        val other = View(RuntimeEnvironment.getApplication())
        view.setTag(id, content)
        other.setTag(id, "other")
        // One job drives both views, so a single cancel reaches both lambdas.
        val job = KJob()
        val (out, recorder) = drive(body(content, view, 99), null, job)
        // Both 99 and 17 fall to the else branch, but this view's tag holds an unrelated value
        // that must survive the cancel.
        val (_, otherRecorder) = drive(body(content, other, 17), null, job)
        assertSame(SUSPENDED, out)
        assertSame(content, view.getTag(id))
        // Cancelling resumes the suspended else branches, which remove the tag only where it still
        // equals content.
        job.cancel()
        assertNull(view.getTag(id))
        assertEquals("other", other.getTag(id))
        // awaitReceived waits until the Recorder holds a completion, which here is a Failure
        // wrapping the cancellation.
        assertTrue((recorder.awaitReceived().single() as Failure).exception is CancellationException)
        assertEquals(1, otherRecorder.received.size)
    }
}
