package hydraulic.factory

import com.typesafe.config.ConfigFactory
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.std.ArchiveTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Path
import java.util.ResourceBundle
import kotlin.system.exitProcess
import picocli.CommandLine

/**
 * The build system driven by a HOCON build file: a `download` section (`url`, optional `mirrors`) gives a download
 * task, and `archive.file-name` an archive task over that download.
 */
class FactoryApplication : BuildSystemApplication() {
    /**
     * Under the user's home folder, so all builds run by one user share it.
     */
    override val pathToCache: Path = Path.of(System.getProperty("user.home"), ".cache", "hydraulic-factory")

    /**
     * Progress is discarded.
     */
    override val progressTracker: ProgressReport.Tracker = IgnoreProgress.INSTANCE

    override val translations: ResourceBundle = ResourceBundle.getBundle("hydraulic.factory.translations")

    /**
     * lazy, so the build file is parsed only when the tasks are first asked for.
     */
    override val invokableTasks: Set<BuildTask> by lazy {
        // resolve() fills in HOCON substitutions before any value is read.
        val config = ConfigFactory.parseFile(buildFilePathOrDefault.toFile()).resolve()
        buildSet {
            if (config.hasPath("download")) {
                // Mirrors are optional, and an absent list gives none.
                val mirrors = if (config.hasPath("download.mirrors")) config.getStringList("download.mirrors").map(::URI) else listOf()
                val download = DownloadTask(buildContext, URI(config.getString("download.url")), mirrors)
                add(download)
                // An archive needs the download, so it is added only inside the download branch.
                if (config.hasPath("archive.file-name"))
                    add(ArchiveTask(buildContext, download, config.getString("archive.file-name")))
            }
        }
    }
}

/**
 * Runs [app] on the command line [args] and returns the exit code. A [UserError] is shown as its message alone.
 */
fun runApplication(app: BuildSystemApplication, args: Array<String>): Int = app.use {
    CommandLine(it).setExecutionExceptionHandler { e, _, _ ->
        if (e !is UserError) throw e
        PrintUtils.printError(e.message ?: e.toString())
        // Exit code 1 for a user error.
        1
    }.execute(*args)
}

fun main(args: Array<String>) {
    // exitProcess is reached only after runApplication has closed the application.
    exitProcess(runApplication(FactoryApplication(), args))
}
