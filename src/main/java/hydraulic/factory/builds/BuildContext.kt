package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask

import java.nio.file.Path

interface BuildContext {
    val cache: DiskCache
    val originDirectory: Path

    val buildToolName
        get() = "Hydraulic Factory"

    /**
     * Given a [path] value, resolve the actual underlying [BuildTask], and the path within that.
     *
     * Input paths must have POSIX separators and optionally a trailing slash.
     * You must explicitly escape back to the project root with the [configOriginPathPrefixToken] token at the start.
     *
     * Other path operations are allowed. For example you can use `../` to escape an archive.
     * If path operations escape the origin directory, no task is looked up.
     *
     * Paths are split and each growing prefix is used to try to find a task.
     *
     * @param originTask Hint as to where [path] is coming from, resolution starts from the position of
     *   [originTask] if it exists to find the task. No matching tasks can still resolve to a non-null
     *   [ResolutionResult.result] with null [ResolutionResult.task]
     *
     * @return The full resolved path, the task found in it if any, and the inner path within that task
     */
    fun resolvePath(originTask: BuildTask?, path: String): ResolutionResult {
        // The ORIGIN/ prefix or a missing origin task anchors resolution at the origin directory;
        // otherwise the origin task's cliName is used as the starting folder.
        val hintDirectory = if (path.startsWith(configOriginPathPrefixToken) || originTask == null) "."
            else originTask.cliName ?: "."
        // Normalizing folds `..` segments, so "ORIGIN/a/../b" becomes originDirectory/b before the
        // containment check below.
        val fullPath = originDirectory.resolve(hintDirectory).resolve(path.removePrefix(configOriginPathPrefixToken)).normalize()

        // Outside of open project
        if (!fullPath.startsWith(originDirectory)) {
            return ResolutionResult(fullPath, null, null)
        }
        val relativePortion = originDirectory.relativize(fullPath)
        // Happens for "ORIGIN/" alone or paths like "x/.." that normalize back to the origin
        // itself.
        if (relativePortion.nameCount == 0) {
            // Relative portion is empty string
            return ResolutionResult(originDirectory, null, null)
        }
        check(!relativePortion.isAbsolute)
        val segments = relativePortion.toList()
        var taskBuilder: BuildTask? = null
        var taskBuilderIndex = -1

        // The shortest matching prefix wins: for "a/b/c", "a" is tried before "a/b", so an outer
        // task shadows nested ones.
        val itemBuilder = StringBuilder(); for ((pieceIndex, piece) in segments.withIndex()) {
            // Build up the candidate task name one segment at a time
            if (!itemBuilder.isBlank()) itemBuilder.append('/')
            itemBuilder.append(piece)
            val tryTaskName = itemBuilder.toString()
            // A task name with a trailing slash is tried only when the bare prefix has no task.
            taskBuilder = taskByNameOrNull(tryTaskName) ?:
                taskByNameOrNull("$itemBuilder/") // <- long shot, might be a folder build
            if (taskBuilder != null) {
                taskBuilderIndex = pieceIndex
                break
            }
        }

        // If you're in your working directory the task segments of path shouldn't match your own task. For example
        // if you're in the folder `bin` which has the buildfile `[bin]` you want to find that original `[bin]` task
        // so `.` should match, not the parent directory of it's folder, and it should certainly not be `folder/`
        // above it in the file hierarchy if you're in a child folder like `folder/child`.
        if (originTask != null && taskBuilder?.cliName == originTask.cliName) {
            return ResolutionResult(fullPath, null, null)
        }

        val remainingPath = if (taskBuilder == null) null else {
            check(taskBuilderIndex != -1)
            // For segments a/b/c with the task found at "a/b" (index 1), the inner path is "c"; it
            // is empty when the whole path names the task.
            segments.drop(taskBuilderIndex + 1).joinToString("/")
        }
        return ResolutionResult(fullPath, taskBuilder, remainingPath)
    }

    data class ResolutionResult(val result: Path, val task: BuildTask?, val pathInTask: String? )

    /**
     * What token in string paths refers to something under building directory rather than the current working
     * directory. This is like prefixing a subproject path with `:` in other build tools.
     *
     * See [resolvePath] how and where this comes into play.
     */
    val configOriginPathPrefixToken
        get() =
            "ORIGIN/"

    /**
     * Find actual [BuildTask] instance in currently loaded project from it's [NormalizedCliName] (eg `[]`, `encrypt/`, etc)
     */
    fun taskByNameOrNull(name: NormalizedCliName): BuildTask?

    /**
     * @throws [UnknownTaskException]
     */
    fun taskByName(name: NormalizedCliName) = taskByNameOrNull(name) ?: throw UnknownTaskException(name)

    /**
     * Unavailable tasks can still be returned via [taskByNameOrNull], so for this version of the check use this.
     */
    fun isAvailable(task: BuildTask) = task.taskUnavailability == null
}
