/*
 * Holds the main screen's settings as nullable sections that all default to null, so
 * MainScreenConfig(), as the activity builds it, sets none of them. Most sections only wrap a
 * SettingsData whose enabled flag may itself be null. The observer, state and splash sections
 * carry their own shapes instead.
 */
package unnamed

/** The main screen's settings, read by its setup and by the splash timing. */
class MainScreenConfig(
    val keepStateOnRestore: Boolean? = null,
    val startupItems: List<Any?>? = null,
    val messageSettings: MessageSettings? = null,
    val flowType: FlowType? = null,
    val deferredSettings: DeferredSettings? = null,
    val deferredValue: Any? = null,
    val widgetSettings: WidgetSettings? = null,
    val callbackSettings: CallbackSettings? = null,
    val toggleSettings: ToggleSettings? = null,
    val binderSettings: BinderSettings? = null,
    val listenerConfig: Any? = null,
    val primarySettings: PrimarySettings? = null,
    val fallbackSettings: FallbackSettings? = null,
    val autoLaunchSettings: AutoLaunchSettings? = null,
    val observerSettings: ObserverSettings? = null,
    val observerFallback: ObserverFallback? = null,
    val stateSettings: StateSettings? = null,
    val pauseSettings: PauseSettings? = null,
    val splashConfig: SplashConfig? = null,
)

/** Whether a settings section is switched on. */
class SettingsData(val enabled: Boolean?)

/**
 * Each of these sections only wraps a SettingsData, so a null data and a null enabled both leave
 * the switch unset.
 */
class MessageSettings(val data: SettingsData?)
class FlowType(val data: SettingsData?)
class DeferredSettings(val data: SettingsData?)
class WidgetSettings(val data: SettingsData?)
class CallbackSettings(val data: SettingsData?)
class ToggleSettings(val data: SettingsData?)
class BinderSettings(val data: SettingsData?)
class PrimarySettings(val data: SettingsData?)
class FallbackSettings(val data: SettingsData?)
class AutoLaunchSettings(val data: SettingsData?)
class PauseSettings(val data: SettingsData?)

/**
 * Unlike the sections above, the observer's data holds its own enabled flag plus a list of items,
 * and ObserverFallback holds a single untyped value.
 */
class ObserverSettings(val data: ObserverData?)
class ObserverData(val enabled: Boolean?, val items: List<Any?>?)
class ObserverFallback(val value: Any?)

/**
 * StateSettings carries only a list of items and has no enabled flag.
 */
class StateSettings(val items: List<Any?>?)

class SplashConfig(val advanceSettings: SplashAdvanceSettings?)

/** How the splash ends: its type, its duration in seconds and the page progress that ends it. */
class SplashAdvanceSettings(val type: String?, val duration: Int?, val progressThreshold: Int?)
