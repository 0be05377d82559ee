/*
 * Runs SocialShareJob under Robolectric and inspects the Intent it starts. share launches the job
 * on Dispatchers.Default and keeps idling the main looper, so anything the job posts there can
 * run, until the job completes or ten seconds pass. It then reads the next started activity. Each
 * test gets a fresh host with no pending download and a holder that starts with a stale content
 * URI. A test can therefore see whether the job replaced or cleared it.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.web2native.social_media.ShareType
import com.web2native.social_media.ShareType.*
import com.web2native.social_media.SocialPlatform
import com.web2native.social_media.SocialPlatform.*
import java.io.File
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialShareJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One object serves as both host and sink. pendingDownload lets a test confirm that the job
     * leaves no unfinished download behind.
     */
    private val host = object : ShareHost, ShareSink {
        override var pendingDownload: CompletableDeferred<Uri>? = null
        override val sink = this
        override val activity: Activity = Robolectric.buildActivity(Activity::class.java).get()
    }
    /**
     * The holder starts non-null, so the empty-text test shows the job actively sets it to null.
     */
    private val holder = Ref.ObjectRef<Uri?>().apply { element = Uri.parse("content://old/1") }

    private fun share(text: String?, type: ShareType, platform: SocialPlatform): Intent {
        val job = SocialShareJob(holder, text, host, "png", "https://ex.com/cb", "t.pkg", type, platform, app)
        val run = CoroutineScope(Dispatchers.Default).async { job(this) }
        val end = System.nanoTime() + 10_000_000_000
        // Polling with 5 ms sleeps keeps main-looper work flowing while the job runs on another
        // thread. run.await then surfaces any exception the job threw.
        while (!run.isCompleted && System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        runBlocking { run.await() }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun downloadsTheMediaAndSharesItsUri() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The local server answers with the three bytes img on an ephemeral port, so the saved
        // file can be compared with what was sent.
        server.createContext("/m") { it.sendResponseHeaders(200, 3); it.responseBody.use { b -> b.write("img".toByteArray()) } }
        server.start()
        try {
            val intent = share("http://127.0.0.1:${server.address.port}/m", ALL, INSTAGRAM)
            val uri = holder.element!!
            // The download lands in a file named with the extension passed to the job, and that
            // same URI goes out as EXTRA_STREAM.
            assertEquals("img", File(uri.path!!).readText())
            assertTrue(uri.path!!.endsWith(".png"))
            assertEquals(uri, intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            assertNull(host.pendingDownload)
        } finally { server.stop(0) }
    }

    @Test fun pinsTheClassOrActionOfEachPair() {
        // Pairs differ in how they target the app. Some pin an exact activity class inside the
        // given package, the story pair uses an action with an image type and no component, and
        // the rest only set the package with ACTION_SEND.
        val ig = share(null, POST, INSTAGRAM)
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", ig.component!!.className)
        assertEquals("t.pkg", ig.component!!.packageName)
        val story = share(null, STORY, FACEBOOK)
        assertEquals("com.facebook.stories.ADD_TO_STORY", story.action)
        assertEquals("image/*", story.type)
        assertNull(story.component)
        assertEquals("com.twitter.app.dm.DMActivity", share(null, MESSAGE, X).component!!.className)
        for (intent in listOf(share(null, ALL, INSTAGRAM), share(null, REEL, X))) {
            assertNull(intent.component)
            assertEquals("t.pkg", intent.`package`)
            assertEquals(Intent.ACTION_SEND, intent.action)
        }
    }

    @Test fun emptyTextDownloadsNothing() {
        // With empty text there is nothing to download. The holder is cleared, no stream is
        // attached, and the callback string given to the job goes out as EXTRA_TEXT.
        val intent = share("", POST, LINKEDIN)
        assertNull(holder.element)
        assertNull(host.pendingDownload)
        assertNull(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("https://ex.com/cb", intent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
