/*
 * Drives one of four main-screen steps, chosen by mode, as a suspend state machine whose label
 * field records where to resume. Modes 0 and 3 both hand off to
 * CoroutineHelpers.processMainScreen. Mode 1 handles reloading on restore and the live-preview
 * path, then installs the screen's handlers and the settings-driven helpers. Mode 2 times the
 * splash screen and calls SplashState.finishSplash. Every step reads and writes fields of the
 * shared MainScreen, and mode 2 also coordinates through the global SplashState.splashPending
 * flag, so each run goes through a fresh instance from create.
 */
package unnamed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.web2native.AppAutoLaunchUtil
import com.web2native.MainActivity
import com.web2native.OrufyConnectHandlerUtil
import com.web2native.common_method_util.CommonMethodsUtil

/** Runs one main-screen step, picked by [mode], as a suspendable state machine. */
class SplashFlowCoroutine(
    @JvmField val mainScreen: MainScreen,
    completion: Continuation?,
    @JvmField val mode: Int,
) : SuspendLambda(2, completion), TwoArgFunction {
    /**
     * Resume point. It is 0 on first entry and is set to the next value just before each
     * suspending call, so a resumed invokeSuspend skips work already done. Any value a mode never
     * sets is reported and the call ends with null.
     */
    @JvmField
    var label = 0

    /**
     * Builds a fresh instance with the same mainScreen and mode but a new completion and label 0,
     * ignoring value. Any mode above 2 becomes 3, which behaves exactly like mode 0.
     */
    override fun create(value: Any?, completion: Continuation?): Continuation =
        when (mode) {
            0 -> SplashFlowCoroutine(mainScreen, completion, 0)
            1 -> SplashFlowCoroutine(mainScreen, completion, 1)
            2 -> SplashFlowCoroutine(mainScreen, completion, 2)
            else -> SplashFlowCoroutine(mainScreen, completion, 3)
        }

    /**
     * Starts a run by creating a new instance for p2 and entering it with Unit as the initial
     * result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation?) as SplashFlowCoroutine).invokeSuspend(Unit)

    public override fun invokeSuspend(result: Any?): Any? {
        val unit = Unit
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        // outer is the single screen that every branch reads and mutates.
        val outer = mainScreen
        when (mode) {
            0 -> {
                when (label) {
                    0 -> {
                        CoroutineHelpers.throwOnFailure(result)
                        // label is set before the call so that, if processMainScreen suspends and
                        // later resumes this object, execution lands in branch 1 instead of
                        // repeating the call.
                        label = 1
                        if (CoroutineHelpers.processMainScreen(
                                outer,
                                1,
                                this
                            ) === suspended
                        ) return suspended
                    }

                    1 -> CoroutineHelpers.throwOnFailure(result)
                    else -> {
                        // Reached only when label holds a value this mode never assigns.
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return unit
            }

            1 -> {
                when (label) {
                    0 -> {
                        CoroutineHelpers.throwOnFailure(result)

                        val savedState: Bundle? = outer.savedInstanceState
                        val screenLock: SuspendMutex = outer.screenLock
                        // With a saved state, a reload happens when screenLock.tryLock(null) holds and
                        // keepStateOnRestore is not true, or when it holds and reloadPending was
                        // set. Without a saved state only the reloadPending route applies.
                        // reloadPending is cleared after those reloads so that later runs do not
                        // reload again.
                        if (savedState != null) {
                            if (screenLock.tryLock(null) && !RequestEvent.areEqual(
                                    outer.config().keepStateOnRestore,
                                    true
                                )
                            ) RequestEvent.reloadMainScreen(outer)
                            else {
                                if (screenLock.tryLock(null) && outer.reloadPending) {
                                    RequestEvent.reloadMainScreen(outer)
                                    outer.reloadPending = false
                                }
                            }
                        } else if (screenLock.tryLock(null) && outer.reloadPending) {
                            RequestEvent.reloadMainScreen(outer)
                            outer.reloadPending = false
                        }
                        val commonMethodsUtil = CommonMethodsUtil
                        // In live preview, the preview screen's WebView history is cleared and the
                        // flow built from MainScreenTask(outer, 8) is collected before continuing.
                        // Label 1 lets a resume skip straight to the shared tail below.
                        if (commonMethodsUtil.livePreviewActivityVisibleState) {
                            val mainScreenObject = commonMethodsUtil.tempMainScreenObject
                            val webView: WebView? = mainScreenObject?.getWebView()
                            if (webView != null) webView.clearHistory()
                            val screenFlow = flow(MainScreenTask(outer, 8))
                            label = 1
                            if (screenFlow.collect(
                                    NopCollector,
                                    this
                                ) === suspended
                            ) return suspended
                        }
                    }

                    1 -> CoroutineHelpers.throwOnFailure(result)
                    else -> {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Both the direct path and the resumed path continue here. The whole setup block
                // below runs only outside live preview.
                val screenState: MutableStateHolder = outer.screenState
                if (!CommonMethodsUtil.livePreviewActivityVisibleState) {
                    EventLogger.instance.logEvent("app", "mainScreenShown", EventKind.DEFAULT, null)
                    outer.readyStrategy = MainScreenReadyStrategy(24)
                    val startupItems = outer.config().startupItems
                    // Startup items are handled by MainScreenRunnable mode 0, posted to the main
                    // looper 2000 ms later, so they run after this step returns. A null or empty
                    // list posts nothing.
                    if (startupItems != null) {
                        if (startupItems.isNotEmpty()) {
                            val mainHandler =
                                Handler(Looper.getMainLooper())
                            val runnable =
                                MainScreenRunnable(
                                    outer,
                                    0
                                )
                            mainHandler.postDelayed(runnable, 2000)
                        }
                    }
                    // Launches MainScreenJob mode 0 in the scope obtained from the activity. This
                    // call does not suspend the coroutine.
                    CoroutineHelpers.launch(
                        outer.activity.lifecycleScope,
                        null,
                        null,
                        MainScreenJob(
                            outer,
                            null,
                            0
                        ),
                        3
                    )
                    val config = outer.config()
                    val messageSettings: MessageSettings? = config.messageSettings
                    val messageEnabled =
                        messageSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    // The message flag is true when message settings are enabled, or failing that
                    // when flow type is enabled; missing settings count as false.
                    // FeatureChecks.isEnabled makes the final decision from the config and this
                    // flag.
                    val showMessage = if (messageEnabled) true
                    else {
                        val flowType: FlowType? = config.flowType
                        flowType?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    }

                    if (FeatureChecks.isEnabled(config, showMessage)) {
                        mdMessageHandler.show(outer.messageTarget)
                    }
                    // A present controller is activated and refreshed; a null controller is
                    // skipped.
                    outer.controller?.apply {
                        active = true
                        refresh()
                    }

                    val deferredSettings: DeferredSettings? = outer.config().deferredSettings
                    val deferredEnabled =
                        deferredSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    // MainScreenRunnable mode 1 is scheduled 2000 ms out only when deferred
                    // settings are enabled and deferredValue is still null.
                    if (deferredEnabled) {
                        if (outer.config().deferredValue == null) {
                            val mainHandler =
                                Handler(Looper.getMainLooper())
                            val runnable =
                                MainScreenRunnable(
                                    outer,
                                    1
                                )
                            mainHandler.postDelayed(runnable, 2000)
                        }
                    }
                    val widgetSettings: WidgetSettings? = outer.config()?.widgetSettings
                    val widgetEnabled =
                        widgetSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    if (widgetEnabled && outer.config()?.widgetSettings?.data?.enabled != null) {
                        // Creating the widget handler may throw. The exception is printed and
                        // setup continues with widgetHandler unchanged.
                        try {
                            outer.widgetHandler =
                                switch_settings(13)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val callbackSettings: CallbackSettings? = outer.config()?.callbackSettings
                    val callbackEnabled =
                        callbackSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    if (callbackEnabled) {
                        outer.callbackHandler =
                            ScreenCallback(4)
                    }
                    val toggleSettings: ToggleSettings? = outer.config()?.toggleSettings
                    val toggleEnabled =
                        toggleSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    if (toggleEnabled) {
                        outer.toggleHandler = switch_settings(6)
                    }
                    // defaultHandler is always replaced, unlike the optional handlers around it.
                    outer.defaultHandler = switch_settings(25)
                    // The binder and the listener are created only when none exists yet, so an
                    // existing instance is kept across runs.
                    if (outer.binder == null) {
                        val binderSettings: BinderSettings? = outer.config()?.binderSettings
                        val binderEnabled =
                            binderSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                        if (binderEnabled) {
                            outer.binder = ScreenBinder().apply {
                                screen = outer
                            }
                        }
                    }
                    if (outer.config().listenerConfig != null && outer.listener == null) {
                        outer.listener = ScreenListener(8)
                        outer.config()
                    }
                    val primarySettings: PrimarySettings? = outer.config().primarySettings
                    val primaryEnabled =
                        primarySettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    if (!primaryEnabled) {
                        val fallbackSettings: FallbackSettings? = outer.config().fallbackSettings
                        val fallbackEnabled =
                            fallbackSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                        if (fallbackEnabled) {
                            val readyStrategy = outer.readyStrategy
                        }
                    }

                    val autoLaunchSettings: AutoLaunchSettings? = outer.config().autoLaunchSettings
                    val autoLaunchEnabled =
                        autoLaunchSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    // Overlay permission is requested only when auto-launch is enabled and
                    // autoLaunchUtil is not null.
                    if (autoLaunchEnabled) {
                        val autoLaunchUtil: AppAutoLaunchUtil? = outer.autoLaunchUtil
                        autoLaunchUtil?.requestOverlayPermission()
                    }

                    val observerSettings: ObserverSettings? = outer.config().observerSettings
                    val observerEnabled =
                        observerSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    if (observerEnabled) {
                        outer.observerStrategy = MainScreenReadyStrategy(22)
                    }

                    val observerCount = outer.config().observerSettings?.data?.items?.size ?: 0
                    // The observer is needed when observer items are enabled or a fallback value is set.
                    val observerRequested = observerCount > 0 &&
                        (outer.config().observerSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) }
                            ?: false)
                    // Enabled observer settings with zero items do not count, while a non-null
                    // fallback value alone is enough. An existing observer is never replaced.
                    if (observerRequested || outer.config().observerFallback?.value != null) {
                        if (outer.observer == null) {
                            outer.observer = ScreenObserver(outer)
                        }
                    }

                    val flowType: FlowType? = outer.config()?.flowType
                    val flowEnabled = flowType?.data?.let { RequestEvent.areEqual(it.enabled, true) } ?: false
                    if (flowEnabled) {
                        outer.flowCallback = FlowCallback(1, outer)
                    }

                    val stateSettings: StateSettings? = outer.config().stateSettings
                    val stateCount: Int = stateSettings?.items?.size ?: 0
                    // The screen state gets a fresh ScreenStateValue only when state items exist
                    // and no value is set, so an existing state survives reruns.
                    if (stateCount > 0 && screenState.getValue() == null) {
                        screenState.setValue(ScreenStateValue())
                    }
                }
                // This runs in both live preview and normal mode, replacing pageCallback each
                // time.
                outer.pageCallback = ScreenCallback(23)
                outer.config()?.pauseSettings?.data?.let { RequestEvent.areEqual(it.enabled, true) }
                val orufyConnectHandler: OrufyConnectHandlerUtil? = outer.orufyConnectHandler
                // A pending notification on the connect handler opens its conversation view with
                // the screen's context.
                if (orufyConnectHandler != null && orufyConnectHandler.pendingNotification()) {
                    outer.orufyConnectHandler?.showConversation(outer.context)
                }
                return unit
            }

            2 -> {
                // checkRoute is set only on the JS_TRIGGER path, both when its wait completes
                // without suspending and when it resumes at label 2.
                var checkRoute = false
                when (label) {
                    0 -> {
                        CoroutineHelpers.throwOnFailure(result)
                        val splashConfig: SplashConfig? = outer.config().splashConfig
                        // Duration defaults to 4 seconds. For example, a duration of 3 gives
                        // delayMillis 3000.
                        val splashSeconds = splashConfig?.advanceSettings?.duration ?: 4
                        val delayMillis = (splashSeconds * 1000).toLong()
                        // In live preview the pending flag is forced on, so the timed branches
                        // below proceed, and the current splash state is logged.
                        if (CommonMethodsUtil.livePreviewActivityVisibleState) {
                            SplashState.splashPending = true
                            val previewType = outer.config().splashConfig?.advanceSettings?.type
                            val webViewProgress = outer.webViewModel?.progressData?.getValue() as Int?
                            Log.d(
                                "W2N_SPLASH_STUCK",
                                "checkWebViewLoad: livePreviewNavigationScreenName=null, enableNavigation=true, advanceSettings.type=" + previewType + ", webViewProgress=" + webViewProgress + ", splashStartTime=" + SplashState.splashStartTime
                            )
                        }
                        val type = outer.config().splashConfig?.advanceSettings?.type
                        // FIXED_DURATION and JS_TRIGGER each clear the pending flag before
                        // waiting. A second run finds it false and returns, so only the run that
                        // cleared it goes on to finish the splash.
                        if (RequestEvent.areEqual(type, "FIXED_DURATION")) {
                            if (!SplashState.splashPending) {
                                return unit
                            }
                            SplashState.splashPending = false
                            label = 1
                            if (Delays.delay(
                                    delayMillis,
                                    this
                                ) === suspended
                            ) return suspended
                        } else if (RequestEvent.areEqual(type, "JS_TRIGGER")) {
                            if (!SplashState.splashPending) {
                                return unit
                            }
                            SplashState.splashPending = false
                            label = 2
                            if (Delays.delay(
                                    delayMillis,
                                    this
                                ) === suspended
                            ) return suspended
                            checkRoute = true
                        } else {
                            // Any other type watches page progress, with a threshold that defaults
                            // to 70.
                            val progressThreshold: Int = outer.config().splashConfig?.advanceSettings?.progressThreshold
                                ?: 70
                            // When screenLock.tryLock(null) holds, the threshold, delay and screen are
                            // passed to a ProgressWatcher observed through progressData for the
                            // activity. This path returns without calling finishSplash itself.
                            // Otherwise the coroutine waits delayMillis at label 3 and then
                            // finishes the splash.
                            if (outer.screenLock.tryLock(null)) {
                                if (SplashState.splashPending) {
                                    val webViewModel: WebViewModel? = outer.webViewModel
                                    if (webViewModel != null) {
                                        val progress = webViewModel.progressData
                                        if (progress != null) {
                                            val mainActivity: MainActivity = outer.activity
                                            val watcher =
                                                ProgressWatcher(
                                                    progressThreshold,
                                                    delayMillis,
                                                    outer
                                                )
                                            progress.observe(mainActivity, ObserverAdapter(watcher, 8))
                                        }
                                        return unit
                                    }
                                }
                                return unit
                            }
                            label = 3
                            if (Delays.delay(
                                    delayMillis,
                                    this
                                ) === suspended
                            ) return suspended
                        }
                    }

                    // Labels 1 and 3 resume after a plain wait. Label 2 marks the JS_TRIGGER wait,
                    // so the route check applies to it.
                    1, 3 -> CoroutineHelpers.throwOnFailure(result)
                    2 -> {
                        CoroutineHelpers.throwOnFailure(result)
                        checkRoute = true
                    }

                    else -> {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // A JS-triggered splash outside live preview only finishes while the splash route is current.
                if (checkRoute && !CommonMethodsUtil.livePreviewActivityVisibleState) {
                    var route: String? = null
                    val navController: NavController? = outer.navController
                    if (navController != null) {
                        // The route is read from the navigation controller's current entry. A
                        // missing controller or entry leaves route null, which fails the check.
                        val entry: NavBackStackEntry? = navController.backStack.current()
                        if (entry != null) {
                            route = entry.destination.route
                        }
                    }
                    if (!RequestEvent.areEqual(route, "splashScreen")) {
                        return unit
                    }
                }
                // Every path that reaches this line ends the splash with false as the second
                // argument.
                SplashState.finishSplash(outer, false)
                return unit
            }

            else -> {
                // Same as mode 0: hands off to processMainScreen and returns once it completes.
                when (label) {
                    0 -> {
                        CoroutineHelpers.throwOnFailure(result)
                        label = 1
                        if (CoroutineHelpers.processMainScreen(
                                outer,
                                1,
                                this
                            ) === suspended
                        ) return suspended
                    }

                    1 -> CoroutineHelpers.throwOnFailure(result)
                    else -> {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return unit
            }
        }
    }
}
