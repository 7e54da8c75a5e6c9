package com.project.chatapp

import forumsite.ForumSite
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** Runs the forum site's stand-in for one test, trusted by the JVM's HTTPS, and plays the user's browser against it. */
class ForumSiteRule : ExternalResource() {
    lateinit var site: ForumSite
    private var previous: SSLSocketFactory? = null

    override fun before() {
        // The client and the server each get a context of their own: one shared by both stalls connections.
        previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The JVM default is swapped so plain HttpsURLConnection calls, the app's included, trust
        // the site. The old factory is kept for after().
        HttpsURLConnection.setDefaultSSLSocketFactory(ForumSite.sslContext().socketFactory)
        site = ForumSite().apply { start(ForumSite.sslContext()) }
    }

    override fun after() {
        site.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(previous)
    }

    class Answer(val status: Int, val location: String?, val cookie: String?, val body: String)

    /** One browser request, redirects not followed. */
    fun browse(url: String, cookie: String? = null): Answer {
        val connection = URL(url).openConnection() as HttpURLConnection
        /**
         * Redirects are not followed so the first response's Location and Set-Cookie stay visible.
         */
        connection.instanceFollowRedirects = false
        cookie?.let { connection.setRequestProperty("Cookie", it) }
        val status = connection.responseCode
        /**
         * For 4xx and 5xx, inputStream throws, so the error stream is read instead. A missing
         * stream gives an empty body.
         */
        val body = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
        /**
         * Only the name=value part of the first Set-Cookie header is kept. That is the form a
         * Cookie request header takes.
         */
        val sessionCookie = connection.getHeaderField("Set-Cookie")?.substringBefore(";")
        return Answer(status, connection.getHeaderField("Location"), sessionCookie, body).also { connection.disconnect() }
    }

    /** Signs the browser in through the Steam stand-in; returns its session cookie. */
    fun signedInBrowser(): String = browse("$SITE/auth/login/steam?next=/").cookie!!

    /** A bearer token for the browser's user, as the app's session sync gets one. */
    fun tokenFor(cookie: String): String = JSONObject(browse("$SITE/api/auth/session-token", cookie).body).getString("token")

    /**
     * Only exact "METHOD path" entries recorded by the site are counted.
     */
    fun count(request: String) = site.requests.count { it == request }

    companion object {
        const val SITE = "https://forum-site.example"
    }
}
