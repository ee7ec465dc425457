// Stand-in for the machine types library, which its publisher does not serve: only the members this project calls.
package dev.hydraulic.types.machines

enum class OperatingSystems(vararg val names: String) {
    linux("linux"),
    macOS("darwin", "macos", "mac"),
    windows("windows");
}

/** An operating system, a CPU architecture and, on Linux, optionally a C library. */
class Machine private constructor(val os: OperatingSystems, private val cpu: String, private val libc: String?) {
    override fun toString() = listOfNotNull(os.name, cpu, libc).joinToString(".")

    companion object {
        private val cpus = mapOf("x86_64" to "amd64", "amd64" to "amd64", "x64" to "amd64", "aarch64" to "aarch64", "arm64" to "aarch64")
        private val libcs = setOf("gnu", "musl")

        /** Parses `OS.ARCH[.LIBC]`, for example `linux.aarch64.gnu`, `darwin.aarch64` or `windows.amd64`. */
        fun parse(text: String): Machine {
            val parts = text.lowercase().split('.')
            val os = OperatingSystems.values().firstOrNull { parts[0] in it.names }
            val cpu = parts.getOrNull(1)?.let { cpus[it] }
            val libc = parts.getOrNull(2)
            require(os != null && cpu != null && parts.size <= 3 && (libc == null || libc in libcs && os == OperatingSystems.linux)) {
                "Unrecognized machine '$text'"
            }
            return Machine(os, cpu, libc)
        }
    }
}
