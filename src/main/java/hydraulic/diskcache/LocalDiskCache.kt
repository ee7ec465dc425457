package hydraulic.diskcache

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger
import picocli.CommandLine

/**
 * A [DiskCache] in the folder [path], used by one process at a time. Each entry lies in a folder named by the hash
 * of its key, beside the key's text and the entry's size, build time and last use. Past the configured maximum
 * size, entries that aren't open are dropped, lowest [EntryInfo.entryCost] first.
 */
@OptIn(ExperimentalPathApi::class)
class LocalDiskCache(private val path: Path, private val configuration: Configuration) : DiskCache {
    /**
     * Picocli fills [maxSize] from --cache-max-size. The initial value matches the option default:
     * 10737418240 bytes, which is 10 × 1024³.
     */
    class Configuration {
        @CommandLine.Option(
            names = ["--cache-max-size"],
            description = ["The most bytes that the disk cache may hold."],
            paramLabel = "BYTES",
            defaultValue = "10737418240"
        )
        var maxSize: Long = 10737418240L
    }

    /** What is known of one entry; [key] is the text it is stored under, [hashedKey] names its folder. */
    class EntryInfo(val hashedKey: String, val key: String, val directory: Path, val size: Long, val buildTime: Duration, val lastUse: Instant) {
        /**
         * Read from the current clock on each call, so age grows between calls and entryCost falls
         * with it.
         */
        val age: Duration
            get() = Duration.between(lastUse, Instant.now())

        /** What dropping the entry costs: its build time, less for each MiB it takes and each hour since its use. */
        val entryCost: Double
            get() = (buildTime.toMillis() + 1.0) / (1.0 + size / 1048576.0) / (1.0 + age.toMillis() / 3600000.0)
    }

    /**
     * The lock is valid only while this channel stays open, so both are kept from open to close.
     */
    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    private val entriesDir = path.resolve("entries")
    /**
     * One monitor per hashed key. Builds of different keys run at the same time, while one key is
     * built only once.
     */
    private val keyLocks = ConcurrentHashMap<String, Any>()
    /**
     * Counts the OpenedEntry objects of each key that aren't closed yet; trim drops only keys at
     * zero. Guarded by synchronizing on the map itself.
     */
    private val openCounts = HashMap<String, Int>()
    /**
     * Only one trim lists and deletes entries at a time.
     */
    private val trimLock = Any()

    /**
     * Locks the folder for this process and drops entries past the maximum size.
     *
     * @throws TimeoutException if another process still holds the folder after a few seconds.
     */
    fun open(): LocalDiskCache {
        // This also makes [path], where the lock file goes.
        Files.createDirectories(entriesDir)
        val channel = FileChannel.open(path.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val deadline = System.nanoTime() + LOCK_TIMEOUT.toNanos()
        while (lock == null) {
            lock = try {
                // tryLock returns null while another process holds the lock, so the loop polls
                // every 100 ms until LOCK_TIMEOUT.
                channel.tryLock()
            } catch (e: OverlappingFileLockException) {
                null // Held by this process.
            }
            if (lock == null && System.nanoTime() > deadline) {
                // On a timeout the channel isn't kept, so it is closed before throwing.
                channel.close()
                throw TimeoutException("The disk cache at $path is in use by another process.")
            }
            if (lock == null) Thread.sleep(100)
        }
        // Kept so that close can release the lock and then close the channel.
        this.channel = channel
        try {
            // A cache left over the maximum by an earlier run is cut down before any use. An
            // IOException here becomes CacheNoLongerFitsException.
            trim()
        } catch (e: IOException) {
            throw DiskCache.CacheNoLongerFitsException("The disk cache at $path holds more than ${configuration.maxSize} bytes and could not be trimmed.", e)
        }
        return this
    }

    /**
     * The SHA-256 of the key's UTF-8 bytes gives 64 hex characters, and the first 32 (128 bits)
     * name the folder. The full key is kept in key.txt.
     */
    internal fun hashKey(key: String) =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    override fun get(key: String, forceMiss: Boolean, block: (Path) -> Unit) = openEntry(key, forceMiss, false, block)

    override fun edit(key: String, forceMiss: Boolean, block: (Path) -> Unit) = openEntry(key, forceMiss, true, block)

    private fun openEntry(key: String, forceMiss: Boolean, edit: Boolean, block: (Path) -> Unit): DiskCache.OpenedEntry {
        // Before open or after close no lock is held, so use fails at once.
        checkNotNull(lock) { "The disk cache at $path isn't open." }
        val hashedKey = hashKey(key)
        val dir = entriesDir.resolve(hashedKey)
        val content = dir.resolve(CONTENT)
        // Holding the key's monitor, two threads asking for one key never build it twice: the
        // second one finds the first one's entry.properties.
        val ran = synchronized(keyLock(hashedKey)) {
            val info = readInfo(hashedKey)
            // info is also null for a folder whose build never finished, because entry.properties
            // is written only after [block] returns.
            val miss = info == null || forceMiss
            val blockRuns = miss || edit
            var buildTime = info?.buildTime ?: Duration.ZERO
            if (blockRuns) {
                if (miss) {
                    // Clears what a forced or unfinished build left, so [block] always starts on
                    // an empty content folder.
                    dir.deleteRecursively()
                    Files.createDirectories(content)
                    dir.resolve(KEY).writeText(key)
                }
                val start = System.nanoTime()
                try {
                    block(content)
                } catch (e: Throwable) {
                    // A failed new build is removed, so a half-written folder never becomes an
                    // entry.
                    if (miss) dir.deleteRecursively()
                    throw e
                }
                // Build time counts only [block], not the delete and folder creation before it.
                buildTime = Duration.ofNanos(System.nanoTime() - start)
            }
            // Only a block that ran can have changed the size, so only then is the tree walked and the cache trimmed.
            writeInfo(dir, if (blockRuns) sizeOf(content) else info!!.size, buildTime)
            // Counted before the key's monitor is left, so trim, which takes the same monitor,
            // can't drop the entry between building it and returning it.
            synchronized(openCounts) { openCounts.merge(hashedKey, 1, Int::plus) }
            blockRuns
        }
        // Called outside the key's monitor. trim takes trimLock and then other keys' monitors, so
        // holding one here could deadlock with a thread already trimming. This entry's count is 1,
        // so trim keeps it.
        if (ran) trim()
        val closed = AtomicBoolean(false)
        return object : DiskCache.OpenedEntry {
            override val directory: Path = content

            override fun close() {
                // The flag makes a second close do nothing instead of lowering the count again.
                if (closed.compareAndSet(false, true))
                    synchronized(openCounts) { openCounts.merge(hashedKey, -1, Int::plus) }
            }
        }
    }

    /**
     * Monitors are never removed, so a key always maps to the same object.
     */
    private fun keyLock(hashedKey: String) = keyLocks.computeIfAbsent(hashedKey) { Any() }

    /**
     * Only regular files count and links aren't followed, so a link to a large tree adds nothing.
     */
    private fun sizeOf(dir: Path): Long = Files.walk(dir).use { paths ->
        paths.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }.mapToLong { Files.size(it) }.sum()
    }

    private fun writeInfo(dir: Path, size: Long, buildTime: Duration) {
        val properties = Properties()
        properties["size"] = size.toString()
        properties["buildTimeMillis"] = buildTime.toMillis().toString()
        // lastUse is stamped on every open, whether a hit or a build, which keeps used entries
        // costly to drop.
        properties["lastUse"] = Instant.now().toString()
        val temporary = dir.resolve("$INFO.new")
        Files.newBufferedWriter(temporary).use { properties.store(it, null) }
        // Written to a temporary file and moved over in one step, so a reader never sees a
        // half-written entry.properties.
        Files.move(temporary, dir.resolve(INFO), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun readInfo(hashedKey: String): EntryInfo? {
        val dir = entriesDir.resolve(hashedKey)
        val file = dir.resolve(INFO)
        // No entry.properties means there is no entry, or one whose build is still running or
        // failed.
        if (!file.exists()) return null
        val properties = Properties()
        return try {
            Files.newBufferedReader(file).use { properties.load(it) }
            EntryInfo(
                hashedKey, dir.resolve(KEY).readText(), dir.resolve(CONTENT),
                properties.getProperty("size").toLong(),
                Duration.ofMillis(properties.getProperty("buildTimeMillis").toLong()),
                Instant.parse(properties.getProperty("lastUse"))
            )
        } catch (e: NoSuchFileException) {
            null // Another thread dropped or rebuilt the entry meanwhile.
        }
    }

    /** The entries that are complete, in no particular order. */
    internal fun entryInfos(): List<EntryInfo> =
        entriesDir.listDirectoryEntries().mapNotNull { readInfo(it.fileName.toString()) }

    /** Drops entries that aren't open, lowest cost first, until the cache fits its maximum size. */
    private fun trim() = synchronized(trimLock) {
        // Read once, so entries built meanwhile by other threads count only at the next trim.
        val entries = entryInfos()
        var total = entries.sumOf { it.size }
        // For example, an entry built in 999 ms, taking 1 MiB and used 1 h ago costs 1000 / 2 / 2
        // = 250; the same entry at 2 MiB costs about 167 and is dropped first.
        for (entry in entries.sortedBy { it.entryCost }) {
            // Open entries are skipped, so the total may stay above maxSize when the loop ends.
            if (total <= configuration.maxSize) break
            // The key's monitor keeps an open or build of this key from overlapping the delete.
            synchronized(keyLock(entry.hashedKey)) {
                if (synchronized(openCounts) { openCounts[entry.hashedKey] ?: 0 } == 0) {
                    Logger.debug { "Dropping cache entry ${entry.hashedKey}: ${entry.key.lineSequence().first()}" }
                    entriesDir.resolve(entry.hashedKey).deleteRecursively()
                    // Uses the size read when the entries were listed.
                    total -= entry.size
                }
            }
        }
    }

    override fun close() {
        // The lock is released before its channel closes. Clearing it makes later openEntry calls
        // fail.
        lock?.release()
        channel?.close()
        lock = null
    }

    companion object {
        /**
         * How long open waits for another process to release the lock.
         */
        private val LOCK_TIMEOUT = Duration.ofSeconds(3)
        private const val CONTENT = "content"
        private const val KEY = "key.txt"
        private const val INFO = "entry.properties"
    }
}
