/*
 * Stand-in for the UI toolkit's view composition: the composition context a view keeps in its
 * tag, and the composition block that runs until it is cancelled.
 */
package unnamed

import android.view.View
import com.wnapp.id1795675325975.R

object ViewCompositions {
    fun compositionContextOf(view: View): Any? = view.getTag(R.id.androidx_compose_ui_view_composition_context)
}

@Suppress("UNUSED_PARAMETER")
class CompositionBlock(arity: Int, completion: Continuation?, kind: Int) : TwoArgFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? =
        runSuspend(p2 as Continuation) { kotlinx.coroutines.awaitCancellation() }
}
