/*
 * Calls the forum's chat and push HTTP API through HttpURLConnection and turns each response into
 * a small result object. Every request goes through sendRequest, which attaches either the stored
 * Bearer token or the WebView session cookies. Most endpoint helpers go through sendWithReauth,
 * which on a 401 refreshes the token via syncApiTokenFromSession and repeats the request once. The
 * token is kept in the app's private SharedPreferences, so the refresh must store it before the
 * retry reads it again. The calls block the calling thread, and the endpoint helpers turn
 * exceptions into failed results or log lines instead of throwing.
 */
package com.project.chatapp

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Keeps no fields of its own; the only state shared across calls is the token in SharedPreferences
 * and the cookies held by the WebView CookieManager.
 */
object PushTokenApiClient {

    /**
     * Returns the forum root's cookies if there are any, otherwise the cookies for
     * MainActivity.DEFAULT_CHAT_BASE_URL, or an empty string when neither has cookies; getCookie
     * can return null, hence orEmpty.
     */
    private fun getSessionCookies(): String {
        val cookieManager = CookieManager.getInstance()
        val rootCookies = cookieManager.getCookie("https://forum-site.example/").orEmpty().trim()
        if (rootCookies.isNotBlank()) return rootCookies
        return cookieManager.getCookie(MainActivity.DEFAULT_CHAT_BASE_URL).orEmpty().trim()
    }

    /**
     * Performs one blocking request and never retries; network and stream errors reach the caller
     * as exceptions. With authenticated true it sends the stored Bearer token, otherwise the
     * session cookies, never both. Only a 2xx status counts as success; any other status gives the
     * message "HTTP <code>", e.g. a 404 yields "HTTP 404" with the error body as payload.
     */
    fun sendRequest(
        context: Context,
        url: URL,
        method: String,
        body: String?,
        authenticated: Boolean
    ): ApiCallResult {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }

        // The token is read on every call rather than cached, so a token just stored by
        // syncApiTokenFromSession is used by the next request.
        val prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        val apiToken = prefs.getString(MainActivity.KEY_API_TOKEN, "").orEmpty().trim()

        if (authenticated) {
            if (apiToken.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $apiToken")
            } else {
                // The request still goes out without an Authorization header, which gives callers
                // that retry on 401 a chance to fetch a token.
                Log.w("PushTokenApiClient", "bearer token is empty for authenticated request to ${url.path}")
            }
        } else {
            val cookies = getSessionCookies()
            if (cookies.isNotBlank()) {
                connection.setRequestProperty("Cookie", cookies)
            }
        }

        // A null or blank body, as used for GET, leaves doOutput off, so no request body is
        // written.
        if (!body.isNullOrBlank()) {
            connection.doOutput = true
            OutputStreamWriter(connection.outputStream).use { writer -> writer.write(body) }
        }

        // Reading responseCode performs the exchange; for non-2xx statuses inputStream would
        // throw, so the error stream is read instead, and it may be null, which gives an empty
        // payload.
        val statusCode = connection.responseCode
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        val payload = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()

        val success = statusCode in 200..299
        val message = if (success) "ok" else "HTTP $statusCode"
        return ApiCallResult(success, statusCode, message, payload)
    }

    /**
     * Retries at most once, and only on a 401: a 401, then a successful refresh, then a 200
     * returns the 200 result, while a 403 or 500 first try is returned unchanged. If the refresh
     * fails, the original 401 result is returned, so callers see the endpoint's status rather than
     * the refresh's.
     */
    fun sendWithReauth(
        context: Context,
        url: URL,
        method: String,
        body: String?
    ): ApiCallResult {
        val firstTry = sendRequest(context, url, method, body, authenticated = true)
        if (firstTry.statusCode != 401) {
            return firstTry
        }

        Log.w("PushTokenApiClient", "401 for ${url.path}. starting reauth and retry")
        val reauth = syncApiTokenFromSession(context)
        if (!reauth.isSuccess) {
            Log.w(
                "PushTokenApiClient",
                "reauth failed for ${url.path}: status=${reauth.statusCode} message=${reauth.message}"
            )
            return firstTry
        }

        // This second request rereads the token that syncApiTokenFromSession has just stored.
        val secondTry = sendRequest(context, url, method, body, authenticated = true)
        if (!secondTry.isSuccess) {
            Log.w(
                "PushTokenApiClient",
                "retry failed for ${url.path}: status=${secondTry.statusCode} payload=${secondTry.payload}"
            )
        }
        return secondTry
    }

    /**
     * A missing read_position or anchor_post_id yields anchor 0 with success true. Unparsable JSON
     * or a network exception yields success false with status 0 and the exception message.
     */
    fun getGlobalReadPosition(context: Context): ReadPositionResult {
        return runCatching {
            val url = URL("https://forum-site.example/api/forum/chat/read-position?scope_type=global")
            val response = sendWithReauth(context, url, "GET", null)
            if (!response.isSuccess) {
                // Because runCatching is inline, this return leaves the whole function and skips
                // getOrElse.
                return ReadPositionResult(false, response.statusCode, 0, response.message)
            }

            val body = JSONObject(response.payload)
            val position = body.optJSONObject("read_position")
            val anchorPostId = position?.optInt("anchor_post_id", 0) ?: 0
            ReadPositionResult(true, response.statusCode, anchorPostId, "ok")
        }.getOrElse { error ->
            ReadPositionResult(false, 0, 0, error.message ?: "unknown_error")
        }
    }

    /**
     * Follows the same flow as getGlobalReadPosition, scoped to one topic; non-positive ids are
     * rejected before any network call.
     */
    fun getReadPosition(context: Context, topicId: Int): ReadPositionResult {
        if (topicId <= 0) {
            return ReadPositionResult(false, 0, 0, "invalid_topic_id")
        }

        return runCatching {
            val url = URL("https://forum-site.example/api/forum/chat/read-position?scope_type=topic&scope_id=$topicId")
            val response = sendWithReauth(context, url, "GET", null)
            if (!response.isSuccess) {
                return ReadPositionResult(false, response.statusCode, 0, response.message)
            }

            val body = JSONObject(response.payload)
            val position = body.optJSONObject("read_position")
            val anchorPostId = position?.optInt("anchor_post_id", 0) ?: 0
            ReadPositionResult(true, response.statusCode, anchorPostId, "ok")
        }.getOrElse { error ->
            ReadPositionResult(false, 0, 0, error.message ?: "unknown_error")
        }
    }

    /**
     * Returns the topic's first unread post id from unread_state, or 0 when it is absent; the
     * topic id is echoed back in every result, failures included.
     */
    fun getTopicStatus(context: Context, topicId: Int): TopicStatusResult {
        if (topicId <= 0) {
            return TopicStatusResult(false, 0, 0, 0, "invalid_topic_id")
        }

        return runCatching {
            val url = URL("https://forum-site.example/api/forum/chat/topics/$topicId/status")
            val response = sendWithReauth(context, url, "GET", null)
            if (!response.isSuccess) {
                return TopicStatusResult(false, response.statusCode, topicId, 0, response.message)
            }

            val body = JSONObject(response.payload)
            val unreadState = body.optJSONObject("unread_state")
            val firstUnreadPostId = unreadState?.optInt("first_unread_post_id", 0) ?: 0
            TopicStatusResult(true, response.statusCode, topicId, firstUnreadPostId, "ok")
        }.getOrElse { error ->
            TopicStatusResult(false, 0, topicId, 0, error.message ?: "unknown_error")
        }
    }

    /**
     * All three ids must be positive, and the range is sent exactly as given. The sendWithReauth
     * result is returned as it is, so its payload holds the server's body.
     */
    fun markRead(context: Context, topicId: Int, fromPostId: Int, toPostId: Int): ApiCallResult {
        if (topicId <= 0 || fromPostId <= 0 || toPostId <= 0) {
            return ApiCallResult(false, 0, "invalid_input", "")
        }

        return runCatching {
            val url = URL("https://forum-site.example/api/forum/chat/mark-read")
            val body = JSONObject().apply {
                put("topic_id", topicId)
                put("from_post_id", fromPostId)
                put("to_post_id", toPostId)
            }
            sendWithReauth(context, url, "POST", body.toString())
        }.getOrElse { error ->
            ApiCallResult(false, 0, error.message ?: "unknown_error", "")
        }
    }

    /**
     * Results are only logged. It performs its own single 401 retry instead of using
     * sendWithReauth; when the refresh fails, the original 401 falls through to the else branch
     * and is logged there.
     */
    fun reportNotificationOpened(context: Context, eventKey: String) {
        if (eventKey.isBlank()) return
        runCatching {
            val url = URL("https://forum-site.example/api/forum/push/events/opened")
            val body = JSONObject().apply {
                put("event_key", eventKey)
            }
            val response = sendRequest(context, url, "POST", body.toString(), authenticated = true)
            // Because of the &&, syncApiTokenFromSession runs only when the first status is 401.
            if (response.statusCode == 401 && syncApiTokenFromSession(context).isSuccess) {
                val retry = sendRequest(context, url, "POST", body.toString(), authenticated = true)
                if (!retry.isSuccess) {
                    Log.w(
                        "PushTokenApiClient",
                        "push opened event retry failed: status=${retry.statusCode} payload=${retry.payload}"
                    )
                }
            } else if (!response.isSuccess) {
                Log.w(
                    "PushTokenApiClient",
                    "push opened event failed: status=${response.statusCode} payload=${response.payload}"
                )
            }
        }.onFailure { error ->
            Log.e("PushTokenApiClient", "push opened event exception", error)
        }
    }

    /**
     * Posts to the same endpoint as setReadPosition; the two calls differ only by scope_type and
     * the presence of scope_id.
     */
    fun setGlobalReadPosition(context: Context, anchorPostId: Int): ApiCallResult {
        if (anchorPostId <= 0) {
            return ApiCallResult(false, 0, "invalid_input", "")
        }

        return runCatching {
            val url = URL("https://forum-site.example/api/forum/chat/read-position")
            val body = JSONObject().apply {
                put("scope_type", "global")
                put("anchor_post_id", anchorPostId)
            }
            sendWithReauth(context, url, "POST", body.toString())
        }.getOrElse { error ->
            ApiCallResult(false, 0, error.message ?: "unknown_error", "")
        }
    }

    fun setReadPosition(context: Context, topicId: Int, anchorPostId: Int): ApiCallResult {
        if (topicId <= 0 || anchorPostId <= 0) {
            return ApiCallResult(false, 0, "invalid_input", "")
        }

        return runCatching {
            val url = URL("https://forum-site.example/api/forum/chat/read-position")
            val body = JSONObject().apply {
                put("scope_type", "topic")
                put("scope_id", topicId)
                put("anchor_post_id", anchorPostId)
            }
            sendWithReauth(context, url, "POST", body.toString())
        }.getOrElse { error ->
            ApiCallResult(false, 0, error.message ?: "unknown_error", "")
        }
    }

    /**
     * Синхронизация Bearer токена с backend.
     * Используем session-cookie авторизацию, которая уже доступна в WebView.
     */
    fun syncApiTokenFromSession(context: Context): ApiCallResult {
        // Trades the cookie session for a token using an unauthenticated request, so it never
        // passes back through the 401 retry. A 2xx response without a non-blank token field
        // becomes the failure "empty_token", and only a non-blank token is stored, replacing the
        // previous one. apply updates the in-memory preferences before writing to disk, so the
        // next read sees the new token at once.
        return runCatching {
            val url = URL("https://forum-site.example/api/auth/session-token")
            val response = sendRequest(context, url, "GET", null, authenticated = false)
            if (!response.isSuccess) {
                Log.w(
                    "PushTokenApiClient",
                    "session-token request failed: status=${response.statusCode} payload=${response.payload}"
                )
                return response
            }

            val json = JSONObject(response.payload)
            val token = json.optString("token").trim()
            if (token.isBlank()) {
                Log.w("PushTokenApiClient", "session-token response has empty token")
                return ApiCallResult(false, response.statusCode, "empty_token", response.payload)
            }

            context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(MainActivity.KEY_API_TOKEN, token)
                .apply()

            return ApiCallResult(true, response.statusCode, "token_synced", response.payload)
        }.getOrElse { error ->
            Log.e("PushTokenApiClient", "session-token sync failed", error)
            ApiCallResult(false, 0, error.message ?: "unknown_error", "")
        }
    }

    /**
     * Registers the FCM token with device metadata and returns nothing; every outcome goes only to
     * the log. A blank token or device id skips the call entirely.
     */
    fun syncToken(
        context: Context,
        token: String,
        deviceId: String,
        appVersion: String,
        locale: String,
        timezone: String,
        notificationEnabled: Boolean
    ) {
        if (token.isBlank() || deviceId.isBlank()) {
            return
        }

        runCatching {
            val url = URL("https://forum-site.example/api/forum/push/device-tokens/register")
            val body = JSONObject().apply {
                put("provider", "fcm")
                put("platform", "android")
                put("token", token)
                put("device_id", deviceId)
                put("app_version", appVersion)
                put("locale", locale)
                put("timezone", timezone)
                put("notification_enabled", notificationEnabled)
            }
            val response = sendRequest(context, url, "POST", body.toString(), authenticated = true)

            // On a 401 followed by a successful refresh, the retry's outcome is final. If the
            // refresh fails, the reauth failure is logged and the original 401 is then logged
            // again below as a failed sync.
            if (response.statusCode == 401) {
                Log.w("PushTokenApiClient", "syncToken got 401, starting explicit reauth")
                val reauth = syncApiTokenFromSession(context)
                if (reauth.isSuccess) {
                    val retry = sendRequest(context, url, "POST", body.toString(), authenticated = true)
                    if (!retry.isSuccess) {
                        Log.w(
                            "PushTokenApiClient",
                            "push token sync retry failed: status=${retry.statusCode} payload=${retry.payload}"
                        )
                    } else {
                        Log.i("PushTokenApiClient", "push token sync retry succeeded")
                    }
                    // The retry result has already been logged.
                    return@runCatching
                }
                Log.w(
                    "PushTokenApiClient",
                    "syncToken reauth failed: status=${reauth.statusCode} message=${reauth.message}"
                )
            }

            if (!response.isSuccess) {
                Log.w(
                    "PushTokenApiClient",
                    "push token sync failed: status=${response.statusCode} payload=${response.payload}"
                )
            } else {
                Log.i("PushTokenApiClient", "push token sync succeeded")
            }
        }.onFailure { error ->
            Log.e("PushTokenApiClient", "push token sync exception", error)
        }
    }
}
