package hydraulic.factory.builds

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import dev.progress4j.utils.ThreeLevelProgressEmitter
import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.ReleaseConsoleToken
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedList
import java.util.ResourceBundle
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.listDirectoryEntries
import org.tinylog.Level
import org.tinylog.ThreadContext
import org.tinylog.kotlin.Logger

/**
 * Name of the directory that holds build output.
 */
private const val FACTORY_OUTPUT = "factory-output"

/**
 * Each instance of this object represents a single use build. You provide the root [BuildTask] to be built
 * and then [execute] it with an output directory, or use [executeAndGet] to also copy the root task's result
 * into an output location.
 *
 * To support parallel executions, this builder may run tasks on a thread pool. So anything you pass in must be
 * thread safe. The parallelism count can be changed with the [parallelism] property.
 *
 * An instance can only be executed once.
 *
 * @property taskToBuild Your root task, which must complete successfully for the build itself to succeed.
 * @property rerunTasks An optional [List] of short task names of cached tasks to ignore the available cache on and
 * re-run. The special value `all` re-runs all cached tasks, and `local` re-runs all cached tasks that don't
 * download from the network.
 * @property translations Optional translations.
 * @property parallelism If greater than 1, the specified number of worker threads will be spawned and build work
 * will be distributed across them. The default of 1 runs tasks serially on the calling thread.
 * @property shutdownTimeout If a build fails and the thread pool cannot terminate in this time even after
 * interrupting the threads, a warning is logged before the error is rethrown.
 */
class BuildSystemScheduler(
    val taskToBuild: BuildTask,
    internal val translations: ResourceBundle? = null,
    private val shutdownTimeout: Duration = Duration.ofSeconds(5)
): ProgressReport.Trackable {
    var rerunTasks: List<String> = emptyList()

    /**
     * Each graph node is wrapped in a BuildNode so unavailability can be stored per node without
     * mutating the tasks.
     */
    internal val taskGraph: TaskGraph.Node<BuildNode> = TaskGraph(taskToBuild).root.map { node, _ -> BuildNode(node.content) }
    private var checkedForUnavailability = false

    private val tasksToResults = IdentityHashMap<BuildTask, Any?>()
    private lateinit var overallBuildTracker: ThreeLevelProgressEmitter
    private var progress: ProgressReport.Tracker = IgnoreProgress.INSTANCE
    private var executed = false
    private lateinit var outputDirectory: Path
    /**
     * Synchronized because parallel workers add misses concurrently; insertion order is kept.
     */
    private val _cacheMisses = Collections.synchronizedSet(LinkedHashSet<CachedBuildTask<*>>())

    /** Returns any tasks for which there was a cache miss. Only available after [execute]. */
    val cacheMisses: Set<CachedBuildTask<*>>
        get() {
            check(executed)
            return _cacheMisses
        }

    override fun trackProgressWith(tracker: ProgressReport.Tracker): BuildSystemScheduler {
        progress = tracker
        return this
    }

    private var _parallelism = 1

    /**
     * The builder will use this many worker threads.
     */
    var parallelism: Int
        get() = _parallelism
        set(value) {
            check(value >= 1)
            _parallelism = value
        }

    private val threadCounter = AtomicInteger(0)

    private val threadPool: ExecutorService by lazy {
        Executors.newFixedThreadPool(_parallelism) { runnable ->
            WorkerThread(threadCounter.getAndIncrement(), runnable)
        }
    }

    private class WorkerThread(val index: Int, val runnable: Runnable) : Thread("Build task worker ${index + 1}") {
        override fun run() {
            runnable.run()
        }
    }

    private val alreadyRerun = ConcurrentHashMap<String, Boolean>()

    /**
     * Executes the task graph, using [outputDirectory] as the directory tasks build in, and returns the result of
     * the root task.
     */
    fun execute(outputDirectory: Path = Path.of(".")): Any? {
        // Instances are single use: results and the thread pool are never reset.
        check(!executed)
        executed = true
        this.outputDirectory = outputDirectory
        try {
            // Work out which tasks are unavailable. If the root task is, explain why and stop here.
            copyUnavailability()
            // The root's unavailability stops the build before any progress tracking or thread
            // pool starts.
            taskGraph.content.unavailability?.let { throw TaskUnavailable(taskGraph.content.task, it.reason) }

            // Calculate total number of tasks we need, so we can log progress as we go.
            // Unavailable tasks never run, so they aren't counted toward progress. For example, 10
            // tasks of which 4 are unavailable give a total of 6.
            val (totalTaskCount, unavailableTaskCount) = DependencyTree(this).size
            overallBuildTracker = ThreeLevelProgressEmitter(
                progress,
                ProgressReport.create("Building", totalTaskCount - unavailableTaskCount),
                _parallelism
            )
            overallBuildTracker.use {
                Logger.debug { "Dependency tree:\n" + drawDependencyTree() }

                if (_parallelism == 1)
                    serialScheduler()
                else
                    parallelScheduler()
            }

            // The schedulers above put each task's result into the result map: if the root's isn't there, execution
            // failed or was aborted somehow.
            check(tasksToResults.containsKey(taskGraph.content.task))
            return tasksToResults[taskGraph.content.task]
        } finally {
            if (::overallBuildTracker.isInitialized) {
                Logger.debug { "Ran ${overallBuildTracker.completedTasks} tasks." }
            }
            // Touching the lazy pool here creates it even in serial mode, just so it can be shut
            // down. Shutting down a fresh pool with no threads is harmless.
            threadPool.shutdown()
        }
    }

    /**
     * Executes the tasks and copies the output of the root task into [out]. A [String] result is printed instead,
     * and a null result means there is nothing to copy.
     *
     * @param out The path into which the task results will be copied. If the path already exists and isn't empty
     * and you specify [OverwriteMode.STOP] then an exception will be thrown. If you specify
     * [OverwriteMode.SAFE_REPLACE] and the output directory has been modified since it was last written, an
     * exception is also thrown.
     * @param overwriteMode What to do if the output directory is present.
     * @param getTracker Tracks the progress of copying the output, if given.
     */
    @Throws(OutputPathExists::class)
    fun executeAndGet(out: Path, overwriteMode: OverwriteMode = OverwriteMode.STOP, getTracker: ProgressReport.Tracker? = null) {
        Shell.at(out).use { shell ->
            // Only a non-empty existing path triggers overwrite rules. A missing or empty
            // directory is simply created.
            val create = if (Files.exists(shell.dir()) && shell.dir().listDirectoryEntries().isNotEmpty()) {
                when (overwriteMode) {
                    OverwriteMode.STOP ->
                        throw OutputPathExists(shell.dir())
                    OverwriteMode.HARD_REPLACE -> false
                    OverwriteMode.SAFE_REPLACE -> {
                        try {
                            // SAFE_REPLACE works only when the directory carries the
                            // "factory-output" mark from an earlier run. With no mark, its origin
                            // is unknown, so it is treated as existing.
                            if (shell.modifiedSinceMark(shell.dir(), FACTORY_OUTPUT, false))
                                throw OutputPathWasChanged(shell.dir())
                        } catch (e: Shell.NoSuchMarkException) {
                            throw OutputPathExists(shell.dir())
                        } catch (e: OutputPathWasChanged) {
                            // Rethrown explicitly so the generic Exception handler below doesn't
                            // wrap it as a probe failure.
                            throw e
                        } catch (e: Exception) {
                            throw CouldNotProbeOutputPath(shell.dir(), e)
                        }
                        // true here means the old directory gets deleted before copying.
                        // HARD_REPLACE returns false, so no rm happens and the copy goes over the
                        // existing contents.
                        true
                    }
                }
            } else {
                false
            }

            when (val o = execute(shell.dir())) {
                is String -> {
                    // A String result is shown to the user instead of being copied, and nothing is
                    // written to out.
                    println(o)
                    return
                }
                else -> {
                    val pathToGet = when {
                        // A Gettable root task takes priority over a Gettable result.
                        taskToBuild is Gettable -> taskToBuild.pathToGet
                        o is Gettable -> o.pathToGet
                        o is Path -> o
                        // A null result means the task didn't try to get anything, and did everything by side effect.
                        o == null -> return
                        else -> throw IllegalStateException("Task ${taskToBuild.taskDisplayName} returned ${o.javaClass} but this should have been handled already.")
                    }

                    val copyTracker = getTracker ?: IgnoreProgress.INSTANCE
                    shell.trackProgressWith(copyTracker)
                    shell.setLoggingLevel(Level.OFF)

                    if (create) shell.rm(shell.dir())
                    shell.mkdir(shell.dir())
                    shell.cp(pathToGet, shell.dir())

                    val hashingMessage = "Hashing output tree for replacement safety"
                    val hashingStart = System.nanoTime()
                    try {
                        // Marking can fail, e.g. on a VM file system. Then it's only logged.
                        try {
                            // The mark written here is what SAFE_REPLACE checks on the next run.
                            // If marking fails, later SAFE_REPLACE runs will refuse with
                            // OutputPathExists.
                            shell.mark(shell.dir(), FACTORY_OUTPUT, Shell.MarkType.METADATA)
                        } catch (e: Exception) {
                            Logger.error(e, "Could not mark output directory with an extended attribute; VM file system?")
                        }
                    } finally {
                        val tookMsec = (System.nanoTime() - hashingStart) / 1_000_000
                        // nanoTime differences can come out negative if the clock misbehaves, so
                        // such timings are not logged.
                        if (tookMsec >= 0) {
                            Logger.trace { "$hashingMessage [finished, took $tookMsec msec]" }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a list of tasks that are "ready to run" which means the following is true:
     *
     * 1. The task is available and was not already executed
     * 2. All of the task's available dependencies were executed
     */
    private fun findReadyTasks(): List<TaskGraph.Node<BuildNode>> {
        val visited = HashSet<BuildTask>()
        val output = LinkedList<TaskGraph.Node<BuildNode>>()

        fun findReadyTasksInner(node: TaskGraph.Node<BuildNode>) {
            var allDepsReady = true
            if (node.content.unavailability == null) {
                for (dep in node.dependencies) {
                    findReadyTasksInner(dep)
                    // Unavailable dependencies never get a result, so they are ignored here rather
                    // than blocking the node forever. An unavailable node's own dependencies
                    // aren't walked at all.
                    if (dep.content.task !in tasksToResults && dep.content.unavailability == null)
                        allDepsReady = false
                }
            }

            // Membership uses identity, because tasksToResults is an IdentityHashMap; a null
            // result still counts as executed.
            val executed = node.content.task in tasksToResults
            // visited drops duplicates when the same task instance appears under several parents
            // in the graph, so each ready task is returned once per call.
            if (allDepsReady && node.content.unavailability == null && !executed && node.content.task !in visited) {
                output += node
                visited += node.content.task
            }
        }

        findReadyTasksInner(taskGraph)

        return output.toList()
    }

    internal fun copyUnavailability() {
        // Runs once. Both execute and queryTasksOfType may call it, and graph unavailability is
        // fixed after the first pass.
        if (checkedForUnavailability) return
        taskGraph.forEach { node ->
            node.content.unavailability =
                BuildTaskInternalData.calculatedUnavailability(node.content.task)
        }
        checkedForUnavailability = true
    }

    private fun serialScheduler() {
        // Each pass runs every currently ready task, then recomputes the ready set; it ends when
        // nothing is left to run, including when the remaining tasks are blocked.
        while (true) {
            val allReady = findReadyTasks()
            if (allReady.isEmpty()) return
            Logger.debug { "Serial scheduler: ready tasks are:\n" + allReady.bulletedList { it.content.task.taskDisplayName } }
            for (node in allReady) {
                val task = node.content.task
                check(node.content.unavailability == null)
                val cacheKey = if (task is CachedBuildTask<*>) formatCacheKey(task, node) else null
                tasksToResults[task] = executeTask(task, listOf(task), 0, cacheKey)
            }
        }
    }

    private fun parallelScheduler() {
        val activeWork = IdentityHashMap<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>()
        // Cache keys of the cached tasks currently in flight, so that two tasks with the same cache key
        // aren't run at the same time.
        val activeCacheKeys = LinkedList<Pair<String, BuildTask>>()
        try {
            while (true) {
                val allReadyWithDupes = findReadyTasks()
                if (allReadyWithDupes.isEmpty()) return
                // findReadyTasks only excludes tasks that have results, so tasks still running
                // come back as ready every loop. Filtering on activeWork stops a second future
                // being started for the same task.
                val allReady = allReadyWithDupes.mapNotNull { node ->
                    // Has this task already got an active thread running it? Don't make a second copy.
                    if (node.content.task !in activeWork)
                        node
                    else null
                }

                for (node in allReady) {
                    val task = node.content.task
                    var cacheKey: String? = null
                    if (task is CachedBuildTask<*>) {
                        val taskCacheKey = formatCacheKey(task, node)
                        // Another in-flight task already owns this cache key, so this one is
                        // skipped for now. It stays ready and is picked up on a later loop once
                        // the key is released.
                        if (activeCacheKeys.any { it.first == taskCacheKey }) continue
                        cacheKey = taskCacheKey
                        activeCacheKeys += taskCacheKey to task
                    }
                    activeWork[task] = CompletableFuture.supplyAsync({
                        // Worker thread indexes run from 0 to parallelism - 1 and select the
                        // progress emitter slot, so this cast and range check rely on the pool's
                        // thread factory producing only WorkerThread instances.
                        val index = (Thread.currentThread() as WorkerThread).index
                        check(index in 0 until _parallelism)
                        val result = executeTask(task, listOf(task), index, cacheKey)
                        task to result
                    }, threadPool)
                }

                // anyOf completes with whichever future finishes first; get() rethrows a task's
                // exception wrapped in an ExecutionException, which drops into the catch below and
                // aborts the whole build. Only one completion is handled per loop, then ready
                // tasks are recomputed.
                val firstFuture = CompletableFuture.anyOf(*activeWork.values.toTypedArray())
                @Suppress("UNCHECKED_CAST")
                val completedPair = firstFuture.get() as Pair<BuildTask, Any?>
                val completedTask = completedPair.first
                val completedTaskResult = completedPair.second
                tasksToResults[completedTask] = completedTaskResult
                activeWork.remove(completedTask)
                // Releases the cache key held by the completed task. Each task adds at most one
                // entry, so removal stops at the first match.
                val cacheKeyIterator = activeCacheKeys.iterator()
                while (cacheKeyIterator.hasNext()) {
                    if (cacheKeyIterator.next().second == completedTask) {
                        cacheKeyIterator.remove()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Logger.debug { "Build failed. Interrupting tasks and waiting for termination before halting." }
            // shutdownNow interrupts running tasks. The original exception is always rethrown
            // afterwards, even if termination times out.
            threadPool.shutdownNow()
            val timeout = shutdownTimeout.toSeconds()
            if (!threadPool.awaitTermination(timeout, TimeUnit.SECONDS)) {
                val stillGoing =
                    activeWork.entries.filter { !it.value.isDone }
                        .bulletedList { it.key.taskDisplayName }
                // The filter matches the names set by executeWithNamedThreadAndLogging while a
                // task runs, not the pool thread names, so only threads still inside a task are
                // dumped.
                val stacks = Thread.getAllStackTraces().toList().filter { it.first.name.startsWith(buildWorkerThreadNamePrefix) }
                    .joinToLines { "# ${it.first.name}\n\n" + it.second.toList().joinToLines { "\tat $it" } + "\n" }
                Logger.warn("Build tasks did not shut down cleanly within $timeout seconds.\n$stillGoing\n\n$stacks")
            }
            throw e
        }
    }

    private val buildWorkerThreadNamePrefix = "Build worker: "

    /**
     * Runs [body] with the current thread renamed after [name] and with [name] as the logging scope.
     */
    private fun <T> executeWithNamedThreadAndLogging(name: String, body: () -> T): T {
        val thread = Thread.currentThread()
        val prevThreadName = thread.name
        // Renaming lets thread dumps show which task each worker is running; the old name comes
        // back in finally.
        thread.name = "$buildWorkerThreadNamePrefix$name"  // Helpful for isolating thread dumps.
        try {
            return runWithLoggingScope(name) { body() }
        } finally {
            thread.name = prevThreadName
        }
    }

    private fun executeTask(task: BuildTask, taskPath: List<BuildTask>, index: Int, cacheKey: String?): Any? {
        return executeWithNamedThreadAndLogging(task.taskDisplayName) {
            val taskPathText = taskPathToString(taskPath)
            val subtaskTracker = overallBuildTracker.startTask(index, task.taskDisplayName)
            if (task is ProgressReport.Trackable)
                task.trackProgressWith(subtaskTracker)

            if (task.usesConsole) print(GrabConsoleToken)

            try {
                if (task is CachedBuildTask<*>) {
                    // Both schedulers always compute a key for cached tasks before calling here.
                    checkNotNull(cacheKey)
                    var scheduledForRebuild = rerunTasks.any { t ->
                        if (t == "all" || t == "local" && !task.downloadsFromNetwork)
                            true
                        else
                            task.cliName.startsWith(t.lowercase())
                    }
                    // Don't rebuild if we already rebuilt this cache key once during this build.
                    if (scheduledForRebuild && alreadyRerun.put(cacheKey, true) != null)
                        scheduledForRebuild = false
                    task.load(cacheKey, scheduledForRebuild)
                    if (task.missedCache) {
                        _cacheMisses += task
                    }
                } else {
                    Shell.at(outputDirectory).use { shell ->
                        // Make sure the output directory exists so the build steps all work.
                        shell.mkdir(outputDirectory)
                        shell.trackProgressWith(subtaskTracker)
                        Logger.info { "Executing $taskPathText" }
                        task.build(shell)
                    }
                }
                if (task is BuildTaskWithResult<*>) task.result else null
            } catch (e: UserError) {
                // Do not rewrap this exception, just prefix the name of the failing task.
                e.message = "Task failed: ${task.taskDisplayName}: ${e.message}"
                throw e
            } catch (e: Exception) {
                throw TaskFailure(task, e)
            } finally {
                // Release is in finally so the console token is given back even when the task
                // throws.
                if (task.usesConsole) print(ReleaseConsoleToken)
                subtaskTracker.close()
                Logger.debug { "Done: $taskPathText" }
            }
        }
    }

    private fun taskPathToString(taskPath: List<BuildTask>) =
        taskPath.joinToString(" ➤ ") { it.taskDisplayName }

    /**
     * Turns a task and its dependency graph into a cache key.
     */
    private fun formatCacheKey(task: CachedBuildTask<*>, node: TaskGraph.Node<BuildNode>): String {
        val depSummaries = node.dependencies.map {
            val dep = it.content.task
            check(dep is Summarizable) {
                "Task ${dep.javaClass.name} doesn't implement the Summarizable interface. " +
                    "You can't depend on this from a caching task as Factory can't tell when it has changed."
            }
            val depAvailability = it.content.unavailability
            if (depAvailability != null)
                dep.cliName to "Task unavailable: ${depAvailability.reason}"
            else
                dep.cliName to task.internal_summarizeDependency(dep)
        }

        // Single-line summaries go into one bulleted list; multi-line summaries get their own
        // "###" sections after it. Either way, a dependency's change alters this key.
        val depStanza = if (depSummaries.isEmpty()) emptyList() else listOf(
            "## Dependencies",
            depSummaries.filter { '\n' !in it.second }.joinToLines("* ") { (name, summary) -> "$name: $summary" }
        ) + depSummaries.filter { '\n' in it.second }.flatMap { (name, text) -> listOf("### $name", text) }

        val version = buildList(2) {
            // Version 1 adds nothing to the key, so existing keys stay the same until a task bumps
            // its version to 2 or higher.
            if (task.version > 1) {
                add("v${task.version}")
            }
            getInjectedTaskVersion(task)?.let(::add)
        }
        val taskIdentStanza = "# ${task.taskDisplayName} ${version.joinToString(" ")}".trim()

        // Blank parts are dropped and triple newlines are collapsed, so an empty task cacheKey
        // doesn't leave extra gaps in the key text.
        return listOf(
            taskIdentStanza,
            task.cacheKey
        ).plus(depStanza).filter { it.isNotEmpty() }.joinToString("\n\n")
            .replace("\n\n\n", "\n\n")
    }

    private fun getInjectedTaskVersion(task: CachedBuildTask<*>): String? {
        // Walks outward from the fully qualified class name, one package level at a time. For
        // a.b.C it checks the property for a.b.C, then a.b, then a, and the most specific match
        // wins.
        var scope = task::class.java.canonicalName
        while (scope!!.isNotBlank()) {
            System.getProperty("hydraulic.factory.injectedVersion.$scope")?.let { value ->
                Logger.info("Injecting task version for $scope: $value")
                return value
            }
            // The empty default ends the loop once no '.' remains.
            scope = scope!!.substringBeforeLast('.', "")
        }
        return null
    }

    /**
     * Sets the logging scope name while [block] runs, restoring the previous scope name afterwards.
     */
    private fun <T> runWithLoggingScope(scopeName: String, block: Callable<T>): T {
        // Saves the outer scope so nested calls restore it instead of clearing it.
        val existing = ThreadContext.get("scope-name")
        ThreadContext.put("scope-name", scopeName)
        try {
            return block.call()
        } finally {
            if (existing != null) {
                ThreadContext.put("scope-name", existing)
            } else {
                ThreadContext.remove("scope-name")
            }
        }
    }

    @Throws(TaskUnavailable::class)
    fun drawDependencyTree(): PrettyPrintable = DependencyTree(this)

    /**
     * Holds data that Factory stores inside the graph while orchestrating builds.
     */
    class BuildNode(val task: BuildTask, var unavailability: BuildTask.Unavailable? = null)

    /**
     * Exception thrown when the requested root task is unavailable.
     */
    class TaskUnavailable(val task: BuildTask, reason: String) : RuntimeException(
        "Requested task '${task.cliName}' is unavailable: $reason"
    )

    /** Thrown if the output directory couldn't be checked for changes before replacing it. */
    class CouldNotProbeOutputPath(dir: Path, cause: Throwable) : RuntimeException(
        "Could not probe $dir to determine if it's safe to replace, maybe it's on a network or virtual file system?",
        cause
    )

    /** Thrown if the output directory is already there and may not be replaced. */
    class OutputPathExists(val out: Path) : RuntimeException(
        "The output file/directory '${out.fileName}' already exists and would be overwritten."
    )
    /** Thrown if the output directory was modified since we last wrote it. */
    class OutputPathWasChanged(val out: Path) : RuntimeException(
        "The output file/directory ${out.fileName} has been changed and would be overwritten."
    )

    /**
     * Thrown if a task throws an exception during execution. Wraps the original exception.
     */
    class TaskFailure(failedTask: BuildTask, cause: Throwable) : Exception(
            "Task failed: ${failedTask.taskDisplayName} (${failedTask.cliName})", cause
    )

    /**
     * Controls what [BuildSystemScheduler] does when asked to write files into a location where something
     * already might be there, for [executeAndGet].
     */
    enum class OverwriteMode {
        /**
         * Stops execution with an exception if the destination directory is not empty.
         */
        STOP,

        /**
         * Replaces only if the destination directory wasn't modified since it was last written.
         */
        SAFE_REPLACE,

        /**
         * Always overwrites the directory.
         */
        HARD_REPLACE
    }

    /**
     * Returned from [queryTasksOfType], holds the matching tasks together with their unavailability.
     */
    class GraphQueryResult<T>(val results: Set<TaskResult<T>>) where T : BuildTask {
        /**
         * Holds a task found by [queryTasksOfType] and its unavailability, if any.
         *
         * [Object.equals] is overridden to compare only against the task.
         */
        class TaskResult<T : BuildTask>(val task: T, val availability: BuildTask.Unavailable?) {
            /**
             * equals compares against the bare task, so a set of TaskResult can be searched with a
             * task. Equality between two TaskResults falls through to the task's own equals.
             */
            override fun equals(other: Any?) = task == other
            override fun hashCode() = task.hashCode()
            override fun toString() = task.toString()
        }
    }

    /**
     * Retrieves references to every instance of [T] that was involved in a task graph.
     */
    inline fun <reified T : BuildTask> queryTasksOfType(): GraphQueryResult<T> = queryTasksOfType(T::class.java)

    /**
     * Retrieves references to every instance of [type] that was involved in a task graph.
     */
    fun <T : BuildTask> queryTasksOfType(type: Class<out T>): GraphQueryResult<T> {
        copyUnavailability()

        // The identity map keeps distinct task instances separate even when they are equals, and
        // collapses repeats of the same instance found through different graph paths.
        val set: MutableMap<BuildTask, GraphQueryResult.TaskResult<T>> =
            IdentityHashMap()
        taskGraph.forEach { node ->
            val task = node.content.task
            if (type.isInstance(task)) {
                @Suppress("UNCHECKED_CAST")
                set[task] = GraphQueryResult.TaskResult(
                    task = task as T,
                    availability = node.content.unavailability
                )
            }
        }
        return GraphQueryResult(set.values.toSet())
    }
}
