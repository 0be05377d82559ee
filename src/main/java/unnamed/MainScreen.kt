package unnamed

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.web2native.AppAutoLaunchUtil
import com.web2native.MainActivity
import com.web2native.OrufyConnectHandlerUtil

/** The main screen of [activity]: its settings, its web view and the handlers its setup installs. */
class MainScreen(
    val activity: MainActivity,
    private val config: MainScreenConfig,
    private val webView: WebView? = null,
) {
    val screenLock: SuspendMutex = SuspendMutex()
    val screenState: MutableStateHolder = MutableStateHolder()
    val context: Context get() = activity

    var savedInstanceState: Bundle? = null
    var reloadPending: Boolean = false
    var readyStrategy: MainScreenReadyStrategy? = null
    var observerStrategy: MainScreenReadyStrategy? = null
    var messageTarget: View? = null
    var controller: ScreenController? = null
    var widgetHandler: switch_settings? = null
    var toggleHandler: switch_settings? = null
    var defaultHandler: switch_settings? = null
    var callbackHandler: ScreenCallback? = null
    var pageCallback: ScreenCallback? = null
    var binder: ScreenBinder? = null
    var listener: ScreenListener? = null
    var autoLaunchUtil: AppAutoLaunchUtil? = null
    var observer: ScreenObserver? = null
    var flowCallback: FlowCallback? = null
    var orufyConnectHandler: OrufyConnectHandlerUtil? = null
    var webViewModel: WebViewModel? = null
    var navController: NavController? = null

    fun config(): MainScreenConfig = config

    fun getWebView(): WebView? = webView
}

/** A controller the screen's owner supplies: activated and refreshed when the screen is set up. */
interface ScreenController {
    var active: Boolean
    fun refresh()
}

/** The web view's model: the page's load progress. */
class WebViewModel(val progressData: LiveValue?)
