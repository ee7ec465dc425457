package hydraulic.factory

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.writeText

class Run(val exitCode: Int, val out: String, val err: String)

/** Runs [app] as main does, capturing what it prints. */
fun run(app: BuildSystemApplication, vararg args: String): Run {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    /**
     * Kept so the finally block restores the real streams even when runApplication throws.
     */
    val (oldOut, oldErr) = System.out to System.err
    /**
     * Autoflush, so all printed text is in the buffers before they are read.
     */
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
        val exitCode = runApplication(app, arrayOf(*args))
        return Run(exitCode, out.toString(), err.toString())
    } finally {
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
}

/** A folder holding build.conf, with the user's home (and so the cache) in [dir]/home. */
class Project(val dir: Path, buildConf: String) {
    val conf: Path = dir.resolve("build.conf").also { it.writeText(buildConf) }
    val output: Path = dir.resolve("output")

    fun run(vararg args: String): Run {
        // Set before each run so the cache lands under dir/home, not the real home.
        System.setProperty("user.home", dir.resolve("home").toString())
        return run(FactoryApplication(), "-f", conf.toString(), *args)
    }
}

/**
 * URL-safe Base64 with padding, so "hello" gives data:aGVsbG8=.
 */
fun dataUrl(text: String) = "data:" + Base64.getUrlEncoder().encodeToString(text.toByteArray())

/** An application whose tasks are made by [tasks], with its cache in [home]. */
class TestApp(home: Path, private val tasks: (BuildContext) -> Set<BuildTask>) : BuildSystemApplication() {
    override val pathToCache: Path = home.resolve("cache")
    override val progressTracker: ProgressReport.Tracker = IgnoreProgress.INSTANCE
    // Lazy, so tasks receives buildContext on first use rather than during construction.
    override val invokableTasks: Set<BuildTask> by lazy { tasks(buildContext) }
}
