package unnamed

/** The current screen and whether it is loading. */
object UiState {
    val screen = MutableStateHolder(null)
    val loading = MutableStateHolder(false)
}
