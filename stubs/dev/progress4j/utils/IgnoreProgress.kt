// Stand-in for the progress4j utilities, which their publisher does not serve: only the members this project calls.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport

/** A tracker that drops every report. */
class IgnoreProgress private constructor() : ProgressReport.Tracker {
    override fun report(report: ProgressReport) {
        // Dropped on purpose.
    }

    companion object {
        @JvmField
        val INSTANCE = IgnoreProgress()
    }
}
