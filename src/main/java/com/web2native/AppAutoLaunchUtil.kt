package com.web2native

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Auto-launch support for [activity]: the app needs the right to draw over other apps. */
class AppAutoLaunchUtil(private val activity: Activity) {
    /** Opens the system page that grants drawing over other apps, unless it is already granted. */
    fun requestOverlayPermission() {
        if (!Settings.canDrawOverlays(activity)) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
            )
        }
    }
}
