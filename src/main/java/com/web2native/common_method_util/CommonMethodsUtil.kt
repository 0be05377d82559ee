package com.web2native.common_method_util

import unnamed.MainScreen

/** State shared across screens; the live preview screen sets it while it is visible. */
object CommonMethodsUtil {
    var livePreviewActivityVisibleState: Boolean = false
    var tempMainScreenObject: MainScreen? = null
}
