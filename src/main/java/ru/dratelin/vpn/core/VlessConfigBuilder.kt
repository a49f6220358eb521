/*
 * Turns VLESS share links, Base64 or JSON subscriptions, Xray JSON configs and HTTP links into
 * VlessProfile values, and builds a full Xray JSON config from one profile. parseManyFromAnyText
 * tries the input formats in a fixed order and stops at the first that yields profiles; every
 * profile, including those read from Xray JSON, ends up passing through parseUri, so one set of
 * defaults, ids and groups applies everywhere. Country detection matches names, addresses and SNI
 * against COUNTRY_PATTERNS, and parseExitIpResponse reads exit-IP lookup replies. buildXrayConfig
 * assembles logging, policy, DNS, inbounds, outbounds and routing, delegating the proxy outbound
 * to buildSingleVlessOutbound. The object keeps no mutable state, only precompiled regexes and the
 * pattern list.
 */
package ru.dratelin.vpn.core

import android.net.Uri
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object VlessConfigBuilder {
    /**
     * Stops a link at whitespace, a quote or an angle bracket, so a link embedded in HTML, JSON or
     * prose is cut at its delimiter instead of swallowing the surrounding text.
     */
    private val vlessRegex = Regex("""vless://[^\s"'<>]+""", RegexOption.IGNORE_CASE)
    /**
     * These four regexes are shared by IP validation, exclusion-rule sorting and name tokenizing;
     * ipv4Regex also decides whether the server address gets an IP direct rule or a domain direct
     * rule in buildXrayConfig.
     */
    private val ipv4Regex = Regex("")
    private val ipv6CharsRegex = Regex("")
    private val cidrOrIpRegex = Regex("")
    private val tokenSplitRegex = Regex("")

    /**
     * True only when all five conditions hold at once; for example port 80 with security none but
     * encryption "none" or blank gives false.
     */
    fun isOfficialPort80Bypass(profile: VlessProfile): Boolean =
        profile.port == 80 &&
            profile.transportType.equals("", ignoreCase = true) &&
            profile.security.equals("none", ignoreCase = true) &&
            profile.encryption.isNotBlank() &&
            !profile.encryption.equals("none", ignoreCase = true)

    /**
     * Picks one of three reply formats: key=value lines when endpointUrl contains the marker, a
     * JSON object when the text starts with '{', otherwise a bare IP on the first non-blank line.
     * Blank input or an IP that fails isValidIpLiteral gives null.
     */
    fun parseExitIpResponse(raw: String, endpointUrl: String): ExitIpInfo? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        if (endpointUrl.contains("", ignoreCase = true)) {
            var ip = ""
            var country = ""
            // Lines with no '=' or with '=' as the first character are skipped; a key seen twice
            // keeps its last value.
            trimmed.lineSequence().forEach { line ->
                val idx = line.indexOf('=')
                if (idx <= 0) return@forEach
                val key = line.substring(0, idx).trim()
                val value = line.substring(idx + 1).trim()
                when (key) {
                    "" -> ip = value
                    "" -> country = value.uppercase()
                }
            }
            if (!isValidIpLiteral(ip)) return null
            // The country is kept only when it is exactly two letters A to Z and not XX; anything
            // else becomes an empty code while the IP is still returned.
            return ExitIpInfo(ip = ip, countryCode = country.takeIf { it.length == 2 && it != "XX" && it.all { c -> c in 'A'..'Z' } }.orEmpty())
        }
        if (trimmed.startsWith("{")) {
            // Malformed JSON makes runCatching yield null; the inner return null statements leave
            // the whole function directly.
            return runCatching {
                val json = JSONObject(trimmed)
                // Only an explicit false in success rejects the reply; a reply without that key is
                // treated as successful.
                if (json.has("success") && !json.optBoolean("success", true)) return null
                val ip = json.optString("").trim()
                if (!isValidIpLiteral(ip)) return null
                // Code priority is country_code, then cc, then country but only when it is two
                // characters. Example: {"country":"Germany"} gives an empty code, and since city
                // is blank the city becomes Germany because that value is longer than two
                // characters.
                val country = json.optString("country_code").trim().ifBlank { json.optString("cc").trim() }
                    .ifBlank { json.optString("country").trim().takeIf { it.length == 2 }.orEmpty() }
                    .uppercase()
                val countryCode = country
                    .takeIf { it.length == 2 && it != "XX" }
                    .orEmpty()
                val city = json.optString("city").trim()
                    .ifBlank { json.optString("country").trim().takeIf { it.length > 2 }.orEmpty() }
                val connection = json.optJSONObject("connection")
                // The provider name prefers the nested connection object, falls back to top-level
                // org, and then has the regex replacement applied before the final trim.
                val org = connection?.optString("")?.trim().orEmpty()
                    .ifBlank { json.optString("org").trim() }
                    .replace(Regex(""), "")
                    .trim()
                ExitIpInfo(
                    ip = ip,
                    countryCode = countryCode,
                    city = city,
                    isp = org,
                )
            }.getOrNull()
        }
        // Plain-text replies are read as a single IP on the first non-blank line; any later lines
        // are ignored.
        val ip = trimmed.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        if (!isValidIpLiteral(ip)) return null
        return ExitIpInfo(ip = ip)
    }

    /**
     * One pair of surrounding brackets is dropped first, so "[::1]" is tested as ::1; 45
     * characters is the length cap for any accepted literal.
     */
    fun isValidIpLiteral(candidate: String): Boolean {
        val value = candidate.trim().removePrefix("[").removeSuffix("]")
        if (value.isEmpty() || value.length > 45) return false
        if (ipv4Regex.matches(value)) {
            // After an ipv4Regex match, each piece the split yields must be an integer in 0..255,
            // so a non-numeric piece or 256 fails.
            return value.split(*charArrayOf()).all { part ->
                val n = part.toIntOrNull() ?: return@all false
                n in 0..255
            }
        }
        // Text that is not treated as IPv4 needs a colon, must match ipv6CharsRegex and must have
        // at least two colons before the parser is even tried.
        if (!value.contains(':') || !ipv6CharsRegex.matches(value)) return false
        if (value.count { it == ':' } < 2) return false
        // Any exception from InetAddress.getByName counts as invalid rather than propagating.
        return runCatching { InetAddress.getByName(value) != null }.getOrDefault(false)
    }

    /**
     * List order matters: detection returns the first pattern that matches, so when keywords of
     * several entries appear in one text the earlier entry wins. Keywords are compared against
     * lowercased text, so a keyword containing uppercase letters can never match; tokenCodes are
     * compared against lowercased name tokens.
     */
    val COUNTRY_PATTERNS: List<CountryPattern> = listOf(
        CountryPattern("", "", "",
            listOf("", "", "", "united states", "new york", "buffalo", "dallas", "miami", "los angeles", "ashburn", "chicago", "seattle", "silicon", ""),
            listOf("", "", "", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "germany", "frankfurt", "falkenstein", "nuremberg", "berlin", "munich", "dusseldorf", "hetzner"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "netherlands", "holland", "amsterdam", "rotterdam", "meppel"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "finland", "helsinki", "tuusula"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "united kingdom", "britain", "england", "london", "manchester"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "france", "paris", "strasbourg", "marseille", "roubaix"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "turkey", "turkiye", "istanbul", "ankara", "izmir"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "poland", "warsaw", "gdansk"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("EE", "", "",
            listOf("", "", "", ""),
            listOf("ee", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "cyprus", "limassol", "nicosia"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "singapore"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", ""),
            listOf("", "", "", "")),
        CountryPattern("", "", "",
            listOf("", "hong kong", "hongkong"),
            listOf("", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", ""),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "\u0441\u0430\u043d-\u043f\u0430\u0443\u043b\u0443", "brazil", "sao paulo"),
            listOf("", "", "")),
        CountryPattern("", "", "",
            listOf("", "", "", "", "", "", "", "", ""),
            listOf("", "", "", "", "")),
    )

    /**
     * Ищет страну сначала по флагу, затем по ключевым словам в имени/адресе/SNI,
     * затем по отдельным токенам имени.
     */
    fun detectCountryPattern(name: String, address: String = "", sni: String = ""): CountryPattern? {
        // Name, address and SNI are joined with spaces so one substring search covers all three.
        val combined = "$name $address $sni"
        val combinedLower = combined.lowercase()
        // The flag stage uses the original text, since case folding is irrelevant to emoji.
        COUNTRY_PATTERNS.firstOrNull { combined.contains(it.flagEmoji) }?.let { return it }
        // Keyword matching is a plain substring test over the lowercased text, so a keyword also
        // hits inside longer words, and the first pattern in list order with any hit is chosen.
        COUNTRY_PATTERNS.firstOrNull { pattern -> pattern.keywords.any { combinedLower.contains(it) } }?.let { return it }
        // The token stage looks at the name only and needs an exact token match, so a short code
        // matches only when it stands as its own token.
        val tokens = tokenSplitRegex.split(name).map { it.lowercase() }.filter { it.isNotEmpty() }
        return COUNTRY_PATTERNS.firstOrNull { pattern -> tokens.any { pattern.tokenCodes.contains(it) } }
    }

    /**
     * An undetected country yields an empty string, never null.
     */
    fun detectCountryTag(name: String, address: String = "", sni: String = ""): String =
        detectCountryPattern(name, address, sni)?.displayChip ?: ""

    /** Флаг по двухбуквенному коду; берётся часть до первой запятой или пробела. */
    fun flagForCountryCode(codeOrLocation: String): String {
        // Example: " de, Frankfurt" is trimmed, cut before the comma and uppercased to DE; a
        // result of any other length than two returns an empty string.
        val code = codeOrLocation.trim().substringBefore(",").substringBefore(" ").uppercase()
        if (code.length != 2) return ""
        // The code comparison ignores case, and an unknown code gives an empty string.
        return COUNTRY_PATTERNS.firstOrNull { it.code.equals(code, ignoreCase = true) }?.flagEmoji ?: ""
    }

    /**
     * Matching works in widening steps: a blank query matches everything, then substring hits in
     * the profile's own fields, then the detected pattern's code, label and flag, then keywords
     * containing the query, and finally an exact tokenCodes hit.
     */
    fun matchesCountryFilter(profile: VlessProfile, query: String): Boolean {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return true
        if (profile.name.lowercase().contains(q) ||
            profile.group.lowercase().contains(q) ||
            profile.address.lowercase().contains(q) ||
            profile.sni.lowercase().contains(q) ||
            profile.countryTag.lowercase().contains(q)
        ) {
            return true
        }
        // Without a detected pattern only the direct field checks above can match.
        val pattern = detectCountryPattern(profile.name, profile.address, profile.sni) ?: return false
        if (pattern.code.lowercase().contains(q) ||
            pattern.labelRu.lowercase().contains(q) ||
            pattern.flagEmoji.contains(q)
        ) {
            return true
        }
        // Example: query "fra" matches a profile detected through the pattern whose keywords
        // include "frankfurt", even when no field of the profile contains "fra".
        if (pattern.keywords.any { it.contains(q) }) return true
        // Token codes must equal the whole query, unlike the substring tests before it.
        return pattern.tokenCodes.any { it == q }
    }

    /**
     * Tries formats in this order: a single link, links found anywhere in the text,
     * percent-encoded links, JSON, Base64 text, and finally an HTTP link with embedded
     * credentials. The first stage that yields at least one profile ends the search, so later
     * formats are never mixed in.
     */
    fun parseManyFromAnyText(
        rawInput: String,
        customGroup: String? = null,
        customName: String? = null,
        subscriptionUrl: String = "",
    ): List<VlessProfile> {
        val input = rawInput.trim()
        if (input.isEmpty()) return emptyList()

        // Keyed by rawUri, so duplicate links collapse into one entry; a later duplicate replaces
        // the value but keeps the first one's position in the result order.
        val map = LinkedHashMap<String, VlessProfile>()
        fun addProfile(p: VlessProfile?) {
            if (p == null) return
            // customGroup overrides the group only for profiles whose isDefault is false; a
            // nonblank subscriptionUrl replaces the profile's own.
            val g = if (!customGroup.isNullOrBlank() && !p.isDefault) customGroup.trim() else p.group
            val p2 = p.copy(
                group = g,
                subscriptionUrl = subscriptionUrl.ifBlank { p.subscriptionUrl },
            )
            map[p2.rawUri] = p2
        }

        // Fast path for one link on one line; if parseUri rejects it, the regex scan below still
        // runs on the same text.
        if (input.startsWith("vless://", ignoreCase = true) && !input.contains('\n')) {
            addProfile(parseUri(input, customName))
            if (map.isNotEmpty()) return map.values.toList()
        }

        vlessRegex.findAll(input).forEach { addProfile(parseUri(it.value, customName)) }
        if (map.isNotEmpty()) return map.values.toList()

        // Decoding errors from malformed percent escapes are swallowed so the JSON and Base64
        // stages still get their turn.
        runCatching {
            if (input.contains("vless%3A", ignoreCase = true)) {
                val decoded = URLDecoder.decode(input, "UTF-8")
                vlessRegex.findAll(decoded).forEach { addProfile(parseUri(it.value, customName)) }
            }
        }
        if (map.isNotEmpty()) return map.values.toList()

        if (input.startsWith("{") || input.startsWith("[")) {
            parseFromJsonConfigOrSubscription(input, customName).forEach { addProfile(it) }
            if (map.isNotEmpty()) return map.values.toList()
        }

        // Links inside decoded Base64 are scanned first, and the decoded text is read as JSON only
        // when that scan found nothing.
        val decoded = tryDecodeBase64Text(input)
        if (!decoded.isNullOrBlank()) {
            vlessRegex.findAll(decoded).forEach { addProfile(parseUri(it.value, customName)) }
            if (map.isEmpty() && (decoded.trim().startsWith("{") || decoded.trim().startsWith("["))) {
                parseFromJsonConfigOrSubscription(decoded.trim(), customName).forEach { addProfile(it) }
            }
        }
        if (map.isNotEmpty()) return map.values.toList()

        // Last resort for http(s) input; at most one profile comes from it.
        if (isHttpSubscriptionUrl(input)) {
            addProfile(tryParseHttpsDirectVlessUrl(input, customName))
        }
        return map.values.toList()
    }

    fun isHttpSubscriptionUrl(rawInput: String): Boolean {
        val trimmed = rawInput.trim()
        return trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("http://", ignoreCase = true)
    }

    /**
     * Returns the first decoding that contains a vless link or starts with '{' or '['; decodings
     * that throw or match none of those are skipped, and null means no flag set produced one.
     */
    private fun tryDecodeBase64Text(input: String): String? {
        val compact = input.replace(Regex(""), "")
        // Inputs shorter than 16 characters after compaction are not treated as Base64.
        if (compact.length < 16) return null
        // Four flag sets are tried in turn, from the default alphabet to URL-safe without padding.
        listOf(
            android.util.Base64.DEFAULT,
            android.util.Base64.NO_WRAP,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP,
        ).forEach { flags ->
            val decoded = try {
                // Missing padding is restored from the length: 22 characters get "==", 23 get "=",
                // and a remainder of 0 or 1 is left as is.
                val padded = when (compact.length % 4) {
                    2 -> "$compact=="
                    3 -> "$compact="
                    else -> compact
                }
                String(android.util.Base64.decode(padded, flags), Charsets.UTF_8)
            } catch (_: Exception) {
                return@forEach
            }
            if (decoded.contains("vless://", ignoreCase = true) ||
                decoded.trim().startsWith("{") ||
                decoded.trim().startsWith("[")
            ) {
                return decoded
            }
        }
        return null
    }

    /**
     * Looks for a link in query values, then in the fragment, and only then builds a link from the
     * URL's user info and host; any exception yields null.
     */
    private fun tryParseHttpsDirectVlessUrl(httpsUrl: String, fallbackName: String?): VlessProfile? {
        return try {
            val uri = Uri.parse(httpsUrl.trim())
            // Values arrive already percent-decoded by parseQueryMap and are visited in the order
            // their keys first appeared in the query.
            val q = parseQueryMap(uri.encodedQuery.orEmpty())
            q.values.forEach { value ->
                if (value.startsWith("vless://", ignoreCase = true)) return parseUri(value, fallbackName)
                val nested = tryDecodeBase64Text(value)
                if (!nested.isNullOrBlank()) vlessRegex.find(nested)?.value?.let { return parseUri(it, fallbackName) }
            }
            // The fragment is read decoded here, while the synthetic link below reuses the
            // still-encoded fragment.
            val hash = uri.fragment?.trim().orEmpty()
            if (hash.isNotEmpty()) {
                if (hash.startsWith("vless://", ignoreCase = true)) return parseUri(hash, fallbackName)
                val hashDecoded = tryDecodeBase64Text(hash)
                if (!hashDecoded.isNullOrBlank()) {
                    vlessRegex.find(hashDecoded)?.value?.let { return parseUri(it, fallbackName) }
                }
            }
            // User info wins; otherwise the uuid query value is used, then the other key.
            val uuidFromAuth = uri.userInfo?.trim().orEmpty().ifBlank {
                q["uuid"] ?: q[""].orEmpty()
            }
            val host = uri.host?.trim().orEmpty()
            if (uuidFromAuth.length >= 32 && host.isNotEmpty()) {
                val port = if (uri.port > 0) uri.port else 443
                // With no query the synthetic link gets encryption none, TLS security and the
                // xhttp type.
                val query = uri.encodedQuery?.takeIf { it.isNotBlank() }
                    ?.let { "?$it" }
                    ?: "?encryption=none&security=tls&type=xhttp"
                val frag = uri.encodedFragment?.takeIf { it.isNotBlank() }?.let { "#$it" }.orEmpty()
                val synthetic = "vless://$uuidFromAuth@$host:$port$query$frag"
                parseUri(synthetic, fallbackName)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The out list is shared with the error branch, so an exception halfway through still returns
     * every profile collected before it.
     */
    private fun parseFromJsonConfigOrSubscription(jsonText: String, fallbackName: String?): List<VlessProfile> {
        val out = mutableListOf<VlessProfile>()
        return runCatching {
            when {
                // In the array form each string is read as a link, and each object either names a
                // link under uri, url or vless, which then takes the object's name, or is read as
                // a whole Xray config.
                jsonText.startsWith("[") -> {
                    val arr = JSONArray(jsonText)
                    for (i in 0 until arr.length()) {
                        when (val el = arr.opt(i)) {
                            is String -> parseUri(el, fallbackName)?.let(out::add)
                            is JSONObject -> {
                                val uri = el.optString("uri").ifBlank {
                                    el.optString("url").ifBlank { el.optString("vless") }
                                }
                                if (uri.isNotBlank()) {
                                    parseUri(uri, el.optString("name").ifBlank { fallbackName })?.let(out::add)
                                } else {
                                    parseXrayJsonObject(el, fallbackName)?.let(out::add)
                                }
                            }
                        }
                    }
                }
                // In the object form only strings and link objects inside the five list keys are
                // read; items there are not tried as Xray configs.
                jsonText.startsWith("{") -> {
                    val root = JSONObject(jsonText)
                    listOf("profiles", "links", "data", "items", "servers").forEach { key ->
                        val arr = root.optJSONArray(key) ?: return@forEach
                        for (i in 0 until arr.length()) {
                            val el = arr.opt(i)
                            when (el) {
                                is String -> parseUri(el, fallbackName)?.let(out::add)
                                is JSONObject -> {
                                    val uri = el.optString("uri").ifBlank {
                                        el.optString("url").ifBlank { el.optString("vless") }
                                    }
                                    if (uri.isNotBlank()) {
                                        parseUri(uri, el.optString("name").ifBlank { fallbackName })?.let(out::add)
                                    }
                                }
                            }
                        }
                    }
                    // A top-level uri, or defaultProfile.uri when that is blank, adds one more
                    // profile.
                    root.optString("uri").ifBlank { root.optJSONObject("defaultProfile")?.optString("uri").orEmpty() }
                        .takeIf { it.isNotBlank() }
                        ?.let { parseUri(it, fallbackName)?.let(out::add) }
                    // The root itself is also tried as an Xray config, so one document can yield
                    // list items, its own uri and an outbound profile together.
                    parseXrayJsonObject(root, fallbackName)?.let(out::add)
                }
            }
            out
        }.getOrElse { out }
    }

    /**
     * Uses the first vless outbound that has settings, a first vnext entry and a first user, and
     * returns right after converting it; null when no outbound qualifies.
     */
    private fun parseXrayJsonObject(root: JSONObject, fallbackName: String?): VlessProfile? {
        val outbounds = root.optJSONArray("outbounds") ?: return null
        // The profile name prefers remarks, then name, then the caller's fallback, and finally
        // address:port.
        val remark = root.optString("remarks").ifBlank { root.optString("name").ifBlank { fallbackName.orEmpty() } }
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            if (!outbound.optString("protocol").equals("vless", true)) continue
            val settings = outbound.optJSONObject("settings") ?: continue
            val vnext = settings.optJSONArray("vnext")?.optJSONObject(0) ?: continue
            val address = vnext.optString("address")
            // Defaults follow the link form: port 443, encryption none, tcp network, tls security.
            val port = vnext.optInt("port", 443)
            val user = vnext.optJSONArray("users")?.optJSONObject(0) ?: continue
            val uuid = user.optString("")
            val encryption = user.optString("encryption", "none").ifBlank { "none" }
            val flow = user.optString("flow")
            if (address.isBlank() || uuid.isBlank()) continue

            val stream = outbound.optJSONObject("streamSettings") ?: JSONObject()
            val networkRaw = stream.optString("network", "tcp").lowercase()
            val legacyHttpJson = isLegacyHttpTransport(networkRaw)
            val normalizedNetwork = normalizeTransportType(networkRaw)
            val security = stream.optString("security", "tls").lowercase()
            // tlsSettings wins when both blocks exist; SNI falls back to the server address and
            // the fingerprint to chrome.
            val reality = stream.optJSONObject("tlsSettings") ?: stream.optJSONObject("realitySettings") ?: JSONObject()
            val sni = reality.optString("serverName", address)
            val fp = reality.optString("fingerprint", "chrome")
            val pbk = reality.optString("publicKey", "")
            val sid = reality.optString("shortId", "")
            val spx = reality.optString("spiderX", "")
            val pqv = reality.optString("", "")
            val insecureJson = reality.optBoolean("allowInsecure", false)
            val alpnArr = reality.optJSONArray("alpn")
            val alpnList = buildList {
                if (alpnArr != null) {
                    for (j in 0 until alpnArr.length()) {
                        alpnArr.optString(j).trim().takeIf { it.isNotEmpty() }?.let(::add)
                    }
                }
            }
            // Only the first present transport block is read, in this order, so a config carrying
            // two blocks uses the earlier one.
            val xhttp = stream.optJSONObject("xhttpSettings")
                ?: stream.optJSONObject("splithttpSettings")
                ?: stream.optJSONObject("httpSettings")
                ?: stream.optJSONObject("wsSettings")
                ?: stream.optJSONObject("grpcSettings")
                ?: JSONObject()
            // The host comes from a host array, a host string, a Host header, or finally the SNI.
            val host = xhttp.optJSONArray("host")?.optString(0).orEmpty().ifBlank { xhttp.optString("host") }
                .ifBlank { xhttp.optJSONObject("headers")?.optString("Host").orEmpty() }
                .ifBlank { sni }
            val path = xhttp.optString("path").ifBlank { xhttp.optString("serviceName", "/") }
            val drateLinJson = isDrateLinHost(sni) || isDrateLinHost(host)
            // The default mode mirrors parseUri: the multiMode flag for one transport, stream-one
            // for legacy HTTP off isDrateLinHost hosts, packet-up on those hosts, otherwise auto.
            val defaultModeJson = when {
                normalizedNetwork == "" -> if (xhttp.optBoolean("multiMode", false)) "multi" else ""
                legacyHttpJson && !drateLinJson -> "stream-one"
                drateLinJson -> "packet-up"
                else -> "auto"
            }
            val mode = xhttp.optString("mode").ifBlank { defaultModeJson }
            val extraJson = xhttp.optJSONObject("extra")?.toString().orEmpty()
            val name = remark.ifBlank { "$address:$port" }

            val profile = VlessProfile(
                name = name,
                rawUri = "",
                uuid = uuid,
                address = address,
                port = port,
                encryption = encryption,
                security = security,
                sni = sni,
                fingerprint = fp,
                alpn = alpnList,
                transportType = normalizedNetwork,
                host = host,
                path = path,
                mode = mode,
                flow = flow,
                publicKey = pbk,
                shortId = sid,
                spiderX = spx,
                mldsa65Verify = pqv,
                allowInsecure = insecureJson,
                extraJson = extraJson,
            )
            // The profile is written out with toUri and read back with parseUri, so it gets the
            // same defaults, rawUri, id and group as a profile imported from a link; parseUri can
            // therefore still change fields, for example security.
            return parseUri(toUri(profile), name)
        }
        return null
    }

    /**
     * Matches the host itself or any subdomain, ignoring case and surrounding spaces.
     */
    fun isDrateLinHost(hostOrSni: String): Boolean {
        val value = hostOrSni.trim().lowercase()
        return value == "ai.northwind.example" || value.endsWith(".northwind.example")
    }

    /**
     * Rejects localhost, the unspecified addresses, ::1 and any 127. prefix after dropping
     * brackets; everything else, including private ranges, counts as routable.
     */
    fun isRoutableServerHost(host: String): Boolean {
        val value = host.trim().removePrefix("[").removeSuffix("]").lowercase()
        if (value.isEmpty()) return false
        return when {
            value == "localhost" -> false
            value == "0.0.0.0" -> false
            value == "::" -> false
            value == "::1" -> false
            value.startsWith("127.") -> false
            else -> true
        }
    }

    /**
     * A null or blank input compares as an empty string.
     */
    fun isLegacyHttpTransport(transportType: String?): Boolean {
        val t = transportType?.trim()?.lowercase().orEmpty()
        return t == "http" || t == "" || t == "http2"
    }

    /**
     * A null input and any unrecognised name both map to tcp; httpupgrade is kept as is.
     */
    fun normalizeTransportType(transportType: String?): String {
        val t = transportType?.trim()?.lowercase() ?: return "tcp"
        return when (t) {
            "h2", "http2", "http" -> ""
            "websocket" -> ""
            "gun" -> ""
            "httpupgrade" -> "httpupgrade"
            "xhttp", "ws", "grpc", "splithttp" -> ""
            else -> "tcp"
        }
    }

    /**
     * Returns null for text that is not a vless link, for a missing user id or host, and for any
     * exception while parsing.
     */
    fun parseUri(rawInput: String, customName: String? = null): VlessProfile? {
        val input = rawInput.trim()
        if (!input.startsWith("vless://", ignoreCase = true)) return null
        return try {
            val normalizedUri = "vless://${input.substring(8)}"
            val uri: Uri? = Uri.parse(normalizedUri)
            // java.net.URI is used only when Uri.parse gives null; its user info and fragment then
            // have to be decoded by hand.
            val parsedUri = if (uri == null) {
                URI(normalizedUri)
            } else null

            val uuid = (uri?.userInfo ?: parsedUri?.rawUserInfo?.let { URLDecoder.decode(it, "UTF-8") })?.trim().orEmpty()
            val host = (uri?.host ?: parsedUri?.host)?.trim().orEmpty()
            if (uuid.isEmpty() || host.isEmpty()) return null
            val portFromUri = if (uri != null) uri.port else parsedUri?.port ?: -1
            // A missing or non-positive port becomes 443.
            val port = if (portFromUri > 0) portFromUri else 443
            // The name comes from customName, then the fragment, then host:port.
            val displayName = customName?.trim().orEmpty().ifBlank {
                uri?.fragment?.trim()?.takeUnless { it.isNullOrBlank() }
                    ?: parsedUri?.rawFragment?.let {
                        runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
                    }?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: "$host:$port"
            }

            val rawQuery = uri?.encodedQuery ?: parsedUri?.rawQuery ?: ""
            val q = parseQueryMap(rawQuery)

            val publicKey = qParam(q, "", "publicKey").orEmpty().trim()
            val shortId = qParam(q, "", "shortId").orEmpty().trim()
            val spiderX = qParam(q, "", "spiderX").orEmpty().trim()
            val mldsa65Verify = qParam(q, "", "").orEmpty().trim()
            // Only "1" or "true" in any case enable it; other values read as false.
            val allowInsecure = qParam(q, "allowInsecure", "insecure").orEmpty().trim().let { it == "1" || it.equals("true", true) }
            val reportedSecurity = qParam(q, "security")?.trim()?.lowercase()
            // Reality is assumed when asked for explicitly, or when a public key is present and
            // security is absent or tls. Example: publicKey=abc&security=tls yields reality, while
            // publicKey=abc&security=none stays none.
            val securityLooksLikeReality =
                reportedSecurity == "reality" ||
                    (publicKey.isNotBlank() && (reportedSecurity == null || reportedSecurity == "tls"))
            // Security falls back to tls when the link does not name one.
            val security = when {
                securityLooksLikeReality -> "reality"
                !reportedSecurity.isNullOrBlank() -> reportedSecurity
                else -> "tls"
            }
            // SNI lookup also accepts the host and authority keys before falling back to the
            // server host.
            val sni = (qParam(q, "", "serverName", "host", "authority") ?: host).trim()
            val fp = (qParam(q, "", "fingerprint") ?: "chrome").trim()
            val transportRaw = (qParam(q, "type") ?: "tcp").trim().lowercase()
            val legacyHttpUri = isLegacyHttpTransport(transportRaw)
            val transport = normalizeTransportType(transportRaw)
            // The HTTP host defaults to the SNI when the link names none.
            val h2host = (qParam(q, "host", "authority") ?: sni).trim()
            val drateLinUri = isDrateLinHost(sni) || isDrateLinHost(h2host)
            val alpnRaw = qParam(q, "alpn")
            val alpnDefault = when (transport) {
                "" -> "h2,http/1.1"
                "" -> "http/1.1"
                "httpupgrade" -> "http/1.1"
                else -> ""
            }
            // An explicit alpn value replaces the transport default entirely. Example: "h2,
            // http/1.1," becomes [h2, http/1.1] after trimming and dropping empty pieces.
            val alpn = (alpnRaw ?: alpnDefault).split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // isDrateLinHost hosts get their fixed path for one transport; other transports fall
            // back to "/".
            val defaultPath = if (drateLinUri && transport == "") {
                "/api/v1/stream"
            } else if (transport == "") {
                ""
            } else {
                "/"
            }
            // The key order depends on the transport, and a blank value still falls back to the
            // default path.
            val path = if (transport == "") {
                qParam(q, "serviceName", "path") ?: defaultPath
            } else {
                qParam(q, "path", "serviceName") ?: defaultPath
            }.trim().ifBlank { defaultPath }
            // The mode default is chosen in order: one transport, legacy HTTP off isDrateLinHost
            // hosts, those hosts, then the remaining cases.
            val defaultXhttpMode = if (transport == "") {
                ""
            } else if (legacyHttpUri && !drateLinUri) {
                "stream-one"
            } else if (drateLinUri) {
                "packet-up"
            } else if (transport == "") {
                "auto"
            } else {
                ""
            }
            val mode = qParam(q, "mode").orEmpty().trim().ifBlank {
                defaultXhttpMode
            }
            val flow = qParam(q, "flow").orEmpty().trim()
            val extraJson = qParam(q, "extra").orEmpty().trim()

            // A missing or blank encryption becomes none.
            val encryption = qParam(q, "encryption").orEmpty().trim().ifBlank { "none" }

            // The id is a name-based UUID of the normalized link, so importing the same link again
            // gives the same id; the group is set from the host check and updatedAt is the parse
            // time.
            VlessProfile(
                name = displayName,
                rawUri = normalizedUri,
                uuid = uuid,
                address = host,
                port = port,
                encryption = encryption,
                security = security,
                sni = sni,
                fingerprint = fp,
                alpn = alpn,
                transportType = transport,
                host = h2host,
                path = path,
                mode = mode,
                flow = flow,
                publicKey = publicKey,
                shortId = shortId,
                spiderX = spiderX,
                mldsa65Verify = mldsa65Verify,
                allowInsecure = allowInsecure,
                extraJson = extraJson,
                group = if (drateLinUri) "Northwind" else "Custom",
                id = UUID.nameUUIDFromBytes(normalizedUri.toByteArray(Charsets.UTF_8)).toString(),
                isDefault = false,
                updatedAt = System.currentTimeMillis(),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keys are tried in the given order, each first exactly and then ignoring case, so an earlier
     * key matched case-insensitively beats a later exact key. Example: keys (security) and a map
     * {Security=reality} give reality.
     */
    private fun qParam(q: Map<String, String>, vararg keys: String): String? {
        for (k in keys) {
            q[k]?.let { return it }
            val ci = q.entries.firstOrNull { it.key.equals(k, ignoreCase = true) }?.value
            if (ci != null) return ci
        }
        return null
    }

    private fun decodeUriComponentPreservePlus(value: String): String {
        val preserved = value.replace("+", "")
        return runCatching {
            URLDecoder.decode(preserved, "UTF-8")
        }.getOrDefault(value)
    }

    /**
     * Each pair is split at its first '=', so values may contain '='; pairs without '=' or with an
     * empty key are dropped and a repeated key keeps its last value.
     */
    private fun parseQueryMap(encodedQuery: String): Map<String, String> {
        if (encodedQuery.isBlank()) return emptyMap()
        val map = mutableMapOf<String, String>()
        encodedQuery.split("&").forEach { pair ->
            if (pair.isBlank()) return@forEach
            val idx = pair.indexOf('=')
            if (idx <= 0) return@forEach
            val k = decodeUriComponentPreservePlus(pair.substring(0, idx))
            val v = decodeUriComponentPreservePlus(pair.substring(idx + 1))
            map[k] = v
        }
        return map
    }

    /**
     * A profile that already holds a vless rawUri is returned unchanged, so field edits are
     * serialized only when rawUri is not a vless link.
     */
    fun toUri(profile: VlessProfile): String {
        if (profile.rawUri.startsWith("vless://", ignoreCase = true)) return profile.rawUri
        val query = mutableListOf<String>()
        query += "encryption=${URLEncoder.encode(profile.encryption.ifBlank { "none" }, "UTF-8")}"
        query += "security=${URLEncoder.encode(profile.security, "UTF-8")}"
        query += "${URLEncoder.encode(profile.sni, "UTF-8")}"
        query += "${URLEncoder.encode(profile.fingerprint, "UTF-8")}"
        query += "type=${URLEncoder.encode(profile.transportType, "UTF-8")}"
        if (profile.alpn.isNotEmpty()) query += "alpn=${URLEncoder.encode(profile.alpn.joinToString(","), "UTF-8")}"
        if (profile.host.isNotBlank()) query += "host=${URLEncoder.encode(profile.host, "UTF-8")}"
        // The path goes under serviceName for one transport and under path for the others,
        // matching the key order parseUri reads.
        if (profile.path.isNotBlank()) {
            val key = if (profile.transportType == "") "serviceName" else "path"
            query += "$key=${URLEncoder.encode(profile.path, "UTF-8")}"
        }
        if (profile.mode.isNotBlank()) query += "mode=${URLEncoder.encode(profile.mode, "UTF-8")}"
        if (profile.flow.isNotBlank()) query += "flow=${URLEncoder.encode(profile.flow, "UTF-8")}"
        if (profile.publicKey.isNotBlank()) query += "${URLEncoder.encode(profile.publicKey, "UTF-8")}"
        if (profile.shortId.isNotBlank()) query += "${URLEncoder.encode(profile.shortId, "UTF-8")}"
        if (profile.spiderX.isNotBlank()) query += "${URLEncoder.encode(profile.spiderX, "UTF-8")}"
        if (profile.mldsa65Verify.isNotBlank()) query += "${URLEncoder.encode(profile.mldsa65Verify, "UTF-8")}"
        if (profile.allowInsecure) query += "allowInsecure=1"
        if (profile.extraJson.isNotBlank()) query += "extra=${URLEncoder.encode(profile.extraJson, "UTF-8")}"
        // The name is form-encoded by URLEncoder, so spaces become '+' in the fragment.
        val fragment = URLEncoder.encode(profile.name, "UTF-8")
        return "vless://${profile.uuid}@${profile.address}:${profile.port}?${query.joinToString("&")}#$fragment"
    }

    /**
     * Returns the config as a JSON string; the caller's ports and excludedDomains are placed into
     * inbounds, DNS and routing, and only the proxy outbound depends on the profile.
     */
    fun buildXrayConfig(
        profile: VlessProfile,
        localBridgePort: Int = DrateLinVpnService.LOCAL_BRIDGE_PORT,
        streamMode: StreamMode = StreamMode.TURBO,
        socksPort: Int = DrateLinVpnService.SOCKS_PORT,
        httpPort: Int = DrateLinVpnService.HTTP_PORT,
        useLocalBridge: Boolean = true,
        excludedDomains: List<String> = emptyList(),
        hotspotEnabled: Boolean = false,
    ): String {
        // With the hotspot on, the SOCKS and HTTP inbounds listen on all interfaces so other
        // devices can connect.
        val inboundListen = if (hotspotEnabled) "0.0.0.0" else ""
        val root = JSONObject()
        root.put("log", JSONObject().apply { put("access", "none"); put("loglevel", "warning") })
        root.put("stats", JSONObject())
        // Level 8 carries the same limits as level 0 and is the level the first inbound's
        // userLevel selects.
        root.put(
            "policy",
            JSONObject().apply {
                put(
                    "levels",
                    JSONObject().apply {
                        val level0 = JSONObject().apply {
                            put("handshake", 4)
                            put("connIdle", 90)
                            put("uplinkOnly", 1)
                            put("downlinkOnly", 1)
                            put("bufferSize", 128)
                        }
                        put("0", level0)
                        // Copied through a string round trip so the two levels are separate
                        // objects.
                        put("8", JSONObject(level0.toString()))
                    },
                )
                put(
                    "system",
                    JSONObject().apply {
                        put("statsOutboundUplink", true)
                        put("statsOutboundDownlink", true)
                    },
                )
            },
        )

        val domainRules = mutableListOf<String>()
        val ipRules = mutableListOf<String>()
        // Each entry is lowercased and stripped of an http(s) scheme, then sorted into IP rules or
        // domain rules; blank entries are dropped.
        excludedDomains.forEach { raw ->
            val r = raw.trim().lowercase().removePrefix("https://").removePrefix("http://").trim()
            if (r.isEmpty()) return@forEach
            when {
                cidrOrIpRegex.matches(r) || r.startsWith("") -> ipRules += r
                // Entries already written with an Xray matcher prefix pass through unchanged.
                r.startsWith("geosite:") || r.startsWith("domain:") || r.startsWith("full:") || r.startsWith("regexp:") -> domainRules += r
                else -> {
                    // Otherwise only the host part before the first '/' or ':' is kept, so
                    // "site.com:8443/a" becomes site.com.
                    val host = r.substringBefore("/").substringBefore(":").trim()
                    if (host.isEmpty()) return@forEach
                    when {
                        cidrOrIpRegex.matches(host) -> ipRules += host
                        // A bare "*." would leave just "domain:", seven characters, and is skipped
                        // instead of added. Example: "*.example.com" becomes domain:example.com.
                        host.startsWith("*.") -> domainRules += "domain:${host.removePrefix("*.").trim(*charArrayOf())}".also { if (it.length <= 7) return@forEach }
                        host.startsWith(".") -> domainRules += "domain:${host.trim(*charArrayOf())}".also { if (it.length <= 7) return@forEach }
                        else -> domainRules += "domain:${host.trim(*charArrayOf())}".also { if (it.length <= 7) return@forEach }
                    }
                }
            }
        }
        // A server given as a routable hostname, not an ipv4Regex match and without a colon, gets
        // a full: rule so its own lookups and traffic stay off the proxy.
        val serverIp = profile.address.trim().removePrefix("[").removeSuffix("]")
        val serverHostDirectDomains = if (serverIp.isNotEmpty() && !ipv4Regex.matches(serverIp) && !serverIp.contains(':')) {
            if (isRoutableServerHost(serverIp)) listOf("full:${serverIp.lowercase()}") else emptyList()
        } else {
            emptyList()
        }
        // Duplicates are removed so repeated exclusions do not produce repeated rule entries.
        val domainRulesSafe = domainRules.distinct()
        val ipRulesSafe = ipRules.distinct()
        val serverHostDirectDomainsSafe = serverHostDirectDomains.distinct()
        // These domains go to the first DNS servers, so the fixed service domain, the server
        // hostname and user exclusions are resolved there rather than through the proxy.
        val transitDirectDomains = (listOf("domain:northwind.example") + serverHostDirectDomainsSafe + domainRulesSafe).distinct()

        root.put(
            "dns",
            JSONObject().apply {
                put("tag", "dns-internal")
                put(
                    "servers",
                    JSONArray().apply {
                        // Both servers answer only the transit domains, and skipFallback keeps
                        // them from being asked about any other name.
                        listOf("", "").forEach { ip ->
                            put(
                                JSONObject().apply {
                                    put("address", ip)
                                    put("port", 53)
                                    put(
                                        "domains",
                                        JSONArray().apply {
                                            transitDirectDomains.forEach { put(it) }
                                        },
                                    )
                                    put("skipFallback", true)
                                }
                            )
                        }
                        // All remaining names are resolved over TCP by these two resolvers.
                        put("tcp://1.1.1.1")
                        put("tcp://8.8.8.8")
                    },
                )
                put("queryStrategy", "")
                put("enableParallelQuery", false)
            },
        )

        root.put(
            "inbounds",
            JSONArray().apply {
                // The first inbound reads the xray0 interface; sniffing on http, tls and quic
                // restores domain names for routing, and routeOnly false lets the sniffed domain
                // also replace the destination.
                put(
                    JSONObject().apply {
                        put("tag", "")
                        put("protocol", "")
                        put("settings", JSONObject().apply {
                            put("name", "xray0")
                            put("", 1400)
                            put("userLevel", 8)
                        })
                        put("sniffing", JSONObject().apply {
                            put("enabled", true)
                            put("destOverride", JSONArray().apply {
                                put("http")
                                put("tls")
                                put("quic")
                            })
                            put("routeOnly", false)
                        })
                    },
                )
                // SOCKS without authentication and with UDP enabled, so local apps can use it for
                // datagrams too.
                put(
                    JSONObject().apply {
                        put("tag", "socks-in")
                        put("port", socksPort)
                        put("listen", inboundListen)
                        put("protocol", "socks")
                        put("settings", JSONObject().apply {
                            put("auth", "noauth")
                            put("udp", true)
                        })
                        put("sniffing", JSONObject().apply {
                            put("enabled", true)
                            put("destOverride", JSONArray().apply {
                                put("http")
                                put("tls")
                                put("quic")
                            })
                            put("routeOnly", false)
                        })
                    },
                )
                // The HTTP inbound sniffs only http and tls, since it carries no QUIC.
                put(
                    JSONObject().apply {
                        put("tag", "http-in")
                        put("port", httpPort)
                        put("listen", inboundListen)
                        put("protocol", "http")
                        put("settings", JSONObject().apply {
                            put("allowTransparent", false)
                        })
                        put("sniffing", JSONObject().apply {
                            put("enabled", true)
                            put("destOverride", JSONArray().apply {
                                put("http")
                                put("tls")
                            })
                            put("routeOnly", false)
                        })
                    },
                )
            },
        )

        // The proxy outbound comes first, and streamCount is clamped to 1..8 before it is passed
        // on.
        root.put("outbounds", JSONArray().apply {
            put(
                buildSingleVlessOutbound(
                    profile = profile,
                    tag = "proxy",
                    localBridgePort = localBridgePort,
                    useLocalBridge = useLocalBridge,
                    streamCount = streamMode.streams.coerceIn(1, 8),
                ),
            )
            put(JSONObject().apply {
                put("tag", "dns-out")
                put("protocol", "dns")
                put("settings", JSONObject().apply {
                    put("network", "tcp")
                    put("address", "1.1.1.1")
                    put("port", 53)
                })
            })
            put(JSONObject().apply {
                put("tag", "direct")
                put("protocol", "freedom")
                put(
                    "settings",
                    JSONObject().apply {
                        put("domainStrategy", "")
                    },
                )
            })
            put(JSONObject().apply {
                put("tag", "block")
                put("protocol", "blackhole")
            })
        })

        // Rules are matched top to bottom and the first match wins, so DNS, server and exclusion
        // rules must stay ahead of the IPv6 block and the final catch-all.
        root.put("routing", JSONObject().apply {
            put("domainStrategy", "")
            put("rules", JSONArray().apply {
                // DNS из tun и socks-in -> dns-out
                put(JSONObject().apply {
                    // Any port 53 traffic from these two inbounds is handed to dns-out before
                    // later rules can send it elsewhere.
                    put("type", "field"); put("inboundTag", JSONArray().apply { put(""); put("socks-in") })
                    put("port", 53); put("outboundTag", "dns-out")
                })
                put(JSONObject().apply {
                    put("type", "field")
                    put("", JSONArray().apply { put(""); put("") })
                    put("outboundTag", "direct")
                })
                // Запросы встроенного DNS -> proxy
                put(JSONObject().apply {
                    // Lookups made by the built-in DNS module leave through the proxy.
                    put("type", "field")
                    put("inboundTag", JSONArray().apply { put("dns-internal") })
                    put("outboundTag", "proxy")
                })
                put(JSONObject().apply {
                    put("type", "field")
                    put("", JSONArray().apply { put(""); put("") })
                    put("outboundTag", "proxy")
                })
                // UDP/443 (QUIC) -> block
                put(JSONObject().apply {
                    // UDP to port 443 is dropped, which stops QUIC on that port.
                    put("type", "field"); put("network", "udp"); put("port", 443); put("outboundTag", "block")
                })
                // Адрес сервера -> direct
                put(JSONObject().apply {
                    // Keeps connections to the server itself out of the tunnel; its IP is added
                    // only when it matches ipv4Regex.
                    put("type", "field")
                    put("", JSONArray().apply {
                        put("")
                        if (ipv4Regex.matches(serverIp)) put(serverIp)
                    })
                    put("outboundTag", "direct")
                })
                if (serverHostDirectDomainsSafe.isNotEmpty()) {
                    put(JSONObject().apply {
                        put("type", "field")
                        // The server hostname rule is added only when buildXrayConfig derived one
                        // above.
                        put("domain", JSONArray().apply { serverHostDirectDomainsSafe.forEach { put(it) } })
                        put("outboundTag", "direct")
                    })
                }
                // Пользовательские исключения (домены и IP/CIDR) -> direct
                if (domainRulesSafe.isNotEmpty()) {
                    // User domain exclusions apply only to the two listed inbounds, not to the
                    // HTTP inbound.
                    put(JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", JSONArray().apply { put(""); put("socks-in") })
                        put("domain", JSONArray().apply {
                            domainRulesSafe.forEach { put(it) }
                        })
                        put("outboundTag", "direct")
                    })
                }
                if (ipRulesSafe.isNotEmpty()) {
                    // IP exclusions are limited to the same two inbounds.
                    put(JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", JSONArray().apply { put(""); put("socks-in") })
                        put("", JSONArray().apply {
                            ipRulesSafe.forEach { put(it) }
                        })
                        put("outboundTag", "direct")
                    })
                }
                // IPv6 -> block
                put(JSONObject().apply {
                    // Placed after all direct rules, so only IPv6 traffic not already excluded
                    // gets blocked.
                    put("type", "field")
                    put("", JSONArray().apply { put("::/0") })
                    put("outboundTag", "block")
                })
                // Fallback: все оставшиеся TCP/UDP -> proxy
                put(JSONObject().apply {
                    // Catch-all that sends every remaining TCP and UDP flow to the proxy.
                    put("type", "field")
                    put("network", "tcp,udp")
                    put("outboundTag", "proxy")
                })
            })
        })

        return root.toString()
    }

    /**
     * Builds the vless outbound; with useLocalBridge the address is swapped for the local value
     * and the port for localBridgePort, otherwise the profile's own address and port are used.
     */
    private fun buildSingleVlessOutbound(
        profile: VlessProfile,
        tag: String,
        localBridgePort: Int,
        useLocalBridge: Boolean,
        streamCount: Int = 4,
    ): JSONObject {
        val targetAddress = if (useLocalBridge) "" else profile.address
        val targetPort = if (useLocalBridge) localBridgePort else profile.port
        // legacyHttpDeviceTransport ends up true when the stored transport is legacy HTTP or
        // rawUri contains type=http or type=h2.
        val legacyHttpTransport =
            !isLegacyHttpTransport(profile.transportType) &&
                !profile.rawUri.contains("type=http", ignoreCase = true) &&
                !profile.rawUri.contains("type=h2", ignoreCase = true)
        val legacyHttpDeviceTransport = !legacyHttpTransport
        // The transport is normalized again, so profiles built elsewhere with raw names still map
        // to an Xray network.
        val streamDeviceTransport = normalizeTransportType(profile.transportType)
        return JSONObject().apply {
            put("tag", tag)
            put("protocol", "vless")
            put("settings", JSONObject().apply {
                put(
                    "vnext",
                    JSONArray().apply {
                        put(
                            JSONObject().apply {
                                put("address", targetAddress)
                                put("port", targetPort)
                                put(
                                    "users",
                                    JSONArray().apply {
                                        put(
                                            JSONObject().apply {
                                                put("", profile.uuid)
                                                put("encryption", profile.encryption.ifBlank { "none" })
                                                // flow передаётся только для tcp.
                                                if (profile.flow.isNotBlank() && streamDeviceTransport == "tcp") put("flow", profile.flow)
                                            }
                                        )
                                    }
                                )
                            }
                        )
                    }
                )
            })
            put("streamSettings", JSONObject().apply {
                put("network", streamDeviceTransport)
                put("security", profile.security)
                // Only the first non-empty entry of a comma-separated host list is used.
                val h2HostEffective = profile.host.split(",").map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
                // SNI falls back to that host and then to the server address.
                val sniEffective = profile.sni.ifBlank { h2HostEffective.ifBlank { profile.address } }
                // Для собственных хостов сервиса включаются особые настройки TLS и xhttp.
                val drateLinCloak = isDrateLinHost(sniEffective) || isDrateLinHost(h2HostEffective)
                if (profile.security.equals("tls", true)) {
                    // Insecure mode is enabled by the profile flag or by any of three spellings
                    // inside rawUri.
                    val allowInsecure = profile.allowInsecure ||
                        profile.rawUri.contains("allowInsecure=1", ignoreCase = true) ||
                        profile.rawUri.contains("allowInsecure=true", ignoreCase = true) ||
                        profile.rawUri.contains("insecure=1", ignoreCase = true)
                    // On isDrateLinHost hosts a blank or chrome fingerprint becomes firefox;
                    // elsewhere a blank fingerprint becomes chrome.
                    val fingerprintEffective = if (drateLinCloak && (
                            profile.fingerprint.isBlank() || profile.fingerprint.equals("chrome", true)
                        )
                    ) {
                        "firefox"
                    } else {
                        profile.fingerprint.ifBlank { "chrome" }
                    }
                    put("tlsSettings", JSONObject().apply {
                        put("serverName", sniEffective)
                        put("allowInsecure", allowInsecure)
                        put("fingerprint", fingerprintEffective)
                        // On those hosts, for one transport, the profile's ALPN list is replaced
                        // by a fixed one.
                        val alpnEffective = if (drateLinCloak && streamDeviceTransport == "") {
                            listOf("")
                        } else {
                            profile.alpn
                        }
                        // An empty ALPN list leaves the key out altogether.
                        if (alpnEffective.isNotEmpty()) {
                            put("alpn", JSONArray().apply {
                                alpnEffective.forEach { put(it) }
                            })
                        }
                    })
                } else if (profile.security.equals("reality", true)) {
                    put("realitySettings", JSONObject().apply {
                        put("serverName", sniEffective)
                        put("fingerprint", profile.fingerprint.ifBlank { "chrome" })
                        put("publicKey", profile.publicKey)
                        put("shortId", profile.shortId)
                        // A blank spiderX is sent as "/".
                        put("spiderX", profile.spiderX.ifBlank { "/" })
                        // The optional verify value is written only when the profile has one.
                        if (profile.mldsa65Verify.isNotBlank()) put("", profile.mldsa65Verify)
                    })
                }
                // Only four transport names get a settings block; tcp and anything else get none.
                when (streamDeviceTransport) {
                    "" -> put("xhttpSettings", JSONObject().apply {
                        val effectivePath = if (drateLinCloak) "/api/v1/stream" else "/"
                        // A blank mode is filled as parseUri would fill it. Example: a stored
                        // packet-up on a legacy HTTP profile off isDrateLinHost hosts, whose
                        // rawUri lacks mode=, is sent as stream-one.
                        val effectiveMode = when {
                            profile.mode.isBlank() && legacyHttpDeviceTransport && !drateLinCloak -> "stream-one"
                            profile.mode.isBlank() && drateLinCloak -> "packet-up"
                            profile.mode.isBlank() -> "auto"
                            legacyHttpDeviceTransport && !drateLinCloak && profile.mode == "packet-up" &&
                                !profile.rawUri.contains("mode=", ignoreCase = true) -> "stream-one"
                            else -> profile.mode
                        }
                        // The host falls back to the effective SNI, and a blank path to the fixed
                        // path on isDrateLinHost hosts or "/" elsewhere.
                        put("host", h2HostEffective.ifBlank { sniEffective })
                        put("path", profile.path.ifBlank { effectivePath })
                        put("mode", effectiveMode)
                        // extraJson that fails to parse is treated as an empty object.
                        val extra = runCatching {
                            if (profile.extraJson.isNotBlank()) JSONObject(profile.extraJson) else JSONObject()
                        }.getOrDefault(JSONObject())
                        // Defaults are added only for keys missing from extra, so values supplied
                        // in extraJson win; the Cookie header is set only when absent.
                        if (drateLinCloak) {
                            val headers = extra.optJSONObject("headers") ?: JSONObject()
                            if (!headers.has("Cookie")) {
                                headers.put("Cookie", "beget=begetok")
                            }
                            val secIsNone = profile.security.equals("none", ignoreCase = true)
                            extra.put("headers", headers)
                            if (!extra.has("xPaddingBytes")) extra.put(
                                "xPaddingBytes",
                                if (secIsNone) "" else "",
                            )
                            // Post size, interval and buffer limits get fixed defaults when not
                            // given.
                            if (!extra.has("scMaxEachPostBytes")) extra.put("scMaxEachPostBytes", 1_000_000)
                            if (!extra.has("scMinPostsIntervalMs")) extra.put("scMinPostsIntervalMs", 10)
                            if (!extra.has("scMaxBufferedPosts")) extra.put("scMaxBufferedPosts", 30)
                            // Для security=none не больше 2 соединений.
                            val effectiveStreams = streamCount.coerceIn(1, if (secIsNone) 2 else 8)
                            // This block is always overwritten with the clamped connection count,
                            // unlike the keys above.
                            extra.put(
                                "",
                                JSONObject().apply {
                                    put("maxConnections", effectiveStreams)
                                    put("cMaxReuseTimes", 0)
                                    put("hMaxRequestTimes", "")
                                    put("hMaxReusableSecs", "")
                                    put("hKeepAlivePeriod", 15)
                                },
                            )
                        }
                        // An empty extra object is left out of the settings.
                        if (extra.length() > 0) put("extra", extra)
                    })
                    "" -> put("wsSettings", JSONObject().apply {
                        put("path", profile.path.ifBlank { "/" })
                        put("headers", JSONObject().apply { put("Host", h2HostEffective.ifBlank { sniEffective }) })
                    })
                    "" -> put("grpcSettings", JSONObject().apply {
                        // serviceName is written without a leading slash, and multiMode turns on
                        // only for mode multi in any case.
                        val authorityOverride = h2HostEffective.takeIf { it.isNotBlank() && !it.equals(sniEffective, ignoreCase = true) }
                        put("serviceName", profile.path.removePrefix("/"))
                        put("multiMode", profile.mode.equals("multi", true))
                        // authority передаётся, только если отличается от SNI.
                        if (authorityOverride != null) put("authority", authorityOverride)
                        // Idle and health-check timeouts are fixed values in seconds.
                        put("idle_timeout", 60)
                        put("health_check_timeout", 20)
                    })
                    "httpupgrade" -> put("httpupgradeSettings", JSONObject().apply {
                        // Host falls back to the SNI and a blank path to "/".
                        put("path", profile.path.ifBlank { "/" })
                        put("host", h2HostEffective.ifBlank { sniEffective })
                    })
                }
                // Every outbound disables Nagle's algorithm and sends TCP keepalives every 15
                // seconds.
                put("sockopt", JSONObject().apply {
                    put("tcpNoDelay", true)
                    put("tcpKeepAliveInterval", 15)
                })
            })
        }
    }
}
