package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import java.util.concurrent.ConcurrentHashMap

/**
 * Text for the user: information on standard output, warnings and errors on standard error.
 */
object PrintUtils {
    /**
     * A concurrent set, because warnOnce may run on several threads at once.
     */
    private val warned = ConcurrentHashMap.newKeySet<String>()

    fun printInfo(text: String) = println(text)

    fun printWarning(text: String) = System.err.println("Warning: $text")

    fun printError(text: String) = System.err.println("Error: $text")

    /** Shows a warning with this [text] only the first time it is given. */
    fun warnOnce(text: String) {
        // add returns false for a text already seen, so each text prints only once per process.
        if (warned.add(text)) printWarning(text)
    }

    /** Whether [terminal] takes ANSI styles. */
    fun getFancy(terminal: Terminal) = terminal.info.ansiLevel != AnsiLevel.NONE
}
