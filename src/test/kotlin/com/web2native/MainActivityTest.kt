/*
 * Launches the main activity under Robolectric and checks what its setup leaves behind: the web
 * view as the first child of the content view, the screen's two handlers, and a splash that ends
 * about four seconds after start.
 */
package com.web2native

import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.SplashState

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Advances the paused main looper by the gap between now and the given uptime, so every task
     * due by then runs.
     */
    private fun idleUntil(uptime: Long) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()))

    @Test
    fun launchSetsUpTheMainScreenAndEndsTheSplashAfterItsDefaultDuration() {
        // The flag is global, so an earlier test in the same process may have left it false.
        SplashState.splashPending = true
        val launched = SystemClock.uptimeMillis()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val resumed = SystemClock.uptimeMillis()
        val screen = activity.mainScreen
        assertSame(screen.getWebView(), activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals(listOf(24, 25), listOf(screen.readyStrategy!!.kind, screen.defaultHandler!!.kind))
        // The 4 s wait starts between launch and resume.
        idleUntil(launched + 3999)
        assertTrue(SplashState.splashPending)
        idleUntil(resumed + 4000)
        assertFalse(SplashState.splashPending)
    }
}
