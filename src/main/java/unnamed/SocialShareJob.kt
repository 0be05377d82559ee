/*
 * Builds and launches a share intent for a chosen platform as a suspending block. When share text
 * is present, it passes that text to downloadMedia and waits on a deferred that the host's sink
 * completes with the stored Uri; that Uri, or null, goes into the shared holder. It then narrows
 * the intent to a specific activity according to the share type and hands it to the sharing helper
 * on the main thread.
 */
package unnamed

import android.content.Context
import android.net.Uri

import com.web2native.social_media.ShareType
import com.web2native.social_media.SocialMediaSharing
import com.web2native.social_media.SocialPlatform
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SocialShareJob(
    private val holder: Ref.ObjectRef<Uri?>,
    private val shareText: String?,
    private val host: ShareHost,
    private val fileExtension: String?,
    private val callbackUrl: String,
    private val targetPackage: String,
    private val shareType: ShareType,
    private val platform: SocialPlatform,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Without text no media is fetched and the holder is cleared, so the intent is built
        // without a Uri.
        if (shareText.isNullOrEmpty()) {
            holder.element = null
        } else {
            // Fetch the media first and wait for the Uri it is stored under
            val sink = host.sink
            // The deferred is registered before the download starts so the sink can complete it;
            // with no sink it stays null and the holder ends up null without waiting.
            var inAlbum = if (sink != null) {
                CompletableDeferred<Uri>().also { sink.pendingDownload = it }
            } else null

            val toastMessage = localize("Please wait")
            // A missing extension falls back to jpg, and the localized wait message is passed
            // along with the host.
            downloadMedia(
                shareText,
                host.activity,
                fileExtension ?: "jpg",
                null,
                host,
                toastMessage
            )
            // Suspends until the sink completes the deferred with the Uri.
            holder.element = inAlbum?.await()
        }

        // The holder's Uri, possibly null, and the callback URL form the base intent, which is
        // pinned to the target package in every case.
        val baseIntent = SocialMediaSharing.createBaseIntent(holder.element, callbackUrl)
        baseIntent.setPackage(targetPackage)

        // If shareType is ALL, we don't set any specific class
        if (shareType != ShareType.ALL) {
            // A share type with no mapping for the platform leaves only the package set, so the
            // receiving app picks its own activity.
            when (platform) {
                SocialPlatform.INSTAGRAM -> {
                    val className = when (shareType) {
                        ShareType.MESSAGE -> "com.instagram.direct.share.handler.DirectExternalMediaShareActivityPhoto"
                        ShareType.POST -> "com.instagram.share.handleractivity.ShareHandlerActivity"
                        ShareType.STORY -> "com.instagram.share.handleractivity.StoryShareHandlerActivity"
                        ShareType.REEL -> "com.instagram.share.handleractivity.ReelShareHandlerActivity"
                        else -> null
                    }

                    if (className != null)
                    {
                        baseIntent.setClassName(targetPackage, className)
                    }
                }

                SocialPlatform.FACEBOOK -> {
                    when (shareType) {
                        ShareType.POST -> {
                            baseIntent.setClassName(
                                targetPackage,
                                "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias"
                            )
                        }

                        ShareType.STORY -> {
                            // Story sharing on this platform changes the action and sets the Uri
                            // as data with an image type instead of naming a class.
                            baseIntent.setAction("com.facebook.stories.ADD_TO_STORY")
                            baseIntent.setDataAndType(holder.element, "image/*")
                        }

                        else -> {
                            /* Let system choose */
                        }
                    }
                }

                SocialPlatform.X -> {
                    val className = when (shareType) {
                        ShareType.MESSAGE -> "com.twitter.app.dm.DMActivity"
                        ShareType.POST -> "com.twitter.composer.ComposerActivity"
                        else -> null
                    }

                    if (className != null)
                    {
                        baseIntent.setClassName(targetPackage, className)
                    }
                }

                SocialPlatform.LINKEDIN -> {
                    val className = when (shareType) {
                        ShareType.MESSAGE -> "com.linkedin.android.publishing.sharing.MessagingDeepLinkActivity"
                        ShareType.POST -> "com.linkedin.android.publishing.sharing.SharingDeepLinkActivity"
                        else -> null
                    }

                    if (className != null) {
                        baseIntent.setClassName(targetPackage, className)
                    }
                }

                else -> {
                    // For other platforms, let the system choose
                }
            }
        }

        // Hand the prepared intent over on the main thread
        withContext(Dispatchers.Main) {
            // withContext runs this call on the main dispatcher and resumes only after it returns.
            SocialMediaSharing.handleSocialMediaSharing(context, baseIntent, platform)
        }
    }
}
