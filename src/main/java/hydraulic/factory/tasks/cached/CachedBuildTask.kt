package hydraulic.factory.tasks.cached

import dev.progress4j.api.ProgressReport
import dev.progress4j.api.ProgressReport.Trackable
import dev.progress4j.api.ProgressReport.Tracker
import dev.progress4j.utils.IgnoreProgress
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger

/**
 * A build task whose output directory is kept in the disk cache and reused when the cache key matches.
 */
abstract class CachedBuildTask<T>(
  /**
   * The context this [BuildTask] was initialized in.
   */
  buildContext: BuildContext,
  override val version: Int
) : BuildTaskWithResult<T>, Summarizable, Trackable, Gettable, DiskCacheable<T> {

  private lateinit var _pathToGet: Path

  override val pathToGet: Path
    get() = _pathToGet

  /**
   * Working directory for shells; only set inside the build or loadFrom method.
   */
  private var shellWorkingDir: Path? = null

  /**
   * Shells handed out by [shell], which we want to call .close() on once the task is loaded.
   */
  private val shells = Collections.synchronizedList(LinkedList<Shell>())

  var progressTracker: Tracker = IgnoreProgress.INSTANCE
    private set

  protected open fun getProgressReportBase(): ProgressReport? {
    return ProgressReport.createIndeterminate(taskDisplayName)
  }

  /**
   * Throws unless shellWorkingDir is set; load clears it once the task has been loaded.
   */
  protected fun shell(): Shell {
    val dir =
      shellWorkingDir ?: error("A shell can only be obtained inside the build or loadFrom method.")
    return Shell.at(dir).also { it.trackProgressWith(progressTracker); shells.add(it) }
  }

  override fun trackProgressWith(tracker: Tracker): Trackable {
    progressTracker = tracker
    return this
  }

  /**
   * A string key to use as a part of the path to cache data for this task. It also should uniquely identify
   * the output of the task it is used on -- therefore, when constructing your keys for an instance of the task,
   * all of the task data that could possibly affect the output should be folded into the key.
   */
  abstract override val cacheKey: String

  protected open fun getDesiredCacheMode(): CacheMode = CacheMode.IMMUTABLE

  /**
   * Summarizes a dependency; subclasses may override this to expand the details.
   */
  protected open fun summarizeDependency(dependency: Summarizable): String {
    return dependency.summarize()
  }

  internal fun internal_summarizeDependency(dependency: Summarizable) =
    summarizeDependency(dependency)

  /**
   * Lets the wrapped cache below force misses for every get and edit while the mode is RERUN.
   */
  private val shouldForceCacheMisses: Boolean get() = actualCacheMode == CacheMode.RERUN

  /**
   * Wraps the context's cache so its get and edit pass shouldForceCacheMisses. That getter reads
   * actualCacheMode, so these overloads may only be called after load has set it.
   */
  protected val cache: DiskCache = with(buildContext.cache) {
    object : DiskCache by this {
      override fun get(key: String, block: (Path) -> Unit) =
        this@with.get(key, shouldForceCacheMisses, block)

      override fun edit(key: String, block: (Path) -> Unit) =
        this@with.edit(key, shouldForceCacheMisses, block)
    }
  }

  private lateinit var actualCacheMode: CacheMode

  /**
   * First sets up the task, then runs it, then cleans up its resources.
   */
  internal fun load(cacheKey: String, rerun: Boolean) {
    // Versions start at 1.
    check(version >= 1)
    // Outside the try, so a rejected second thread leaves the first thread's shells and loadedBy alone.
    threadSafetyCheck()
    try {
      // A task loads at most once; hasRun is set only after a load completes without error.
      check(!hasRun)

      val desiredCacheMode = getDesiredCacheMode()
      actualCacheMode = if (rerun) CacheMode.RERUN else desiredCacheMode

      Logger.debug(cacheKey)
      var localCacheMiss = false
      // Runs on a cache miss, and on every load in MUTABLE mode: it records the miss and builds into
      // the entry's directory, with shells rooted there.
      val buildIntoEntry = { workingDirectory: Path ->
        missedCache = true
        localCacheMiss = true
        shellWorkingDir = workingDirectory
        getProgressReportBase()?.let { progressTracker.report(it) }
        build(shell())
      }
      val entry = when (actualCacheMode) {
        CacheMode.MUTABLE -> cache.edit(cacheKey, false, buildIntoEntry)
        CacheMode.IMMUTABLE -> cache.get(cacheKey, false, buildIntoEntry)
        CacheMode.RERUN -> cache.get(cacheKey, true, buildIntoEntry)
      }

      val resultDir = try {
        loadEntry(entry)
      } catch (e: UserError) {
        // A UserError is rethrown even on a cache hit, so no forced rerun is tried for it.
        throw e // Can't be recovered from.
      } catch (e: Exception) {
        if (localCacheMiss) {
          throw e
        } else {
          // Only IMMUTABLE mode falls back to a forced rerun when a cached entry fails to load;
          // MUTABLE and RERUN rethrow, as does a failure right after a fresh build, since
          // rebuilding again would not help.
          if (actualCacheMode != CacheMode.IMMUTABLE) throw e
          // The cached entry could not be loaded, so rebuild it with a forced rerun.
          Logger.error(e) { "Serious issue retrieving entry from cache, retrying with a forced rerun." }
          // The entry that failed to load is closed before the forced rerun opens the same key
          // again.
          entry.close()
          loadEntry(cache.get(cacheKey, true, buildIntoEntry))
        }
      }

      with(shell()) {
        var summaryHash = xattr(resultDir, "summary")
        // The summary hash is stored as an extended attribute on the result directory, so after
        // the first load it is read back instead of hashing the tree again.
        if (summaryHash == null) {
          summaryHash = hash(resultDir, "fingerprint")
          xattr(resultDir, "summary", summaryHash)
        }
        synchronized(this@CachedBuildTask) {
          this@CachedBuildTask.summaryHash = summaryHash
        }

        // Keeps the current and the previous cache key for this task so getLastKeyDiff can show
        // what changed between the two runs.
        cache.edit(getLastKeyInfoCacheKey(), false) {
          val lastKeyPath = div(it, "last-key.md")
          val prevKeyPath = div(it, "previous-key.md")
          // On the first run there is no last key yet, so previous-key.md is left untouched.
          if (Files.exists(lastKeyPath)) {
            prevKeyPath.writeText(lastKeyPath.readText())
          }
          lastKeyPath.writeText(cacheKey)
        }.close()
      }

      shellWorkingDir = null
      hasRun = true
    } finally {
      // Shells are closed and loadedBy is cleared whether or not loading succeeded, so a failed
      // load doesn't keep the task locked to its thread.
      synchronized(shells) { shells.forEach { it.close() } }
      loadedBy.set(null)
    }
  }

  private fun getLastKeyInfoCacheKey() =
    "Last key info for task $taskDisplayName [$cliName]"

  /**
   * The lookup opens the key-info entry with an empty block, so when the key has never been
   * written it reports that no key info was found.
   */
  internal fun getLastKeyDiff(): String {
    return cache.get(getLastKeyInfoCacheKey(), false) { }.use { entry ->
      val lastKeyPath = entry.directory.resolve("last-key.md")
      if (Files.exists(lastKeyPath)) {
        val prevKeyPath = entry.directory.resolve("previous-key.md")
        if (Files.exists(prevKeyPath)) {
          Shell.at(entry.directory).use {
            it.diffStrings(prevKeyPath.readText(), lastKeyPath.readText())
              .ifBlank {
                "Keys were identical. Was the previous cached value GCed?"
              }
          }
        } else {
          "Last key found, but none before that."
        }
      } else {
        "No key info was found."
      }
    }
  }

  private var summaryHash: String? = null

  // TODO somehow ensure at build time this is called on the main thread...
  override fun summarize(): String =
    synchronized(this) {
      // Throws until load has computed the summary hash.
      checkNotNull(summaryHash) { "${this::class.java.name}.summarize() called before the task was built." }
    }

  private var hasRun = false

  /**
   * Throws if read before load has completed.
   */
  var missedCache: Boolean = false
    get() {
      check(hasRun)
      return field
    }
    private set

  private val loadedBy = AtomicReference<Thread?>(null)

  private var _result: T? = null
  override val result: T
    get() = _result ?: error("${this::class.java.simpleName} is being accessed before it's been built.")

  private fun loadEntry(entry: DiskCache.OpenedEntry): Path {
    val resultDir = entry.directory
    shellWorkingDir = resultDir
    _result = loadFrom(resultDir)
    _pathToGet = resultDir
    return resultDir // Then, the shell will close
  }

  private fun threadSafetyCheck() {
    // Records the loading thread; a second thread starting a load before the first finishes gets
    // an exception.
    val orig = loadedBy.getAndSet(Thread.currentThread())
    if (orig != null) throw IllegalStateException("Task loaded by more than one thread: current=${Thread.currentThread()}, prev=$orig")
  }

  enum class CacheMode {
    /**
     * Default: the cached entry is reused if present.
     */
    IMMUTABLE,

    /**
     * The task is rebuilt even if a cached entry is present.
     */
    RERUN,

    /**
     * The cached entry is opened for editing.
     */
    MUTABLE
  }
}
