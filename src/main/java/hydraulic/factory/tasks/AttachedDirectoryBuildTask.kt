package hydraulic.factory.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.BuildContext
import hydraulic.shell.Shell
import java.nio.file.Path
import java.util.UUID

abstract class AttachedDirectoryBuildTask(
	protected open val buildContext: BuildContext,
	protected val attachedDirectory: Path
) : BuildTaskWithResult<Path> {

	init {
		require(attachedDirectory.isAbsolute)
	}

	private lateinit var _result: Path

	override val result: Path
		get() = _result

	override fun build(shell: Shell) {
		// The cache entry is keyed per shell type and directory, and the lambda edits in place inside
		// the entry.
		_result = buildContext.cache.edit(keyForRoot(shell)) { rootEntry ->
			shell.cd(rootEntry)
			editCacheEntry(shell)
		}.directory
	}

	abstract fun editCacheEntry(shell: Shell)

	/**
	 * Returns a cache key for [attachedDirectory]: a random ID kept in an xattr on the directory, or the path itself
	 * if xattrs can't be read or written.
	 */
	private fun keyForRoot(shell: Shell): String {
		val prefix = shell.javaClass.simpleName
		// The ID lives in an xattr on the directory, so the key survives a rename or move; the
		// first build writes a fresh UUID.
		val id = try {
			shell.xattr(attachedDirectory, "cache-key")
				?: UUID.randomUUID().toString().also {
					shell.xattr(attachedDirectory, "cache-key", it)
				}
		} catch (e: Exception) {
			PrintUtils.warnOnce("Unable to read/set xattr on source root: ${e.message}")
			// Falling back to the path keeps builds working, but a moved directory then gets a new
			// cache entry.
			attachedDirectory.toString()
		}
		return "$prefix:$id"
	}
}
