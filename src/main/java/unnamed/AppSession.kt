package unnamed

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * The app's session: its context and settings, its config, where it reports results, and the
 * result a pending request waits for. The caller supplies the config and the reporting.
 */
abstract class AppSession(val context: Context, val settings: SessionSettings) {
    var pendingResult: CompletableDeferred<String?>? = null

    abstract val config: Config

    abstract fun report(json: JSONObject)

    class Config(val values: Map<String, Any?>, val callback: TwoArgFunction?)

    companion object {
        fun report(session: AppSession, json: JSONObject) = session.report(json)
    }
}

/** The session's settings, supplied by the caller. */
interface SessionSettings {
    val requestHandler: RequestHandler?
}

/** Handles a named request, supplied by the caller. */
interface RequestHandler {
    suspend fun handle(name: String, context: RequestContext)
}

/** What a request is made in, supplied by the caller; it is only handed on. */
interface RequestContext
