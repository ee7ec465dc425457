// Stand-in for the progress4j utilities, which their publisher does not serve: only the members this project calls.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks an overall job made of tasks that run in [slots] parallel slots. Each task's reports reach [parent]
 * under the task's name, and each finished task moves the overall count on.
 */
class ThreeLevelProgressEmitter(
    private val parent: ProgressReport.Tracker,
    private val overall: ProgressReport,
    private val slots: Int
) : AutoCloseable {
    private val finished = AtomicInteger(0)

    /** A tracker for one task, to be closed when the task is done. */
    interface TaskTracker : ProgressReport.Tracker, AutoCloseable

    val completedTasks: Int
        get() = finished.get()

    init {
        parent.report(overall)
    }

    fun startTask(slot: Int, name: String): TaskTracker {
        require(slot in 0 until slots) { "Slot $slot is outside 0 until $slots" }
        return object : TaskTracker {
            override fun report(report: ProgressReport) =
                parent.report(report.withMessage(listOfNotNull(name, report.message).joinToString(": ")))

            override fun close() {
                parent.report(ProgressReport.create(overall.message, finished.incrementAndGet().toLong(), overall.expectedTotal))
            }
        }
    }

    override fun close() {
        parent.report(ProgressReport.create(overall.message, finished.get().toLong(), overall.expectedTotal))
    }
}
