/*
 * Tests LocalDiskCache in a fresh temporary folder, opening it through the open helper and closing
 * it with use at the end of each test. The tests check four things. A get keeps an entry only if
 * its block returns normally, and runs that block once per key, while edit runs its block on the
 * stored folder on every call. A second open of a folder that is already open times out. When the
 * cache goes over its maximum size, closed entries with the lowest cost are dropped and open ones
 * are kept.
 */
package hydraulic.diskcache

import java.nio.file.Path
import java.util.concurrent.TimeoutException
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class LocalDiskCacheTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The default of 1 shl 30 bytes is far more than any test writes, so only the size test, which
     * passes 3000, ever sees entries dropped.
     */
    private fun open(maxSize: Long = 1L shl 30) =
        LocalDiskCache(dir, LocalDiskCache.Configuration().also { it.maxSize = maxSize }).open()

    @Test
    fun `get keeps an entry only when its block returns, edit runs every time`() {
        open().use { cache ->
        assertThrows<IllegalStateException> { cache.get("key") { it.resolve("half").writeText("x"); error("failed") } }
        // After the failed block the entries folder is empty, so the half-written file was not
        // kept.
        assertEquals(emptyList(), dir.resolve("entries").listDirectoryEntries())
        var runs = 0
        val entry = cache.get("key") { runs++; it.resolve("file").writeText("one") }
        assertEquals(listOf("file"), entry.directory.listDirectoryEntries().map { it.fileName.toString() })
        // A second get on a stored key returns without running its block, so runs stays at 1.
        cache.get("key") { runs++ }
        assertEquals(1, runs)

        // Each edit sees what the last one wrote, so the file in the entry returned by the first
        // get ends up as "one two three".
        cache.edit("key") { it.resolve("file").writeText(it.resolve("file").readText() + " two") }
        cache.edit("key") { it.resolve("file").writeText(it.resolve("file").readText() + " three") }
        assertEquals("one two three", entry.directory.resolve("file").readText())
        // With true as its second argument, edit hands its block a folder without the earlier
        // file.
        cache.edit("key", true) { assertFalse(it.resolve("file").exists()) }
        }
    }

    @Test
    fun `a second open of the same folder times out`() {
        // The inner open runs while the outer cache is still open, so it throws instead of
        // returning.
        open().use { assertThrows<TimeoutException> { open() } }
    }

    @Test
    fun `entries past the maximum size are dropped, lowest cost first`() {
        open(maxSize = 3000).use { cache ->
        val big = cache.get("big") { it.resolve("f").writeText("x".repeat(2000)) }.also { it.close() }
        val slow = cache.get("slow") { Thread.sleep(50); it.resolve("f").writeText("x".repeat(1000)) }.also { it.close() }
        val open = cache.get("open") { it.resolve("f").writeText("x".repeat(1000)) }
        assertFalse(big.directory.exists())
        assertTrue(slow.directory.exists())
        // Adding 1500 bytes brings slow, open and more to 3500, over 3000. Slow is the only closed
        // entry, so it goes, leaving 2500.
        cache.get("more") { it.resolve("f").writeText("x".repeat(1500)) }
        assertFalse(slow.directory.exists())
        assertTrue(open.directory.exists(), "an open entry stays")
        }
    }
}
