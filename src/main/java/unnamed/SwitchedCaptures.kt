package unnamed

import android.view.ScrollCaptureSession
import android.view.textclassifier.TextClassifier
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel

/** The caller's pointer input scope: each call returns the next event or the suspended marker. */
interface GestureScope {
    fun awaitEvent(c: Continuation): Any?
}

/** The caller's gesture target: it hears every event of the gesture loop. */
interface GestureTarget {
    fun onEvent(event: Any?)
}

/** The caller's gesture state: the gesture loop updates it with every event. */
interface GestureState {
    fun update(event: Any?)
}

/** The caller's scroll capture: captures an area and returns the IntBounds it captured, or the suspended marker. */
interface ScrollCaptureHandler {
    fun requestImage(session: ScrollCaptureSession, bounds: IntBounds, c: Continuation): Any?
}

/** The caller's shared state flow in compiled shape: emit and update set its value. */
interface MutableSharedState : FlowCollector {
    fun subscriptionCount(): SourceFlow
    fun update(value: Any?)
}

/** The caller's infinite transition: advanced by one frame at a time. */
interface FrameTarget {
    fun onFrame(frameTimeNanos: Long)
}

/** The caller's transition controller: where it is, how far, and the lock its transitions take. */
interface TransitionController {
    val currentState: MutableStateHolder
    val progress: MutableStateHolder
    val transition: Transition?
    val mutex: SuspendMutex
}

/** The caller's transition: its total duration in nanoseconds, held as a Long. */
interface Transition {
    val totalDurationNanos: MutableStateHolder
}

/** A transition's target: any state value, compared with equals. */
typealias TargetState = Any

/** The caller's holder of the text classifier, the lock around it and the context it runs on. */
interface ClassifierHolder {
    val mutex: SuspendMutex
    var classifier: TextClassifier?
    val context: CoroutineContext
    val androidContext: android.content.Context
}

/** The block of kinds 8, 9 and 11: MultiCaseSuspendLambda's cases 3, 5 and 7. */
typealias BlockLambda = MultiCaseSuspendLambda

/** The caller's source node: NodeLambda attaches the handler to it while the block runs. */
interface SourceNode {
    fun attach(handler: SourceHandler)
    fun detach(handler: SourceHandler)
}

/** The caller's handler of a source node. */
interface SourceHandler

/** The caller's selection owner: the registry, the classifier and the listener of a new selection. */
interface SelectionController {
    val registry: SelectionRegistry
    val classifierSource: ClassifierHolder?
    val onSelectionChange: UnaryFunction
    var pendingSelection: SelectionRange?
}

/** The caller's selectables by id and the current selection of each. */
interface SelectionRegistry {
    val selectablesById: LongKeyMap
    val selectionMap: MutableStateHolder
}

/** The caller's selectable text: the text it shows and its layout (a TextLayout, or null). */
interface SelectableItem {
    fun text(): CharSequence?
    val layoutProvider: () -> Any?
}

/** The caller's text layout: the direction of the text at an offset. */
interface TextLayout {
    fun isRtlAt(offset: Int): Boolean
}

/** The caller's event processor: a queue of events, each processed for the target. */
interface EventProcessor {
    val target: EventTarget
    val queue: ReceiveChannel<QueuedEvent>
    fun process(target: EventTarget, event: QueuedEvent, c: Continuation): Any?
    var activeJob: Job?
}

/** The caller's target of processed events. */
interface EventTarget

/** The caller's queued event. */
interface QueuedEvent

/** The caller's pending frame task: it keeps a handle of the work host's source. */
interface FrameTask {
    var handle: Job?
}

/** The caller's work host: its source, the context its work runs on, and the work. */
interface WorkHost {
    val source: CoroutineContext
    val context: CoroutineContext
    fun runWork(c: Continuation): Any?
}

/** The caller's lifecycle owner. */
interface LifecycleHost {
    fun getLifecycle(): HostLifecycle
}

/** The caller's lifecycle observer. */
interface HostObserver
