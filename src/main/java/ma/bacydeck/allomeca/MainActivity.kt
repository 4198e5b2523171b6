/*
 * Hosts the web app in one full-screen WebView and links it to native features. Messages from the
 * page arrive through BridgeDispatcher, which calls the Handlers overrides here, and results go
 * back as named events through dispatcher.emitToWeb. Permission launchers are registered as
 * fields, and each callback resumes the request that needed it: the location result replays a
 * parked background-location start and answers the page's geolocation prompt, and the camera
 * result continues a file chooser whose ValueCallback waits in filePathCallback. Navigation
 * intents are buffered until the page reports it is ready. The companion keeps a weak reference to
 * the resumed instance so the FCM service can push tokens and foreground messages.
 */
package ma.bacydeck.allomeca

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.lang.ref.WeakReference

import ma.bacydeck.allomeca.audio.AudioRecordPolicy
import ma.bacydeck.allomeca.audio.AudioRecorder
import ma.bacydeck.allomeca.auth.GoogleSignInManager
import ma.bacydeck.allomeca.location.LocationStartPolicy
import ma.bacydeck.allomeca.location.MissionLocationService
import ma.bacydeck.allomeca.location.PendingStart
import ma.bacydeck.allomeca.location.PendingStartPolicy
import ma.bacydeck.allomeca.push.AlloMecaFirebaseService
import ma.bacydeck.allomeca.web.AlloMecaWebViewClient
import ma.bacydeck.allomeca.web.BackNavigationPolicy
import ma.bacydeck.allomeca.web.BridgeDispatcher
import ma.bacydeck.allomeca.web.BridgeOriginPolicy
import ma.bacydeck.allomeca.web.ExternalNavigator
import ma.bacydeck.allomeca.web.NativeBridge
import ma.bacydeck.allomeca.web.NativeBridgeShim
import ma.bacydeck.allomeca.web.NativeCapabilities
import ma.bacydeck.allomeca.web.StartLocationPayload
import ma.bacydeck.allomeca.web.parseInbound

import org.json.JSONObject

/**
 * Host activity: a single full-screen WebView loading the web app, wired to
 * the native side through [BridgeDispatcher].
 *
 * The FCM service reaches the active instance through [Companion.activeInstance]
 * and uses [emitFcmForeground] and [injectFcmToken].
 */
class MainActivity : AppCompatActivity(), BridgeDispatcher.Handlers {

    /**
     * Assigned in onCreate. Methods that can run outside that window (FCM entry points, lifecycle
     * hooks) check isInitialized before using these.
     */
    private lateinit var webView: WebView
    private lateinit var dispatcher: BridgeDispatcher
    private lateinit var externalNavigator: ExternalNavigator
    private lateinit var googleSignInManager: GoogleSignInManager
    private lateinit var audioRecorder: AudioRecorder

    /**
     * Pending answer for the page's file input. Every path that consumes it passes a result (null
     * on cancel or failure) and then clears it, so one chooser request is answered once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept as a field because launchImageChooser may run later, from the camera permission
     * callback, after onShowFileChooser has returned.
     */
    private var pendingAllowMultiple = false
    /**
     * Set by prepareCameraIntent. A camera app writing to EXTRA_OUTPUT returns no data URI, so the
     * chooser result falls back to this value.
     */
    private var cameraPhotoUri: Uri? = null

    // Legacy geolocation permission request from the page (navigator.geolocation)
    private var geolocationOrigin: String? = null
    /**
     * A newer prompt overwrites the stored origin and callback before the dialog result arrives,
     * so only the latest prompt is answered.
     */
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    /** True from onShowFileChooser until the camera-only permission callback runs. */
    private var pendingCaptureOnly = false

    // Background-location start parked until permission or foreground allow it.
    private val pendingStart = PendingStart()
    /**
     * Shared by the geolocation prompt and background-location starts, so at most one location
     * permission dialog is open. It is cleared only in the result callback.
     */
    private var locationRequestInFlight = false
    /**
     * Set to true in onAppReady and never reset here. It gates direct NAVIGATE emission and is an
     * input to the back-press policy.
     */
    private var webAppReady = false
    /** True while the activity is in the foreground. */
    var isInForeground = false
        /**
         * True between onResume and onPause. Passed to LocationStartPolicy as the foreground flag.
         */
        private set
    /** Navigation en attente (app cold-start / non prête). Émise quand webAppReady devient true. */
    private var pendingNavigateUrl: String? = null

    /**
     * The result is only logged. Nothing else depends on notification permission being granted.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            Log.w(TAG, "POST_NOTIFICATIONS permission denied — FCM system notifications will not be shown")
        }
    }

    /**
     * Used only when onRecordAudioStart found the permission missing. A grant starts recording
     * directly; a denial is reported to the page with the PERMISSION_DENIED reason.
     */
    private val requestAudioPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startRecording()
        } else {
            dispatcher.emitToWeb(
                "AUDIO_RECORDING_ERROR",
                AudioRecordPolicy.errorPayload(AudioRecordPolicy.ErrorReason.PERMISSION_DENIED)
            )
        }
    }

    /**
     * Either fine or coarse location counts as granted, matching hasLocationPermission.
     */
    private val requestLocationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted =
            results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Cleared first so any later start or prompt can open a new dialog.
        locationRequestInFlight = false
        if (granted) {
            // A grant replays the parked start. A denial drops every parked start, since a null id
            // clears without a mission filter.
            tryStartPending()
        } else {
            pendingStart.clear(null)
        }

        // Answer the page's pending geolocation request too.
        geolocationCallback?.invoke(geolocationOrigin, granted, false)
        // Cleared so a later permission result cannot invoke the same WebView callback a second
        // time.
        geolocationOrigin = null
        geolocationCallback = null
    }

    /**
     * Serves two flows. In capture-only mode, a grant opens the camera and a denial cancels the
     * chooser. Otherwise the gallery chooser opens either way, and it includes the camera entry
     * only when permission was granted.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        if (pendingCaptureOnly) {
            pendingCaptureOnly = false
            if (granted) launchCameraCapture()
            else {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        } else {
            launchImageChooser(granted)
        }
    }

    /**
     * Shared by direct camera capture and the chooser. It converts the activity result into the
     * Uri array the WebView expects.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        // The callback is taken and cleared before use so it receives exactly one value.
        filePathCallback = null
        // No page is waiting, so the prepared camera file URI is just forgotten.
        if (callback == null) {
            cameraPhotoUri = null
            return@registerForActivityResult
        }
        val uris: Array<Uri>? =
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val clip = data?.clipData
                // Multi-select returns clipData. A single pick returns data.data, and a camera
                // shot returns neither, so the camera URI is used. Example: the user takes a
                // photo, data is null, and the result is [cameraPhotoUri]. A gallery pick wins
                // over the camera URI even when one was prepared.
                if (clip != null && clip.itemCount > 0) {
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                } else {
                    data?.data?.let { arrayOf(it) } ?: cameraPhotoUri?.let { arrayOf(it) }
                }
            } else {
                // A null result tells the WebView the chooser was cancelled.
                null
            }
        callback.onReceiveValue(uris)
        cameraPhotoUri = null
    }

    /**
     * The order matters: the dispatcher must exist before the bridge listener and the WebView
     * client use it, and the page loads only after every hook is installed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        val root = android.widget.FrameLayout(this)
        root.addView(webView, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        ))

        setContentView(root)
        // Added after the WebView, so the drawer is drawn on top of it.
        setupDevTools(root)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            setGeolocationDatabasePath(filesDir.path)
            mediaPlaybackRequiresUserGesture = false
            // JavaScript, DOM storage and geolocation are enabled for the web app. Local file and
            // content-provider access from pages is turned off.
            allowFileAccess = false
            allowContentAccess = false
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // This activity is passed as the Handlers implementation, so bridge messages land in the
        // overrides below.
        dispatcher = BridgeDispatcher(webView, this, "https://app.example")
        externalNavigator = ExternalNavigator(this)

        // Install the bridge: prefer the origin-pinned web message channel when
        // the WebView supports it, otherwise fall back to a JavaScript interface.
        val webMessageOrigin = NativeCapabilities.allowedOriginRule("https://app.example")
        // The message channel is used only when an origin rule could be built and both WebView
        // features exist. The `!!` on webMessageOrigin below relies on this check.
        val useWebMessageChannel = webMessageOrigin != null &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (useWebMessageChannel) {
            WebViewCompat.addWebMessageListener(
                webView,
                NativeBridgeShim.CHANNEL_NAME,
                setOf(webMessageOrigin!!)
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (BridgeOriginPolicy.isAccepted(
                        sourceOrigin.toString(),
                        isMainFrame,
                        "https://app.example"
                    )
                ) {
                    message.data?.let { raw -> parseInbound(raw)?.let { (t, p) -> dispatcher.handleInbound(t, p) } }
                }
            }
            // The shim runs before page scripts, and only in frames whose origin matches the rule,
            // so the page finds the bridge already present.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                NativeBridgeShim.script(),
                setOf(webMessageOrigin)
            )
        } else {
            // Legacy fallback: the bridge is exposed as a JavaScript interface.
            webView.addJavascriptInterface(NativeBridge(dispatcher, true), "nativeBridge")
        }

        // The lambda lets the client stop recording and parked starts when navigation leaves
        // trusted pages.
        webView.webViewClient = AlloMecaWebViewClient(
            dispatcher,
            externalNavigator,
            "https://app.example",
            { onUntrustedPageStarted() }
        )

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                // Page console output is mirrored to logcat under its own tag, with level,
                // message, source and line.
                Log.d("AlloMecaWeb", "[${consoleMessage?.messageLevel()}] ${consoleMessage?.message()} (at ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()})")
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Every resource the app origin asks for (camera, microphone and so on) is granted
                // without a prompt. Any other origin is denied.
                if (isAppOrigin(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            // There are three outcomes: a null or foreign origin is refused, an existing
            // fine-location grant allows at once, and otherwise the prompt is parked and the
            // system dialog requested. Every answer passes retain=false, so the WebView asks again
            // next time.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                Log.d(TAG, "onGeolocationPermissionsShowPrompt called for origin: $origin")
                if (origin == null || !isAppOrigin(Uri.parse(origin))) {
                    callback?.invoke(origin, false, false)
                    return
                }
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d(TAG, "Geolocation permission already granted for $origin")
                    callback?.invoke(origin, true, false)
                    return
                }
                Log.d(TAG, "Requesting geolocation permission for $origin")
                // Stored before the in-flight check, so a prompt arriving while a dialog is open
                // is still answered by that dialog's result.
                geolocationOrigin = origin
                geolocationCallback = callback
                // Guard against stacked permission dialogs.
                if (!locationRequestInFlight) {
                    locationRequestInFlight = true
                    // This flag lets onStartBackgroundLocation tell "never asked" apart from
                    // "permanently denied". Both of these make
                    // shouldShowRequestPermissionRationale return false.
                    getPreferences(MODE_PRIVATE).edit()
                        .putBoolean("location_requested", true).apply()
                    requestLocationPermission.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // Any older unanswered request is cancelled first, so only one callback is ever
                // pending.
                filePathCallback?.onReceiveValue(null)
                // Returning false with no callback leaves the request to the WebView. Returning
                // true below means this activity will answer the callback.
                if (callback == null) return false
                filePathCallback = callback
                pendingAllowMultiple = params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                // When the file input requests capture, the camera opens directly instead of the
                // chooser, after asking for camera permission if needed.
                val captureOnly = params?.isCaptureEnabled == true
                val hasCamera = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED

                if (captureOnly) {
                    if (hasCamera) {
                        launchCameraCapture()
                    } else {
                        pendingCaptureOnly = true
                        requestCameraPermission.launch(Manifest.permission.CAMERA)
                    }
                    return true
                }
                // In the normal case, camera permission decides whether the chooser offers a
                // camera entry. When permission is missing, it is requested first and the result
                // callback opens the chooser.
                if (hasCamera) {
                    launchImageChooser(true)
                } else {
                    requestCameraPermission.launch(Manifest.permission.CAMERA)
                }
                return true
            }
        }

        googleSignInManager = GoogleSignInManager(this, getString(R.string.default_web_client_id))
        // Outcomes reported by the recorder through this callback reach the page the same way as
        // explicit stops.
        audioRecorder = AudioRecorder(this) { outcome -> emitAudioOutcome(outcome) }

        setupBackNavigation()

        // Create the FCM channel up front.
        AlloMecaFirebaseService.ensureNotificationChannel(this)
        // On API 33 and above this may open the notification permission dialog during startup.
        ensureNotificationPermission()

        // Only the message channel needs the capabilities installed here.
        if (useWebMessageChannel) dispatcher.installCapabilities("https://app.example")

        webView.loadUrl("https://app.example")
        // webAppReady is still false at this point, so a launch URL is parked until onAppReady.
        handleNavigateIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent reflects the newest launch, for example a
        // notification tap while the activity is running.
        setIntent(intent)
        handleNavigateIntent(intent)
    }

    private fun handleNavigateIntent(intent: Intent?) {
        // Lire la clé locale, ou le fallback "url".
        val url = intent?.getStringExtra(EXTRA_NAVIGATE_URL)
            ?.ifEmpty { null }
            ?: intent?.getStringExtra("url")?.ifEmpty { null }
        intent?.removeExtra(EXTRA_NAVIGATE_URL)
        intent?.removeExtra("url")
        if (url.isNullOrEmpty() || !url.startsWith("/")) return
        if (webAppReady && ::dispatcher.isInitialized) {
            dispatcher.emitToWeb("NAVIGATE", JSONObject().put("url", url))
        } else {
            pendingNavigateUrl = url
        }
    }

    /** Émet une navigation en attente si le bridge est prêt (APP_READY consommé). */
    private fun emitPendingNavigation() {
        // Clearing before emitting makes the parked navigation fire at most once.
        if (!::dispatcher.isInitialized) return
        val pending = pendingNavigateUrl ?: return
        pendingNavigateUrl = null
        dispatcher.emitToWeb("NAVIGATE", JSONObject().put("url", pending))
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The policy decides from readiness, the current URL, the app origin and the
                // history state.
                val decision = BackNavigationPolicy.decide(
                    webAppReady,
                    webView.url,
                    "https://app.example",
                    webView.canGoBack()
                )
                when (decision) {
                    BackNavigationPolicy.Action.EMIT_TO_WEB ->
                        dispatcher.emitToWeb(
                            "BACK_PRESSED",
                            JSONObject().put("canGoBack", webView.canGoBack())
                        )
                    BackNavigationPolicy.Action.GO_BACK_NATIVE ->
                        webView.goBack()
                    // Disabling this callback while re-dispatching lets the press reach the next
                    // handler, or the default finish. Without it, the dispatcher would call this
                    // same callback again.
                    BackNavigationPolicy.Action.FALLBACK_SYSTEM -> {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
    }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) return
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Bridge handlers invoked by BridgeDispatcher.

    override fun onStartGoogleSignIn() {
        // Sign-in runs in lifecycleScope, so it is tied to this activity's lifetime. The page gets
        // either an idToken or an error message event.
        googleSignInManager.signIn(
            lifecycleScope,
            { idToken: String ->
                dispatcher.emitToWeb(
                    "GOOGLE_SIGN_IN_SUCCESS",
                    JSONObject().put("idToken", idToken)
                )
            },
            { message: String ->
                dispatcher.emitToWeb(
                    "GOOGLE_SIGN_IN_ERROR",
                    JSONObject().put("message", message)
                )
            }
        )
    }

    override fun onRequestFcmToken() {
        // A token cached by the FCM service is preferred. Otherwise Firebase is asked
        // asynchronously, and a failed task or null result sends nothing to the page.
        val cached = getSharedPreferences(AlloMecaFirebaseService.PREFS, MODE_PRIVATE)
            .getString(AlloMecaFirebaseService.KEY_TOKEN, null)
        if (cached != null) {
            injectFcmToken(cached)
        } else {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    injectFcmToken(task.result)
                }
            }
        }
    }

    override fun onRecordAudioStart() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            startRecording()
        } else {
            requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onRecordAudioStop() {
        // The stop result, whether a recording or a failure, is always reported to the page.
        emitAudioOutcome(audioRecorder.stop())
    }

    private fun startRecording() {
        // start returns null on success or a failure reason, which is sent as
        // AUDIO_RECORDING_ERROR.
        audioRecorder.start()?.let { reason ->
            dispatcher.emitToWeb(
                "AUDIO_RECORDING_ERROR",
                AudioRecordPolicy.errorPayload(reason)
            )
        }
    }

    private fun emitAudioOutcome(outcome: AudioRecordPolicy.Outcome) {
        when (outcome) {
            is AudioRecordPolicy.Outcome.Recorded ->
                dispatcher.emitToWeb(
                    "AUDIO_RECORDED",
                    AudioRecordPolicy.recordedPayload(outcome)
                )
            is AudioRecordPolicy.Outcome.Failed ->
                dispatcher.emitToWeb(
                    "AUDIO_RECORDING_ERROR",
                    AudioRecordPolicy.errorPayload(outcome.reason)
                )
        }
    }

    private fun isAppOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        val app = Uri.parse("https://app.example")
        return origin.scheme.equals(app.scheme, ignoreCase = true) &&
            origin.host.equals(app.host, ignoreCase = true) &&
            origin.port == app.port
    }

    /**
     * Either fine or coarse location counts, matching the permission result callback.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    /** Re-runs a start that was parked awaiting permission or foreground. */
    private fun tryStartPending() {
        // take removes the parked payload. The decision is then recomputed with the current
        // foreground and permission state. KEEP parks it again, and DROP leaves it discarded.
        val payload = pendingStart.take() ?: return
        val decision = LocationStartPolicy.decide(
            payload, "https://app.example", isInForeground, hasLocationPermission()
        )
        when (PendingStartPolicy.actionFor(decision)) {
            PendingStartPolicy.Action.START -> {
                try {
                    // An exception from starting the service is logged and the start is lost. It
                    // is not parked again.
                    MissionLocationService.start(this, payload)
                } catch (e: Exception) {
                    Log.w(TAG, "Cannot start location service", e)
                }
            }
            PendingStartPolicy.Action.KEEP -> pendingStart.remember(payload)
            PendingStartPolicy.Action.DROP -> Unit
        }
    }

    /** Stops any recording/parked start tied to a page that is no longer trusted. */
    private fun onUntrustedPageStarted() {
        // The recording is stopped without sending its outcome to the page, and parked starts for
        // every mission are dropped.
        if (::audioRecorder.isInitialized && audioRecorder.isRecording) {
            audioRecorder.stop()
        }
        pendingStart.clear(null)
    }

    override fun onStartBackgroundLocation(payload: StartLocationPayload) {
        // The same policy is used as in tryStartPending, so a request made while backgrounded or
        // without permission is parked and replayed on resume or grant.
        val decision = LocationStartPolicy.decide(
            payload, "https://app.example", isInForeground, hasLocationPermission()
        )
        when (PendingStartPolicy.actionFor(decision)) {
            PendingStartPolicy.Action.START -> {
                // The parked state is updated for the new payload before starting, so an older
                // parked start is not replayed over it.
                pendingStart.supersededBy(payload)
                try {
                    MissionLocationService.start(this, payload)
                } catch (e: Exception) {
                    Log.w(TAG, "Cannot start location service", e)
                }
            }
            PendingStartPolicy.Action.KEEP -> {
                pendingStart.remember(payload)
                if (decision == LocationStartPolicy.Decision.REJECT_NO_PERMISSION) {
                    // Ask for permission now, unless the user already denied it permanently.
                    val prefs = getPreferences(MODE_PRIVATE)
                    val requestedBefore = prefs.getBoolean("location_requested", false)
                    // Rationale is false both before the first request and after a permanent
                    // denial. Combined with the stored flag, a true/true result means the user
                    // refused for good, so no dialog is shown and the payload stays parked.
                    val permanentlyDenied = !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)

                    if (requestedBefore && permanentlyDenied) {
                        return
                    }

                    if (!locationRequestInFlight) {
                        locationRequestInFlight = true
                        prefs.edit().putBoolean("location_requested", true).apply()
                        requestLocationPermission.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                }
            }
            PendingStartPolicy.Action.DROP -> Unit
        }
    }

    override fun onStopBackgroundLocation(missionId: String?) {
        // The same mission id, possibly null, is used both to clear parked starts and to stop the
        // running service.
        pendingStart.clear(missionId)
        MissionLocationService.stop(this, missionId)
    }

    override fun onOpenExternalUrl(url: String?) {
        // A null URL is ignored.
        if (url != null) externalNavigator.openExternal(url)
    }

    override fun onAppReady() {
        // The flag is set before flushing so later intents emit NAVIGATE directly.
        webAppReady = true
        emitPendingNavigation()
        // Every APP_READY pushes the token again, so a reloaded page also receives it.
        onRequestFcmToken()
    }

    override fun onAppBackground() {
        if (::audioRecorder.isInitialized && audioRecorder.isRecording) {
            // Unlike onUntrustedPageStarted, the result of stopping is reported, so the page gets
            // the partial recording.
            emitAudioOutcome(audioRecorder.stop())
        }
    }

    override fun onExitApp() {
        pendingStart.clear(null)
        MissionLocationService.stop(this, null)
        // Location tracking for all missions stops, and the task moves to the back instead of the
        // activity finishing.
        moveTaskToBack(true)
    }

    // ---- Firebase ----

    /** Hands the FCM token to the web app. */
    fun injectFcmToken(token: String) {
        // Before onCreate has run nothing is sent. The token is both injected through the
        // dispatcher and announced as an event.
        if (::dispatcher.isInitialized) {
            dispatcher.injectFcmToken(token)
            dispatcher.emitToWeb("FCM_TOKEN_REFRESH", JSONObject().put("token", token))
        }
    }

    override fun onAppForeground() {
    }

    /** Forwards a foreground FCM message to the web app. */
    fun emitFcmForeground(title: String, body: String, data: Map<String, String>) {
        // The data map becomes a nested object, giving a payload of {title, body, data:{...}}.
        if (!::dispatcher.isInitialized) return
        val dataJson = JSONObject()
        data.forEach { (k, v) -> dataJson.put(k, v) }
        val payload = JSONObject().put("title", title).put("body", body).put("data", dataJson)
        dispatcher.emitToWeb("FCM_FOREGROUND", payload)
    }

    override fun onResume() {
        super.onResume()
        isInForeground = true
        // Marks this instance as the one the FCM service should reach.
        activeRef = WeakReference(this)
        // A start parked while backgrounded was held in pendingStart; replay it now.
        tryStartPending()
        if (::dispatcher.isInitialized) dispatcher.emitToWeb("APP_FOREGROUND")
    }

    override fun onPause() {
        super.onPause()
        isInForeground = false
        // Flushing writes cookies to storage before the app may be killed in the background.
        CookieManager.getInstance().flush()
        if (::audioRecorder.isInitialized && audioRecorder.isRecording) {
            // The recording is stopped when leaving the foreground, and its outcome is delivered
            // before APP_BACKGROUND.
            emitAudioOutcome(audioRecorder.stop())
        }
        if (::dispatcher.isInitialized) dispatcher.emitToWeb("APP_BACKGROUND")
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points here, so a newer instance that already
        // resumed keeps its registration.
        if (activeRef?.get() === this) activeRef = null
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Builds a red tab and a Restart button pinned to the right edge. The button starts out of
     * view, and dragging the tab reveals it. Restart relaunches the launcher activity in a fresh
     * task and then ends the process.
     */
    private fun setupDevTools(container: android.widget.FrameLayout) {
        val drawerLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        val btn = android.widget.Button(this).apply {
            text = "Restart"
            setBackgroundColor(0xFFFF0000.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setOnClickListener {
                val intent = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)
                intent?.addFlags(
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                startActivity(intent)
                Runtime.getRuntime().exit(0)
            }
        }

        val tabWidth = android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics
        ).toInt()
        val tabHeight = android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics
        ).toInt()

        val tab = android.view.View(this).apply {
            setBackgroundColor(0xFFFF0000.toInt())
            layoutParams = android.widget.LinearLayout.LayoutParams(tabWidth, tabHeight)
        }

        drawerLayout.addView(tab)
        drawerLayout.addView(btn)

        val drawerParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
        }
        container.addView(drawerLayout, drawerParams)

        // Posting waits for layout, so btn.width is measured. Shifting by that width hides the
        // button and leaves only the tab on screen.
        drawerLayout.post {
            val drawerWidth = btn.width.toFloat()
            drawerLayout.translationX = drawerWidth

            var downX = 0f
            var startTranslationX = 0f

            tab.setOnTouchListener { _, event ->
                when (event.action) {
                    android.view.MotionEvent.ACTION_DOWN -> {
                        downX = event.rawX
                        startTranslationX = drawerLayout.translationX
                        true
                    }
                    android.view.MotionEvent.ACTION_MOVE -> {
                        val delta = event.rawX - downX
                        // Translation is clamped between 0 (fully open) and drawerWidth (closed).
                        // Example: with a 200 px button, a drag from 200 that moves 250 px left
                        // ends at 0.
                        val newTrans = (startTranslationX + delta).coerceIn(0f, drawerWidth)
                        drawerLayout.translationX = newTrans
                        true
                    }
                    android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                        // On release the drawer snaps to whichever end is nearer: past half the
                        // width it closes, otherwise it opens.
                        val target = if (drawerLayout.translationX > drawerWidth / 2) drawerWidth else 0f
                        drawerLayout.animate().translationX(target).setDuration(200).start()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun prepareCameraIntent(): Intent? {
        return try {
            // A new temp file in cache/app_images receives the photo. Its FileProvider URI is
            // remembered for the result handler, and the camera app is granted write access to it.
            val dir = File(cacheDir, "app_images").apply { mkdirs() }
            val photoFile = File.createTempFile("img_", ".jpg", dir)
            val uri = FileProvider.getUriForFile(
                this,
                "ma.bacydeck.allomeca.fileprovider",
                photoFile
            )
            cameraPhotoUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (e: Exception) {
            Log.e(TAG, "prepareCameraIntent failed", e)
            // Any failure leaves no camera URI, so callers treat null as "camera unavailable".
            cameraPhotoUri = null
            null
        }
    }

    private fun launchCameraCapture() {
        val intent = prepareCameraIntent()
        // If the camera cannot be prepared or launched, the page's request is cancelled with null
        // instead of being left pending.
        if (intent == null) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            return
        }
        try {
            fileChooserLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Camera capture failed", e)
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    private fun launchImageChooser(includeCamera: Boolean) {
        // The gallery side allows only images and honors the page's multiple flag. The camera
        // intent is added as an extra initial option when permitted and prepared.
        val content = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            if (pendingAllowMultiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val camera = if (includeCamera) prepareCameraIntent() else null
        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, content)
            putExtra(Intent.EXTRA_TITLE, "Prendre une photo ou choisir une image")
            if (camera != null) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(camera))
            }
        }
        try {
            fileChooserLauncher.launch(chooser)
        } catch (e: Exception) {
            Log.e(TAG, "launchImageChooser failed", e)
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    companion object {
        const val EXTRA_NAVIGATE_URL = "navigate_url"

        private const val TAG = "AlloMeca"

        @Volatile private var activeRef: WeakReference<MainActivity>? = null
        val activeInstance: MainActivity?
            get() = activeRef?.get()
    }
}
