/*
 * Drives SplashFlowCoroutine against a MainScreen built on a real Robolectric MainActivity and
 * WebView, with the third constructor argument choosing the branch. reset restores the global
 * SplashState flag and the live-preview flag before each test, because the coroutine reads and
 * clears them. A screen counts as finished once its back stack has no current entry. idle advances
 * the main looper so delayed work posted there runs. Mode 1 covers restore, live preview and
 * setup, mode 2 covers the splash types, and modes 0 and 7 reach the splash step too.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import com.web2native.AppAutoLaunchUtil
import com.web2native.MainActivity
import com.web2native.OrufyConnectHandlerUtil
import com.web2native.common_method_util.CommonMethodsUtil
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashFlowCoroutineTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = WebView(activity)

    @Before
    fun reset() {
        SplashState.splashPending = true
        CommonMethodsUtil.livePreviewActivityVisibleState = false
    }

    private fun screen(config: MainScreenConfig = MainScreenConfig(), route: String = "splashScreen") =
        MainScreen(activity, config, web).apply { navController = NavController(NavBackStack(NavBackStackEntry(NavDestination(route)))) }

    private fun splash(type: String, duration: Int = 0) =
        MainScreenConfig(splashConfig = SplashConfig(SplashAdvanceSettings(type, duration, null)))

    private fun run(s: MainScreen, mode: Int) = drive(SplashFlowCoroutine(s, null, mode), null).first
    private val MainScreen.finished get() = navController!!.backStack.current() == null
    private val on = SettingsData(true)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun restoreReloadsWhenTheLockIsFree() {
        // A screen restored from saved state returns Unit and keeps reloadPending set.
        val restored = screen().apply { savedInstanceState = Bundle(); reloadPending = true }
        assertEquals(Unit, run(restored, 1))
        assertTrue(restored.reloadPending)
        val pending = screen().apply { reloadPending = true }
        // Without saved state the pending reload is performed and the flag is cleared.
        run(pending, 1)
        assertFalse(pending.reloadPending)
        assertEquals(2, shadowOf(web).reloadInvocations)
        // A second pending reload on the same screen, and one on a restored screen with
        // keepStateOnRestore, both leave the flag set and add no reload to the count of 2.
        run(pending.apply { reloadPending = true }, 1)
        val kept = screen(MainScreenConfig(keepStateOnRestore = true)).apply { savedInstanceState = Bundle(); reloadPending = true }
        run(kept, 1)
        assertTrue(pending.reloadPending && kept.reloadPending)
        assertEquals(2, shadowOf(web).reloadInvocations)
    }

    @Test
    fun livePreviewClearsThePreviewHistoryAndSkipsSetup() {
        val preview = WebView(activity)
        // With the live-preview flag set, the run works on the stored preview screen's WebView
        // instead of doing the usual setup.
        CommonMethodsUtil.livePreviewActivityVisibleState = true
        CommonMethodsUtil.tempMainScreenObject = MainScreen(activity, MainScreenConfig(), preview)
        val s = screen()
        s.orufyConnectHandler = OrufyConnectHandlerUtil(Intent("chat")).apply { notificationPending = true }
        assertEquals(Unit, run(s, 1))
        assertTrue(shadowOf(preview).wasClearHistoryCalled())
        // Only the page callback is installed, with kind 23, and readyStrategy stays null. The
        // pending notification intent is started and then marked as handled.
        assertEquals(23, s.pageCallback!!.kind)
        assertNull(s.readyStrategy)
        assertEquals("chat", shadowOf(activity).nextStartedActivity.action)
        assertFalse(s.orufyConnectHandler!!.pendingNotification())
    }

    @Test
    fun setupInstallsWhatTheSettingsEnable() {
        val message = View(activity).apply { visibility = View.GONE }
        val binder = ScreenBinder()
        val controller = object : ScreenController {
            override var active = false
            var refreshed = 0
            override fun refresh() { refreshed++ }
        }
        val s = screen(MainScreenConfig(
            startupItems = listOf("a"), messageSettings = MessageSettings(on), toggleSettings = ToggleSettings(on),
            binderSettings = BinderSettings(on), autoLaunchSettings = AutoLaunchSettings(on),
            observerSettings = ObserverSettings(ObserverData(true, emptyList())), stateSettings = StateSettings(listOf("s")),
        ))
        s.messageTarget = message; s.binder = binder; s.controller = controller; s.autoLaunchUtil = AppAutoLaunchUtil(activity)
        // Logs are cleared and lifecycleScope's child jobs are counted before the run. The test
        // can then see exactly one logged event and one new job.
        ShadowLog.clear()
        val jobs = activity.lifecycleScope.getCoroutineContext()[Job]!!.children.count()
        assertEquals(Unit, run(s, 1))
        assertEquals(1, ShadowLog.getLogsForTag("EventLogger").size)
        // Expected kinds in this order: readyStrategy 24, observerStrategy 22, toggleHandler 6,
        // defaultHandler 25 and pageCallback 23.
        assertEquals(listOf(24, 22, 6, 25, 23), listOf(s.readyStrategy, s.observerStrategy).map { it!!.kind } +
            listOf(s.toggleHandler, s.defaultHandler).map { it!!.kind } + s.pageCallback!!.kind)
        assertEquals(View.VISIBLE, message.visibility)
        assertTrue(controller.active && controller.refreshed == 1)
        assertSame(binder, s.binder)
        assertTrue(s.screenState.getValue() is ScreenStateValue)
        // Handlers whose settings this config does not enable stay null.
        assertEquals(listOf(null, null, null, null, null), listOf(s.widgetHandler, s.callbackHandler, s.listener, s.observer, s.flowCallback))
        // The enabled auto-launch setting results in the overlay-permission settings screen being
        // started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertEquals(jobs + 1, activity.lifecycleScope.getCoroutineContext()[Job]!!.children.count())
        // After 2000 ms the posted runnable has logged but the screen is still up. After a further
        // 2000 ms the screen has finished.
        idle(2000)
        assertEquals(1, ShadowLog.getLogsForTag("MainScreenRunnable").size)
        assertFalse(s.finished)
        idle(2000)
        assertTrue(s.finished)
    }

    @Test
    fun fixedDurationWaitsThenFinishesOnce() {
        val s = screen(splash("FIXED_DURATION", 1))
        // Mode 2 with FIXED_DURATION 1 suspends on the main dispatcher. splashPending is cleared
        // at once, but the screen finishes only after the looper advances 1000 ms.
        val (result, recorder) = drive(SplashFlowCoroutine(s, null, 2), null, Dispatchers.Main)
        assertSame(SUSPENDED, result)
        assertFalse(SplashState.splashPending || s.finished)
        idle(1000)
        assertEquals(listOf(Unit), recorder.received)
        assertTrue(s.finished)
        val again = screen(splash("FIXED_DURATION", 1))
        // The first run already cleared splashPending, so a second FIXED_DURATION screen returns
        // Unit at once and stays unfinished.
        assertEquals(Unit, run(again, 2))
        assertFalse(again.finished)
    }

    @Test
    fun jsTriggerFinishesOnlyOnTheSplashRoute() {
        val home = screen(splash("JS_TRIGGER"), "home")
        // JS_TRIGGER clears splashPending on any route but finishes the screen only on the
        // splashScreen route.
        assertEquals(Unit, run(home, 2))
        assertFalse(SplashState.splashPending || home.finished)
        SplashState.splashPending = true
        val s = screen(splash("JS_TRIGGER"))
        assertEquals(Unit, run(s, 2))
        assertTrue(s.finished)
    }

    @Test
    fun otherTypesFinishAtTheProgressThresholdOrAfterTheWait() {
        val progress = LiveValue()
        val s = screen(splash("PAGE_LOAD")).apply { webViewModel = WebViewModel(progress) }
        assertEquals(Unit, run(s, 2))
        // Progress 69 leaves the splash up, and reaching 70 finishes it.
        progress.setValue(69)
        assertFalse(s.finished)
        progress.setValue(70)
        assertTrue(s.finished)
        // With the screen lock already held, the run finishes the screen at once instead of
        // watching progress.
        val locked = screen(splash("PAGE_LOAD")).apply { screenLock.tryLock(null) }
        assertEquals(Unit, run(locked, 2))
        assertTrue(locked.finished)
    }

    @Test
    fun modesZeroAndThreeRunTheSplashStep() {
        val s = screen(splash("FIXED_DURATION", 1))
        val (result, recorder) = drive(SplashFlowCoroutine(s, null, 0), null, Dispatchers.Main)
        assertSame(SUSPENDED, result)
        idle(1000)
        assertEquals(listOf(Unit), recorder.received)
        assertTrue(s.finished)
        SplashState.splashPending = true
        val three = screen(splash("FIXED_DURATION"))
        // Mode 7 with a duration of 0 finishes the screen without suspending.
        assertEquals(Unit, run(three, 7))
        assertTrue(three.finished)
        val early = Recorder()
        // Label 5 is past the last state, so resuming completes the recorder with null.
        SplashFlowCoroutine(three, early, 0).apply { label = 5 }.resumeWith(Unit)
        assertEquals(listOf<Any?>(null), early.received)
    }
}
