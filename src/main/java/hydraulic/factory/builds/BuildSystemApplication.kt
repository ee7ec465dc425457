/*
 * Turns a build-system command line into a run of a task graph. The command resolves the build
 * file and lazily opens a local disk cache. It indexes the invokable tasks under every
 * slash-delimited prefix of their CLI names, and turns a requested name into a configured
 * BuildSystemScheduler. The make and task-dependencies subcommands both resolve names through
 * buildSchedulerForTaskName, which reads the lazily built InitializedBuild index. make then
 * executes the scheduler into an output directory and converts scheduler exceptions into
 * UserError. Subclasses supply invokableTasks and may override translations, parallelism, the
 * default build file name, scheduler construction and exception handling.
 */
package hydraulic.factory.builds

import hydraulic.app.Application
import hydraulic.app.printables.PrintUtils
import hydraulic.diskcache.DiskCache
import hydraulic.diskcache.LocalDiskCache
import hydraulic.diskcache.app.printCacheEntries
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.GroupingTask
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.ExecutedOnceAssertion
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Path
import java.time.Duration
import java.util.ResourceBundle
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import picocli.CommandLine

@CommandLine.Command(name = "build-system")
abstract class BuildSystemApplication : Application {
    protected open val translations: ResourceBundle? = null

    @CommandLine.Option(
        names = ["-f", "--file"],
        description = ["The build configuration file."],
        paramLabel = "FILE"
    )
    private var buildFilePath: Path? = null
    /**
     * Without -f this is the relative path defaultBuildFileName, e.g. "build.conf", which
     * StandardBuildContext later makes absolute against the working directory.
     */
    protected val buildFilePathOrDefault: Path
        get() = buildFilePath ?: Path.of(defaultBuildFileName)

    @CommandLine.Option(
        names = ["--untrusted"],
        description = [
            "Set this if the build configuration file (-f) comes from an untrusted source. It will disable " +
            "any features that might allow arbitrary code execution, like hashbang includes."
        ],
        hidden = true
    )
    var untrustedBuildFile: Boolean = false

    @CommandLine.Option(
        names = ["--parallelism"],
        description = ["How many tasks to run in parallel at once."],
        paramLabel = "4",
        defaultValue = "4"
    )
    /**
     * Picocli applies the option's defaultValue of 4 when the flag is absent, so -1 remains only
     * if the object is never populated by picocli.
     */
    open var parallelism: Int = -1

    @CommandLine.Option(
        names = ["--assert-no-cache-misses"],
        description = ["An internal flag used to assert that the cache was fully hit during a build " +
                "i.e. there is no non-determinism."],
        hidden = true
    )
    var assertNoCacheMisses: Boolean = false

    @CommandLine.Option(
        names = ["--shutdown-timeout"],
        description = ["An internal flag used to specify how long to wait for shutdown of the worker pool " +
                "if there's a build failure."],
        hidden = true
    )
    var shutdownTimeout: Duration = Duration.ofSeconds(5)

    @CommandLine.Mixin
    var cacheOptions: LocalDiskCache.Configuration = LocalDiskCache.Configuration()

    private val guardForInitialization: ExecutedOnceAssertion = ExecutedOnceAssertion()
    private val initializedBuild: InitializedBuild by lazy {
        // The lazy delegate's lock is reentrant, so if building the index (which reads
        // invokableTasks) touches initializedBuild again, the initializer runs a second time on
        // the same thread and this assertion fails instead of recursing.
        guardForInitialization.checkHappensOnce(
            "Build initialization loop: you are trying to access information about the build graph " +
            "whilst it's being initialized. Try delaying this access until execution time."
        )
        InitializedBuild()
    }

    /**
     * Set only after open succeeds inside the lazy initializer, so close can skip the cache
     * without forcing it open just to close it.
     */
    private var diskCacheWasInitialized = false
    protected val diskCache: DiskCache by lazy {
        try {
            // The minimum is 1024^3 bytes, i.e. 1 GiB; a smaller configured maxSize fails before
            // any directory is opened.
            UserError.verify(cacheOptions.maxSize >= 1073741824L,
                    "Conveyor requires at least 1GB allocated to the cache to work.")
            LocalDiskCache(pathToCache, cacheOptions).open().also {
                Logger.info { "Opened cache directory $pathToCache" }
                diskCacheWasInitialized = true
            }
        } catch (e: TimeoutException) {
            throw UserError(
                    "Another instance is running with the same disk cache. This is not presently supported. " +
                    "[${e.message}]")
        } catch (e: DiskCache.CacheNoLongerFitsException) {
            throw UserError(e)
        }
    }

    /**
     * StandardBuildContext reads diskCache in its constructor, so the first access to buildContext
     * also opens the cache.
     */
    open val buildContext: BuildContext by lazy { StandardBuildContext() }

    @VisibleForTesting
    internal var getException: Exception? = null

    protected abstract val invokableTasks: Set<BuildTask>

    protected open val defaultBuildFileName get() = "build.conf"

    override fun close() {
        if (diskCacheWasInitialized)
            diskCache.close()
        super.close()
    }

    /**
     * Returns null after printing an error, which callers turn into exit code 2. For example,
     * tasks "app/mac.amd64" and "app/windows.amd64" both match "app"; their cliNames differ, so
     * they are re-keyed as "mac.amd64" and "windows.amd64" under a GroupingTask named "app".
     */
    private fun buildSchedulerForTaskName(taskName: String, rerunTasks: List<String>): BuildSystemScheduler? {
        val matchingTasks = initializedBuild.nameToTasks[taskName]
        if (matchingTasks == null) {
            PrintUtils.printError("Task $taskName not recognized.")
            showInvokableTasks()
            return null
        }

        return if (matchingTasks.size == 1) {
            buildSchedulerForTask(matchingTasks[0], rerunTasks)
        } else {
            // Ambiguous task name.
            val cliNames = matchingTasks.map { it.cliName }.toSet()
            // Two matches with the same cliName can't be told apart by suffix, so the user is
            // asked to narrow the machine set instead.
            if (cliNames.size != matchingTasks.size) {
                PrintUtils.printError(
                        "Task $taskName is ambiguous. Try specifying e.g. -Kapp.machines=mac.amd64")
                return null
            }

            // Key the tasks by the rest of their cliName and put them under a grouping task so the user can enumerate.
            val tasksByCliSuffix = mutableMapOf<String, BuildTask>()
            for (task: BuildTask in matchingTasks) {
                val newCliName = task.cliName.removePrefix("$taskName/")
                // removePrefix leaves the name unchanged when it doesn't start with "taskName/".
                // That happens when the typed name is itself one task's full cliName and also a
                // prefix of another, e.g. "app" and "app/mac".
                check(newCliName != task.cliName) {
                    "Task with cliName '${task.cliName}' overlaps with other task cliNames (${matchingTasks.joinToString(", ") { it.cliName }})."
                }
                // A cliName of "app/" is indexed under "app" and "app/", so looking up "app"
                // strips it to an empty suffix and fails here.
                check(newCliName.isNotEmpty()) { "Invalid task cliName: '${task.cliName}' (can't end with '/')." }
                tasksByCliSuffix[newCliName] = task
            }
            buildSchedulerForTask(GroupingTask(tasksByCliSuffix, taskName), rerunTasks)
        }
    }

    protected open fun buildSchedulerForTask(task: BuildTask, rerunTasks: List<String>): BuildSystemScheduler {
        // Construction is timed under a trace label; the rerun list, parallelism and progress
        // tracker are assigned afterwards, before the scheduler is returned to run.
        return traceElapsed("Constructing build system") {
            BuildSystemScheduler(task, translations, shutdownTimeout)
        }.also {
            it.rerunTasks = rerunTasks
            it.parallelism = parallelism
            it.trackProgressWith(progressTracker)
        }
    }

    /** Build a scheduler for a group of tasks aggregated under a single root task. */
    protected fun buildSchedulerForTasks(tasks: List<BuildTask>, rerunTasks: List<String>): BuildSystemScheduler {
        // Lets several tasks run as one graph by making them dependencies of a synthetic root.
        return buildSchedulerForTask(AggregatingBuildTask(tasks), rerunTasks)
    }

    /**
     * Has no work of its own: build is empty, so executing it only runs the listed tasks through
     * its dependencies.
     */
    protected inner class AggregatingBuildTask(val tasks: List<BuildTask>) : BuildTask {
        override val taskDependencies = TaskDependencies(tasks)
        override val taskDisplayName = "Root task"
        override val cliName: String = "root"

        override fun build(shell: Shell) {
        }
    }

    @CommandLine.Command(
            name = "task-dependencies", helpCommand = true,
            description = ["Renders the dependency tree of the specified task to the console."])
    open fun taskDependencies(
            @CommandLine.Parameters(
                    description = ["The task to show."],
                    paramLabel = "TASK",
                    defaultValue = ""
            ) taskName: String
    ): Int {
        // An empty TASK argument (its default) lists the invokable tasks and succeeds.
        if (taskName.isBlank()) {
            showInvokableTasks()
            return 0
        }

        val scheduler: BuildSystemScheduler = buildSchedulerForTaskName(taskName, emptyList())
                ?: return 2

        try {
            println(scheduler.drawDependencyTree())
        } catch (e: BuildSystemScheduler.TaskUnavailable) {
            throw UserError(e)
        }
        return 0
    }

    class PullingOptions {
        @CommandLine.Option(
            names = ["--overwrite"],
            description = [
                "What to do if the output directory already exists.",
                "SAFE_REPLACE: Delete --output-dir and replace with build results only if the directory contents weren't changed.  [default]",
                "HARD_REPLACE: Copy build results over the top of the --output-dir.  [default if no parameter]",
                "STOP: Stop with an error if the --output-dir exists."
            ],
            arity = "0..1",
            paramLabel = "SAFE_REPLACE|HARD_REPLACE|STOP",
            defaultValue = "SAFE_REPLACE",
            fallbackValue = "HARD_REPLACE"
        )
        /**
         * Always assigned by picocli because defaultValue is set; a bare --overwrite with no value
         * takes the fallback HARD_REPLACE.
         */
        lateinit var overwriteMode: BuildSystemScheduler.OverwriteMode
    }

    class RerunOption {
        @CommandLine.Option(
            names = ["--rerun"],
            description = [
                "Force tasks to rerun even if cached: 'all' means everything, 'local' means re-run everything except downloads, and anything else is substring matched against the name of the task case insensitively. --rerun on its own implies local."
            ],
            arity = "0..1",
            paramLabel = "local|all|<task-name-fragment>",
            split = ",",
            fallbackValue = "local"
        )
        /**
         * Null when --rerun is absent; a bare --rerun yields ["local"], and "--rerun=foo,bar" is
         * split into ["foo", "bar"].
         */
        var tasks: List<String>? = null
    }

    @CommandLine.Command(
            name = "make", mixinStandardHelpOptions = true,
            usageHelpAutoWidth = true,
            description = ["Place the task's results in the output directory."])
    open fun make(
            @CommandLine.Parameters(
                    description = ["The task name to run and get. If no task is specified, a list of available tasks is shown."],
                    paramLabel = "TASK",
                    defaultValue = ""
            ) taskName: String,
            @CommandLine.Option(
                    names = ["-o", "--output-dir"],
                    description = [
                        "The directory to place the results, relative to the directory where the build file is located.",
                        "If not specified, `\${DEFAULT-VALUE}` is used."
                    ],
                    paramLabel = "DIR",
                    defaultValue = "./output"
            ) outputDirectory: Path,
            @CommandLine.Mixin pullingOptions: PullingOptions,
            @CommandLine.Mixin rerunOption: RerunOption,
    ): Int {
        if (taskName.isBlank()) {
            showInvokableTasks()
            return 0
        }

        val rerunTasks = rerunOption.tasks ?: emptyList()
        val scheduler: BuildSystemScheduler = buildSchedulerForTaskName(taskName, rerunTasks) ?: return 2
        Logger.debug { "Starting build" }
        return try {
            // Path.resolve makes a relative -o relative to the build file's directory, while an
            // absolute -o is used as given.
            scheduler.executeAndGet(
                buildContext.originDirectory.resolve(outputDirectory),
                pullingOptions.overwriteMode
            )
            // This check runs only after a successful build; the IllegalStateException from error
            // is caught below, and the base handler rethrows it unchanged.
            if (assertNoCacheMisses && scheduler.cacheMisses.isNotEmpty()) {
                error("Cache misses occurred:\n" + scheduler.cacheMisses.bulletedList { "${it.cliName}: ${it.taskDisplayName} Diff:\n${it.getLastKeyDiff()}" })
            }
            0
        } catch (e: BuildSystemScheduler.CouldNotProbeOutputPath) {
            // Listed before the general catch so this case gets the HARD_REPLACE hint instead of
            // the generic handling.
            throw UserError(e.message!! + " Try again with --overwrite=HARD_REPLACE to delete it.")
        } catch (e: Exception) {
            handleBuildSystemException(e)
            // Reached only if an override of handleBuildSystemException returns normally; every
            // branch of the base version throws.
            1
        }
    }

    protected open fun handleBuildSystemException(exception: Exception) {
        // Unwraps exactly one level of ExecutionException, so the when matches the scheduler's own
        // exception types.
        val e = if (exception is ExecutionException) exception.cause!! else exception
        when (e) {
            is BuildSystemScheduler.TaskUnavailable -> throw UserError(e.message!!)
            is BuildSystemScheduler.TaskFailure -> {
                // A failure caused by an IOException, directly or wrapped in UncheckedIOException,
                // becomes a UserError; any other cause rethrows the TaskFailure itself with its
                // stack.
                val reallyE = if (e.cause is UncheckedIOException) e.cause!!.cause else e.cause
                if (reallyE is IOException)
                    throw UserError(e.message!!, reallyE)
                else
                    throw e
            }

            is BuildSystemScheduler.OutputPathWasChanged,
            is BuildSystemScheduler.OutputPathExists -> {
                // Both output-directory conflicts get the same advice to pass --overwrite.
                throw UserError(
                    e.message!! + "\nPass --overwrite to replace new files whilst leaving old files behind."
                )
            }

            else -> throw e
        }
    }

    @CommandLine.Command(
        name = "print-cache-entries", helpCommand = true,
        description = ["Print the entries in the disk cache or the content of specific cache entries."]
    )
    fun printCacheEntries(
        @CommandLine.Parameters(
            description = ["The hashed cache keys to print. If not provided, prints all entries."]
        ) hashedKeys: List<String>?,
        @CommandLine.Option(names = ["-t", "--top"], description = ["Limit output to top N entries"], defaultValue = "-1") top: Int,
        @CommandLine.Option(names = ["-s", "--sort-by"], description = ["Sort by column: key, size, buildTime, entryCost, age"], defaultValue = "entryCost") sortBy: String
    ) {
        // Reading diskCache here opens the cache, including the 1 GiB size check, even though no
        // build runs.
        diskCache.printCacheEntries(hashedKeys, top, sortBy)
    }

    private inner class InitializedBuild {
        /**
         * Each task is registered under every prefix of its cliName, so "app/mac.amd64" appears
         * under both "app" and "app/mac.amd64"; list order follows the iteration order of
         * invokableTasks.
         */
        val nameToTasks: Map<String, List<BuildTask>> = let {
            val result = mutableMapOf<String, List<BuildTask>>()
            for (task in invokableTasks) {
                for (prefix in getCliNamePrefixes(task)) {
                    result.compute(prefix) { _, tasks ->
                        (tasks ?: emptyList()) + task
                    }
                }
            }
            result
        }

        /**
         * Keeps only names that resolve to exactly one task, which can include shortened prefixes
         * such as "app" when just one task lives under it.
         */
        val unambiguousNamesToTask: Map<String, BuildTask> = nameToTasks
                .mapNotNull { (name, tasks) -> tasks.singleOrNull()?.let { name to it } }.toMap()

        private fun getCliNamePrefixes(task: BuildTask): List<String> {
            // Traces "a/b/c" to "a", "a/b", "a/b/c"; a name with no slash yields only itself.
            val parts = task.cliName.split("/")
            var currentNamespace = ""
            val result = ArrayList<String>(parts.size)
            for (part in parts) {
                result.add(currentNamespace + part)
                currentNamespace += "$part/"
            }
            return result
        }
    }

    protected fun showInvokableTasks() {
        // Sorted by name; tasks whose description is null are left out of the listing.
        val listOfTasks = initializedBuild.unambiguousNamesToTask.toList().sortedBy(Pair<String, BuildTask>::first)
                .mapNotNull { (cliName, buildTask) -> buildTask.description(translations)?.let { cliName to it } }
        PrintUtils.printInfo("Invokable tasks in ${buildFilePathOrDefault.fileName}:\n" +
                listOfTasks.bulletedList { (cliName, desc) -> "$cliName: $desc" })

        // Names shared by several tasks are listed once, using the first task's description.
        val ambiguousTasks = initializedBuild.nameToTasks.filter { it.value.size > 1 }
        val listOfAmbiguousTasks = ambiguousTasks
                .mapNotNull { (cliName, buildTasks) -> buildTasks.first().description(translations)?.let { cliName to it } }
                .sortedBy(Pair<String, String>::first)
        if (listOfAmbiguousTasks.isNotEmpty()) {
            PrintUtils.printInfo("Ambiguous tasks in ${buildFilePathOrDefault.fileName} " +
                    "(try specifying -Kapp.machines):\n" +
                    listOfAmbiguousTasks.bulletedList { (cliName, desc) -> "$cliName: $desc" })
        }
    }

    private inner class StandardBuildContext : BuildContext {
        override val cache = diskCache
        /**
         * Uses the directory containing the absolute, normalized build file; "." is the fallback
         * when that path has no parent.
         */
        override val originDirectory: Path = buildFilePathOrDefault.toAbsolutePath().normalize().parent ?: Path.of(".")

        /**
         * Returns only an exact cliName match. A shortened prefix that happens to map to a single
         * task returns null, and the check asserts that prefix relationship, which holds by how
         * nameToTasks is built.
         */
        override fun taskByNameOrNull(name: String): BuildTask? {
            val task = initializedBuild.unambiguousNamesToTask[name] ?: return null
            if (task.cliName == name)
                return task
            check(task.cliName.startsWith(name))
            return null
        }

        override fun isAvailable(task: BuildTask): Boolean {
            // A task counts as available only when no unavailability reason was calculated for it.
            return BuildTaskInternalData.calculatedUnavailability(task) == null
        }
    }
}
