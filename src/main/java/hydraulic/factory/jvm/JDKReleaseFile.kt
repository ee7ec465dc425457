/*
 * Reads a JDK's release file of KEY="value" lines into a map and exposes typed views of selected
 * keys. parseJDK builds the map, and the constructor then eagerly parses JAVA_VERSION and MODULES,
 * so a missing or malformed required key fails at construction.
 */
package hydraulic.factory.jvm

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import java.nio.file.Files
import java.nio.file.Path
import org.tinylog.kotlin.Logger

/**
 * Parses and then holds the contents of a /java/jdkfoo/release file, which contains important data about the JDK
 * version.
 */
class JDKReleaseFile(private val keys: Map<String, String>) {
	companion object {
		fun parseJDK(path: Path): JDKReleaseFile? {
			val file = path.resolve("release")
			if (!Files.isReadable(file)) return null
			val lines = Files.readAllLines(file, Charsets.UTF_8)
			// Construction happens inside the try, so eager property failures are logged with the
			// file's lines before being rethrown.
			try {
				// Lines without exactly one '=' are dropped, and a repeated key keeps its last
				// value. Surrounding quotes are stripped, so JAVA_VERSION="17.0.2" yields 17.0.2.
				val pairs = lines
					.map { it.split('=') }
					.mapNotNull { if (it.size == 2) it[0] to it[1] else null }
					.toMap()
					.mapValues { (_, v) -> v.removeSuffix("\"").removePrefix("\"") }

				if (!pairs.containsKey("JAVA_VERSION")) {
					return null
				}
				return JDKReleaseFile(pairs)
			} catch(e: Exception) {
				Logger.error("Caught exception parsing release file $path:\n${lines.joinToLines()}")
				throw e
			}
		}
	}

	private fun get(name: String) =
		keys[name] ?: throw IllegalArgumentException("Release file has no $name key")

	val javaVersion: Runtime.Version = Runtime.Version.parse(get("JAVA_VERSION"))
	val implementor: String? = keys["IMPLEMENTOR"]
	val implementorVersion: String? = keys["IMPLEMENTOR_VERSION"]
	val libc: String? = keys["LIBC"]
	/**
	 * MODULES is split on single spaces.
	 */
	val modules: List<String> = get("MODULES").split(' ')
	val osArch: String? get() = keys["OS_ARCH"]
	val osName: String? get() = keys["OS_NAME"]
	val source: String? = keys["SOURCE"]

	override fun toString() = buildString {
		append("JDK $javaVersion")
		append(" (${listOfNotNull(implementor, implementorVersion).joinToString(" ")})")
		appendLine()

		append("$osName $osArch")
		appendLine()

		appendLine("Modules: ")
		append(modules.bulletedList())
	}
}
