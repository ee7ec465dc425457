/*
 * Drives the application through Project on build files that set a download URL and a list of
 * mirrors. The tests cover how an existing output folder is handled in each overwrite mode, how
 * the cache and --rerun decide which tasks run again, and downloads from a local HTTP server,
 * including hash checks, total failure and falling back to a mirror. Messages are checked on the
 * captured stderr, together with the exit code.
 */
package hydraulic.factory

import com.sun.net.httpserver.HttpServer
import hydraulic.factory.tasks.std.DownloadTask
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OutputAndCacheTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Mirrors are quoted and joined with commas, so an empty list gives "mirrors = []".
     */
    private fun project(url: String, mirrors: List<String> = emptyList()) = Project(
        dir, "download { url = \"$url\", mirrors = [${mirrors.joinToString { "\"$it\"" }}] }\narchive.file-name = \"file.zip\"\n"
    )

    @Test
    fun `overwrite modes`() {
        val project = project(dataUrl("hello"))
        val data = project.output.resolve("data")
        assertEquals(0, project.run("make", "download").exitCode)
        // STOP refuses any existing output folder, even one this application wrote.
        assertContains(project.run("make", "download", "--overwrite=STOP").err, "'output' already exists")
        // SAFE_REPLACE replaces an unchanged folder.
        assertEquals(0, project.run("make", "download").exitCode)
        data.writeText("edited")
        // After its data file is edited, the default mode refuses the folder as changed.
        assertContains(project.run("make", "download").err, "output has been changed")
        project.output.resolve("extra").writeText("mine")
        // A bare --overwrite restores "hello" but leaves the user's extra file in place.
        assertEquals(0, project.run("make", "download", "--overwrite").exitCode)
        assertEquals("hello", data.readText())
        assertTrue(project.output.resolve("extra").exists(), "HARD_REPLACE leaves other files behind")

        val unmarked = project.dir.resolve("unmarked").createDirectories()
        unmarked.resolve("file").writeText("x")
        // A folder holding files the application did not write is refused with exit code 1, even
        // in the default mode.
        val run = project.run("make", "download", "-o", "unmarked")
        assertEquals(1, run.exitCode)
        assertContains(run.err, "'unmarked' already exists")
    }

    @Test
    fun `cache hits, reruns and the assertion of no misses`() {
        val project = project(dataUrl("hello"))
        val assertNoMisses = arrayOf("--assert-no-cache-misses", "make", "archive", "--overwrite")
        // The first run fills the cache, so it reports misses; the identical second run has none
        // and exits with 0.
        assertContains(project.run(*assertNoMisses).err, "Cache misses occurred")
        assertEquals(0, project.run(*assertNoMisses).exitCode)

        // Keeps the "• name" part of each bullet line that lists a missed task on stderr.
        fun misses(rerun: String) = project.run(*assertNoMisses, "--rerun=$rerun").err.lines()
            .filter { it.startsWith("• ") }.map { it.substringBefore(':') }
        // --rerun=all reruns both tasks, local reruns only archive, and down reruns only download.
        assertEquals(listOf("• archive", "• download"), misses("all").sorted())
        assertEquals(listOf("• archive"), misses("local"))
        assertEquals(listOf("• download"), misses("down"))
    }

    @Test
    fun `downloads over http`() {
        val body = "served".toByteArray()
        // Port 0 has the system choose a free port, which is read back when the base URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/file.txt"
            // Only /file.txt answers, with 200 and its exact length; every other path gets 404,
            // where a length of -1 sends no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The lowercase hex SHA-256 of the body goes after # in the URL, and the download is
            // checked against it.
            val sha256 = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
            val good = project("$base/file.txt#$sha256")
            assertEquals(0, good.run("make", "download").exitCode)
            assertEquals("served", good.output.resolve("file.txt").readText())

            // Sixty-four zeros can't match, so the run exits with 1; --rerun=all makes the
            // download run again rather than use the cache.
            val mismatch = project("$base/file.txt#${"0".repeat(64)}").run("make", "download", "--rerun=all")
            assertEquals(1, mismatch.exitCode)
            assertContains(mismatch.err, "Hash mismatch for $base/file.txt")

            // The main URL and its only mirror both answer 404, so the download fails.
            val failing = project("$base/gone/file.txt", listOf("$base/missing/file.txt")).run("make", "download")
            assertEquals(1, failing.exitCode)
            assertContains(failing.err, "Download failed for $base/")

            // In order, so that the dead first URL is surely tried before its mirror.
            val app = TestApp(dir) { setOf(DownloadTask(it, URI("$base/gone/file.txt"), listOf(URI("$base/file.txt")), tryInOrder = true)) }
            val mirrored = run(app, "-f", dir.resolve("test.conf").toString(), "make", "download", "-o", "mirrored")
            assertEquals(0, mirrored.exitCode)
            // The failing first URL is named on stderr before the mirror serves the file.
            assertContains(mirrored.err, "retrying with an alternative URL: $base/gone/file.txt")
            assertEquals("served", dir.resolve("mirrored/file.txt").readText())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a data URL that is not base64 is refused`() {
        val run = project("data:not*base64").run("make", "download")
        assertEquals(1, run.exitCode)
        assertContains(run.err, "URL is not valid base64")
        // The refusal comes before any output folder is created.
        assertFalse(dir.resolve("output").exists())
    }
}
