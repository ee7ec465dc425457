package hydraulic.kotlin.utils

import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/**
 * The one entry of the folder [dir]; fails unless there is exactly one.
 */
fun getSingleEntry(dir: Path): Path {
    val entries = dir.listDirectoryEntries()
    // An empty folder and one with several entries both fail, with the count found.
    return entries.singleOrNull() ?: error("Expected exactly one entry in $dir but found ${entries.size}.")
}
