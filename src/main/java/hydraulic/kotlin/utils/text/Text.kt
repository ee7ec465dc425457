package hydraulic.kotlin.utils.text

/** Each item on a line of its own, behind [prefix]. */
fun <T> Iterable<T>.joinToLines(prefix: String = "", transform: (T) -> String = { it.toString() }) =
    joinToString("\n") { prefix + transform(it) }

/** Each item on a bulleted line of its own. */
fun <T> Iterable<T>.bulletedList(transform: (T) -> String = { it.toString() }) = joinToLines("• ", transform)

/** This text cut to at most [length] characters, the last one an ellipsis where it was cut. */
fun String.truncate(length: Int) = if (this.length <= length) this else take(length - 1) + "…"

enum class CasingStyle {
    /** foo-bar */
    KEBAB_CASE,

    /** Foo Bar */
    NATURAL_TITLE_CASE
}

/** Turns a class-like name such as `FooBar` into [style]. */
fun String.toCasingStyle(style: CasingStyle): String {
    // Splits before a capital that follows a lowercase letter or digit, and before the last
    // capital of a run that is followed by lowercase. For example, HTTPServer2Go gives HTTP,
    // Server2, Go.
    val words = split(Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")).filter { it.isNotEmpty() }
    return when (style) {
        CasingStyle.KEBAB_CASE -> words.joinToString("-") { it.lowercase() }
        // Only first letters are raised, so HTTP stays HTTP.
        CasingStyle.NATURAL_TITLE_CASE -> words.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
    }
}
