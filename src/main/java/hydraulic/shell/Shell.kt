package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import dev.progress4j.utils.ProgressGenerators
import java.io.IOException
import java.io.OutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ForkJoinPool
import java.util.zip.Deflater
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipParameters
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * A working folder and the file, network and process operations that build tasks run in it. Relative paths are
 * taken relative to [dir].
 */
class Shell private constructor(private var dir: Path) : ProgressReport.Trackable, AutoCloseable {
    /**
     * Commands are logged at DEBUG unless setLoggingLevel changes the level.
     */
    private var loggingLevel = Level.DEBUG

    var progressTracker: ProgressReport.Tracker = IgnoreProgress.INSTANCE
        private set

    val wgetOptions = WgetOptions()

    /**
     * A pool of its own, sized to the processors, made only on the first parallelWalk and shut
     * down in close.
     */
    private val walkPool = lazy { ForkJoinPool(Runtime.getRuntime().availableProcessors()) }

    class WgetOptions {
        var userAgent: String? = null
        /**
         * 0 means one attempt and no retry.
         */
        var maxRetries = 0
        val headers = mutableMapOf<String, String>()
    }

    /**
     * An IOException, so wget's retry catches it; statuses below 500 aren't retried.
     */
    class HttpException(val url: URI, val statusCode: Int) : IOException("HTTP status $statusCode for $url")

    class NoSuchMarkException(dir: Path, name: String) : Exception("$dir has no mark '$name'")

    /** What a mark fingerprints. */
    enum class MarkType {
        /** Relative paths, sizes and modification times. */
        METADATA
    }

    enum class CompressionLevel(val deflaterLevel: Int) {
        STANDARD(Deflater.DEFAULT_COMPRESSION)
    }

    fun dir(): Path = dir

    fun cd(path: Path) {
        // An absolute [path] replaces dir. normalize removes . and .. segments.
        dir = dir.resolve(path).normalize()
        log { "cd $dir" }
    }

    /**
     * Not relative to [dir]; [path] is resolved as given.
     */
    fun div(path: Path, name: String): Path = path.resolve(name)

    /**
     * Without its own JVM name, this extension would clash with div(Path, String), whose JVM
     * signature is the same.
     */
    @JvmName("divOperator")
    operator fun Path.div(name: String): Path = div(this, name)

    override fun trackProgressWith(tracker: ProgressReport.Tracker): Shell {
        progressTracker = tracker
        return this
    }

    /** The level at which this shell logs what it does; [Level.OFF] silences it. */
    fun setLoggingLevel(level: Level) {
        loggingLevel = level
    }

    private fun log(message: () -> String) {
        // OFF drops the message without building it, since messages are lambdas.
        when (loggingLevel) {
            Level.TRACE -> Logger.trace(message)
            Level.DEBUG -> Logger.debug(message)
            Level.INFO -> Logger.info(message)
            Level.WARN -> Logger.warn(message)
            Level.ERROR -> Logger.error(message)
            Level.OFF -> {}
        }
    }

    /**
     * An absolute path is returned unchanged.
     */
    private fun abs(path: Path) = dir.resolve(path)

    fun mkdir(path: Path) {
        log { "mkdir $path" }
        Files.createDirectories(abs(path))
    }

    /** Deletes [path] and everything under it, not following links. */
    @OptIn(ExperimentalPathApi::class)
    fun rm(path: Path) {
        log { "rm $path" }
        abs(path).deleteRecursively()
    }

    /**
     * Copies the contents of the folder [src] into [dst], made if missing, overwriting files. A file goes into
     * [dst] when that is a folder, else to [dst]. Links are copied as links.
     */
    fun cp(src: Path, dst: Path) {
        val from = abs(src)
        val to = abs(dst)
        log { "cp $from $to" }
        if (!from.isDirectory()) {
            // A file copied onto a folder keeps its name inside that folder.
            val target = if (to.isDirectory()) to.resolve(from.fileName.toString()) else to
            Files.copy(from, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            return
        }
        Files.createDirectories(to)
        Files.walk(from).use { paths ->
            for (path in paths) {
                // The walk starts with [src] itself, which [dst] already stands for.
                if (path == from) continue
                // Resolved as a string, so [src] and [dst] may lie on different file systems.
                val target = to.resolve(from.relativize(path).toString())
                // NOFOLLOW_LINKS: a link to a folder is copied as a link, not walked into.
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    // The walk lists a folder before what it holds, so parents exist when files
                    // are copied.
                    Files.createDirectories(target)
                else
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            }
        }
    }

    private fun xattrView(path: Path) =
        Files.getFileAttributeView(abs(path), UserDefinedFileAttributeView::class.java)
            ?: throw UnsupportedOperationException("The file system of $path has no extended attributes")

    /** The user extended attribute [name] of [path], or null if it has none. */
    fun xattr(path: Path, name: String): String? {
        val view = xattrView(path)
        // Looked up first, so a missing attribute gives null instead of reaching size and read.
        if (name !in view.list()) return null
        val buffer = ByteBuffer.allocate(view.size(name))
        view.read(name, buffer)
        // Only position() bytes are decoded, in case read filled less than size reported.
        return String(buffer.array(), 0, buffer.position())
    }

    fun xattr(path: Path, name: String, value: String) {
        xattrView(path).write(name, ByteBuffer.wrap(value.toByteArray()))
    }

    /**
     * Marks share the user attribute namespace with other attributes and are kept apart by this
     * prefix.
     */
    private fun markAttribute(name: String) = "mark.$name"

    private fun fingerprint(dir: Path, type: MarkType): String = when (type) {
        // Reads no file contents, so a change is seen only through a path, size or modification
        // time.
        MarkType.METADATA -> digest { md ->
            Files.walk(abs(dir)).use { paths ->
                for (path in paths.sorted()) {
                    // NOFOLLOW_LINKS: a link's own size and time count, not its target's.
                    val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                    md.update("${abs(dir).relativize(path)} ${attributes.size()} ${attributes.lastModifiedTime().toMillis()}\n".toByteArray())
                }
            }
        }
    }

    /** Stores a fingerprint of the tree [dir] under [name], for [modifiedSinceMark]. */
    fun mark(dir: Path, name: String, type: MarkType) {
        log { "mark $dir $name" }
        // Stored on [dir] itself as the type name, a colon and 64 hex characters, for example
        // METADATA:….
        xattr(dir, markAttribute(name), "${type.name}:${fingerprint(dir, type)}")
    }

    /**
     * Whether the tree [dir] changed since it was marked [name]; with [updateMark] the mark is then set to the
     * tree as it is now.
     *
     * @throws NoSuchMarkException if there is no such mark.
     */
    fun modifiedSinceMark(dir: Path, name: String, updateMark: Boolean): Boolean {
        val stored = xattr(dir, markAttribute(name)) ?: throw NoSuchMarkException(dir, name)
        // The type is read back from the mark, so the check uses the same fingerprint the mark was
        // made with.
        val type = MarkType.valueOf(stored.substringBefore(':'))
        // Compared before any update, so the result is measured against the old mark.
        val modified = stored.substringAfter(':') != fingerprint(dir, type)
        if (updateMark) mark(dir, name, type)
        return modified
    }

    private fun digest(body: (MessageDigest) -> Unit): String {
        val md = MessageDigest.getInstance("SHA-256")
        body(md)
        // 32 digest bytes give 64 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** A digest of the file or tree [path]: the relative paths and contents of what is in it. */
    fun hash(path: Path, label: String): String {
        log { "Hashing $label of $path" }
        val root = abs(path)
        return digest { md ->
            Files.walk(root).use { paths ->
                for (p in paths.sorted()) {
                    // A NUL byte, which no path name contains, ends the path, so a name can't run
                    // into the contents after it.
                    md.update("${root.relativize(p)}\u0000".toByteArray())
                    when {
                        // A link counts by its target text, and the target isn't read. Regular
                        // files add their bytes; folders add only their path.
                        Files.isSymbolicLink(p) -> md.update(p.readSymbolicLink().toString().toByteArray())
                        Files.isRegularFile(p) -> p.inputStream().use { input -> input.copyTo(DigestStream(md)) }
                    }
                }
            }
        }
    }

    private class DigestStream(private val md: MessageDigest) : OutputStream() {
        /**
         * Only the low 8 bits of [b] are taken.
         */
        override fun write(b: Int) = md.update(b.toByte())
        override fun write(b: ByteArray, off: Int, len: Int) = md.update(b, off, len)
    }

    /** The SHA-256 of [file] in lowercase hex. */
    fun sha256(file: Path): String = digest { md -> abs(file).inputStream().use { it.copyTo(DigestStream(md)) } }

    /**
     * Fetches the http(s) [url] into the folder [dir] under the URL's file name and returns that path, retrying up to
     * [WgetOptions.maxRetries] times.
     *
     * @throws HttpException for a status other than 2xx.
     */
    fun wget(url: URI, dir: Path): Path {
        // The name is the last segment of the URL's path, with no query. For example, a path
        // /dist/tool.tar.gz gives tool.tar.gz.
        val target = abs(dir).resolve(url.path.substringAfterLast('/'))
        var retries = 0
        while (true) {
            try {
                fetch(url, target)
                return target
            } catch (e: IOException) {
                // Statuses below 500 won't change on a retry, so they fail at once. Server errors
                // and other IOExceptions are retried.
                if (retries >= wgetOptions.maxRetries || e is HttpException && e.statusCode < 500) throw e
                retries++
                log { "Retrying $url after: ${e.message}" }
            }
        }
    }

    private fun fetch(url: URI, target: Path) {
        log { "wget $url" }
        // NORMAL follows redirects, except from https to http.
        val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        val request = HttpRequest.newBuilder(url).GET()
        wgetOptions.userAgent?.let { request.header("User-Agent", it) }
        wgetOptions.headers.forEach { (name, value) -> request.header(name, value) }
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream())
        // The body is closed even for a failing status, which releases the connection.
        response.body().use { body ->
            if (response.statusCode() !in 200..299) throw HttpException(url, response.statusCode())
            // -1 when there is no Content-Length header.
            val total = response.headers().firstValueAsLong("Content-Length").orElse(-1)
            ProgressGenerators.withProgress(body, progressTracker, ProgressReport.create(target.fileName.toString(), total)).use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        }
    }

    /**
     * Writes the archive [fileName] into [dir] holding [source]: the entries of a folder relative to it, or the one
     * file. The format follows the name: .zip, .tar.gz or .tgz, .tar. Links are stored as links.
     */
    fun archive(source: Path, fileName: String, level: CompressionLevel = CompressionLevel.STANDARD) {
        val root = abs(source)
        log { "archive $root into $fileName" }
        // Buffered because archive streams write many small headers and blocks.
        val out = dir.resolve(fileName).outputStream().buffered()
        val archive: ArchiveOutputStream<*> = when {
            fileName.endsWith(".zip") -> ZipArchiveOutputStream(out).apply { setLevel(level.deflaterLevel) }
            fileName.endsWith(".tar.gz") || fileName.endsWith(".tgz") ->
                TarArchiveOutputStream(GzipCompressorOutputStream(out, GzipParameters().apply { compressionLevel = level.deflaterLevel }))
            fileName.endsWith(".tar") -> TarArchiveOutputStream(out)
            else -> {
                // Closed here because the file was opened before the name was checked.
                out.close()
                throw IllegalArgumentException("Unknown archive format for $fileName: use .zip, .tar.gz, .tgz or .tar")
            }
        }
        if (archive is TarArchiveOutputStream) {
            // POSIX pax headers store names longer than 100 characters and sizes over 8 GiB, which
            // plain tar headers can't hold.
            archive.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            archive.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
        }
        @Suppress("UNCHECKED_CAST")
        (archive as ArchiveOutputStream<ArchiveEntry>).use {
            // Sorted for a stable entry order. The walk lists the root first, and drop(1) leaves
            // it out.
            val paths = if (root.isDirectory()) Files.walk(root).use { s -> s.sorted().toList() }.drop(1) else listOf(root)
            for (path in paths) {
                // Joined with / so entry names are the same on every OS.
                val name = (if (path == root) root.fileName else root.relativize(path)).joinToString("/")
                val link = if (Files.isSymbolicLink(path)) path.readSymbolicLink().toString() else null
                // Checked only for non-links, because isDirectory follows a link to its target.
                val isDir = link == null && path.isDirectory()
                val entry = when {
                    archive is ZipArchiveOutputStream && link != null ->
                        ZipArchiveEntry(name).apply { unixMode = UnixStat.LINK_FLAG or 511 }
                    // A trailing / marks a folder entry in zip.
                    archive is ZipArchiveOutputStream -> ZipArchiveEntry(path, if (isDir) "$name/" else name)
                    link != null -> TarArchiveEntry(name, TarConstants.LF_SYMLINK).apply { linkName = link }
                    // The creation time would go into a header that tar tools warn about.
                    else -> TarArchiveEntry(path, name, LinkOption.NOFOLLOW_LINKS).apply { creationTime = null }
                }
                it.putArchiveEntry(entry)
                when {
                    link != null && archive is ZipArchiveOutputStream -> it.write(link.toByteArray())
                    // Folders and tar links carry no data.
                    link == null && !isDir -> path.inputStream().use { input -> input.copyTo(it) }
                }
                it.closeArchiveEntry()
            }
        }
    }

    /** Calls [block] for every path under [root], links not followed, on several threads. */
    fun parallelWalk(root: Path, block: (Path) -> Unit) {
        // Run inside this pool so the parallel stream uses its threads, not the common pool. get()
        // waits and rethrows a failure from [block] as ExecutionException.
        walkPool.value.submit {
            Files.walk(abs(root)).use { it.parallel().forEach(block) }
        }.get()
    }

    /**
     * Runs the program and arguments of [command] in [dir], with no shell between, and returns its output: as a
     * [String], or as lines for a [List]. A non-zero exit throws with the error output.
     */
    inline fun <reified T> invoke(vararg command: String): T {
        val output = run(command.toList())
        @Suppress("UNCHECKED_CAST")
        return when (T::class) {
            String::class -> output as T
            // Matches any List; the element type isn't checked.
            List::class -> output.lines() as T
            else -> throw IllegalArgumentException("invoke returns a String or a List<String>, not ${T::class}")
        }
    }

    @PublishedApi
    internal fun run(command: List<String>): String {
        log { "$ ${command.joinToString(" ")}" }
        // No shell, so arguments reach the program as given, without globbing or quoting.
        val process = ProcessBuilder(command).directory(dir.toFile()).start()
        // Error output is read on another thread, so neither pipe can fill up and stall the
        // process while the other is read.
        val errors = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        if (exitCode != 0) throw IOException("Command failed with exit code $exitCode: ${command.joinToString(" ")}\n${errors.get()}")
        // Trailing newlines are dropped, so one-line output compares as plain text.
        return output.trimEnd()
    }

    /** A line diff from [old] to [new], blank when the two are equal. */
    fun diffStrings(old: String, new: String): String {
        val oldLines = old.lines()
        val patch = DiffUtils.diff(oldLines, new.lines())
        // Two lines of context around each change, with the sides labelled previous and last.
        return UnifiedDiffUtils.generateUnifiedDiff("previous", "last", oldLines, patch, 2).joinToString("\n")
    }

    override fun close() {
        // The pool is shut down only if parallelWalk created it.
        if (walkPool.isInitialized()) walkPool.value.shutdown()
    }

    companion object {
        /**
         * Made absolute and normalized once, so logs show full paths and relative paths always
         * resolve against the same folder.
         */
        fun at(dir: Path) = Shell(dir.toAbsolutePath().normalize())
    }
}
