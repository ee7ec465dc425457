package hydraulic.app.printables

/**
 * Printed before a task that uses the console runs. A console that draws progress recognizes this object and stops
 * drawing until [ReleaseConsoleToken]; a plain stream prints nothing for it.
 */
object GrabConsoleToken {
    /**
     * Empty text, so printing the token to a plain stream adds nothing.
     */
    override fun toString() = ""
}

/**
 * Printed after a task that uses the console finished, see [GrabConsoleToken].
 */
object ReleaseConsoleToken {
    override fun toString() = ""
}
