package unnamed

/* The handlers the main screen's setup builds and stores; each holds what it was built with. */

class switch_settings(val kind: Int)

class ScreenCallback(val kind: Int)

class MainScreenReadyStrategy(val kind: Int)

class ScreenListener(val kind: Int)

class ScreenBinder {
    var screen: MainScreen? = null
}

class ScreenObserver(val screen: MainScreen)

class FlowCallback(val kind: Int, val screen: MainScreen)

/** The value the screen state starts with. */
class ScreenStateValue
