/*
 * Runs the factory application through Project on a build.conf whose download URL is a data URL
 * carrying "hello", then checks what each command writes to disk or prints. The project is made
 * lazily, so it is built only after JUnit has filled in dir, and each test gets its own folder.
 */
package hydraulic.factory

import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.readText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One test a command, through main's way of running the application on a build.conf. */
class JobsTest {
    @TempDir
    lateinit var dir: Path

    private val project by lazy {
        // A data URL needs no network, and archive.file-name sets the file.zip name that the
        // archive test opens.
        Project(dir, "download.url = \"${dataUrl("hello")}\"\narchive.file-name = \"file.zip\"\n")
    }

    @Test
    fun `make download puts the file into the output folder`() {
        assertEquals(0, project.run("make", "download").exitCode)
        // The data URL's download lands in the output folder as a file named data holding the
        // decoded text.
        assertEquals("hello", project.output.resolve("data").readText())
    }

    @Test
    fun `make archive puts a zip holding the download into the output folder`() {
        assertEquals(0, project.run("make", "archive").exitCode)
        ZipFile(project.output.resolve("file.zip").toFile()).use { zip ->
            assertEquals(listOf("data"), zip.entries().toList().map { it.name })
            assertEquals("hello", zip.getInputStream(zip.getEntry("data")).readBytes().decodeToString())
        }
    }

    @Test
    fun `make without a task lists the tasks with their descriptions`() {
        val run = project.run("make")
        assertEquals(0, run.exitCode)
        assertContains(run.out, "• archive: Archives the downloaded file")
        assertContains(run.out, "• download: Downloads the file at the build file's URL")
    }

    @Test
    fun `task-dependencies draws the tree`() {
        val run = project.run("task-dependencies", "archive")
        assertEquals(0, run.exitCode)
        // The tree shows archive's display name and description with its dependency drawn beneath
        // it, then a count of the distinct tasks.
        assertContains(run.out, "Archive: Archives the downloaded file into the build file's archive file name.\n" +
                "╰─── Write Base64 to disk: Downloads")
        assertContains(run.out, "2 unique tasks.")
    }

    @Test
    fun `print-cache-entries shows the table, then one entry by its hashed key`() {
        // The download is made first so that the cache has an entry to list.
        project.run("make", "download")
        val table = project.run("print-cache-entries").out.lines()
        val row = table.single { it.endsWith("# Write Base64 to disk") }
        assertContains(table.first { it.startsWith("Hashed key") }, "Entry cost")
        // The hashed key is the text before the first space of the table row, and passing it back
        // prints that one entry, with the URL and each file's size ("hello" is 5 bytes).
        val entry = project.run("print-cache-entries", row.substringBefore(' ')).out
        assertContains(entry, "# Write Base64 to disk\n\n${dataUrl("hello")}")
        assertContains(entry, "• data (5 bytes)")
    }
}
