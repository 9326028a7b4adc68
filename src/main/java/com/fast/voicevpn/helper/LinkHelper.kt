/*
 * json() drives the work. parse() picks a branch by the link's scheme and reduces the link to a
 * Parsed value, whose query map uses the share-link parameter names for every protocol. outbound()
 * and stream() then turn that map into the proxy outbound's settings and streamSettings. vmess and
 * ss links are translated into that map first, so stream() treats transport and security the same
 * way for all four schemes. inbounds() depends only on Settings, never on the link.
 */
package com.fast.voicevpn.helper

import com.fast.voicevpn.Settings
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns one share link (vless://, vmess://, trojan:// or ss://) into the Xray JSON config: a SOCKS
 * inbound on settings.socksAddress:socksPort, the link's server as the "proxy" outbound and a
 * "direct" freedom outbound. The link is read only by json(), which throws an Exception whose
 * message tells what is wrong with a malformed link.
 */
class LinkHelper(
    private val settings: Settings,
    private val link: String
) {
    /**
     * protocol is the Xray outbound protocol name, user is the id or password, and query holds
     * transport and security options keyed by share-link parameter names.
     */
    private class Parsed(
        val protocol: String,
        val user: String,
        val host: String,
        val port: Int,
        val query: Map<String, String>
    )

    fun json(): String {
        /**
         * Parsing comes first, so a malformed link throws before any part of the config is built.
         */
        val proxy = outbound(parse())
        val direct = JSONObject().put("tag", "direct").put("protocol", "freedom")
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", inbounds())
            .put("outbounds", JSONArray().put(proxy).put(direct))
            .toString()
    }

    /**
     * Builds the SOCKS inbound that every config has, plus the redirect inbound when the
     * transparent proxy is on.
     */
    private fun inbounds(): JSONArray {
        val socks = JSONObject().put("udp", settings.socksUdp)
        // Credentials are used only when both are non-blank, as in the tunnel's config.
        if (settings.socksUsername.trim().isNotEmpty() && settings.socksPassword.trim().isNotEmpty()) {
            val account = JSONObject().put("user", settings.socksUsername).put("pass", settings.socksPassword)
            socks.put("auth", "password").put("accounts", JSONArray().put(account))
        } else {
            socks.put("auth", "noauth")
        }
        val inbounds = JSONArray().put(
            JSONObject().put("tag", "socks").put("listen", settings.socksAddress).put("port", settings.socksPort)
                .put("protocol", "socks").put("settings", socks)
        )
        // The transparent proxy's iptables rules redirect TCP to this inbound.
        if (settings.transparentProxy) {
            inbounds.put(
                JSONObject().put("tag", "redirect").put("listen", settings.socksAddress)
                    .put("port", TransparentProxyHelper.redirectPort(settings)).put("protocol", "dokodemo-door")
                    .put("settings", JSONObject().put("network", "tcp").put("followRedirect", true))
                    .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls")))
            )
        }
        return inbounds
    }

    private fun parse(): Parsed {
        val text = link.trim()
        // With no "://" in the link, the empty default gives an empty scheme, which falls through
        // to the unsupported-link branch.
        val scheme = text.substringBefore("://", "").lowercase()
        // The fragment is the server's display name and takes no part in the config.
        val body = text.substringAfter("://", "").substringBefore('#')
        return when (scheme) {
            "vless", "trojan" -> {
                val address = body.substringBefore('?')
                if (!address.contains('@')) throw Exception("Invalid $scheme link: missing user id")
                val user = decode(address.substringBeforeLast('@'))
                if (user.isBlank()) throw Exception("Invalid $scheme link: missing user id")
                // substringBefore('/') drops a trailing path, as in "h:443/", before the port is
                // read.
                val (host, port) = hostPort(scheme, address.substringAfterLast('@').substringBefore('/'))
                Parsed(scheme, user, host, port, query(body.substringAfter('?', "")))
            }
            "vmess" -> vmess(body)
            "ss" -> shadowsocks(body)
            else -> throw Exception("Unsupported link: expected vless://, vmess://, trojan:// or ss://")
        }
    }

    /**
     * vmess://base64 of a JSON object (add, port, id, aid, scy, net, type, host, path, tls, sni,
     * fp, alpn), mapped onto the query names the other links use.
     */
    private fun vmess(body: String): Parsed {
        val obj = try {
            // base64 throws its own Exception on bad input and JSONObject throws on text that is
            // not JSON; both errors are replaced by one message.
            JSONObject(base64(body))
        } catch (e: Exception) {
            throw Exception("Invalid vmess link: not base64 JSON")
        }
        // Brackets keep an IPv6 "add" apart from the port.
        val (host, port) = hostPort("vmess", "[${obj.optString("add")}]:${obj.optString("port")}")
        val id = obj.optString("id")
        if (id.isBlank()) throw Exception("Invalid vmess link: missing user id")
        val network = obj.optString("net").ifBlank { "tcp" }
        // Blank values stay in the map. outbound() and stream() read them through value(), which
        // treats a blank as absent, so their defaults still apply.
        val query = mutableMapOf(
            "type" to network,
            "headerType" to obj.optString("type"),
            "host" to obj.optString("host"),
            "path" to obj.optString("path"),
            "security" to obj.optString("tls").ifBlank { "none" },
            "sni" to obj.optString("sni"),
            "fp" to obj.optString("fp"),
            "alpn" to obj.optString("alpn"),
            "aid" to obj.optString("aid"),
            "scy" to obj.optString("scy")
        )
        // vmess JSON carries the gRPC service name in path, so it is copied to serviceName, the
        // key stream() reads for gRPC.
        if (network == "grpc") query["serviceName"] = obj.optString("path")
        return Parsed("vmess", id, host, port, query)
    }

    /**
     * ss://base64(method:password)@host:port (or a %-encoded method:password), or the older
     * ss://base64(method:password@host:port).
     */
    private fun shadowsocks(body: String): Parsed {
        // The two forms are told apart by an '@' in the undecoded text. With one, only the user
        // part may be base64. Without one, the whole part is decoded and must then contain '@'.
        val main = body.substringBefore('?').removeSuffix("/")
        val plain = if (main.contains('@')) main else base64(main)
        if (!plain.contains('@')) throw Exception("Invalid ss link: missing server address")
        // The user part is %-decoded first, and only when it still lacks ':' is it decoded as
        // base64.
        val info = decode(plain.substringBeforeLast('@')).let { if (it.contains(':')) it else base64(it) }
        if (!info.contains(':')) throw Exception("Invalid ss link: expected method:password")
        val (host, port) = hostPort("ss", plain.substringAfterLast('@').substringBefore('/'))
        // Only the first ':' splits method from password, so a password that contains ':' stays
        // whole.
        val query = mapOf("method" to info.substringBefore(':'), "password" to info.substringAfter(':'))
        // The protocol is named "shadowsocks" for the Xray outbound. outbound() takes method and
        // password from query, not from user.
        return Parsed("shadowsocks", info.substringAfter(':'), host, port, query)
    }

    /**
     * Bracketed text is an IPv6 host; otherwise the last ':' splits host from port. With no ':' at
     * all, the whole text is the host and the port is empty, which fails the check. For example,
     * "[::1]:8443" gives ("::1", 8443), and "h:0" fails because 0 is outside 1..65535.
     */
    private fun hostPort(scheme: String, text: String): Pair<String, Int> {
        val host: String
        val port: String
        if (text.startsWith("[")) {
            host = text.substringAfter('[').substringBefore(']')
            port = text.substringAfter("]:", "")
        } else {
            host = text.substringBeforeLast(':', text)
            port = text.substringAfterLast(':', "")
        }
        if (host.isBlank()) throw Exception("Invalid $scheme link: missing server address")
        val number = port.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw Exception("Invalid $scheme link: bad port \"$port\"")
        return host to number
    }

    /**
     * vless and vmess put a users array under vnext, while trojan and shadowsocks put the password
     * on a servers entry. The else branch serves only shadowsocks, because parse() yields no other
     * protocol.
     */
    private fun outbound(p: Parsed): JSONObject {
        val q = p.query
        val server = JSONObject().put("address", p.host).put("port", p.port)
        val serverSettings = when (p.protocol) {
            "vless" -> {
                // encryption defaults to "none", and flow is added only when the link names one.
                val user = JSONObject().put("id", p.user).put("encryption", q.value("encryption") ?: "none")
                q.value("flow")?.let { user.put("flow", it) }
                JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(user))))
            }
            "vmess" -> {
                // A missing or non-numeric aid gives alterId 0, and scy defaults to "auto".
                val user = JSONObject().put("id", p.user).put("alterId", q.value("aid")?.toIntOrNull() ?: 0)
                    .put("security", q.value("scy") ?: "auto")
                JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(user))))
            }
            "trojan" -> JSONObject().put("servers", JSONArray().put(server.put("password", p.user)))
            else -> JSONObject().put(
                "servers",
                JSONArray().put(server.put("method", q["method"]).put("password", q["password"]))
            )
        }
        return JSONObject().put("tag", "proxy").put("protocol", p.protocol).put("settings", serverSettings)
            .put("streamSettings", stream(p))
    }

    /**
     * Sets security from the link's security value first, then adds transport settings by network.
     * Any network other than ws, grpc, httpupgrade and xhttp, tcp included, gets only its network
     * name.
     */
    private fun stream(p: Parsed): JSONObject {
        val q = p.query
        val network = q.value("type") ?: "tcp"
        val hostHeader = q.value("host")
        val path = q.value("path")
        val stream = JSONObject().put("network", network)
        // Trojan links mean TLS when they name no security.
        val security = q.value("security") ?: if (p.protocol == "trojan") "tls" else "none"
        // The server name falls back in order from sni to peer, then to the Host header, then to
        // the server's address.
        val serverName = q.value("sni") ?: q.value("peer") ?: hostHeader ?: p.host
        when (security) {
            "tls" -> {
                val tls = JSONObject().put("serverName", serverName)
                q.value("fp")?.let { tls.put("fingerprint", it) }
                q.value("alpn")?.let { tls.put("alpn", JSONArray(it.split(','))) }
                // This reads q directly, so only the exact value "1" turns allowInsecure on.
                if (q["allowInsecure"] == "1") tls.put("allowInsecure", true)
                stream.put("security", "tls").put("tlsSettings", tls)
            }
            "reality" -> {
                // A REALITY link without pbk throws. shortId defaults to "" and fingerprint to
                // chrome.
                val publicKey = q.value("pbk") ?: throw Exception("Invalid link: reality needs pbk")
                val reality = JSONObject().put("serverName", serverName).put("fingerprint", q.value("fp") ?: "chrome")
                    .put("publicKey", publicKey).put("shortId", q.value("sid") ?: "")
                q.value("spx")?.let { reality.put("spiderX", it) }
                stream.put("security", "reality").put("realitySettings", reality)
            }
            "none" -> stream.put("security", "none")
            else -> throw Exception("Invalid link: unsupported security \"$security\"")
        }
        when (network) {
            "ws" -> {
                val ws = JSONObject().put("path", path ?: "/")
                hostHeader?.let { ws.put("headers", JSONObject().put("Host", it)) }
                stream.put("wsSettings", ws)
            }
            "grpc" -> stream.put(
                "grpcSettings",
                JSONObject().put("serviceName", q.value("serviceName") ?: "").put("multiMode", q["mode"] == "multi")
            )
            "httpupgrade", "xhttp" -> {
                val http = JSONObject().put("path", path ?: "/")
                hostHeader?.let { http.put("host", it) }
                if (network == "xhttp") q.value("mode")?.let { http.put("mode", it) }
                // The key is built from the network name, which gives httpupgradeSettings or
                // xhttpSettings.
                stream.put("${network}Settings", http)
            }
        }
        return stream
    }

    /**
     * Treats a blank value the same as a missing key, so the callers' ?: defaults cover both
     * cases.
     */
    private fun Map<String, String>.value(key: String): String? = this[key]?.takeIf { it.isNotBlank() }

    /**
     * Pairs without '=' are dropped. Only the first '=' splits a pair, so a value may contain '='.
     * When a key repeats, associate keeps the last value.
     */
    private fun query(text: String): Map<String, String> = text.split('&').filter { it.contains('=') }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    // A literal "+" is kept: links carry base64 keys and paths, not form-encoded spaces.
    private fun decode(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")

    private fun base64(text: String): String {
        // Accepts URL-safe base64 and missing padding: '-' and '_' become '+' and '/', and the
        // text is padded back to a multiple of four, so six characters get two '='. A length that
        // leaves a remainder of 1 cannot decode, and that error is turned into the bad-base64
        // message.
        val clean = text.trim().replace("\n", "").replace("\r", "").replace('-', '+').replace('_', '/').trimEnd('=')
        val padded = clean + "=".repeat((4 - clean.length % 4) % 4)
        return try {
            String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            throw Exception("Invalid link: bad base64")
        }
    }
}
