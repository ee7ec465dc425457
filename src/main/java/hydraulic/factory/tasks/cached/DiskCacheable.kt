package hydraulic.factory.tasks.cached

import java.nio.file.Path

/**
 * Something whose output is kept in a disk cache entry under [cacheKey] and [version], and read back by [loadFrom].
 */
interface DiskCacheable<T> {
  val cacheKey: String

  val version: Int

  /**
   * Gets the result from the entry's folder without running the task again.
   */
  fun loadFrom(cacheEntry: Path): T
}
