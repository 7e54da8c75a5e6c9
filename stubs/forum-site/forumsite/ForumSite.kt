// Stand-in for the forum site's backend (forum-site.example): device-code sign-in, sessions, bearer tokens, chat read state and push records.
package forumsite

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/** The site's HTTPS API, state in memory; sign-in services (Steam, Yandex ID) are not rebuilt and sign in at once. */
class ForumSite(topicsFile: File = File("stubs/forum-site/topics.txt")) {
    private class DeviceSession(val userCode: String) {
        @Volatile var status = "pending"
        @Volatile var user: String? = null
        @Volatile var grant: String? = null
    }

    /** Every request as "METHOD /path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Registered devices by device_id, each with the user that registered it. */
    val devices = ConcurrentHashMap<String, JSONObject>()

    /** Opened push events as "user event_key". */
    val openedEvents = CopyOnWriteArrayList<String>()

    private val topics: Map<Int, List<Int>> = topicsFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .associate { line -> line.trim().split(Regex("\\s+")).map(String::toInt).let { it.first() to it.drop(1) } }
    private val deviceSessions = ConcurrentHashMap<String, DeviceSession>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val readPositions = ConcurrentHashMap<String, Int>()
    private val readPosts = ConcurrentHashMap<String, MutableSet<Int>>()
    private val users = AtomicInteger()
    private val random = SecureRandom()
    private var server: HttpsServer? = null

    fun start(ssl: SSLContext, address: InetSocketAddress = InetSocketAddress("127.0.0.1", 443)) {
        server = HttpsServer.create(address, 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun randomCode(length: Int, alphabet: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val cookieUser = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstNotNullOfOrNull { if (it.startsWith("session=")) sessions[it.removePrefix("session=")] else null }
        val bearerUser = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it.trim()] }

        when {
            path == "/auth/device/start" -> {
                val deviceCode = randomCode(32, "abcdefghijklmnopqrstuvwxyz0123456789")
                val session = DeviceSession(randomCode(8))
                deviceSessions[deviceCode] = session
                json(exchange, 200, JSONObject().put("device_code", deviceCode).put("user_code", session.userCode).put("interval", 2))
            }
            path == "/auth/login/steam" || path == "/auth/yandex/start" ->
                startSession(exchange, "${if (path.contains("steam")) "steam" else "yandex"}-user-${users.incrementAndGet()}", query["next"] ?: "/")
            path == "/auth/device" -> {
                val session = deviceSessions.values.firstOrNull { it.userCode == query["code"] && it.status == "pending" }
                when {
                    session == null -> text(exchange, 404, "Код не найден")
                    cookieUser == null -> text(exchange, 401, "Войдите на сайт, чтобы подтвердить код")
                    query["deny"] == "1" -> { session.status = "denied"; text(exchange, 200, "Вход отклонён") }
                    else -> {
                        session.user = cookieUser
                        session.grant = randomCode(40, "abcdefghijklmnopqrstuvwxyz0123456789")
                        session.status = "approved"
                        text(exchange, 200, "Вход подтверждён")
                    }
                }
            }
            path == "/auth/device/poll" -> {
                val session = deviceSessions[query["device_code"]]
                val answer = JSONObject().put("status", session?.status ?: "expired_token")
                if (session?.status == "approved") answer.put("grant", session.grant)
                json(exchange, 200, answer)
            }
            path == "/auth/device/consume" -> {
                val session = deviceSessions.values.firstOrNull { it.grant == query["grant"] && it.status == "approved" }
                if (session == null) {
                    json(exchange, 400, JSONObject().put("error", "invalid_grant"))
                } else {
                    session.status = "consumed"
                    startSession(exchange, session.user!!, CHAT_WINDOW)
                }
            }
            path == "/auth/app-login" ->
                if (bearerUser == null) json(exchange, 401, JSONObject().put("error", "unauthorized"))
                else startSession(exchange, bearerUser, CHAT_WINDOW)
            path == "/api/auth/session-token" ->
                if (cookieUser == null) json(exchange, 401, JSONObject().put("error", "unauthorized"))
                else json(exchange, 200, JSONObject().put("token", randomCode(48, "abcdef0123456789").also { tokens[it] = cookieUser }))
            !path.startsWith("/api/") -> text(exchange, 404, "Not found")
            bearerUser == null -> json(exchange, 401, JSONObject().put("error", "unauthorized"))
            else -> api(exchange, path, query, bearerUser)
        }
    }

    private fun api(exchange: HttpExchange, path: String, query: Map<String, String>, user: String) {
        val body = if (exchange.requestMethod == "POST") {
            JSONObject(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" })
        } else {
            JSONObject()
        }
        val topicStatus = Regex("^/api/forum/chat/topics/(\\d+)/status$").find(path)
        when {
            path == "/api/forum/chat/read-position" && exchange.requestMethod == "GET" -> {
                val anchor = readPositions["$user ${query["scope_type"]} ${query["scope_id"].orEmpty()}"]
                val position = anchor?.let { JSONObject().put("anchor_post_id", it) }
                json(exchange, 200, JSONObject().put("read_position", position ?: JSONObject.NULL))
            }
            path == "/api/forum/chat/read-position" -> {
                val scopeId = if (body.has("scope_id")) body.get("scope_id").toString() else ""
                readPositions["$user ${body.optString("scope_type")} $scopeId"] = body.optInt("anchor_post_id")
                json(exchange, 200, JSONObject().put("ok", true))
            }
            topicStatus != null -> {
                val topicId = topicStatus.groupValues[1].toInt()
                val posts = topics[topicId] ?: return json(exchange, 404, JSONObject().put("error", "topic_not_found"))
                val read = readPosts["$user $topicId"].orEmpty()
                val unread = JSONObject().put("first_unread_post_id", posts.firstOrNull { it !in read } ?: 0)
                json(exchange, 200, JSONObject().put("topic_id", topicId).put("unread_state", unread))
            }
            path == "/api/forum/chat/mark-read" -> {
                val topicId = body.optInt("topic_id")
                val posts = topics[topicId] ?: return json(exchange, 404, JSONObject().put("error", "topic_not_found"))
                val marked = posts.filter { it in body.optInt("from_post_id")..body.optInt("to_post_id") }
                readPosts.getOrPut("$user $topicId") { ConcurrentHashMap.newKeySet() }.addAll(marked)
                json(exchange, 200, JSONObject().put("ok", true).put("marked", marked.size))
            }
            path == "/api/forum/push/events/opened" -> {
                openedEvents += "$user ${body.optString("event_key")}"
                json(exchange, 200, JSONObject().put("ok", true))
            }
            path == "/api/forum/push/device-tokens/register" -> {
                devices[body.optString("device_id")] = body.put("user", user)
                json(exchange, 200, JSONObject().put("ok", true))
            }
            else -> json(exchange, 404, JSONObject().put("error", "not_found"))
        }
    }

    private fun startSession(exchange: HttpExchange, user: String, location: String) {
        val sessionId = randomCode(32, "abcdef0123456789")
        sessions[sessionId] = user
        exchange.responseHeaders.add("Set-Cookie", "session=$sessionId; Path=/; Secure; HttpOnly")
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    private fun json(exchange: HttpExchange, status: Int, body: JSONObject) = send(exchange, status, "application/json", body.toString())

    private fun text(exchange: HttpExchange, status: Int, body: String) = send(exchange, status, "text/plain; charset=utf-8", body)

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val CHAT_WINDOW = "/forum/chat/window?desktop_shell=0&mobile_app=1"

        /** Key and trust for forum-site.example: a self-signed certificate that keytool makes once. */
        fun sslContext(keystore: File = File("target/forum-site.p12")): SSLContext {
            if (!keystore.exists()) {
                keystore.parentFile?.mkdirs()
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val made = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "forum-site", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=forum-site.example", "-ext", "SAN=dns:forum-site.example",
                    "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", PASSWORD, "-keypass", PASSWORD
                ).inheritIO().start().waitFor()
                check(made == 0) { "keytool failed" }
            }
            val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }

        private const val PASSWORD = "changeit"
    }
}

/** Starts the stand-in on its own at 127.0.0.1:443 until the process is stopped. */
fun main() {
    ForumSite().start(ForumSite.sslContext())
    println("forum site stand-in: https://forum-site.example on 127.0.0.1:443")
}
