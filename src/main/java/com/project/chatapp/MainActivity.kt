/*
 * Hosts the forum chat in a WebView and keeps it behind a login overlay until a saved login flag
 * or API token exists. The device-code login asks the site for a session, shows the short code,
 * opens an external browser and polls until a grant comes back, which the WebView then consumes.
 * handleUrlNavigation decides, URL by URL, what loads in place, what is rewritten, what goes to an
 * external app and what brings the overlay back. Lifecycle callbacks save the read position and
 * flush cookies when the screen is left, and run a throttled auth/push sync plus a feed catch-up
 * script when it is resumed. Atomic fields and the SharedPreferences keys in the companion are the
 * state these paths share.
 */
package com.project.chatapp

import android.annotation.SuppressLint
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Основной экран мобильной оболочки чата форума.
 *
 * Показывает страницу чата в WebView, ведёт пользователя через вход по коду устройства
 * и пропускает внутрь WebView только адреса сайта чата.
 */
class MainActivity : AppCompatActivity() {

    /**
     * DEFAULT_CHAT_URL already carries a query string, so code that builds on it adds extra
     * parameters with "&" rather than "?", as rewriteClassicForumUrlToChatWindow and
     * resolveAnchorFirstUrl do.
     */
    companion object {
        /** Общий каталог SharedPreferences с простыми состояниями Android-клиента. */
        const val PREFS_NAME = "project_gt_chat"

        /** Ключ сохранённого признака завершённого входа на сайт. */
        const val KEY_LOGIN_COMPLETED = "key_login_completed"

        /** Ключ сохранённого bearer-token для Android push и auth. */
        const val KEY_API_TOKEN = "key_api_token"

        /** Версия сборки клиента, передаваемая в URL чата. */
        const val CHAT_CLIENT_BUILD = "20260717-1615"

        /** Промежуточный URL, который открывается с API-token в заголовке Authorization. */
        const val APP_LOGIN_ALIAS_URL = "https://forum-site.example/auth/app-login?client=android-app&chat_client_build=$CHAT_CLIENT_BUILD"

        /** Базовый адрес auth-маршрутов сайта. */
        const val AUTH_BASE_URL = "https://forum-site.example/auth"

        /** Базовый URL основной страницы чата внешнего клиента. */
        const val DEFAULT_CHAT_BASE_URL = "https://forum-site.example/forum/chat/window"

        /** Стартовый URL основной страницы чата в мобильном режиме. */
        const val DEFAULT_CHAT_URL = "${DEFAULT_CHAT_BASE_URL}?desktop_shell=0&mobile_app=1&chat_client_build=$CHAT_CLIENT_BUILD"

        /** Логический тег Android-логов текущей activity. */
        private const val LOG_TAG = "MainActivity"

        /** Ключ extra с абсолютным URL, который нужно открыть из push-уведомления. */
        const val EXTRA_TARGET_URL = "extra_target_url"

        /** Ключ extra с идентификатором push-события для отчёта об открытии уведомления. */
        const val EXTRA_PUSH_EVENT_KEY = "extra_push_event_key"

        /** Канал уведомлений о сообщениях и сводки. */
        const val NOTIFICATION_CHANNEL_ID = "project_gt_chat"

        /** Канал важных уведомлений об упоминаниях. */
        const val QUICK_REPLY_CHANNEL_ID = "project_gt_chat_important"
    }

    /** WebView с основной страницей чата форума. */
    internal lateinit var webView: WebView

    /** Оверлей входа, который прикрывает WebView, пока пользователь не вошёл. */
    internal lateinit var loginOverlay: ScrollView

    /** Текстовая метка над коротким кодом device flow. */
    private lateinit var deviceCodeLabel: TextView

    /** Текст с самим коротким кодом для ручного ввода на странице входа сайта. */
    private lateinit var deviceCodeValue: TextView

    /** Строка статуса авторизации. */
    private lateinit var loginStatus: TextView

    /** Кнопка запуска входа через Steam во внешнем браузере. */
    private lateinit var steamLoginButton: Button

    /** Кнопка запуска входа через Яндекс ID во внешнем браузере. */
    private lateinit var yandexLoginButton: Button

    /** Кнопка запуска ручного режима ввода кода сайта. */
    private lateinit var browserCodeLoginButton: Button

    /** Кнопка выхода из аккаунта. */
    private lateinit var logoutButton: Button

    /** Плашка состояния сети. */
    internal lateinit var networkStatusBanner: TextView

    /** Запрашивает разрешение на показ уведомлений. */
    private val notificationPermissionHelper = NotificationPermissionRequester(this)

    /** Признак того, что device-сессия входа уже выполняется. */
    private val deviceAuthBridgeRunning = AtomicBoolean(false)

    /** Признак уже применённого bootstrap-перехода к якорю в текущей сессии WebView. */
    internal val hasAppliedAnchorBootstrap = AtomicBoolean(false)

    /** Количество попыток bootstrap-перехода к якорю. */
    internal val anchorBootstrapAttempts = AtomicInteger(0)

    /** Последнее время принудительной синхронизации auth/push в миллисекундах. */
    private val lastForcedPushSyncAtMs = AtomicLong(0L)

    /** Колбэк изменений сети; снимается в onDestroy. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Инициализирует экран, привязывает view, включает WebView и сразу решает,
     * показывать ли оверлей входа или открывать основную страницу чата.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Сразу запрашиваем runtime-permission, чтобы первые push-уведомления не потерялись молча.
        notificationPermissionHelper.requestIfNeeded(this)
        NotificationHelper.createNotificationChannel(this)

        // bindViews must run before the setup calls that follow, since they read lateinit views;
        // calling them earlier would throw UninitializedPropertyAccessException.
        bindViews()
        setupButtons()
        setupWebView()
        setupBackNavigation()
        registerFirebaseToken()
        registerNetworkCallback()

        // The login check runs after setup so that both branches find a configured WebView and a
        // bound overlay.
        if (hasCompletedLogin()) {
            openChat()
        } else {
            // A fresh launch without a login wipes the WebView cache and any device code left over
            // from an earlier flow.
            showLoginOverlay(clearSession = true)
        }

        // Runs after the default open, so a target URL from a notification or link replaces the
        // default chat load.
        handleLaunchIntent(intent)
    }

    /** Снимает колбэк состояния сети. */
    override fun onDestroy() {
        super.onDestroy()
        // Copied to a local so the mutable property can be smart-cast to non-null before it is
        // unregistered.
        val callback = networkCallback
        if (callback != null) {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback)
        }
    }

    /**
     * Если активность уже открыта, подменяем текущий `intent` и сразу переносим
     * пользователя в нужный адрес чата.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // first started the activity.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /** При уходе с экрана сохраняем текущую позицию чтения на сервер. */
    override fun onPause() {
        super.onPause()
        // onPause and onStop both call this, so a normal trip to the background can start two
        // separate read-position requests.
        saveCurrentReadPosition()
        flushCookiesSafely()
    }

    /** При остановке активности тоже фиксируем позицию, чтобы не потерять прогресс чтения. */
    override fun onStop() {
        super.onStop()
        saveCurrentReadPosition()
        flushCookiesSafely()
    }

    /** При возврате из фона синхронизируем auth/push и запускаем обновление ленты чата. */
    override fun onResume() {
        super.onResume()
        // Throttled to once per 15 seconds, so quick pause/resume cycles do not repeat the session
        // and token sync.
        forceAuthAndPushSyncIfNeeded()
        // Does nothing while the login overlay is visible.
        refreshChatFeedInWebView()
    }

    /** Связывает `findViewById` с view для удобства. */
    private fun bindViews() {
        webView = findViewById(R.id.webView)
        loginOverlay = findViewById(R.id.loginOverlay)
        deviceCodeLabel = findViewById(R.id.deviceCodeLabel)
        deviceCodeValue = findViewById(R.id.deviceCodeValue)
        loginStatus = findViewById(R.id.loginStatus)
        steamLoginButton = findViewById(R.id.steamLoginButton)
        yandexLoginButton = findViewById(R.id.yandexLoginButton)
        browserCodeLoginButton = findViewById(R.id.browserCodeLoginButton)
        logoutButton = findViewById(R.id.logoutButton)
        networkStatusBanner = findViewById(R.id.networkStatusBanner)
    }

    /** Назначает обработчики кнопок входа и выхода; повторный вход не запускается, пока идёт текущий. */
    private fun setupButtons() {
        // startDeviceAuthFlow sets the running flag first and clears it in its finally block, so
        // taps on any login button are ignored while a flow is in progress.
        steamLoginButton.setOnClickListener {
            if (!deviceAuthBridgeRunning.get()) startDeviceAuthFlow(DeviceLaunchMode.STEAM)
        }
        yandexLoginButton.setOnClickListener {
            if (!deviceAuthBridgeRunning.get()) startDeviceAuthFlow(DeviceLaunchMode.YANDEX)
        }
        browserCodeLoginButton.setOnClickListener {
            if (!deviceAuthBridgeRunning.get()) startDeviceAuthFlow(DeviceLaunchMode.BROWSER_CODE)
        }
        logoutButton.setOnClickListener { performLogout() }
    }

    /** Регистрирует обработчик системной кнопки «назад». */
    private fun setupBackNavigation() {
        // Registering with the activity as LifecycleOwner ties the callback to this activity's
        // lifecycle, so it is removed when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressHandler(this))
    }

    /**
     * Настраивает WebView под чат. Используем собственный `userAgentString`,
     * чтобы сервер мог отличить Android-клиент.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val cookieManager = CookieManager.getInstance()
        // Cookies, including third-party ones, are accepted so that the site session set during
        // consume or app-login stays in the WebView.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = ChatWebViewClient(this)

        webView.webChromeClient = WebChromeClient()

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        // With LOAD_NO_CACHE every load goes to the network instead of the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // File and content URL access is turned off; only network pages are expected in this
        // WebView.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(false)
        settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 ProjectGTChatApp/1.0.3"

        webView.isHorizontalScrollBarEnabled = false
        webView.setBackgroundColor(0xFF111827.toInt())
    }

    /** Получает Firebase-токен после запуска и отправляет его на сервер в фоне. */
    private fun registerFirebaseToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result.orEmpty() else ""
            if (token.isBlank()) return@addOnCompleteListener

            lifecycleScope.launch(Dispatchers.IO) {
                // Runs on IO because retryTokenSync waits between attempts and calls the API
                // client on the calling thread.
                retryTokenSync(token = token, maxAttempts = 3)
            }
        }
    }

    /** Отправляет текущий FCM токен на сервер, если Firebase уже выдал его. */
    internal fun syncCurrentFirebaseToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result.orEmpty().trim() else ""
            if (token.isBlank()) {
                Log.w(LOG_TAG, "syncCurrentFirebaseToken: empty FCM token")
                return@addOnCompleteListener
            }

            lifecycleScope.launch(Dispatchers.IO) {
                // A single attempt with no retry, and the returned value is ignored.
                PushTokenApiClient.syncToken(
                    this@MainActivity,
                    token,
                    "android-${Build.MODEL}-${Build.ID}",
                    packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown",
                    Locale.getDefault().toLanguageTag(),
                    TimeZone.getDefault().id,
                    true
                )
            }
        }
    }

    /** Пытается синхронизировать push-токен до `maxAttempts` раз с растущей паузой между попытками. */
    internal suspend fun retryTokenSync(token: String, maxAttempts: Int) {
        for (attempt in 1..maxAttempts) {
            // Success here only means syncToken returned without throwing; its return value is not
            // examined.
            val result = runCatching {
                PushTokenApiClient.syncToken(
                    this@MainActivity,
                    token,
                    "android-${Build.MODEL}-${Build.ID}",
                    packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown",
                    Locale.getDefault().toLanguageTag(),
                    TimeZone.getDefault().id,
                    true
                )
            }
            if (result.isSuccess) {
                return
            }
            // The pause grows linearly: 2000 ms after the first failure, 4000 ms after the second,
            // 6000 ms after the third, so with maxAttempts = 3 the log line comes after about 12
            // seconds of waiting.
            delay(attempt * 2000L)
        }
        Log.w(LOG_TAG, "FCM token sync failed after $maxAttempts attempts")
    }

    /**
     * Показывает плашку, если у активной сети нет доступа в интернет,
     * и подписывается на дальнейшие изменения сети.
     */
    private fun registerNetworkCallback() {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        // With no active network, or no capabilities for it, hasInternet comes out false and the
        // banner is shown.
        val capabilities = if (activeNetwork != null) {
            connectivityManager.getNetworkCapabilities(activeNetwork)
        } else {
            null
        }
        val hasInternet = capabilities?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        ) ?: false
        networkStatusBanner.isVisible = !hasInternet

        // The callback is kept in the field so that onDestroy can unregister it.
        networkCallback = NetworkStateCallback(this)
        connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
    }

    /** Вход считается пройденным, если выставлен локальный признак или сохранён API-token. */
    private fun hasCompletedLogin(): Boolean {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val hasWebSessionFlag = prefs.getBoolean(KEY_LOGIN_COMPLETED, false)
        val hasStoredToken = hasStoredApiToken()
        // Either source is enough: a token saved earlier counts as logged in even when the flag
        // was cleared by an explicit login URL.
        return hasWebSessionFlag || hasStoredToken
    }

    private fun hasStoredApiToken(): Boolean {
        // A token made only of whitespace is trimmed to empty and counts as absent.
        return getStoredApiToken().isNotBlank()
    }

    private fun getStoredApiToken(): String {
        // A missing key yields an empty string, never null.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getString(KEY_API_TOKEN, "")
            .orEmpty()
            .trim()
    }

    /**
     * Показывает оверлей авторизации и скрывает WebView. При `clearSession`
     * дополнительно сбрасывает кэш WebView и ранее показанный код устройства.
     */
    internal fun showLoginOverlay(clearSession: Boolean) {
        // runOnUiThread lets IO coroutines call this; on the UI thread the block runs at once.
        runOnUiThread {
            loginOverlay.isVisible = true
            // isInvisible hides the WebView while keeping its layout, unlike the overlay, which
            // hideLoginOverlay sets to gone.
            webView.isInvisible = true
            logoutButton.isGone = true

            if (clearSession) {
                webView.clearCache(true)
                deviceCodeLabel.isGone = true
                deviceCodeValue.isGone = true
                deviceCodeValue.text = ""
                updateLoginStatus(getString(R.string.login_status_prompt))
            }
        }
    }

    /** Разрешает внутри WebView только основную страницу чата либо auth эндпоинты. */
    private fun isAllowedInsideWebView(url: String): Boolean {
        // Only the path is checked, not the host; the callers in this class check the site prefix
        // before calling. For example "/forum/chat/window" and "/static/app.js" pass, while
        // "/forum/topic/5" does not.
        val path = Uri.parse(url).path.orEmpty()
        return path == "/forum/chat/window" ||
            path.startsWith("/forum/chat/") ||
            path == "/auth/device/consume" ||
            path.startsWith("/static/")
    }

    /**
     * Возвращает `true`, если URL ведёт на страницу входа сайта.
     * Любой `/login` на другом домене сюда попадать не должен.
     */
    internal fun isExplicitLoginUrl(url: String): Boolean {
        // Any parse error turns into false.
        return runCatching {
            val uri = Uri.parse(url)
            // This return leaves isExplicitLoginUrl itself, not just the runCatching block,
            // because the lambda is inline.
            if (uri.host != "forum-site.example") return false

            val path = uri.path.orEmpty()
            path == "/auth/login" ||
                path == "/auth/app-login" ||
                path == "/app-login" ||
                path == "/login"
        }.getOrDefault(false)
    }

    /** Сохраняет признак завершённого входа. */
    internal fun markLoginCompleted(value: Boolean) {
        // apply writes the flag asynchronously, so the call returns before the value reaches disk.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LOGIN_COMPLETED, value)
            .apply()
    }

    /**
     * Переписывает старый маршрут `/login` сайта на `/auth/login`,
     * сохраняя параметры запроса.
     */
    private fun normalizeLegacyLoginUrl(url: String): String {
        // Other hosts and other paths return the same string, so handleUrlNavigation can detect a
        // rewrite by comparing against the input.
        return runCatching {
            val uri = Uri.parse(url)
            if (uri.host != "forum-site.example") return url
            if (uri.path != "/login") return url

            // For example "/login?next=/x&a=1" becomes "/auth/login?next=/x&a=1". The query is
            // cleared and rebuilt key by key so that repeated keys keep every value.
            uri.buildUpon()
                .path("/auth/login")
                .clearQuery()
                .apply {
                    uri.queryParameterNames.forEach { key ->
                        uri.getQueryParameters(key).forEach { value ->
                            appendQueryParameter(key, value)
                        }
                    }
                }
                .build()
                .toString()
        }.getOrDefault(url)
    }

    /**
     * Открывает чат: при сохранённом токене через app-login с bearer-заголовком,
     * иначе стандартную страницу чата.
     */
    private fun openChat() {
        hideLoginOverlay()
        // Resetting these lets the anchor bootstrap run again for the newly loaded page.
        hasAppliedAnchorBootstrap.set(false)
        anchorBootstrapAttempts.set(0)
        // Clears history and web storage so the new page starts without an old shell's state.
        purgeWebViewShellCaches()

        val apiToken = getStoredApiToken()
        if (apiToken.isNotBlank()) {
            val headers = mapOf("Authorization" to "Bearer $apiToken")
            // The Authorization header goes only with this first request; the page it leads to has
            // to carry the session on from there.
            webView.loadUrl(APP_LOGIN_ALIAS_URL, headers)
            return
        }

        webView.loadUrl(DEFAULT_CHAT_URL)
    }

    /** Открывает переданный URL чата, предварительно подобрав якорь позиции чтения. */
    private fun openTargetUrl(url: String) {
        // Sanitizing happens before the background work, so the read-position lookup sees a URL
        // that already has the mobile flags.
        val normalizedUrl = sanitizeChatUrl(url)
        hideLoginOverlay()
        lifecycleScope.launch(Dispatchers.IO) {
            // resolveAnchorFirstUrl calls the API client synchronously, which is why it runs on
            // IO; the WebView load then switches back to Main.
            val resolvedUrl = resolveAnchorFirstUrl(normalizedUrl)
            withContext(Dispatchers.Main) {
                purgeWebViewShellCaches()
                webView.loadUrl(resolvedUrl)
            }
        }
    }

    /** Скрывает оверлей входа и показывает WebView с кнопкой выхода. */
    internal fun hideLoginOverlay() {
        runOnUiThread {
            loginOverlay.isGone = true
            webView.isVisible = true
            logoutButton.isVisible = true
        }
    }

    /** Запускает вход по коду устройства: получает код, открывает браузер и ждёт подтверждения. */
    private fun startDeviceAuthFlow(mode: DeviceLaunchMode) {
        // Set before the coroutine starts, so a second tap made before the coroutine runs is
        // already ignored.
        deviceAuthBridgeRunning.set(true)

        // An empty code shows the label with a blank value while the session is requested.
        showDeviceCode(userCode = "", statusText = getString(R.string.login_status_preparing))

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // requestDeviceBridgeSession uses blocking HttpURLConnection calls, which is why
                // the whole flow runs on Dispatchers.IO.
                val session = requestDeviceBridgeSession()

                if (session == null) {
                    withContext(Dispatchers.Main) {
                        updateLoginStatus(getString(R.string.login_status_default))
                    }
                    return@launch
                }

                val browserUrl = buildBrowserLaunchUrl(mode, session.userCode)

                // showDeviceCode and updateLoginStatus post to the UI thread themselves, so they
                // can be called from IO without withContext.
                showDeviceCode(
                    userCode = session.userCode,
                    statusText = getString(R.string.login_status_code_created)
                )

                // Starting an activity goes through Main explicitly.
                withContext(Dispatchers.Main) {
                    openExternalUrl(browserUrl)
                }

                updateLoginStatus(getString(R.string.login_status_waiting))

                // Can take minutes: with interval 3 there are up to 120 polls and 119 pauses of
                // 3000 ms, about 357 seconds plus request time.
                val grant = pollDeviceGrant(
                    deviceCode = session.deviceCode,
                    intervalSeconds = session.intervalSeconds
                )

                if (grant.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        updateLoginStatus(getString(R.string.login_status_waiting))
                    }
                    return@launch
                }

                // The grant is URL-encoded, since it is placed in the query unchanged from the
                // poll response.
                val consumeUrl = "${AUTH_BASE_URL}/device/consume?grant=${
                    URLEncoder.encode(grant, "UTF-8")
                }&mobile_app=1"

                withContext(Dispatchers.Main) {
                    updateLoginStatus(getString(R.string.login_status_success))
                    // Already on Main, so visibility is set directly. The consume path is in the
                    // WebView allow list, so this load stays inside the WebView.
                    loginOverlay.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    webView.loadUrl(consumeUrl)
                }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) {
                    updateLoginStatus(getString(R.string.login_status_default))
                }
            } catch (e: JSONException) {
                withContext(Dispatchers.Main) {
                    updateLoginStatus(getString(R.string.login_status_default))
                }
            } finally {
                // The finally block runs on every exit path, including the early returns, so the
                // login buttons work again afterwards.
                deviceAuthBridgeRunning.set(false)
            }
        }
    }

    /** Стартует одноразовую device сессию, чтобы получить короткий пользовательский код. */
    private fun requestDeviceBridgeSession(): DeviceBridgeSession? {
        // Each timeout is 10 seconds; reading responseCode is what actually performs the request.
        val connection = (URL("${AUTH_BASE_URL}/device/start").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
        }

        return try {
            // Any non-2xx status ends the flow with null, just like a missing code.
            if (connection.responseCode !in 200..299) return null

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val payload = JSONObject(body)
            val deviceCode = payload.optString("device_code").trim()
            val userCode = payload.optString("user_code").trim()
            if (deviceCode.isBlank() || userCode.isBlank()) return null

            // When the response has no "interval" field, the polling interval falls back to 3
            // seconds.
            DeviceBridgeSession(
                deviceCode,
                userCode,
                payload.optInt("interval", 3)
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Опрашивает `/auth/device/poll` до подтверждения, отказа или исчерпания 120 попыток.
     * Возвращает grant либо `null`, если вход не подтверждён или корутина отменена.
     */
    private suspend fun pollDeviceGrant(deviceCode: String, intervalSeconds: Int): String? {
        // The interval is clamped to at least 2 seconds: a server value of 5 gives 5000 ms, and 0
        // or 1 gives 2000 ms.
        val intervalMs = (max(2, intervalSeconds) * 1000).toLong()

        // The index runs from 0 to 119, which is what the check before the delay compares against.
        repeat(120) {
            // Stops between polls once the coroutine is cancelled; the delay also ends with a
            // CancellationException in that case.
            if (!currentCoroutineContext().isActive) return null
            val connection = (URL(
                "${AUTH_BASE_URL}/device/poll?device_code=${
                    URLEncoder.encode(deviceCode, "UTF-8")
                }"
            ).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
            }

            try {
                // Non-2xx responses and any status not listed below, such as a pending one, simply
                // lead to the next poll.
                if (connection.responseCode in 200..299) {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val payload = JSONObject(body)
                    // "approved" can still return an empty grant when the field is absent;
                    // startDeviceAuthFlow treats a blank grant like a failed login.
                    when (payload.optString("status")) {
                        "approved" -> return payload.optString("grant")
                        "denied", "expired", "consumed", "expired_token" -> return null
                    }
                }
            } finally {
                connection.disconnect()
            }

            // После последней попытки не ждём.
            if (it < 119) delay(intervalMs)
        }

        return null
    }

    /** Показывает короткий user_code, чтобы пользователь видел прогресс авторизации. */
    private fun showDeviceCode(userCode: String, statusText: String) {
        // Both views become visible even for an empty code, so the layout does not jump once the
        // real code arrives.
        runOnUiThread {
            deviceCodeLabel.isVisible = true
            deviceCodeValue.isVisible = true
            deviceCodeValue.text = userCode
            updateLoginStatus(statusText)
        }
    }

    /**
     * Safe to call from any thread: the text change is posted to the UI thread, or runs at once
     * when already on it.
     */
    internal fun updateLoginStatus(statusText: String) {
        runOnUiThread {
            loginStatus.text = statusText
        }
    }

    /**
     * Обрабатывает push-клик или ссылку: отмечает открытие уведомления
     * и открывает целевой адрес чата.
     */
    private fun handleLaunchIntent(intent: Intent) {
        // The notification extra takes precedence; the intent's data URI is used only when the
        // extra is missing or blank.
        val targetUrl = intent
            .getStringExtra(EXTRA_TARGET_URL)
            .orEmpty()
            .ifBlank { intent.dataString.orEmpty() }
        val pushEventKey = intent
            .getStringExtra(EXTRA_PUSH_EVENT_KEY)
            .orEmpty()

        // The open is reported whenever a key is present, even if the target URL is blank or
        // rejected below.
        if (pushEventKey.isNotBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                PushTokenApiClient.reportNotificationOpened(
                    this@MainActivity,
                    pushEventKey
                )
            }
        }

        if (targetUrl.isBlank()) return

        // The when has no else branch, so a URL that matches neither case is silently ignored.
        when {
            targetUrl.startsWith("https://forum-site.example/") &&
                isAllowedInsideWebView(targetUrl) -> {
                openTargetUrl(targetUrl)
            }

            targetUrl.startsWith(DEFAULT_CHAT_BASE_URL) -> {
                openTargetUrl(targetUrl)
            }
        }
    }

    /** Способ входа, выбранный пользователем. */
    enum class DeviceLaunchMode {
        STEAM,
        YANDEX,
        BROWSER_CODE,
    }

    /**
     * Собирает URL запуска входа в браузере: после выбранного провайдера сайт
     * возвращает пользователя на страницу подтверждения кода устройства.
     */
    private fun buildBrowserLaunchUrl(mode: DeviceLaunchMode, userCode: String): String {
        // For example userCode "AB-12" gives encodedCode "AB-12", and next becomes
        // "%2Fauth%2Fdevice%3Fcode%3DAB-12". The code is encoded once inside the path and then the
        // whole path again, so it is still encoded once after the site decodes next.
        val encodedCode = URLEncoder.encode(userCode, "UTF-8")
        val nextPath = URLEncoder.encode("/auth/device?code=$encodedCode", "UTF-8")
        return when (mode) {
            DeviceLaunchMode.STEAM -> "${AUTH_BASE_URL}/login/steam?next=$nextPath"
            DeviceLaunchMode.YANDEX -> "${AUTH_BASE_URL}/yandex/start?next=$nextPath"
            // The browser-code mode skips the provider and opens the code-confirmation page
            // directly.
            DeviceLaunchMode.BROWSER_CODE -> "${AUTH_BASE_URL}/device?code=$encodedCode"
        }
    }

    /**
     * Reads the post id from the post_id query parameter first and then from a "/forum/post/<id>"
     * path. For example "?post_id=42" gives 42, "/forum/post/17/edit" gives 17, and anything else,
     * zero, negative or unparsable gives 0. The early return leaves the whole function.
     */
    internal fun extractPostIdFromUrl(url: String): Int {
        return runCatching {
            val uri = Uri.parse(url)
            val postId = uri.getQueryParameter("post_id")?.toIntOrNull() ?: 0
            if (postId > 0) return postId

            val path = uri.path.orEmpty()
            if (path.startsWith("/forum/post/")) {
                path.removePrefix("/forum/post/").split("/", "?").firstOrNull()?.toIntOrNull()?.takeIf { it > 0 } ?: 0
            } else {
                0
            }
        }.getOrDefault(0)
    }

    /**
     * Works like extractPostIdFromUrl but uses topic_id and "/forum/topic/<id>"; for example
     * "/forum/topic/5" gives 5, and every miss or parse error gives 0.
     */
    internal fun extractTopicIdFromUrl(url: String): Int {
        return runCatching {
            val uri = Uri.parse(url)
            val topicId = uri.getQueryParameter("topic_id")?.toIntOrNull() ?: 0
            if (topicId > 0) return topicId

            val path = uri.path.orEmpty()
            if (path.startsWith("/forum/topic/")) {
                path.removePrefix("/forum/topic/").split("/", "?").firstOrNull()?.toIntOrNull()?.takeIf { it > 0 } ?: 0
            } else {
                0
            }
        }.getOrDefault(0)
    }

    /**
     * Maps classic forum pages on the site host to the chat window; for example "/forum/topic/12/"
     * gives DEFAULT_CHAT_URL plus "&topic_id=12". The regex needs a slash or the end after the
     * digits, so "/forum/topic/12abc" is not matched. The original query is dropped, and null
     * means no rewrite.
     */
    private fun rewriteClassicForumUrlToChatWindow(url: String): String? {
        return runCatching {
            val uri = Uri.parse(url)
            if (uri.host != "forum-site.example") return null

            val path = uri.path.orEmpty()
            val topicRegex = Regex("^/forum/topic/(\\d+)(?:/|$)")
            topicRegex.find(path)?.let { match ->
                return "$DEFAULT_CHAT_URL&topic_id=${match.groupValues[1]}"
            }

            val postRegex = Regex("^/forum/post/(\\d+)(?:/|$)")
            postRegex.find(path)?.let { match ->
                return "$DEFAULT_CHAT_URL&post_id=${match.groupValues[1]}"
            }

            null
        }.getOrNull()
    }

    /**
     * Forces the mobile flags on chat-window URLs only. When both flags already match, the same
     * string is returned, so callers can compare it against the input. Otherwise other parameters
     * are kept and the flags are appended at the end; for example "?topic_id=5&mobile_app=0"
     * becomes "?topic_id=5&desktop_shell=0&mobile_app=1".
     */
    private fun sanitizeChatUrl(url: String): String {
        if (!url.startsWith(DEFAULT_CHAT_BASE_URL)) return url

        val uri = Uri.parse(url)
        if (uri.path != "/forum/chat/window") return url
        val desktopShell = uri.getQueryParameter("desktop_shell")
        val mobileApp = uri.getQueryParameter("mobile_app")

        if (desktopShell == "0" && mobileApp == "1") {
            return url
        }

        return uri.buildUpon().clearQuery().apply {
            uri.queryParameterNames
                .filter { it != "desktop_shell" && it != "mobile_app" }
                .forEach { key ->
                    uri.getQueryParameters(key).forEach { value ->
                        appendQueryParameter(key, value)
                    }
                }
            appendQueryParameter("desktop_shell", "0")
            appendQueryParameter("mobile_app", "1")
        }.build().toString()
    }

    /**
     * Returns true when the navigation is handled here and the WebView must not load it, and false
     * to let the WebView load it. The order matters: legacy login rewrite, external apps, non-site
     * hosts, classic forum rewrite, the allow list, and explicit login pages. Anything left over
     * on the site goes to an external browser, and a blank URL is swallowed.
     */
    internal fun handleUrlNavigation(view: WebView?, url: String): Boolean {
        if (url.isBlank()) return true

        val normalizedUrl = normalizeLegacyLoginUrl(url)
        if (normalizedUrl != url) {
            // The rewritten "/auth/login" comes back through here, is not rewritten again, fails
            // the allow list, and reaches the explicit-login branch, which shows the overlay.
            view?.loadUrl(normalizedUrl)
            return true
        }

        if (url.startsWith("tg://") || url.startsWith("https://t.me/")) {
            openExternalUrl(url)
            return true
        }

        if (url.startsWith("https://steamcommunity.com/openid/login")) {
            openExternalUrl(url)
            return true
        }

        // Everything on other hosts leaves the WebView, so only site pages are decided by the
        // checks below.
        if (!url.startsWith("https://forum-site.example/")) {
            openExternalUrl(url)
            return true
        }

        // Classic topic and post pages are turned into chat-window URLs before the allow list is
        // consulted, since those paths are not on it.
        val rewrittenUrl = rewriteClassicForumUrlToChatWindow(url)
        if (rewrittenUrl != null) {
            view?.loadUrl(rewrittenUrl)
            return true
        }

        if (isAllowedInsideWebView(url)) {
            val sanitizedUrl = sanitizeChatUrl(url)
            // A rewritten URL comes back through here with the flags already set, so
            // sanitizeChatUrl returns it unchanged and the WebView loads it.
            if (sanitizedUrl != url) {
                view?.loadUrl(sanitizedUrl)
                return true
            }
            return false
        }

        if (isExplicitLoginUrl(url)) {
            // Only the flag is cleared; a stored API token stays, and hasCompletedLogin still
            // reports true for it.
            markLoginCompleted(false)
            showLoginOverlay(clearSession = false)
            return true
        }

        openExternalUrl(url)
        return true
    }

    /**
     * runCatching swallows the exception thrown when no installed app can handle the URL, so such
     * a tap does nothing.
     */
    internal fun openExternalUrl(url: String) {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * Timestamps come from System.nanoTime, so changes to the wall clock do not affect the
     * 15-second window. The time is stored before the sync runs, so a failed sync also blocks
     * retries for 15 seconds; for example resumes at 100 000 ms and 110 000 ms run only the first
     * sync.
     */
    private fun forceAuthAndPushSyncIfNeeded() {
        val now = System.nanoTime() / 1_000_000L
        val lastSync = lastForcedPushSyncAtMs.get()
        if (now - lastSync < 15_000L) return
        lastForcedPushSyncAtMs.set(now)

        lifecycleScope.launch(Dispatchers.IO) {
            val syncResult = PushTokenApiClient.syncApiTokenFromSession(this@MainActivity)
            if (!syncResult.isSuccess) {
                Log.w(
                    LOG_TAG,
                    "forceAuthAndPushSyncIfNeeded: session sync failed status=${syncResult.statusCode} message=${syncResult.message}"
                )
                return@launch
            }

            Log.i(LOG_TAG, "forceAuthAndPushSyncIfNeeded: session sync succeeded")
            // syncCurrentFirebaseToken is called on Main and launches its own IO coroutine for the
            // upload.
            withContext(Dispatchers.Main) {
                syncCurrentFirebaseToken()
            }
        }
    }

    /**
     * Asks the loaded page to catch up its feed after a resume. The script calls the page function
     * only when it exists and swallows its errors, so pages without it are unaffected.
     */
    private fun refreshChatFeedInWebView() {
        if (!::webView.isInitialized) return
        if (loginOverlay.isVisible) return
        webView.evaluateJavascript(
            "(function(){try{if(typeof window.__forumChatCatchUpFeed==='function'){window.__forumChatCatchUpFeed('android_resume');}}catch(e){}})();",
            null
        )
    }

    /**
     * Sends the read position only when the current URL holds both a topic id and a post id; for
     * example "?topic_id=5&post_id=40" calls setReadPosition(5, 40) and then markRead(5, 40, 40).
     */
    private fun saveCurrentReadPosition() {
        val currentUrl = webView.url.orEmpty()
        if (currentUrl.isBlank()) return

        val topicId = extractTopicIdFromUrl(currentUrl)
        val anchorPostId = extractPostIdFromUrl(currentUrl)
        if (anchorPostId <= 0) return
        if (topicId <= 0 && currentUrl.startsWith(DEFAULT_CHAT_BASE_URL)) return

        // Together with the check above, this means any URL without a topic id is skipped,
        // chat-window or not.
        if (topicId <= 0) return

        lifecycleScope.launch(Dispatchers.IO) {
            val result = PushTokenApiClient.setReadPosition(
                this@MainActivity,
                topicId,
                anchorPostId
            )
            if (!result.isSuccess) {
                Log.w(
                    LOG_TAG,
                    "setReadPosition failed: topic=$topicId anchor=$anchorPostId status=${result.statusCode}"
                )
                return@launch
            }

            // Runs only after setReadPosition has succeeded; its own result is not checked.
            PushTokenApiClient.markRead(
                this@MainActivity,
                topicId,
                anchorPostId,
                anchorPostId
            )
        }
    }

    /**
     * Removes both keys so that hasCompletedLogin returns false, then clears cookies and web data
     * before the overlay resets the device code.
     */
    private fun performLogout() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .remove(KEY_LOGIN_COMPLETED)
            .remove(KEY_API_TOKEN)
            .apply()

        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        // flush writes the cookie removal to storage right away instead of waiting for the
        // CookieManager to do it later.
        cookieManager.flush()
        purgeWebViewShellCaches()
        showLoginOverlay(clearSession = true)
    }

    /**
     * Persists the WebView cookies to storage; a failure is only logged, so lifecycle callbacks
     * never throw because of it.
     */
    internal fun flushCookiesSafely() {
        runCatching {
            CookieManager.getInstance().flush()
        }.onFailure { error ->
            Log.w(LOG_TAG, "cookie flush failed: ${error.message}")
        }
    }

    /**
     * Clears the WebView cache, form data and back history, and deletes all Web Storage data
     * through WebStorage, which covers every WebView in the app. Called before each chat load and
     * on logout.
     */
    internal fun purgeWebViewShellCaches() {
        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        WebStorage.getInstance().deleteAllData()
    }

    /**
     * Подбирает адрес с якорем: сохранённая позиция чтения темы, затем первое
     * непрочитанное сообщение, иначе исходный URL.
     */
    internal fun resolveAnchorFirstUrl(url: String): String {
        // Must run off the main thread, since each API client call returns its result
        // synchronously. Without a topic id, only chat-window URLs use the global read position;
        // for example anchor 900 gives DEFAULT_CHAT_URL plus "&post_id=900".
        val topicId = extractTopicIdFromUrl(url)
        if (topicId <= 0) {
            if (url.startsWith(DEFAULT_CHAT_BASE_URL)) {
                val globalRead = PushTokenApiClient.getGlobalReadPosition(this)
                if (globalRead.isSuccess && globalRead.anchorPostId > 0) {
                    return "$DEFAULT_CHAT_URL&post_id=${globalRead.anchorPostId}"
                }
            }
            return url
        }

        // With topic 5 and a saved anchor 40 the result is the chat window with topic_id=5 and
        // post_id=40. Other query parameters of the input are not kept.
        val readPosition = PushTokenApiClient.getReadPosition(this, topicId)
        if (readPosition.isSuccess && readPosition.anchorPostId > 0) {
            return "${DEFAULT_CHAT_BASE_URL}?desktop_shell=0&mobile_app=1&topic_id=$topicId&post_id=${readPosition.anchorPostId}"
        }

        // Used only when there is no saved anchor; for example first unread 41 adds post_id=41
        // with jump=first_unread, and when nothing is found the input URL is returned.
        val topicStatus = PushTokenApiClient.getTopicStatus(this, topicId)
        if (topicStatus.isSuccess && topicStatus.firstUnreadPostId > 0) {
            return "${DEFAULT_CHAT_BASE_URL}?desktop_shell=0&mobile_app=1&topic_id=$topicId&post_id=${topicStatus.firstUnreadPostId}&jump=first_unread"
        }

        return url
    }

    /**
     * Replaces the current page body with an error message and a retry button that reloads the
     * page. Like other WebView methods, it has to be called on the UI thread.
     */
    internal fun showWebLoadError() {
        webView.evaluateJavascript(
            "document.body.innerHTML = '<div style=\"display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;color:#94A3B8;font-family:sans-serif;\"><p>Не удалось загрузить чат</p><button onclick=\"location.reload()\" style=\"margin-top:16px;padding:10px 24px;background:#2563EB;color:#fff;border:none;border-radius:8px;font-size:16px;cursor:pointer;\">Повторить</button></div>';",
            null
        )
    }
}
