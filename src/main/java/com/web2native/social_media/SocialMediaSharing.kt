package com.web2native.social_media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Builds share intents and starts them. */
object SocialMediaSharing {
    /** An ACTION_SEND intent carrying [uri] as an image stream, or plain text without one, and [callbackUrl] as its text. */
    fun createBaseIntent(uri: Uri?, callbackUrl: String): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "image/*"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
        }
        intent.putExtra(Intent.EXTRA_TEXT, callbackUrl)
        return intent
    }

    /** Starts [intent] from [context]; outside an activity it needs a new task. */
    fun handleSocialMediaSharing(context: Context, intent: Intent, platform: SocialPlatform) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
