/*
 * Writes one text line per VPN lifecycle event to a size-capped log file and reads back its tail.
 * record builds a timestamped line from a cleaned event name and a detail scrubbed of credentials.
 * append then writes it under a shared lock, first moving an oversized file to a single backup.
 * Reads use the same lock, and failures are not thrown but stored as an exception class name in
 * lastWriteError.
 */
package ru.dratelin.vpn.core

import java.io.File
import java.io.IOException
import java.time.Clock
import java.time.Instant
import java.util.Locale

class VpnLifecycleLog(
    private val directory: File,
    private val clock: Clock = Clock.systemUTC(),
    private val maxBytes: Long = 256 * 1024,
) {
    private val currentFile = File(directory, "vpn-lifecycle.log")
    private val previousFile = File(directory, "vpn-lifecycle.log.1")
    private val lock = Any()

    /**
     * Holds the simple class name of the last failed read or write; a successful append resets it
     * to null.
     */
    @Volatile
    var lastWriteError: String? = null
        private set

    fun record(
        event: String,
        generation: Long? = null,
        elapsedRealtimeMs: Long? = null,
        detail: String? = null,
    ): Boolean {
        val line = buildString {
            append(Instant.now(clock))
            append(" event=").append(sanitizeEvent(event))
            generation?.let { append(" generation=").append(it) }
            elapsedRealtimeMs?.let { append(" elapsedMs=").append(it) }
            // A detail that cleans down to an empty string, such as only whitespace, is left out
            // rather than written as an empty detail= field.
            detail?.let(::sanitizeDetail)?.takeIf(String::isNotEmpty)?.let {
                append(" detail=").append(it)
            }
            append('\n')
        }
        return append(line)
    }

    fun readTail(maxChars: Int = DEFAULT_TAIL_CHARS): String = synchronized(lock) {
        // The request is clamped to 0..100,000 characters, so a negative count yields "" and
        // 500,000 returns only the last 100,000; only the current file is read, never the backup.
        val limit = maxChars.coerceIn(0, MAX_TAIL_CHARS)
        if (limit == 0 || !currentFile.isFile) return ""
        try {
            currentFile.readText(Charsets.UTF_8).takeLast(limit)
        } catch (error: IOException) {
            lastWriteError = error.javaClass.simpleName
            ""
        }
    }

    private fun append(line: String): Boolean = synchronized(lock) {
        try {
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Cannot create lifecycle log directory")
            }
            val encoded = line.toByteArray(Charsets.UTF_8)
            // Keep a single previous file once the current log would exceed the size limit.
            if (currentFile.length() + encoded.size > maxBytes && currentFile.isFile) {
                // Deleting the old backup first drops the oldest entries, so at most two log files
                // exist.
                if (previousFile.exists() && !previousFile.delete()) {
                    throw IOException("Cannot rotate previous lifecycle log")
                }
                if (!currentFile.renameTo(previousFile)) {
                    throw IOException("Cannot rotate lifecycle log")
                }
            }
            currentFile.appendBytes(encoded)
            lastWriteError = null
            true
        } catch (error: IOException) {
            lastWriteError = error.javaClass.simpleName
            false
        } catch (error: SecurityException) {
            lastWriteError = error.javaClass.simpleName
            false
        }
    }

    companion object {
        private const val DEFAULT_TAIL_CHARS = 20_000
        private const val MAX_TAIL_CHARS = 100_000
        private const val MAX_DETAIL_CHARS = 300
        private const val MAX_EVENT_CHARS = 64

        private val VLESS_URI = Regex("""(?i)(vless://\S+|vless%3a\S+|https?://[^\s/@:]+@[^\s]+)""")
        private val SUB_URL = Regex("""(?i)(https?://[^\s/]+/sub/)[^\s?&"']+""")
        private val UUID = Regex("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val AUTH_HEADER = Regex("""(?i)(authorization["']?\s*[:=]\s*["']?)(bearer|basic)\s+[^\s"',;]+""")
        private val COOKIE_HEADER = Regex("""(?i)(cookie["']?\s*[:=]\s*["']?)[^"'\r\n]+""")
        private val SENSITIVE_VALUE = Regex(
            """(?i)["']?(token|uuid|id|pbk|publickey|sid|shortid|password|passwd|secret|api[_-]?key)["']?\s*([:=])\s*("[^"]*"|'[^']*'|[^\s&,;}]+)""",
        )
        private val WHITESPACE = Regex("\\s+")

        // Flattens the detail to one line, masks credentials and identifiers, and caps its length.
        internal fun sanitizeDetail(raw: String): String {
            // Line breaks become spaces before any pattern runs so each event stays on one line;
            // for example token=abc becomes token=[REDACTED], keeping the key and separator.
            val withRedactedSecrets = raw
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace(VLESS_URI, "[VLESS_REDACTED]")
                .replace(SUB_URL) { it.groupValues[1] + "[SUB_REDACTED]" }
                .replace(UUID, "[UUID_REDACTED]")
                .replace(AUTH_HEADER) { it.groupValues[1] + it.groupValues[2] + " [REDACTED]" }
                .replace(COOKIE_HEADER) { it.groupValues[1] + "[REDACTED]" }
                .replace(SENSITIVE_VALUE) { it.groupValues[1] + it.groupValues[2] + "[REDACTED]" }
            val compact = withRedactedSecrets.replace(WHITESPACE, " ").trim()
            // A 400-character result becomes its first 299 characters plus an ellipsis, 300 in
            // all.
            return if (compact.length <= MAX_DETAIL_CHARS) {
                compact
            } else {
                compact.take(MAX_DETAIL_CHARS - 1) + "…"
            }
        }

        /**
         * Each character other than a letter, digit, underscore, hyphen or dot becomes an
         * underscore, so "vpn start!" becomes VPN_START_; empty input becomes UNKNOWN.
         */
        private fun sanitizeEvent(raw: String): String = raw
            .uppercase(Locale.ROOT)
            .map { char -> if (char.isLetterOrDigit() || char == '_' || char == '-' || char == '.') char else '_' }
            .joinToString(separator = "")
            .take(MAX_EVENT_CHARS)
            .ifEmpty { "UNKNOWN" }
    }
}
