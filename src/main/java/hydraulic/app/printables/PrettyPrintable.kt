package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal
import java.io.PrintStream

/**
 * Something that can render itself for the user, styled when [terminal] takes ANSI styles.
 */
interface PrettyPrintable {
    /**
     * Implementations write to [stream], and [terminal] tells which styles it takes.
     */
    fun print(terminal: Terminal, stream: PrintStream)
}
