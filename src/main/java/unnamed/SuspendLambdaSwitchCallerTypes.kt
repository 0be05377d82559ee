package unnamed

/** The caller's press tracker (case 1): told of the first down, then of its release. */
interface jc5 {
    fun d()
    fun c()
}

/** The caller's source of items (case 2): the next item, or null at the end. */
interface ps1 {
    fun invoke(): Any?
}

/** The caller's check (case 3): the action runs only when it gives null. */
interface pq4 {
    fun e(): Any?
}

/** The caller's action (case 3). */
interface qp4 {
    fun invoke(): Any?
}
