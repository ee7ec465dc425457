// Stand-in for the progress4j API, which its publisher does not serve: only the members this project calls.
package dev.progress4j.api

/**
 * One report of progress: an optional message and how many units of [expectedTotal] are [completed]. An
 * [expectedTotal] below zero means the total isn't known.
 */
class ProgressReport private constructor(val message: String?, val completed: Long, val expectedTotal: Long) {
    /** Receives progress reports. */
    fun interface Tracker {
        fun report(report: ProgressReport)
    }

    /** Something whose progress can be followed by a [Tracker]. */
    interface Trackable {
        fun trackProgressWith(tracker: Tracker): Trackable
    }

    /** Reports are never changed after creation, so this one can be kept as it is. */
    fun immutableReport(): ProgressReport = this

    fun withMessage(message: String?) = ProgressReport(message, completed, expectedTotal)

    override fun toString() =
        listOfNotNull(message, if (expectedTotal < 0) null else "$completed/$expectedTotal").joinToString(" ")

    companion object {
        fun create(message: String?, expectedTotal: Number) = ProgressReport(message, 0, expectedTotal.toLong())

        fun create(message: String?, completed: Long, expectedTotal: Long) = ProgressReport(message, completed, expectedTotal)

        fun createIndeterminate(message: String?) = ProgressReport(message, 0, -1)
    }
}
