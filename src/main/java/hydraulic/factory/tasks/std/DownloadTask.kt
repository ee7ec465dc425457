/*
 * Downloads one file into this cached task's working directory, or decodes a data URL's base64
 * payload into a file named "data". For other URLs, build calls doDownload, which tries the main
 * URL and its mirrors and reads jar/zip URLs itself while handing everything else to the shell's
 * wget. A hex sha256 in the URL fragment is then checked against the file. The full URL string is
 * the cache key, so mirrors and headers never change which cache entry is used.
 */
package hydraulic.factory.tasks.std

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.truncate
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.outputStream

/**
 * Downloads the given url and returns a path to the newly downloaded file.
 */
class DownloadTask(
    buildContext: BuildContext,
    val url: URI,
    val mirrors: List<URI> = listOf(),
    val tryInOrder: Boolean = false,
    val httpHeaders: Map<String, String> = mapOf(),
    val repeatOnFailure: Boolean = false,
) : CachedTreeTask(buildContext, 1) {

    private val isDataURL: Boolean = url.scheme == "data"
    private val userAgent = buildContext.buildToolName

    override val downloadsFromNetwork: Boolean
        get() = true

    /**
     * For jar/zip URLs it takes the last segment after the final "!/" and drops any query, e.g.
     * "jar:file:/a/b.jar!/lib/x.so?v=2" gives "x.so".
     */
    private fun getFileName(): String =
        if (url.scheme == "jar" || url.scheme == "zip") {
            val sspWithoutSeparator = url.schemeSpecificPart.substringAfterLast("!/")
            sspWithoutSeparator.split('/').last().substringBeforeLast('?')
        } else {
            // Opaque URIs have a null path and are rejected here.
            if (url.path == null) throw UserError("Malformed URL $url")
            url.path.substringAfterLast('/')
        }

    override val taskDisplayName: String
        get() = if (isDataURL) "Write Base64 to disk" else "Download ${getFileName()}"

    /**
     * The fragment is part of the key, so changing the expected hash selects a different cache
     * entry.
     */
    override val cacheKey: String
        get() = url.toString()

    override fun getProgressReportBase(): ProgressReport =
            ProgressReport.createIndeterminate(
                if (isDataURL) "Writing Base64 to disk" else "Downloading ${getFileName()}"
            )

    override fun build(shell: Shell) {
        if (url.scheme == "data") {
            val data =
                try {
                    // Uses the URL-safe alphabet on the whole scheme-specific part, so '+' or '/'
                    // characters make decoding fail.
                    Base64.getUrlDecoder().decode(url.schemeSpecificPart)
                } catch (e: IllegalArgumentException) {
                    throw UserError("URL is not valid base64: ${url.toString().truncate(20)}", e)
                }
            // Data URLs return before the hash check below.
            Files.write(with(shell) { dir() / "data" }, data)
            return
        }

        val result = doDownload(shell)

        // Verify the sha256sum if present.
        val fragment = url.fragment
        if (fragment != null) {
            // A fragment such as "#ABCD;x" yields "abcd", and the comparison ignores case.
            val expectedHash = fragment.lowercase().substringBefore(';')
            val actualHash = shell.sha256(result)
            if (expectedHash != actualHash.lowercase()) {
                throw UserError(
                    "Hash mismatch for $url - expected $expectedHash but got $actualHash." +
                            " The presence of the hash indicates that this file wasn't expected to change, so you should " +
                            "investigate carefully to rule out a compromised server."
                )
            }

        }
    }

    private fun doDownload(shell: Shell): Path {
        val allURLs = listOf(url) + mirrors
        val urlsToTry =
            if (tryInOrder) allURLs else allURLs.shuffled()
        var result: Path? = null
        // The loop variable shadows the property, so errors and warnings name the URL actually
        // tried.
        for (url in urlsToTry) {
            try {
                if (url.scheme == "jar" || url.scheme == "zip") {
                    val jarURL = if (url.scheme == "jar") {
                        url.toURL()
                    } else {
                        URI("jar:" + url.toString().removePrefix("zip:")).toURL()
                    }
                    // The file name comes from the primary URL even when a mirror is being read.
                    val output = with(shell) { dir() / getFileName() }
                    output.outputStream().buffered().use { out ->
                        val conn = jarURL.openConnection()
                        val tracker = shell.progressTracker
                        // Reading the content length opens the connection. The finally block marks
                        // "Connecting" complete even if that throws.
                        val totalBytes =
                            try {
                                tracker?.report(ProgressReport.createIndeterminate("Connecting"))
                                conn.contentLengthLong
                            } finally {
                                tracker?.report(ProgressReport.create("Connecting", 1, 1))
                            }
                        ProgressGenerators.withProgress(
                            conn.inputStream.buffered(),
                            shell.progressTracker,
                            ProgressReport.create(null, totalBytes)
                        ).use {
                            it.transferTo(out)
                        }
                    }
                    result = output
                } else {
                    // Forward progress to the previous tracker without the per-download message.
                    val currentTracker = shell.progressTracker
                    // Forwards each wget progress report to the tracker captured just before, with
                    // its message cleared.
                    shell.trackProgressWith { report ->
                        currentTracker.report(report.immutableReport().withMessage(null))
                    }

                    shell.wgetOptions.let {
                        it.userAgent = userAgent
                        // Int.MAX_VALUE keeps retrying the same URL. Zero allows a single attempt
                        // before moving on to the next URL.
                        it.maxRetries = if (repeatOnFailure) Int.MAX_VALUE else 0
                        for ((header, text) in httpHeaders) {
                            it.headers[header] = text
                        }
                    }

                    result = shell.wget(url, shell.dir())
                }
                break
            } catch (e: Exception) {
                // Only HTTP and I/O failures move on to the next URL. Any other exception
                // propagates at once.
                if (e is Shell.HttpException || e is IOException) {
                    // A failure on the last URL in the try order becomes a UserError that wraps
                    // the cause.
                    if (url == urlsToTry.last()) {
                        throw UserError("Download failed for $url", e)
                    } else {
                        PrintUtils.printWarning("Download failed, retrying with an alternative URL: $url")
                        continue
                    }
                }
                throw e
            }
        }
        // Every pass either sets result and breaks or throws, so the loop cannot end with null.
        return checkNotNull(result) { "Unreachable" }
    }

    /**
     * The cached tree holds exactly one entry, which is the downloaded or decoded file.
     */
    override val result: Path get() = getSingleEntry(super.result)


    companion object {
        // The URL schemes this task handles: http and https go to wget, jar and zip are read here,
        // and data is decoded locally.
        @JvmStatic
        val supportedProtocols = setOf("http", "https", "data", "jar", "zip")
    }
}
