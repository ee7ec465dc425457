/*
 * Describes a JDK and detects one from a directory. detect looks for the release file either
 * directly in the directory or under Contents/Home. It takes the machine and Java version from
 * that file's os name and arch, or else runs `jmod describe` on java.base.jmod. It then lists the
 * jmods and wraps everything in an anonymous JDK. pathToGet points at the macOS bundle root when
 * there is one, and otherwise at the directory that was passed in.
 */
package hydraulic.factory.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension

/**
 * A JDK that can be fetched as a [Gettable].
 */
interface JDK : Gettable {
    val path: Path?
    val bundleRoot: Path?
        get() = path?.let {
            // For macOS, a path such as /x/jdk.jdk/Contents/Home gives the bundle root /x/jdk.jdk.
            // Any other OS or path layout gives null.
            if (machine.os == OperatingSystems.macOS && it.endsWith(Paths.get("Contents", "Home"))) {
                it.resolve("..").resolve("..").normalize()
            } else {
                null
            }
        }

    val javaVersion: Runtime.Version

    val implementor: String?

    val implementorVersion: String?

    /**
     * If the JDK maintains jmods, and they are provided, this is the list of their (trimmed) names
     * (e.g. java.base).
     *
     * This information does not necessarily need to be provided in the release file.
     */
    val modulesForLinking: List<String>

    val source: String?

    val machine: Machine

    companion object {
        /**
         * Attempts to detect a JDK in the provided directory [path], either directly or under
         * Contents/Home as found in macOS bundles.
         */
        @JvmStatic
        fun detect(path: Path): JDK {
            // This is a relative path, so it is resolved against the candidate home before
            // checking whether it can be read.
            val releaseFile = Paths.get("release")
            val jdkHome = if (path.resolve(releaseFile).isReadable()) {
                path
            } else {
                val contentsPath = path / "Contents" / "Home"
                if (!(contentsPath / releaseFile).isReadable()) {
                    throw IllegalArgumentException("No JDK found because the file '$releaseFile' wasn't located.")
                }
                contentsPath
            }
            val releaseFileContents = JDKReleaseFile.parseJDK(jdkHome)
            val jmodsPath = jdkHome.resolve("jmods")
            // The parsed release file may be null, and then detection falls through to the jmod
            // branch. For example, osName Linux, osArch x86_64 and libc gnu become
            // "linux.x86_64.gnu". A libc of "default" is dropped.
            val (machine, javaVersion) = if (releaseFileContents?.osArch != null && releaseFileContents.osName != null) {
                Machine.parse(
                    listOfNotNull(
                        releaseFileContents.osName!!,
                        releaseFileContents.osArch!!,
                        releaseFileContents.libc?.takeIf { it != "default" }
                    ).joinToString(".").lowercase()
                ) to releaseFileContents.javaVersion
            } else if (jmodsPath.exists()) {
                try {
                    val baseJmod = jmodsPath / "java.base.jmod"
                    require(baseJmod.exists()) {
                        "$baseJmod does not exist, bad JDK build"
                    }
                    val describeJmod =
                        Shell.at(Path.of(".")).use { it.invoke<List<String>>("jmod", "describe", baseJmod.toString()) }
                    val javaVersion = Runtime.Version.parse(describeJmod.single {
                        it.startsWith("java.base@")
                    }.split('@')[1])
                    // For example, "platform linux-amd64" becomes "linux.amd64" before it is
                    // parsed.
                    val platform = describeJmod.single {
                        it.startsWith("platform ")
                    }.split(' ')[1].split('-').let {
                        "${it[0]}.${it[1]}".lowercase()
                    }
                    val machine = Machine.parse(platform)
                    machine to javaVersion
                } catch (e: IllegalArgumentException) {
                    throw e
                } catch (e: IllegalStateException) {
                    throw e
                } catch (e: Exception) {
                    throw IllegalArgumentException(
                        "Directory does not seem to contain readable jmods",
                        e
                    )
                }
            } else {
                throw IllegalArgumentException(
                    "Attempt to find a JDK in $jdkHome failed," +
                            " release file does not contain os name/arch and jmods not present."
                )
            }

            // Only the last extension is stripped, so java.base.jmod gives java.base.
            val modulesForLinking = if (jmodsPath.exists()) {
                jmodsPath.listDirectoryEntries("*.jmod").map { it.nameWithoutExtension }
            } else {
                emptyList()
            }
            // Inside the object below, `path` means the overridden property (jdkHome), so the
            // caller's directory is captured here first.
            val inputPath = path
            return object : JDK {
                override val path = jdkHome
                override val machine = machine
                override val javaVersion = javaVersion
                override val implementor = releaseFileContents?.implementor
                override val implementorVersion = releaseFileContents?.implementorVersion
                override val modulesForLinking: List<String> = modulesForLinking
                override val source = releaseFileContents?.source

                override val pathToGet: Path
                    // When dealing with macOS bundles, the "Home" level folder will also constitute a sufficient
                    // "pointer" to the "bundle root"
                    get() = bundleRoot ?: inputPath

                /**
                 * The Distribution line appears only when an implementor is known. A missing
                 * implementorVersion prints as "null".
                 */
                override fun toString(): String =
                    buildString {
                        append("JDK $javaVersion for $machine")
                        if (implementor != null) {
                            appendLine()
                            append("Distribution: $implementor $implementorVersion")
                            appendLine()
                        }
                    }
            }
        }
    }
}
