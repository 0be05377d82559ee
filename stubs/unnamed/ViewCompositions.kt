/*
 * Stand-in for the UI toolkit's view composition: the composition context a view keeps in its
 * tag, and the composition block, which runs until it is cancelled.
 */
package unnamed

import android.view.View
import com.wnapp.id1795675325975.R

object ViewCompositions {
    fun compositionContextOf(view: View): Any? = view.getTag(R.id.androidx_compose_ui_view_composition_context)
}

/** The composition block waits until it is cancelled, as case 0's child does. */
typealias CompositionBlock = ScopeBlock
