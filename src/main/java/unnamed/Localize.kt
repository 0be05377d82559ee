package unnamed

/** The active translations, keyed by the text they translate; empty while none is active. */
@Volatile
var activeTranslations: Map<String, String> = emptyMap()

/** The active translation of [text], or [text] itself when there is none. */
fun localize(text: String): String = activeTranslations[text] ?: text
