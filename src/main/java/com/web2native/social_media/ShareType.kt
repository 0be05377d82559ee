package com.web2native.social_media

/** Where on a platform a share goes; ALL lets the platform's app choose. */
enum class ShareType { ALL, MESSAGE, POST, STORY, REEL }
