package com.web2native

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import unnamed.CoroutineHelpers
import unnamed.MainScreen
import unnamed.MainScreenConfig
import unnamed.MainScreenJob
import unnamed.lifecycleScope

/** The app's main activity: the screen's owner, its context and the lifecycle its scope follows. */
open class MainActivity : Activity() {
    /** The screen this activity shows, made in [onCreate]. */
    lateinit var mainScreen: MainScreen

    /** Shows the screen's web view and launches the main-screen setup (mode 1) on this activity's scope. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        mainScreen = MainScreen(this, MainScreenConfig(), webView)
        mainScreen.savedInstanceState = savedInstanceState
        CoroutineHelpers.launch(lifecycleScope, null, null, MainScreenJob(mainScreen, null, 1), 3)
    }
}
