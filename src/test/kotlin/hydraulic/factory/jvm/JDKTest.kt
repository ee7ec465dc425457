/*
 * Checks JDK detection from a release file of KEY="value" lines written into temporary folders.
 * The cases covered are a plain Linux JDK, a macOS .jdk bundle whose home is Contents/Home, a
 * release file with no usable version, and one with no OS or architecture. The last case runs only
 * where a jmod tool and the running JDK's java.base.jmod can be found.
 */
package hydraulic.factory.jvm

import dev.hydraulic.types.machines.OperatingSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JDKTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates the home folder and writes the lines, joined with newlines, to its release file.
     */
    private fun release(home: Path, vararg lines: String) =
        home.createDirectories().resolve("release").writeText(lines.joinToString("\n"))

    @Test
    fun `detects a JDK from its release file, also in a macOS bundle`() {
        release(dir.resolve("linux"), "JAVA_VERSION=\"21.0.2\"", "OS_NAME=\"Linux\"", "OS_ARCH=\"x86_64\"", "LIBC=\"musl\"", "MODULES=\"java.base\"")
        val linux = JDK.detect(dir.resolve("linux"))
        assertEquals("21.0.2", linux.javaVersion.toString())
        // OS_ARCH x86_64 comes out as amd64, and LIBC musl is kept as the third part.
        assertEquals("linux.amd64.musl", linux.machine.toString())
        assertEquals(dir.resolve("linux"), linux.pathToGet)

        val bundle = dir.resolve("app.jdk")
        release(bundle.resolve("Contents/Home"), "JAVA_VERSION=\"17\"", "OS_NAME=\"Darwin\"", "OS_ARCH=\"aarch64\"", "MODULES=\"java.base\"")
        val mac = JDK.detect(bundle)
        assertEquals(OperatingSystems.macOS, mac.machine.os)
        // Inside a bundle, the release file is found under Contents/Home, which becomes path,
        // while the .jdk folder becomes bundleRoot.
        assertEquals(bundle.resolve("Contents/Home"), mac.path)
        assertEquals(bundle, mac.bundleRoot)
    }

    @Test
    fun `release files`() {
        release(dir, "IMPLEMENTOR=\"Nobody\"")
        // A release file with no JAVA_VERSION gives no JDK.
        assertNull(JDKReleaseFile.parseJDK(dir))

        // Without OS_NAME and OS_ARCH the machine comes from `jmod describe` of java.base.
        val baseJmod = Path.of(System.getProperty("java.home"), "jmods", "java.base.jmod")
        // PATH is split on ':', so a folder list in the Unix style is assumed, and assumeTrue
        // skips the rest when the tool or the file is missing.
        val jmodOnPath = System.getenv("PATH").split(':').any { Files.isExecutable(Path.of(it, "jmod")) }
        assumeTrue(jmodOnPath && Files.exists(baseJmod))
        // A space and an apostrophe in the folder name check that the path is handled whole.
        val home = dir.resolve("Bob's JDK")
        release(home, "JAVA_VERSION=\"1\"", "MODULES=\"java.base\"")
        Files.createSymbolicLink(home.resolve("jmods").createDirectories().resolve("java.base.jmod"), baseJmod)
        val jdk = JDK.detect(home)
        // The file says JAVA_VERSION "1", yet the detected feature version is that of the running
        // JDK, whose java.base.jmod is linked in.
        assertEquals(Runtime.version().feature(), jdk.javaVersion.feature())
        assertEquals(listOf("java.base"), jdk.modulesForLinking)
    }
}
