package com.web2native.social_media

/** The platforms a share can be aimed at. */
enum class SocialPlatform { INSTAGRAM, FACEBOOK, X, LINKEDIN }
