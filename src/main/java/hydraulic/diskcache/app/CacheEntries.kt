/*
 * Prints what a local disk cache holds: either the full key and files of each chosen entry, or a
 * table of all entries sorted by one column. Entry details are read once, up front, and looked up
 * by hashed key.
 */
package hydraulic.diskcache.app

import hydraulic.diskcache.DiskCache
import hydraulic.diskcache.LocalDiskCache
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import java.nio.file.Files

/**
 * Every column except key sorts descending, so the largest, slowest, costliest or oldest entries
 * come first.
 */
private val columns = mapOf<String, Comparator<LocalDiskCache.EntryInfo>>(
    "key" to compareBy { it.key },
    "size" to compareByDescending { it.size },
    "buildTime" to compareByDescending { it.buildTime },
    "entryCost" to compareByDescending { it.entryCost },
    "age" to compareByDescending { it.age },
)

/**
 * Without [hashedKeys], prints a table of the entries sorted by the column [sortBy], only the first [top] of them
 * when [top] isn't negative. With [hashedKeys], prints each of those entries' whole key and its files.
 */
fun DiskCache.printCacheEntries(hashedKeys: List<String>?, top: Int, sortBy: String) {
    val cache = this as? LocalDiskCache ?: throw UserError("Only a local disk cache can list its entries.")
    val entries = cache.entryInfos().associateBy { it.hashedKey }
    // An empty list is treated like null and prints the table.
    if (!hashedKeys.isNullOrEmpty()) {
        for (hashedKey in hashedKeys) {
            val entry = entries[hashedKey]
                ?: throw UserError("Unknown hashed key $hashedKey. The hashed keys in the cache are:\n" + entries.keys.sorted().bulletedList())
            val files = Files.walk(entry.directory).use { paths ->
                paths.filter { Files.isRegularFile(it) }.map { "${entry.directory.relativize(it)} (${Files.size(it)} bytes)" }.toList()
            }
            println("Entry $hashedKey\n\n${entry.key}\n\nFiles:\n${files.sorted().bulletedList()}\n")
        }
        return
    }
    val comparator = columns[sortBy] ?: throw UserError("Unknown column $sortBy. The columns are: ${columns.keys.joinToString(", ")}")
    // A negative top keeps every entry, while zero prints only the header.
    val sorted = entries.values.sortedWith(comparator).let { if (top >= 0) it.take(top) else it }
    // The first column is 32 wide because hashKey cuts hashes to 32 hex characters.
    val format = "%-32s  %14s  %12s  %10s  %10s  %s"
    println(format.format("Hashed key", "Size (bytes)", "Build (ms)", "Entry cost", "Age (min)", "Key"))
    for (entry in sorted) {
        // Only the first line of a multi-line key is shown here.
        println(format.format(
            entry.hashedKey, entry.size, entry.buildTime.toMillis(), "%.3f".format(entry.entryCost), entry.age.toMinutes(),
            entry.key.lineSequence().first()
        ))
    }
}
