package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.BuildContext
import java.nio.file.Path

/**
 * A cached task whose result is the folder of its cache entry.
 */
abstract class CachedTreeTask(buildContext: BuildContext, version: Int) : CachedBuildTask<Path>(buildContext, version) {
  /**
   * Returns the folder itself; nothing is read or copied out of it.
   */
  override fun loadFrom(cacheEntry: Path): Path = cacheEntry
}
