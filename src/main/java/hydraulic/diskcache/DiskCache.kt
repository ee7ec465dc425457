package hydraulic.diskcache

import java.nio.file.Path

/**
 * Folders of build output kept under the text of a key. Safe to use from several threads.
 */
interface DiskCache : AutoCloseable {
    /**
     * Returns the entry for [key]. On a miss, because there is none yet or [forceMiss] is set, [block] runs on a new
     * empty folder, which becomes the key's entry only if [block] returns.
     */
    fun get(key: String, forceMiss: Boolean, block: (Path) -> Unit): OpenedEntry

    /**
     * Same as get with forceMiss false: a present entry is returned without running [block].
     */
    fun get(key: String, block: (Path) -> Unit): OpenedEntry = get(key, false, block)

    /**
     * Runs [block] on the folder of [key]'s entry every time, a new empty one when there is none or [forceMiss] is
     * set, then returns the entry.
     */
    fun edit(key: String, forceMiss: Boolean, block: (Path) -> Unit): OpenedEntry

    /**
     * Same as edit with forceMiss false: [block] still runs on the existing folder.
     */
    fun edit(key: String, block: (Path) -> Unit): OpenedEntry = edit(key, false, block)

    /**
     * An entry in use: it isn't dropped to make room until it is closed.
     */
    interface OpenedEntry : AutoCloseable {
        val directory: Path

        // After close, the cache may drop the entry again when it trims.
        override fun close()
    }

    /**
     * The cache holds more than its maximum size and can't be brought under it.
     */
    class CacheNoLongerFitsException(message: String, cause: Throwable? = null) : Exception(message, cause)
}
