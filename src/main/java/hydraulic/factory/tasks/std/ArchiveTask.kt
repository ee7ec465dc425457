/*
 * Archives the output of another task into a file named by fileName, with caching handled by the
 * cached-task base class. The source path comes from a Gettable input or from the input's result,
 * which must be a Path or a Gettable. After archiving, the source tree is walked in parallel to
 * collect symlinks, and subclasses decide which ones to report.
 */
package hydraulic.factory.tasks.std

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.io.path.relativeTo

open class ArchiveTask<T : BuildTask>(
    buildContext: BuildContext,
    val input: T,
    val fileName: String,
    val compressionLevel: Shell.CompressionLevel = Shell.CompressionLevel.STANDARD,
    subclassVersion: Int = 0
) : CachedBuildTask<Path>(buildContext, version = 3 + subclassVersion) {
    override val cacheKey: String
        get() = "Archiving inputs to $fileName"

    protected open fun shouldWarnAboutSymlink(path: Path): Boolean = false

    init {
        // Rejecting other input kinds here leaves the else branch of the path getter unreachable.
        require(input is Gettable || input is BuildTaskWithResult<*>)
    }

    protected val path: Path
        get() = when (input) {
            is Gettable -> input.pathToGet
            is BuildTaskWithResult<*> -> when (val result = input.result) {
                is Path -> result
                is Gettable -> result.pathToGet
                else -> throw IllegalArgumentException("Cannot archive a task with result of type ${result?.let { it::class.qualifiedName }}")
            }

            else -> error("Check failed.")
        }

    override fun build(shell: Shell) {
        shell.archive(path, fileName, compressionLevel)
        checkForSymlinks(shell)
    }

    private fun checkForSymlinks(shell: Shell) {
        // A concurrent set takes additions safely from the parallel walk callback, and it keeps
        // the paths sorted for the log message.
        val results = ConcurrentSkipListSet<Path>()

        val location = path
        shell.parallelWalk(location) {
            if (Files.isSymbolicLink(it)) {
                val relativePath = it.relativeTo(location)
                results.add(relativePath)
            }
        }

        results.filter { shouldWarnAboutSymlink(it) }.takeIf { it.isNotEmpty() }?.let {
            Logger.debug("Symlinks were placed in '$fileName'. This can cause compatibility problems with buggy aftermarket zip utilities.\n${it.bulletedList()}")
        }
    }

    /**
     * The cache entry is a directory that holds the archive under fileName.
     */
    override fun loadFrom(cacheEntry: Path): Path {
        return cacheEntry.resolve(fileName)
    }
}
