package hydraulic.app

import dev.progress4j.api.ProgressReport
import java.nio.file.Path
import org.tinylog.kotlin.Logger

/**
 * A command line application: where it keeps its disk cache and where it reports progress to.
 */
interface Application : AutoCloseable {
    val pathToCache: Path

    val progressTracker: ProgressReport.Tracker

    /**
     * Runs [block], logs how long it took under [label] and returns its value.
     */
    fun <T> traceElapsed(label: String, block: () -> T): T {
        // nanoTime never jumps the way the wall clock can, so the difference is a true elapsed
        // time.
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            // This runs in finally, so a block that throws is timed too.
            Logger.debug { "$label took ${(System.nanoTime() - start) / 1_000_000} msec" }
        }
    }

    /**
     * Closes the progress tracker if it holds resources, such as a terminal it draws on.
     */
    override fun close() {
        (progressTracker as? AutoCloseable)?.close()
    }
}
