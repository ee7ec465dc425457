// Stand-in for the progress4j utilities, which their publisher does not serve: only the members this project calls.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport
import java.io.FilterInputStream
import java.io.InputStream

object ProgressGenerators {
    /** Wraps [input] so that the bytes read so far are reported to [tracker] as completed units of [report]. */
    fun withProgress(input: InputStream, tracker: ProgressReport.Tracker, report: ProgressReport): InputStream =
        object : FilterInputStream(input) {
            private var read = 0L

            private fun count(n: Number): Int {
                if (n.toLong() > 0) {
                    read += n.toLong()
                    tracker.report(ProgressReport.create(report.message, read, report.expectedTotal))
                }
                return n.toInt()
            }

            override fun read(): Int = super.read().also { if (it >= 0) count(1) }

            override fun read(b: ByteArray, off: Int, len: Int): Int = count(super.read(b, off, len))

            override fun skip(n: Long): Long = super.skip(n).also { count(it) }
        }
}
