package com.web2native

import android.app.Activity

/** The app's main activity: the screen's owner, its context and the lifecycle its scope follows. */
open class MainActivity : Activity()
