package com.daldeno

import android.app.ActivityManager
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.databinding.ActivityMainBinding
import com.daldeno.databinding.MenuItemBinding
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.account.AccountFragment
import com.daldeno.nativescreen.episodes.SeriesEpisodesFragment
import com.daldeno.nativescreen.history.HistoryFragment
import com.daldeno.nativescreen.home.HomeFragment
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.player.PlayerFragment
import com.daldeno.nativescreen.purchase.PurchaseFragment
import com.daldeno.nativescreen.querygrid.QueryBase
import com.daldeno.nativescreen.querygrid.QueryGridFragment
import com.daldeno.nativescreen.querygrid.QuerySeed
import com.daldeno.nativescreen.querygrid.querySeedFromParamsJson
import com.daldeno.nativescreen.search.SearchFragment
import com.daldeno.nativescreen.single.SingleFragment
import com.daldeno.nativescreen.taxtv.TaxTvFragment
import com.daldeno.nativescreen.watchlist.WatchlistFragment
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.system.exitProcess

/**
 * One activity instance serves as the callback for every hosted screen, so each fragment reports
 * navigation and results back through this class.
 */
class MainActivity : AppCompatActivity(), HomeFragment.Callback, SingleFragment.Callback, SearchFragment.Callback, TaxTvFragment.Callback, QueryGridFragment.Callback, WatchlistFragment.Callback, HistoryFragment.Callback, PurchaseFragment.Callback, SeriesEpisodesFragment.Callback, PlayerFragment.Callback {

    private lateinit var binding: ActivityMainBinding
    private lateinit var menuAdapter: MenuAdapter

    private var exitDialog: Dialog? = null
    private var lastContentFocus: View? = null
    private var lastHomeFocus: HomeFragment.FocusSnapshot? = null
    private var lastOverlayFocus: View? = null
    private var lastPlayerReturnFocus: String? = null
    private var lastSingleHomeFocus: HomeFragment.FocusSnapshot? = null
    private var menuNavigationFallback: Runnable? = null
    private var menuNavigationInFlight = false
    private var menuTransitionToken = 0

    /**
     * The id strings are the keys that lookups match, such as the "account" lookup in
     * handleSessionInvalidationIntent. menuItems starts as this list and is replaced by
     * buildMenuItems() in onCreate.
     */
    private val baseMenuItems = listOf(
        MenuItem("home", "خانه", R.drawable.ic_home),
        MenuItem("account", "حساب", R.drawable.ic_account),
        MenuItem("search", "جستجو", R.drawable.ic_search_menu),
        MenuItem("categories", "دسته بندی", R.drawable.ic_categories),
        MenuItem("history", "سابقه تماشا", R.drawable.ic_history),
        MenuItem("favorites", "نشان شده", R.drawable.ic_favorite),
        MenuItem("purchase", "خرید", R.drawable.ic_purchase)
    )
    private val logoutMenuItem = MenuItem("logout", "خروج از حساب", R.drawable.ic_logout)
    private var menuItems = baseMenuItems

    private var menuOpen = false
    private var menuEnabled = true
    /**
     * These widths and the shift stay 0 until the post in onCreate runs. menuShift is menuWidth
     * minus menuCollapsedWidth, so widths of 432 and 112 give a shift of 320.
     */
    private var menuCollapsedWidth = 0
    private var menuWidth = 0
    private var menuShift = 0
    private var singleOpen = false
    private var backNavigationInFlight = false
    private var updateBlocking = false
    private val menuMotionDurationMs = 180L
    private val logoFadeInterpolator = AccelerateDecelerateInterpolator()
    private var menuLogoExpandedState: Boolean? = null

    private val updateHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs update work one task at a time. onDestroy shuts it down, which stops it
     * taking new tasks.
     */
    private val updateExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var updateProgressRunnable: Runnable? = null
    private var updateReceiverRegistered = false
    /**
     * -1 stands for no tracked download. The receiver compares incoming download ids against this
     * value.
     */
    private var updateDownloadId: Long = -1L
    private var updatePrevMenuVisible = true
    private var updateExpectedSha256: String? = null
    private var updateFile: File? = null
    private var updateInfo: AppUpdateChecker.UpdateInfo? = null
    private var updatePendingInstallPermission = false

    /**
     * Lazy, because an activity's property initializers run before its base context is attached,
     * so getSharedPreferences can't be called at construction time.
     */
    private val updateStatePrefs: SharedPreferences by lazy {
        getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * DownloadManager announces every finished download, so only the id matching updateDownloadId
     * reaches onUpdateDownloadComplete, tagged "broadcast" as its source.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (downloadId == updateDownloadId) {
                onUpdateDownloadComplete(downloadId, "broadcast")
            }
        }
    }

    /**
     * Reposts itself on binding.root after each probe, which forms a chain. The chain stops once
     * the activity is finishing or destroyed, or if binding was never inflated because onCreate
     * redirected to the splash screen.
     */
    private val sessionProbeTicker = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed || !::binding.isInitialized) return
            TvSessionInvalidation.probeSessionIfNeeded(this@MainActivity)
            binding.root.postDelayed(this, SESSION_PROBE_TICK_MS)
        }
    }

    /**
     * Always enabled. It hands itself to handleBackPressed, so all back handling goes through that
     * one method.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = handleBackPressed(this)
    }

    // Fewer retained overlays on low-RAM or small-heap devices.
    private val retainedOverlayLimit: Int by lazy {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // memoryClass is the per-app heap size in megabytes. For example, 192 gives a limit of 2
        // and 256 gives 4. When the service is unavailable, the limit is 4.
        if (manager != null && (manager.isLowRamDevice || manager.memoryClass <= 192)) 2 else 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forwards the original action and data so a deep link survives the detour through the
        // splash screen. It returns before binding is inflated, which is why later methods check
        // ::binding.isInitialized.
        if (AppState.apiBase == null) {
            startActivity(Intent(this, SplashActivity::class.java).apply {
                action = intent?.action
                data = intent?.data
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, backCallback)
        bindUpdateUi()
        // Read from preferences so the flag survives the process being killed while the user is
        // away granting the install permission.
        updatePendingInstallPermission = updateStatePrefs.getBoolean(UPDATE_PREF_PENDING_INSTALL_PERMISSION, false)
        // A registration failure is only logged. updateReceiverRegistered stays false, so
        // onDestroy won't try to unregister.
        try {
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            updateReceiverRegistered = true
        } catch (e: Throwable) {
            updateReceiverRegistered = false
            Log.w(TAG, "Update receiver registration failed", e)
        }
        // The persisted state uses the keys in the companion object: the download id, the expected
        // SHA-256 and the file path.
        restorePendingUpdateState()
        checkForUpdate()
        // Keeps a session already held in memory and reads SessionStore only when none exists.
        AppState.session = AppState.session ?: SessionStore.load(this)

        menuItems = buildMenuItems()
        // Menu rows start unfocusable so D-pad focus stays in the content while the menu is
        // collapsed.
        setMenuFocusEnabled(false)
        binding.menuList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        menuAdapter = MenuAdapter(menuItems) { navigateFromMenu(it) }
        binding.menuList.adapter = menuAdapter
        // Marks the first item active, which is home in the base list.
        menuAdapter.setActiveItemId(menuItems.firstOrNull()?.id)
        setMenuExpandedUi(expanded = false, animate = false)

        binding.menuScrim.setOnClickListener { closeMenu(true) }

        // Posted so it runs after the first layout pass. The menu is anchored to END at its full
        // expanded width, then pushed right by menuShift so only the collapsed strip shows. For
        // example, with widths 432 and 112, a translationX of 320 leaves 112 visible. The content
        // gets end padding equal to the strip so nothing sits under it.
        binding.menuContainer.post {
            val params = binding.menuContainer.layoutParams as? FrameLayout.LayoutParams
            menuCollapsedWidth = dp(56)
            menuWidth = dp(216)
            params?.also {
                it.gravity = Gravity.END
                it.width = menuWidth
                binding.menuContainer.layoutParams = it
            }
            menuShift = (menuWidth - menuCollapsedWidth).coerceAtLeast(0)
            if (menuEnabled) {
                binding.contentContainer.setPadding(0, 0, menuCollapsedWidth, 0)
                menuOpen = false
                binding.menuContainer.translationX = menuShift.toFloat()
                binding.contentContainer.translationX = 0f
                binding.menuScrim.visibility = View.GONE
                setMenuFocusEnabled(enabled = false)
                setMenuExpandedUi(expanded = false, animate = false)
                setContentFocusBlocked(false)
                binding.menuContainer.visibility = View.VISIBLE
            } else {
                binding.contentContainer.setPadding(0, 0, 0, 0)
            }
            setContentFocusBlocked(false)
        }

        // Only on a fresh start, not on recreation. Posting defers the work until onCreate has
        // returned, so the activity may already be finishing by then. If the intent isn't handled,
        // home opens and focus is parked after the content has laid out.
        if (savedInstanceState == null) {
            // Asks the TV to show the latest-series channel once the channel exists and is still hidden.
            if (!LeanbackHomeUpdater.isLatestSeriesChannelBrowsable(this)) LeanbackHomeUpdater.requestLatestSeriesChannelBrowsable(this)
            binding.root.post {
                if (isFinishing || isDestroyed) return@post
                if (!handleIntent(intent)) {
                    openScreen(homeMenuItem())
                    binding.contentContainer.post {
                        // An update overlay that came up first keeps the focus on its button.
                        if (binding.updateOverlay.visibility != View.VISIBLE) parkInitialContentFocus()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        maybeResumeUpdateDownloadAfterPermission()
        if (::binding.isInitialized) {
            // Probes immediately on resume. It removes any pending tick before posting so only one
            // chain runs at a time.
            TvSessionInvalidation.probeSessionIfNeeded(this)
            binding.root.removeCallbacks(sessionProbeTicker)
            binding.root.postDelayed(sessionProbeTicker, SESSION_PROBE_TICK_MS)
        }
    }

    override fun onPause() {
        if (::binding.isInitialized) {
            // Stopping the chain here keeps probing limited to when the activity is in the
            // foreground.
            binding.root.removeCallbacks(sessionProbeTicker)
        }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it. Unlike onCreate, an unhandled
        // intent here opens no fallback screen.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        if (::binding.isInitialized) {
            binding.root.removeCallbacks(sessionProbeTicker)
        }
        if (updateReceiverRegistered) {
            // runCatching keeps a failed unregister from breaking teardown.
            runCatching { unregisterReceiver(updateReceiver) }
        }
        updateProgressRunnable?.let { updateHandler.removeCallbacks(it) }
        updateProgressRunnable = null
        updateExecutor.shutdown()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?): Boolean {
        if (handleSessionInvalidationIntent(intent)) return true
        val uri = intent?.data ?: return false
        if ((uri.scheme != "filmkio" && uri.scheme != "norsatix") || uri.host != "content") return false
        val id = uri.lastPathSegment?.toLongOrNull() ?: return false
        // On a cold start the container is empty, so home opens first and sits under the single
        // screen.
        if (supportFragmentManager.findFragmentById(R.id.content_container) == null) {
            openScreen(homeMenuItem())
            supportFragmentManager.executePendingTransactions()
        }
        openSingle(id)
        return true
    }

    // Handles the force_login intent: drops the session, shows a toast and opens the account tab.
    private fun handleSessionInvalidationIntent(intent: Intent?): Boolean {
        if (intent == null || !intent.getBooleanExtra("force_login", false)) return false

        // Clears the session both in memory and in storage, then rebuilds the menu so its entries
        // match the logged-out state.
        AppState.session = null
        SessionStore.clear(this)
        refreshMenuItems()

        // Pull the user out of whatever fragment was on top so the account tab is reachable.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // popBackStack is asynchronous. Running pending transactions finishes the pop before
            // the account screen is opened below.
            supportFragmentManager.executePendingTransactions()
        }

        // A missing extra becomes an empty string before it and the fixed fallback text go to
        // UserVisibleError.sanitize.
        val serverMessage = intent.getStringExtra("session_invalid_message")?.trim().orEmpty()
        val toast = UserVisibleError.sanitize(
            serverMessage,
            "نشست شما باطل شده، لطفا مجدد وارد شوید"
        )
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show()

        // Falls back to a freshly built account entry if the current menu doesn't contain one.
        val accountItem = menuItems.firstOrNull { it.id == "account" }
            ?: MenuItem("account", "حساب", R.drawable.ic_account)
        openScreen(accountItem)

        // Removing these extras stops the same intent from being handled again when it is read
        // back through getIntent.
        intent.removeExtra("open_tab")
        intent.removeExtra("force_login")
        intent.removeExtra("session_invalid_message")
        return true
    }

    /*
     * Runs the main activity's in-app update flow, from the update check to starting the APK download.
     * checkForUpdate fetches update info on a single background thread and decides whether to offer
     * the update. It posts showUpdateOverlay to the main thread, which fills the overlay and records
     * the forced state and the previous menu visibility. The overlay's download button calls
     * startUpdateDownload, which checks install permission, enqueues a DownloadManager request with a
     * fallback pass, stores the id, target file and expected hash, and then starts progress polling.
     * bindUpdateUi must run before the overlay appears so that Back and the buttons behave.
     */

    private fun bindUpdateUi() {
        binding.updateOverlay.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is consumed even when forced, so it cannot fall through and close the
                // activity behind a mandatory update.
                if (updateBlocking) return@setOnKeyListener true
                hideUpdateOverlay()
                return@setOnKeyListener true
            }
            false
        }

        binding.updateButton.setOnClickListener { startUpdateDownload() }
        binding.updateSkip.setOnClickListener { hideUpdateOverlay() }

        // bringToFront draws the focused button above overlapping siblings, so its focus state
        // stays visible.
        binding.updateButton.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.bringToFront()
        }
        binding.updateSkip.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.bringToFront()
        }
    }

    private fun checkForUpdate() {
        // Without an API base the check is skipped silently.
        val apiBase = AppState.apiBase ?: return
        val versionName = currentAppVersionName()
        val versionNumber = currentAppComparableVersion(versionName)

        updateExecutor.execute {
            try {
                val result = AppUpdateChecker.fetchUpdateInfo(
                    this,
                    apiBase,
                    versionName,
                    versionNumber
                ) ?: return@execute

                // An explicit server verdict wins, and a null one falls back to local rules.
                // Example: current version 105, minSupported 110 and remote 120 makes both minOk
                // and newer true. If the local version is unknown (0), any positive remote version
                // counts through newerWeak. A blank apkUrl always suppresses the overlay.
                val shouldShow: Boolean = when (result.hasUpdate) {
                    true -> result.apkUrl.isNotBlank()
                    false -> false
                    null -> {
                        // Fallback: decide locally by numeric version
                        val minOk = (result.minSupported > 0) && (versionNumber in 1 until result.minSupported)
                        val newer = (result.versionNumber > 0 && versionNumber > 0) && (result.versionNumber > versionNumber)
                        val newerWeak = (result.versionNumber > 0) && (versionNumber <= 0)
                        (minOk || newer || newerWeak) && result.apkUrl.isNotBlank()
                    }
                }
                // Forcing does not depend on the server flag. With current version 105 and
                // minSupported 110 the update is forced even if force is false, while a local
                // version of 0 is never forced by this rule.
                val force = result.force || (
                    result.minSupported > 0 && versionNumber in 1 until result.minSupported
                )

                if (shouldShow) {
                    updateHandler.post { showUpdateOverlay(result, force) }
                }
            } catch (t: Throwable) {
                // Update check failures are ignored.
            }
        }
    }

    private fun showUpdateOverlay(info: AppUpdateChecker.UpdateInfo, force: Boolean) {
        updateInfo = info
        updateExpectedSha256 = info.sha256
        updateBlocking = force
        // Recorded before a forced update hides the menu, so hideUpdateOverlay knows whether to
        // reopen it.
        updatePrevMenuVisible = menuEnabled

        binding.updateTitle.text = if (force) "به‌روزرسانی لازم است" else "به‌روزرسانی جدید"
        // The label falls back from the server label to the formatted comparable number, then to
        // the raw number if it is positive, then to a fixed word.
        val labelText = info.versionLabel?.takeIf { it.isNotBlank() }
            ?: AppUpdateChecker.formatComparableVersion(info.versionNumber)
            ?: info.versionNumber.takeIf { it > 0 }?.toString()
            ?: "جدید"
        val versionText = "نسخه $labelText"
        binding.updateDesc.text = if (force) {
            "$versionText برای ادامه استفاده ضروری است."
        } else {
            "$versionText در دسترس است."
        }

        if (!info.changelog.isNullOrBlank()) {
            binding.updateChangelog.text = info.changelog
            binding.updateChangelog.visibility = View.VISIBLE
        } else {
            binding.updateChangelog.visibility = View.GONE
        }

        binding.updateProgress.visibility = View.GONE
        binding.updateProgressText.visibility = View.GONE
        binding.updateButton.text = "دانلود و نصب"
        // A forced update hides Skip, leaving only the download button.
        binding.updateSkip.visibility = if (force) View.GONE else View.VISIBLE

        binding.updateOverlay.visibility = View.VISIBLE
        applyUpdateOverlayFocusMap()
        if (force) {
            // Focus is not restored here because the update button takes focus right after.
            setMenuVisible(false, restoreFocus = false)
        }
        binding.updateButton.requestFocus()
        maybeResumeUpdateDownloadAfterPermission()
    }

    private fun hideUpdateOverlay() {
        // Guards both Back and Skip, so a forced overlay stays up.
        if (updateBlocking) return
        // Clears the pending-permission flag so a later return from settings does not act on a
        // closed overlay.
        setUpdatePendingInstallPermission(false)
        binding.updateOverlay.visibility = View.GONE
        // The menu is reopened only if it was visible before the overlay and is hidden now.
        if (updatePrevMenuVisible && !menuEnabled) {
            setMenuVisible(true, restoreFocus = false)
        }
        lastContentFocus?.requestFocus()
    }

    private fun startUpdateDownload() {
        val info = updateInfo ?: return
        // Without install permission nothing is downloaded: the pending flag is set, settings are
        // opened if possible, and the user must press the button again.
        if (!canInstallPackages()) {
            setUpdatePendingInstallPermission(true)
            val opened = openUnknownSourcesSettingsSafely()
            binding.updateProgress.visibility = View.VISIBLE
            binding.updateProgress.isIndeterminate = false
            binding.updateProgressText.visibility = View.VISIBLE
            binding.updateProgressText.text = if (opened) {
                "مجوز نصب از منابع ناشناس را فعال کنید و برگردید"
            } else {
                "مجوز نصب ناشناس را از تنظیمات دستگاه فعال کنید"
            }
            return
        }
        // An existing download id only restarts polling, which avoids a second copy of the APK.
        if (updateDownloadId > 0) {
            startUpdateProgressPoll()
            return
        }
        val url = info.apkUrl.trim()
        if (url.isBlank()) {
            binding.updateProgress.visibility = View.VISIBLE
            binding.updateProgress.isIndeterminate = false
            binding.updateProgressText.visibility = View.VISIBLE
            binding.updateProgressText.text = "لینک بروزرسانی نامعتبر است"
            return
        }
        setUpdatePendingInstallPermission(false)

        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Characters outside the allowed set are collapsed into underscores, so the label "2.3
        // beta/1" becomes "2.3_beta_1" in the file name.
        val safeVersion = (info.versionLabel?.takeIf { it.isNotBlank() }
            ?: info.versionNumber.takeIf { it > 0 }?.toString()
            ?: "latest")
            .replace(Regex("[^0-9A-Za-z._-]+"), "_")
        val apkName = "filmkio_update_$safeVersion.apk"
        val externalDownloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val storageDir = externalDownloadDir ?: filesDir
        val outFile = File(storageDir, apkName)
        // Removes a same-named APK left from an earlier attempt; if the delete fails it is only
        // logged and the download goes ahead.
        if (outFile.exists() && !outFile.delete()) {
            Log.w(TAG, "Failed to delete stale update apk: ${outFile.absolutePath}")
        }
        updateFile = outFile
        updateExpectedSha256 = info.sha256

        // Both enqueue passes share the URL, network flags and APK MIME type, and differ only in
        // the notification and the destination.
        fun buildRequest(showNotification: Boolean, useAppDestination: Boolean): DownloadManager.Request {
            return DownloadManager.Request(Uri.parse(url))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setMimeType("application/vnd.android.package-archive")
                .apply {
                    if (showNotification) {
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    }
                    if (useAppDestination && externalDownloadDir != null) {
                        setDestinationInExternalFilesDir(
                            this@MainActivity,
                            Environment.DIRECTORY_DOWNLOADS,
                            apkName
                        )
                    }
                }
        }

        // On either failure path the function returns before this assignment, so updateDownloadId
        // keeps its previous value, -1 when nothing was enqueued.
        updateDownloadId = try {
            val useExternalDestination = externalDownloadDir != null
            // Pass 1: app-scoped destination with a download notification.
            dm.enqueue(buildRequest(showNotification = true, useAppDestination = useExternalDestination))
        } catch (se: SecurityException) {
            // Pass 2: if the app destination is rejected, fall back to the DownloadManager default destination.
            Log.w(TAG, "Update enqueue failed with app destination, retrying with DM default destination", se)
            try {
                dm.enqueue(buildRequest(showNotification = false, useAppDestination = false))
            } catch (t: Throwable) {
                Log.e(TAG, "Update enqueue failed after security fallback", t)
                binding.updateProgress.visibility = View.VISIBLE
                binding.updateProgress.isIndeterminate = false
                binding.updateProgressText.visibility = View.VISIBLE
                binding.updateProgressText.text = "شروع دانلود ممکن نشد"
                return
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Update enqueue failed", t)
            binding.updateProgress.visibility = View.VISIBLE
            binding.updateProgress.isIndeterminate = false
            binding.updateProgressText.visibility = View.VISIBLE
            binding.updateProgressText.text = "شروع دانلود ممکن نشد"
            return
        }
        // Reached only after a successful enqueue, so the id, file and hash are stored together.
        persistUpdateState(updateDownloadId, outFile, updateExpectedSha256)

        binding.updateProgress.visibility = View.VISIBLE
        // The progress bar stays indeterminate until polling reports actual progress.
        binding.updateProgress.isIndeterminate = true
        binding.updateProgressText.visibility = View.VISIBLE
        binding.updateProgressText.text = "در حال دانلود..."
        startUpdateProgressPoll()
    }

    private fun startUpdateProgressPoll() {
        updateProgressRunnable?.let { updateHandler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                val downloadId = updateDownloadId
                if (downloadId <= 0L) return
                val state = queryUpdateDownload(downloadId)
                if (state == null) {
                    binding.updateProgressText.text = "وضعیت دانلود در دسترس نیست"
                    resetUpdateDownloadState(clearFile = false)
                    return
                }

                when (state.status) {
                    DownloadManager.STATUS_RUNNING,
                    DownloadManager.STATUS_PAUSED -> {
                        val total = state.totalBytes
                        val current = state.downloadedBytes
                        if (total > 0L) {
                            binding.updateProgress.isIndeterminate = false
                            binding.updateProgress.max = 100
                            val percent = ((current * 100L) / total).toInt().coerceIn(0, 100)
                            binding.updateProgress.progress = percent
                            binding.updateProgressText.text = "$percent٪"
                        } else {
                            binding.updateProgress.isIndeterminate = true
                            binding.updateProgressText.text = "در حال دانلود..."
                        }
                        if (state.status == DownloadManager.STATUS_PAUSED) {
                            binding.updateProgressText.text = "دانلود متوقف شده، در حال تلاش مجدد..."
                        }
                    }

                    DownloadManager.STATUS_PENDING -> {
                        binding.updateProgress.isIndeterminate = true
                        binding.updateProgressText.text = "در صف دانلود..."
                    }

                    DownloadManager.STATUS_SUCCESSFUL -> {
                        binding.updateProgress.isIndeterminate = false
                        binding.updateProgress.max = 100
                        binding.updateProgress.progress = 100
                        binding.updateProgressText.text = "در حال آماده‌سازی نصب..."
                        onUpdateDownloadComplete(downloadId, source = "poll")
                        return
                    }

                    DownloadManager.STATUS_FAILED -> {
                        binding.updateProgressText.text =
                            "خطا در دانلود (${downloadFailureReasonText(state.reason)})"
                        resetUpdateDownloadState(clearFile = false)
                        return
                    }

                    else -> {
                        binding.updateProgress.isIndeterminate = true
                        binding.updateProgressText.text = "در حال دانلود..."
                    }
                }

                updateHandler.postDelayed(this, UPDATE_PROGRESS_POLL_MS)
            }
        }

        updateProgressRunnable = runnable
        updateHandler.post(runnable)
    }

    private fun onUpdateDownloadComplete(downloadId: Long = updateDownloadId, source: String = "unknown") {
        if (downloadId <= 0L) return

        updateProgressRunnable?.let { updateHandler.removeCallbacks(it) }
        updateProgressRunnable = null

        val state = queryUpdateDownload(downloadId)
        if (state == null) {
            binding.updateProgressText.text = "وضعیت دانلود در دسترس نیست"
            resetUpdateDownloadState(clearFile = false)
            return
        }

        if (state.status == DownloadManager.STATUS_FAILED) {
            binding.updateProgressText.text =
                "خطا در دانلود (${downloadFailureReasonText(state.reason)})"
            resetUpdateDownloadState(clearFile = false)
            return
        }

        if (state.status != DownloadManager.STATUS_SUCCESSFUL) {
            Log.w(TAG, "Download completion ignored from $source; status=${state.status}")
            // Not finished yet: keep polling the download status.
            startUpdateProgressPoll()
            return
        }

        val file = resolveDownloadedFile(state, updateFile)
        if (file == null || !file.exists() || file.length() <= 0L) {
            binding.updateProgressText.text = "فایل بروزرسانی پیدا نشد"
            resetUpdateDownloadState(clearFile = false)
            return
        }
        updateFile = file

        val selectedInfo = updateInfo
        val expectedSha = selectedInfo?.sha256 ?: updateExpectedSha256

        resetUpdateDownloadState(clearFile = false)
        updateHandler.post {
            binding.updateProgressText.text = "در حال آماده‌سازی نصب..."
        }

        updateExecutor.execute {
            val verified = if (expectedSha.isNullOrBlank()) {
                true
            } else {
                expectedSha.equals(sha256File(file), ignoreCase = true)
            }
            if (!verified) {
                updateHandler.post {
                    binding.updateProgressText.text = "فایل بروزرسانی نامعتبر است"
                }
                return@execute
            }

            updateHandler.post { installUpdateApk() }
        }
    }

    private fun installUpdateApk() {
        val file = updateFile
        if (file == null || !file.exists() || file.length() <= 0L) {
            binding.updateProgressText.text = "فایل بروزرسانی پیدا نشد"
            return
        }

        val uri = try {
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        } catch (t: Throwable) {
            Log.e(TAG, "Cannot open update apk via FileProvider", t)
            binding.updateProgressText.text = "خطا در آماده‌سازی نصب"
            return
        }

        val installViaPackageIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val installViaViewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val started = tryStartInstaller(installViaPackageIntent) ||
            tryStartInstaller(installViaViewIntent)
        if (!started) {
            binding.updateProgressText.text = "نصاب برنامه روی دستگاه پیدا نشد"
            return
        }

        binding.updateProgressText.text = "در حال بازکردن نصاب..."
    }

    private fun openUnknownSourcesSettingsSafely(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false

        val perAppIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:$packageName")
        }
        if (tryStartActivitySafely(perAppIntent)) {
            return true
        }
        return tryStartActivitySafely(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }

    private fun tryStartInstaller(intent: Intent): Boolean {
        return tryStartActivitySafely(intent)
    }

    private fun tryStartActivitySafely(intent: Intent): Boolean {
        return runCatching {
            startActivity(intent)
            true
        }.getOrElse { error ->
            Log.w(TAG, "Failed to start activity intent: ${intent.action}", error)
            false
        }
    }

    private fun queryUpdateDownload(downloadId: Long): UpdateDownloadState? {
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        return runCatching {
            manager.query(query).use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) return null
                UpdateDownloadState(
                    status = cursorInt(cursor, DownloadManager.COLUMN_STATUS, -1),
                    reason = cursorInt(cursor, DownloadManager.COLUMN_REASON, 0),
                    totalBytes = cursorLong(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, -1L),
                    downloadedBytes = cursorLong(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, 0L),
                    localUri = cursorString(cursor, DownloadManager.COLUMN_LOCAL_URI)
                )
            }
        }.getOrElse { error ->
            Log.w(TAG, "Failed to query download status for id=$downloadId", error)
            null
        }
    }

    private fun resolveDownloadedFile(
        state: UpdateDownloadState,
        fallback: File?
    ): File? {
        val localUri = state.localUri
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> runCatching { Uri.parse(raw) }.getOrNull() }

        val fromUri = localUri?.let { uri ->
            when {
                uri.scheme.equals("file", ignoreCase = true) -> uri.path?.let { File(it) }
                uri.scheme.isNullOrBlank() -> File(uri.toString())
                uri.scheme.equals("content", ignoreCase = true) -> {
                    val target = fallback ?: File(filesDir, UPDATE_APK_NAME)
                    copyContentUriToFile(uri, target)
                }
                else -> null
            }
        }?.takeIf { it.exists() && it.length() > 0L }

        return fromUri ?: fallback?.takeIf { it.exists() && it.length() > 0L }
    }

    /*
     * Hosts the app's screen fragments through their callback interfaces and drives an in-app update
     * download. The update state lives in two places: the update fields at the top of the class for the
     * running activity, and a preferences store so a download can be picked up again after a restart.
     * restorePendingUpdateState reloads that store. maybeResumeUpdateDownloadAfterPermission continues
     * or starts the download once installing packages is allowed. resetUpdateDownloadState stops the
     * progress poll and clears the stored state. Helpers read DownloadManager cursor columns safely,
     * turn failure codes into text, work out the installed version and hash the downloaded file.
     */

    /**
     * Copies a content Uri into target and returns target only if the copy wrote at least one
     * byte. It returns null on any failure, and the exception is logged rather than thrown.
     */
    private fun copyContentUriToFile(uri: Uri, target: File): File? {
        return try {
            target.parentFile?.mkdirs()
            contentResolver.openInputStream(uri).use { input ->
                if (input == null) return null
                FileOutputStream(target).use { output -> input.copyTo(output) }
                if (target.exists() && target.length() > 0L) target else null
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to copy downloaded content uri: $uri", e)
            null
        }
    }

    /**
     * getColumnIndex returns -1 for an unknown column, so these helpers return the fallback or
     * null instead of throwing.
     */
    private fun cursorInt(c: Cursor, column: String, fallback: Int): Int {
        val index = c.getColumnIndex(column)
        return if (index >= 0) c.getInt(index) else fallback
    }

    private fun cursorLong(c: Cursor, column: String, fallback: Long): Long {
        val index = c.getColumnIndex(column)
        return if (index >= 0) c.getLong(index) else fallback
    }

    private fun cursorString(c: Cursor, column: String): String? {
        val index = c.getColumnIndex(column)
        return if (index >= 0 && !c.isNull(index)) c.getString(index) else null
    }

    /**
     * Writes the three keys that restorePendingUpdateState reads back; clearPersistedUpdateState
     * removes the same keys.
     */
    private fun persistUpdateState(downloadId: Long, file: File, sha256: String?) {
        updateStatePrefs
            .edit()
            .putLong(UPDATE_PREF_DOWNLOAD_ID, downloadId)
            .putString(UPDATE_PREF_FILE_PATH, file.absolutePath)
            .putString(UPDATE_PREF_SHA256, sha256)
            .apply()
    }

    private fun clearPersistedUpdateState() {
        updateStatePrefs
            .edit()
            .remove(UPDATE_PREF_DOWNLOAD_ID)
            .remove(UPDATE_PREF_FILE_PATH)
            .remove(UPDATE_PREF_SHA256)
            .apply()
    }

    private fun setUpdatePendingInstallPermission(pending: Boolean) {
        updatePendingInstallPermission = pending
        updateStatePrefs.edit().putBoolean(UPDATE_PREF_PENDING_INSTALL_PERMISSION, pending).apply()
    }

    private fun restorePendingUpdateState() {
        val downloadId = updateStatePrefs.getLong(UPDATE_PREF_DOWNLOAD_ID, -1L)
        // Both the default -1 and any stored non-positive id mean nothing was saved, so the UI and
        // the poll are left untouched.
        if (downloadId <= 0L) return

        updateDownloadId = downloadId
        // A blank stored value becomes null, so later code sees either a real hash or path, or
        // nothing at all.
        updateExpectedSha256 = updateStatePrefs.getString(UPDATE_PREF_SHA256, null)?.takeIf(String::isNotBlank)
        updateFile = updateStatePrefs.getString(UPDATE_PREF_FILE_PATH, null)?.takeIf(String::isNotBlank)?.let(::File)

        binding.updateProgress.visibility = View.VISIBLE
        binding.updateProgressText.visibility = View.VISIBLE
        // Set to indeterminate because no byte counts are known until the poll reads the download
        // again.
        binding.updateProgress.isIndeterminate = true
        binding.updateProgressText.text = "در حال ادامه دانلود..."
        startUpdateProgressPoll()
    }

    private fun resetUpdateDownloadState(clearFile: Boolean) {
        // Cancels the pending poll before the id is reset, so an already-queued tick can't run
        // against a cleared download.
        updateProgressRunnable?.let(updateHandler::removeCallbacks)
        updateProgressRunnable = null
        updateDownloadId = -1L
        clearPersistedUpdateState()

        // With clearFile false, the file and expected hash stay set, so a finished file can still
        // be checked or used after the poll stops.
        if (clearFile) {
            updateFile = null
            updateExpectedSha256 = null
        }
    }

    private fun maybeResumeUpdateDownloadAfterPermission() {
        if (!updatePendingInstallPermission) return
        if (!canInstallPackages()) return

        // A download that is already running only needs its poll restarted; a second download is
        // not queued.
        if (updateDownloadId > 0L) {
            setUpdatePendingInstallPermission(false)
            startUpdateProgressPoll()
            return
        }

        // A new download starts only while the update overlay is showing and update info is
        // loaded; otherwise the pending flag stays set for a later call.
        if (binding.updateOverlay.visibility != View.VISIBLE || updateInfo == null) return

        setUpdatePendingInstallPermission(false)
        binding.updateProgress.visibility = View.VISIBLE
        binding.updateProgress.isIndeterminate = true
        binding.updateProgressText.visibility = View.VISIBLE
        binding.updateProgressText.text = "در حال شروع دانلود..."
        // Posted to the button's queue, so the progress UI set above is applied before the
        // download starts.
        binding.updateButton.post { startUpdateDownload() }
    }

    // Keeps D-pad focus inside the update overlay buttons.
    private fun applyUpdateOverlayFocusMap() {
        val skipVisible = binding.updateSkip.visibility == View.VISIBLE
        // Pointing a direction at the view itself stops focus there, so D-pad presses can't leave
        // the button for views behind the overlay.
        binding.updateButton.nextFocusUpId = binding.updateButton.id
        binding.updateButton.nextFocusLeftId = binding.updateButton.id
        binding.updateButton.nextFocusRightId = binding.updateButton.id
        // Down moves to skip only while skip is visible; otherwise it stays on the update button.
        binding.updateButton.nextFocusDownId =
            if (skipVisible) binding.updateSkip.id else binding.updateButton.id
        binding.updateSkip.nextFocusUpId = binding.updateButton.id
        binding.updateSkip.nextFocusDownId = binding.updateSkip.id
        binding.updateSkip.nextFocusLeftId = binding.updateSkip.id
        binding.updateSkip.nextFocusRightId = binding.updateSkip.id
    }

    private fun downloadFailureReasonText(reason: Int): String {
        // Known DownloadManager reasons get fixed messages; any other code is shown as its number,
        // e.g. reason 1234 gives "کد 1234".
        return when (reason) {
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "فضای خالی کافی نیست"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "فایل از قبل وجود دارد"
            DownloadManager.ERROR_CANNOT_RESUME -> "ادامه دانلود ممکن نیست"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "حافظه در دسترس نیست"
            DownloadManager.ERROR_FILE_ERROR -> "خطای فایل"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "خطای دریافت داده"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ریدایرکت بیش از حد"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "کد HTTP نامعتبر"
            DownloadManager.ERROR_UNKNOWN -> "خطای نامشخص"
            else -> "کد $reason"
        }
    }

    private fun canInstallPackages(): Boolean {
        // The per-app install-from-unknown-sources check exists from API 26; on older releases
        // this always reports true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    private fun currentAppVersionName(): String {
        return try {
            // Any lookup failure, or a null version name, gives an empty string.
            packageManager.getPackageInfo(packageName, 0).versionName?.trim().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    private fun currentAppComparableVersion(versionName: String = currentAppVersionName()): Int {
        val comparable = AppUpdateChecker.comparableVersionOf(versionName)
        // A positive value parsed from the version name wins; only zero or less falls back to the
        // package's version code.
        if (comparable > 0) return comparable

        return try {
            val info = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long code is clamped into Int range, e.g. 5,000,000,000 becomes
                // 2,147,483,647, and a negative code becomes 0.
                info.longVersionCode.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.coerceAtLeast(0)
            }
        } catch (_: Throwable) {
            0
        }
    }

    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop after the last full or
                // partial buffer is hashed.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, e.g. 0x0a gives "0a", for
        // a 64-character string.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /*
     * Routes TV remote keys and drives the side menu. While updateBlocking is set, Back is swallowed
     * and other keys skip menu handling. Otherwise Back or Left closes the menu, Right opens it unless
     * focus can still move right within content, and Down jumps from the hero list to the home rows.
     * Open and close share menuTransitionToken, so a close animation's end action from an older
     * transition returns early instead of finishing a close that was since undone. While the menu is
     * open, content focus is blocked. Closing unblocks it and returns focus from a home snapshot, the
     * last content view, or the container.
     */

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Unsupported phone keys are consumed before any other handling, including the
        // updateBlocking path.
        if (TvCompatibilityGuards.isUnsupportedTvPhoneKey(event.keyCode)) return true
        if (updateBlocking) {
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
            return dispatchToFrameworkSafely(event)
        }
        // Only key-down events reach the menu logic. Key-up events always go to the framework.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (menuOpen) {
                        closeMenu(animate = true)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!menuOpen) {
                        val focus = currentFocus
                        // Down from anywhere inside the hero list, even a nested child, jumps to
                        // the first home row instead of normal focus search.
                        if (focus != null && isDescendantOfId(focus, R.id.hero_list)) {
                            val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
                            home?.focusFirstRowFromHero()
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (menuOpen) {
                        closeMenu(animate = true)
                        return true
                    }
                    val focus = currentFocus
                    // These cases mean no concrete item has focus (nothing, the container, or the
                    // home root or list), so Left puts focus on the first hero item.
                    if (focus == null || focus == binding.contentContainer || focus.id == R.id.home_root || focus.id == R.id.home_list) {
                        val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
                        if (home != null) {
                            home.focusHeroFirstItem()
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!menuOpen && menuEnabled) {
                        val focus = currentFocus
                        val nextFocus = focus?.focusSearch(View.FOCUS_RIGHT)
                        // Right opens the menu only when focusSearch finds no different target
                        // outside the menu. For example, on the rightmost card focusSearch returns
                        // null and the menu opens. With another card to the right, the event goes
                        // to the framework and focus moves.
                        val focusMovesOutside =
                            focus != null && nextFocus != null && nextFocus !== focus && !isDescendant(nextFocus, binding.menuContainer)
                        if (!focusMovesOutside) {
                            openMenu(animate = true)
                            return true
                        }
                    }
                }
            }
        }
        return dispatchToFrameworkSafely(event)
    }

    /**
     * Wraps super.dispatchKeyEvent. A SecurityException or IllegalArgumentException whose message
     * TvCompatibilityGuards recognises is logged and reported as handled. Any other exception is
     * rethrown.
     */
    private fun dispatchToFrameworkSafely(event: KeyEvent): Boolean {
        return try {
            super.dispatchKeyEvent(event)
        } catch (throwable: SecurityException) {
            if (!TvCompatibilityGuards.isDeniedCloseSystemDialogs(throwable.message)) throw throwable
            Log.w(TAG, "Ignored unsupported system remote key ${event.keyCode}")
            true
        } catch (throwable: IllegalArgumentException) {
            if (!TvCompatibilityGuards.isStaleFocusNavigation(throwable.message)) throw throwable
            Log.w(TAG, "Recovered stale Android TV focus target", throwable)
            // The stale focus is cleared. The new request is posted so it runs after the current
            // dispatch unwinds. It tries the active fragment's root view first, then the
            // container.
            currentFocus?.clearFocus()
            binding.contentContainer.post {
                val activeFragment = supportFragmentManager.findFragmentById(R.id.content_container)
                val requested = activeFragment?.view?.requestFocus() == true
                if (!requested) {
                    binding.contentContainer.requestFocus()
                }
            }
            true
        }
    }

    private fun openMenu(animate: Boolean) {
        if (!menuEnabled || menuNavigationInFlight) return
        // Runs even when the menu is already open, before the menuOpen check.
        refreshMenuItems()
        if (menuOpen) return
        // Invalidates any pending close end action, so reopening mid-close is not undone by the
        // old animation.
        menuTransitionToken += 1
        menuOpen = true
        binding.menuContainer.animate().cancel()
        binding.contentContainer.animate().cancel()
        setMenuExpandedUi(expanded = true, animate = animate)
        setContentFocusBlocked(true)
        setMenuFocusEnabled(true)
        // Both focus captures happen at open time so closeMenu can put focus back later.
        lastContentFocus = currentFocus
        val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
        lastHomeFocus = home?.captureFocusSnapshot()

        val activeFragment = supportFragmentManager.findFragmentById(R.id.content_container)
        // The fragment's tag serves as the menu item id, which links the current screen to its
        // menu row.
        val activeItemId = activeFragment?.tag
        menuAdapter.setActiveItemId(activeItemId)

        binding.menuScrim.visibility = View.VISIBLE
        if (animate) {
            binding.menuContainer.animate().translationX(0f).setDuration(menuMotionDurationMs).start()
            binding.contentContainer.animate().translationX((-menuShift).toFloat()).setDuration(menuMotionDurationMs).start()
        } else {
            binding.menuContainer.translationX = 0f
            binding.contentContainer.translationX = (-menuShift).toFloat()
        }

        // Posted so the list has laid out its rows first. An unmatched id gives -1, which is
        // coerced to row 0. If that row has no view holder yet, nothing is focused.
        binding.menuList.post {
            val index = menuItems.indexOfFirst { it.id == activeItemId }.coerceAtLeast(0)
            val holder = binding.menuList.findViewHolderForAdapterPosition(index)
            holder?.itemView?.requestFocus()
        }
    }

    /**
     * Public entry point for fragment callbacks. openMenu repeats the menuEnabled check and also
     * rejects calls while navigation is in flight.
     */
    fun openMenuFromContent() {
        if (!menuEnabled) return
        openMenu(animate = true)
    }

    /**
     * restoreFocus chooses between restoreContentFocus and a plain finish. keepContentBlocked only
     * applies in the plain finish. onClosed runs once the close completes, or immediately if the
     * menu is already fully hidden.
     */
    private fun closeMenu(
        animate: Boolean,
        restoreFocus: Boolean = true,
        keepContentBlocked: Boolean = false,
        onClosed: (() -> Unit)? = null
    ) {
        // Returns early only when the menu is both logically closed and fully off screen. A
        // half-finished close slide (translationX < menuShift) is restarted.
        if (!menuOpen && binding.menuContainer.translationX >= menuShift) {
            onClosed?.invoke()
            return
        }
        val closeToken = ++menuTransitionToken
        menuOpen = false
        binding.menuContainer.animate().cancel()
        binding.contentContainer.animate().cancel()
        prepareMenuCloseFocus()
        setMenuLogosExpanded(expanded = false, animate = animate)
        val shift = menuShift.toFloat()
        val finalizeClose: () -> Unit = {
            if (restoreFocus) {
                restoreContentFocus { onClosed?.invoke() }
            } else {
                completeMenuCloseWithoutFocusRestore(keepContentBlocked = keepContentBlocked)
                onClosed?.invoke()
            }
        }

        if (animate) {
            binding.menuContainer.animate().translationX(shift).setDuration(menuMotionDurationMs).withEndAction {
                // A later open or close changed the token, so this end action does nothing and
                // leaves the scrim and focus to the newer transition.
                if (closeToken != menuTransitionToken) return@withEndAction
                binding.menuScrim.visibility = View.GONE
                finalizeClose()
            }.start()
            binding.contentContainer.animate().translationX(0f).setDuration(menuMotionDurationMs).start()
        } else {
            if (closeToken != menuTransitionToken) return
            binding.menuContainer.translationX = shift
            binding.contentContainer.translationX = 0f
            binding.menuScrim.visibility = View.GONE
            finalizeClose()
        }
    }

    /**
     * Restores focus in this order: the home snapshot (asynchronous, with finalizeMenuClose and
     * onDone deferred to its callback), then any focus already outside the menu, then
     * lastContentFocus if it is still focusable, else the content container.
     */
    private fun restoreContentFocus(onDone: (() -> Unit)? = null) {
        setContentFocusBlocked(false)
        val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
        val homeFocus = lastHomeFocus
        if (home != null && homeFocus != null) {
            home.restoreFocusSnapshot(homeFocus) {
                finalizeMenuClose()
                onDone?.invoke()
            }
            // Cleared right away, before the asynchronous snapshot restore finishes, so a later
            // close cannot reuse it.
            lastHomeFocus = null
            lastContentFocus = null
            return
        }
        // A snapshot whose home fragment is gone is discarded. It then falls through to the
        // generic restore.
        if (homeFocus != null && home == null) {
            lastHomeFocus = null
        }
        // Focus has already left the menu, so it is kept where it is.
        val currentFocus = currentFocus
        if (currentFocus != null && !isDescendant(currentFocus, binding.menuContainer)) {
            setContentFocusBlocked(false)
            finalizeMenuClose()
            lastContentFocus = null
            onDone?.invoke()
            return
        }
        val target = lastContentFocus
        (if (target != null && target.isFocusable) target else binding.contentContainer).requestFocus()
        setContentFocusBlocked(false)
        finalizeMenuClose()
        lastContentFocus = null
        onDone?.invoke()
    }

    /**
     * Finishes a close without moving focus. keepContentBlocked leaves content focus blocked for
     * the caller to unblock later.
     */
    private fun completeMenuCloseWithoutFocusRestore(keepContentBlocked: Boolean = false) {
        if (!keepContentBlocked) {
            setContentFocusBlocked(false)
        }
        finalizeMenuClose()
        lastHomeFocus = null
        lastContentFocus = null
    }

    /**
     * Walks up the parent chain by identity. The child itself counts, so isDescendant(v, v) is
     * true.
     */
    private fun isDescendant(child: View, parent: View): Boolean {
        var current: View? = child
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * True only for a view that is attached, visible, focusable and inside this activity's root
     * view.
     */
    private fun canRestoreFocus(view: View): Boolean {
        return view.isAttachedToWindow &&
            view.visibility == View.VISIBLE &&
            view.isFocusable &&
            isDescendant(view, binding.root)
    }

    /**
     * Matches the id on the view itself or on any ancestor. A null child gives false.
     */
    private fun isDescendantOfId(child: View?, id: Int): Boolean {
        var current: View? = child
        while (current != null) {
            if (current.id == id) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Truncates toward zero. For example, at density 1.5, dp(3) is 4.5, which becomes 4 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * When blocked, the container's children cannot take focus and neither can the container
     * itself. When unblocked, the container becomes focusable so it can serve as the fallback
     * focus target.
     */
    private fun setContentFocusBlocked(blocked: Boolean) {
        binding.contentContainer.descendantFocusability = if (blocked) {
            android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        binding.contentContainer.isFocusable = !blocked
        binding.contentContainer.isFocusableInTouchMode = !blocked
    }

    /*
     * MainActivity hosts the app's screens in a content container next to a side menu, and coordinates
     * focus, animation and navigation between the two. Opening, closing, showing and hiding the menu
     * all move through shared state: menuOpen, menuEnabled and the recorded logo state decide what
     * each later call changes. Picking a menu item blocks content focus, closes the menu, opens the
     * screen or logs out, and then unblocks focus from a completion callback or a 700 ms fallback.
     * Logout clears the local session first, rebuilds the menu and returns home, then sends the server
     * request on a background thread. binding and menuAdapter must be assigned before any of these
     * methods run.
     */

    /**
     * Blocking descendants makes requestFocus land on the container itself, not on a child. The
     * post then lifts the block on a later main-thread pass.
     */
    private fun parkInitialContentFocus() {
        binding.contentContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        binding.contentContainer.isFocusable = true
        binding.contentContainer.isFocusableInTouchMode = true
        binding.contentContainer.requestFocus()

        binding.contentContainer.post {
            // Unblock content descendants once focus is parked, unless the menu opened meanwhile.
            if (!menuOpen) {
                binding.contentContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
        }
    }

    private fun setMenuFocusEnabled(enabled: Boolean) {
        binding.menuList.descendantFocusability = if (enabled) {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        binding.menuList.isFocusable = enabled
        binding.menuList.isFocusableInTouchMode = enabled
    }

    /**
     * Puts focus on the menu list itself while its items are blocked, so no menu item keeps focus
     * during the close.
     */
    private fun prepareMenuCloseFocus() {
        binding.menuList.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        binding.menuList.isFocusable = true
        binding.menuList.isFocusableInTouchMode = true
        binding.menuList.requestFocus()
    }

    private fun finalizeMenuClose() {
        // If the menu was reopened before this runs, the open menu keeps its focus and expanded
        // look.
        if (menuOpen) return
        setMenuFocusEnabled(false)
        setMenuExpandedUi(false, animate = false)
    }

    /**
     * menuEnabled records the visibility. When shown, the content is padded on its right by the
     * collapsed menu width so the two don't overlap.
     */
    private fun setMenuVisible(visible: Boolean, restoreFocus: Boolean = true) {
        menuEnabled = visible
        if (visible) {
            binding.menuContainer.visibility = View.VISIBLE
            binding.menuScrim.visibility = View.GONE
            // A width of 0 means not yet known, so dp(56) is used instead; a measured 72 would be
            // used as is.
            binding.contentContainer.setPadding(0, 0, menuCollapsedWidth.takeIf { it > 0 } ?: dp(56), 0)
            if (restoreFocus) {
                closeMenu(animate = false)
            } else {
                menuOpen = false
                binding.menuContainer.translationX = menuShift.toFloat()
                binding.contentContainer.translationX = 0f
                setContentFocusBlocked(false)
                setMenuExpandedUi(false, animate = false)
                finalizeMenuClose()
            }
        } else {
            // A hidden menu takes no space or focus, so the padding and translations are reset to
            // zero.
            menuOpen = false
            binding.menuScrim.visibility = View.GONE
            binding.menuContainer.visibility = View.GONE
            binding.menuContainer.translationX = 0f
            binding.contentContainer.translationX = 0f
            binding.contentContainer.setPadding(0, 0, 0, 0)
            setMenuExpandedUi(false, animate = false)
            setMenuFocusEnabled(false)
        }
    }

    private fun setMenuExpandedUi(expanded: Boolean, animate: Boolean = true) {
        menuAdapter.setExpanded(expanded)
        setMenuLogosExpanded(expanded, animate)
    }

    private fun setMenuLogosExpanded(expanded: Boolean, animate: Boolean = true) {
        val toView = if (expanded) binding.menuAppIcon else binding.menuLogoCompact
        val fromView = if (expanded) binding.menuLogoCompact else binding.menuAppIcon
        val appIconVisibility = if (expanded) View.VISIBLE else View.GONE
        val compactLogoVisibility = if (expanded) View.GONE else View.VISIBLE

        // Returns only when the recorded state and both views' actual visibility already match, so
        // a view left half-faded is still corrected.
        if (menuLogoExpandedState == expanded &&
            binding.menuAppIcon.visibility == appIconVisibility &&
            binding.menuLogoCompact.visibility == compactLogoVisibility
        ) {
            return
        }
        menuLogoExpandedState = expanded

        // Cancelling both fades first stops an earlier, opposite animation from still running on
        // the same views.
        fromView.animate().cancel()
        toView.animate().cancel()

        // A logo wrap that has not been laid out yet takes the instant branch below.
        val canAnimate = animate && binding.menuLogoWrap.isLaidOut
        if (canAnimate) {
            toView.visibility = View.VISIBLE
            toView.bringToFront()
            toView.alpha = 0f
            toView.scaleX = 1f
            toView.scaleY = 1f
            toView.animate()
                .alpha(1f)
                .setInterpolator(logoFadeInterpolator)
                .setDuration(menuMotionDurationMs)
                .start()

            fromView.visibility = View.VISIBLE
            fromView.alpha = 1f
            fromView.scaleX = 1f
            fromView.scaleY = 1f
            fromView.animate()
                .alpha(0f)
                .setInterpolator(logoFadeInterpolator)
                .setDuration(menuMotionDurationMs)
                .withEndAction {
                    // If the menu flipped back during the fade, the state no longer matches and
                    // the view is left visible. Alpha and scale are reset either way so the next
                    // fade starts from full.
                    if (menuLogoExpandedState == expanded) {
                        fromView.visibility = View.GONE
                    }
                    fromView.alpha = 1f
                    fromView.scaleX = 1f
                    fromView.scaleY = 1f
                }
                .start()
        } else {
            toView.visibility = View.VISIBLE
            toView.alpha = 1f
            toView.scaleX = 1f
            toView.scaleY = 1f
            fromView.visibility = View.GONE
            fromView.alpha = 1f
            fromView.scaleX = 1f
            fromView.scaleY = 1f
        }
    }

    private fun navigateFromMenu(item: MenuItem) {
        if (menuNavigationInFlight) return
        menuNavigationInFlight = true
        menuNavigationFallback?.let { updateHandler.removeCallbacks(it) }
        menuNavigationFallback = null
        // Focus is cleared and content blocked before the close, so nothing on the outgoing screen
        // can take focus while it is replaced.
        currentFocus?.clearFocus()
        binding.contentContainer.clearFocus()
        setContentFocusBlocked(true)
        closeMenu(animate = true, restoreFocus = false, keepContentBlocked = true) {
            // The logout item leads to performLogout instead of a screen, but both paths end the
            // transition the same way.
            if (item.id == "logout") {
                performLogout {
                    finishMenuNavigationTransition()
                }
            } else {
                openScreen(item) {
                    finishMenuNavigationTransition()
                }
            }
            // Ends the transition even if the screen change never reports back.
            val fallback = Runnable { finishMenuNavigationTransition() }
            menuNavigationFallback = fallback
            // Whichever runs second, the callback or this fallback, returns early because the
            // in-flight flag is already cleared.
            updateHandler.postDelayed(fallback, 700L)
        }
    }

    private fun finishMenuNavigationTransition() {
        if (!menuNavigationInFlight) return
        menuNavigationFallback?.let { updateHandler.removeCallbacks(it) }
        menuNavigationFallback = null
        menuNavigationInFlight = false
        setContentFocusBlocked(false)
    }

    private fun performLogout(onCommitted: (() -> Unit)? = null) {
        // The base and session are captured before they are cleared, because the background
        // request still needs them.
        val logoutBase = AppState.apiBase
        val logoutSession = resolveSession()
        AppState.session = null
        SessionStore.clear(this)
        refreshMenuItems()

        val fm = supportFragmentManager
        // The whole back stack is popped synchronously, so home opens on an empty stack and not on
        // top of old screens.
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fm.executePendingTransactions()
        }
        openScreen(homeMenuItem()) {
            onCommitted?.invoke()
        }

        // The server call runs only when both values were present. runCatching drops any failure,
        // and the local logout above has already happened either way.
        if (!logoutBase.isNullOrBlank() && logoutSession != null) {
            updateExecutor.execute {
                runCatching {
                    FkApiClient.signedRequest(
                        apiBase = logoutBase,
                        endpointPath = "/logoutTv",
                        method = "POST",
                        headers = mapOf(
                            "x-fk-user-id" to logoutSession.userId.toString(),
                            "x-fk-session" to logoutSession.sessionToken
                        )
                    )
                }
            }
        }
    }

    /**
     * Uses the in-memory session first, otherwise loads the stored one and caches it. A null load
     * is cached as null, so the store is read again on the next call.
     */
    private fun resolveSession(): Session? {
        return AppState.session ?: run {
            val loaded = SessionStore.load(this)
            AppState.session = loaded
            loaded
        }
    }

    /**
     * Falls back to a new home item when the current list has none.
     */
    private fun homeMenuItem(): MenuItem = menuItems.firstOrNull { it.id == "home" }
        ?: MenuItem("home", "خانه", R.drawable.ic_home)

    private fun buildMenuItems(): List<MenuItem> {
        val items = baseMenuItems.toMutableList()
        val hasSession = resolveSession() != null
        if (!hasSession) return items

        // Logout goes right after purchase, so with purchase at index 2 it lands at index 3.
        // Without a purchase item it goes at the end.
        val purchaseIndex = items.indexOfFirst { it.id == "purchase" }
        if (purchaseIndex >= 0) {
            items.add(purchaseIndex + 1, logoutMenuItem)
        } else {
            items.add(logoutMenuItem)
        }
        return items
    }

    private fun refreshMenuItems() {
        val newItems = buildMenuItems()
        // The lists are compared pairwise by id, title and icon; an identical list returns early
        // and the adapter is left alone.
        if (newItems.size == menuItems.size &&
            newItems.indices.all { index ->
                val newItem = newItems[index]
                val currentItem = menuItems[index]
                newItem.id == currentItem.id &&
                    newItem.title == currentItem.title &&
                    newItem.iconRes == currentItem.iconRes
            }
        ) {
            return
        }

        menuItems = newItems
        menuAdapter.submitItems(menuItems)
        // The adapter was just given a new list, so the expanded state and current selection are
        // applied again.
        menuAdapter.setExpanded(menuOpen)
        syncMenuSelectionWithCurrentFragment()
    }

    /*
     * Hosts every screen in one content container and turns each fragment callback into a fragment
     * transaction. Menu screens replace the container's content outright. Detail, episode, query and
     * player screens are instead added on top of the current fragment, which is hidden and capped at
     * STARTED, and each is pushed on the back stack under a unique tag. The singleOpen and menuOpen
     * flags and the saved focus fields carry state from opening an overlay to the later
     * handleBackPressed path. After each overlay commit a posted trim detaches surplus hidden layers,
     * and the same trim runs when the system reports low memory.
     */

    /**
     * Compares the top fragment's tag with the menu ids. Overlay tags such as "single_42_123456"
     * never equal a menu id, so null is passed while an overlay is on top.
     */
    private fun syncMenuSelectionWithCurrentFragment() {
        if (!::menuAdapter.isInitialized) return

        val currentFragment = supportFragmentManager.findFragmentById(R.id.content_container)
        val currentTag = currentFragment?.tag

        val matchedItem = menuItems.firstOrNull { item -> item.id == currentTag }
        menuAdapter.setActiveItemId(matchedItem?.id)
    }

    /**
     * Swaps the whole container for a new fragment tagged with item.id, with no back-stack entry,
     * so back never returns to the previous menu screen. Any id not listed falls to
     * SimpleTextFragment with the item's title.
     */
    private fun openScreen(item: MenuItem, onCommitted: (() -> Unit)? = null) {
        if (singleOpen) {
            singleOpen = false
            setMenuVisible(true)
        }

        // Ids built on the fly, such as "query_<hash>" or a fallback account item, are not in
        // menuItems and leave the highlight as it was.
        if (menuItems.any { it.id == item.id }) menuAdapter.setActiveItemId(item.id)

        val fragment: Fragment = when (item.id) {
            "home" -> HomeFragment.newInstance()
            "search" -> SearchFragment.newInstance()
            "categories" -> TaxTvFragment.newInstance()
            "favorites" -> WatchlistFragment.newInstance()
            "history" -> HistoryFragment.newInstance()
            "purchase" -> PurchaseFragment.newInstance()
            "account" -> AccountFragment.newInstance()
            else -> SimpleTextFragment.newInstance(item.title)
        }

        // Only enter and exit animations are set, because nothing here is ever popped. runOnCommit
        // lets a caller act once the new fragment is in place.
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(R.anim.screen_enter, R.anim.screen_exit)
            .runOnCommit { onCommitted?.invoke() }
            .replace(R.id.content_container, fragment, item.id)
            .commit()
    }

    /**
     * Stacks a detail screen above whatever is on top and hides the menu the first time. Repeated
     * calls keep stacking further detail layers.
     */
    override fun openSingle(postId: Long) {
        if (!singleOpen) {
            singleOpen = true
            setMenuVisible(false)
        }

        // ذخیره موقعیت HOME قبل از باز شدن فوری جزئیات.
        lastSingleHomeFocus = (supportFragmentManager.findFragmentByTag("home") as? HomeFragment)
            ?.captureFocusSnapshot()

        // The nanoTime suffix makes the tag unique, so opening the same post twice creates two
        // separate back-stack entries.
        val newTag = "single_${postId}_${System.nanoTime()}"

        val fm = supportFragmentManager
                val currentContainer = fm.findFragmentById(R.id.content_container)
val tx = fm.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.screen_enter,
                R.anim.screen_exit,
                R.anim.screen_pop_enter,
                R.anim.screen_pop_exit
            )

                                // Hiding the fragment keeps its view and state. Capping it at
                                // STARTED keeps it out of RESUMED while the overlay covers it,
                                // until a pop restores it.
                                if (currentContainer != null) {
            tx.hide(currentContainer)
            tx.setMaxLifecycle(currentContainer, Lifecycle.State.STARTED)
        }
tx.add(R.id.content_container, SingleFragment.newInstance(postId), newTag)
            .addToBackStack(newTag)
            .commit()

        // Posted so the trim runs in a later main-thread message, after the commit above has been
        // executed and the new layer is counted.
        binding.contentContainer.post { trimHiddenNavigationLayers(retainedOverlayLimit) }
    }

    /**
     * Infers the type when none is given. For example, type null, season 2, part 0 gives "series",
     * while season 0 and part 0 give "post". Negative season or part values are raised to 0.
     */
    override fun openPlayerFromHistory(postId: Long, type: String?, title: String?, season: Int, part: Int) {
        val storedType = when {
            !type.isNullOrBlank() -> type
            (season > 0 || part > 0) -> "series"
            else -> "post"
        }
        openPlayer(
            "online",
            postId,
            storedType,
            title,
            season.coerceAtLeast(0),
            part.coerceAtLeast(0),
            null,
            null
        )
    }

    /**
     * If the JSON yields no seed, the fallback id is not a known menu id. openScreen then replaces
     * the container with a SimpleTextFragment showing the title, with no back-stack entry.
     */
    override fun openQuery(title: String, paramsJson: String) {
        val seed = querySeedFromParamsJson(title, paramsJson)
        if (seed != null) {
            openQuerySeed(
                seed = seed,
                removeMenuGutter = false,
                tagPrefix = "query_${title.hashCode()}",
                returnToCategories = false
            )
            return
        }

        val fallbackId = "query_${title.hashCode()}"
        openScreen(MenuItem(fallbackId, title, R.drawable.ic_search))
    }

    /**
     * A blank name opens nothing. The tag prefix hashes the untrimmed name, while the timestamp
     * added in openQuerySeed keeps tags unique anyway.
     */
    override fun openActorQuery(actorName: String) {
        val value = actorName.trim()
        if (value.isEmpty()) return
        openQuerySeed(
            seed = QuerySeed(
                title = "آثار $value",
                baseQuery = QueryBase(
                    params = mapOf(
                        "actor" to value,
                        "post_type" to "any"
                    )
                ),
                navSort = "newest"
            ),
            removeMenuGutter = false,
            tagPrefix = "actor_query_${actorName.hashCode()}",
            returnToCategories = false
        )
    }

    override fun openDirectorQuery(directorName: String) {
        val value = directorName.trim()
        if (value.isEmpty()) return
        openQuerySeed(
            seed = QuerySeed(
                title = "آثار $value",
                baseQuery = QueryBase(
                    params = mapOf(
                        "director" to value,
                        "post_type" to "any"
                    )
                ),
                navSort = "newest"
            ),
            removeMenuGutter = false,
            tagPrefix = "director_query_${directorName.hashCode()}",
            returnToCategories = false
        )
    }

    /**
     * Both key and value must be non-blank after trimming. A null or blank title falls back to the
     * built-in hint. linkedMapOf keeps the parameters in insertion order, and key and value are
     * each wrapped in a one-item list.
     */
    override fun openMetaQuery(metaKey: String, metaValue: String, title: String?) {
        val key = metaKey.trim()
        val value = metaValue.trim()
        if (key.isEmpty() || value.isEmpty()) return
        val hint = title?.trim().orEmpty().ifBlank { "آرشیو" }
        openQuerySeed(
            seed = QuerySeed(
                title = "$hint: $value",
                baseQuery = QueryBase(
                    params = linkedMapOf(
                        "compare" to "like",
                        "meta_key" to listOf(key),
                        "meta_value" to listOf(value)
                    )
                ),
                navSort = null
            ),
            removeMenuGutter = false,
            tagPrefix = "meta_query_${key.hashCode()}_${value.hashCode()}",
            returnToCategories = false
        )
    }

    /**
     * The -1 values for season and part tell SeriesEpisodesFragment that no starting episode was
     * requested.
     */
    override fun openEpisodes(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?) {
        openEpisodesInternal(postId, title, playonlineJson, subscriberStatus, initialSeason = -1, initialPart = -1)
    }

    private fun openEpisodesInternal(
        postId: Long,
        title: String?,
        playOnlineJson: String?,
        subscriberFlag: Any?,
        initialSeason: Int,
        initialPart: Int
    ) {
        val fm = supportFragmentManager
        val currentContainer = fm.findFragmentById(R.id.content_container)
                // Captured before the transaction hides the current fragment.
                lastOverlayFocus = currentFocus

        if (menuOpen) closeMenu(true)

        val newTag = "episodes_${postId}_${System.nanoTime()}"
        val tx = fm.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.screen_enter,
                R.anim.screen_exit,
                R.anim.screen_pop_enter,
                R.anim.screen_pop_exit
            )

        if (currentContainer != null) {
            tx.hide(currentContainer)
            tx.setMaxLifecycle(currentContainer, Lifecycle.State.STARTED)
        }

        tx.add(
            R.id.content_container,
            SeriesEpisodesFragment.newInstance(
                postId = postId,
                title = title,
                playOnlineJson = playOnlineJson,
                subscriberFlag = subscriberFlag,
                initialSeason = initialSeason,
                initialPart = initialPart
            ),
            newTag
        )
        // Each episodes layer is its own back-stack entry, named by its unique tag.
        tx.addToBackStack(newTag).commit()
        binding.contentContainer.post { trimHiddenNavigationLayers(retainedOverlayLimit) }
    }

    /**
     * Always hides the menu but leaves singleOpen untouched. After the commit, it allows only one
     * hidden overlay layer to keep its view.
     */
    override fun openPlayer(
        mode: String,
        postId: Long,
        type: String?,
        title: String?,
        season: Int,
        part: Int,
        trailerUrl: String?,
        subscriberStatus: Any?
    ) {
        // Remember which action opened the player.
        lastPlayerReturnFocus = if (mode == "trailer") "trailer" else "play"

        val fm = supportFragmentManager
        val currentContainer = fm.findFragmentById(R.id.content_container)
                lastOverlayFocus = currentFocus

        if (menuOpen) closeMenu(true)
        setMenuVisible(false)

        // هر باز کردن پلیر یک backstack entry مستقل تولید می‌کند.
        val newTag = "player_${postId}_${System.currentTimeMillis()}"

        val tx = fm.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.screen_enter,
                R.anim.screen_exit,
                R.anim.screen_pop_enter,
                R.anim.screen_pop_exit
            )

        if (currentContainer != null) {
            tx.hide(currentContainer)
            tx.setMaxLifecycle(currentContainer, Lifecycle.State.STARTED)
        }

        tx.add(
            R.id.content_container,
            PlayerFragment.newInstance(
                mode = mode,
                postId = postId,
                type = type,
                title = title,
                season = season,
                part = part,
                trailerUrl = trailerUrl,
                subscriberFlag = subscriberStatus
            ),
            newTag
        )
        tx.addToBackStack(newTag).commit()

        // Keep at most one hidden overlay layer behind the player.
        binding.contentContainer.post { trimHiddenNavigationLayers(1) }
    }

    /**
     * When the episodes list is on top, this looks for the most recently added PlayerFragment that
     * is hidden, still has a view and matches the post. asReversed puts later-added fragments
     * first.
     */
    override fun openPlayerForEpisode(postId: Long, title: String?, subscriberStatus: Any?, season: Int, part: Int) {
        val fm = supportFragmentManager
        val top = fm.findFragmentById(R.id.content_container)

        if (top is SeriesEpisodesFragment) {
            val reusablePlayer = fm.fragments
                .asReversed()
                .filterIsInstance<PlayerFragment>()
                .firstOrNull { player ->
                    player.isHidden && player.view != null && player.matchesPost(postId)
                }
            if (reusablePlayer != null) {
                // The episode is switched in the existing player first. The pop then removes the
                // episodes layer and reveals that player. executePendingTransactions makes the pop
                // finish before returning.
                reusablePlayer.switchEpisodeInPlace(season, part)
                fm.popBackStack()
                fm.executePendingTransactions()
                return
            }
        }

        // Without a reusable player, a new one is stacked with the type fixed to "series".
        openPlayer("online", postId, "series", title, season, part, null, subscriberStatus)
    }

    override fun onClosePlayer() {
        // handle like back press
        handleBackPressed(backCallback)
    }

    /**
     * Passes null for playOnlineJson, and the player's current season and part become
     * initialSeason and initialPart.
     */
    override fun openEpisodesFromPlayer(postId: Long, title: String?, subscriberStatus: String?, season: Int, part: Int) {
        openEpisodesInternal(postId, title, null, subscriberStatus, season, part)
    }

    /**
     * Unlike the other query openers, this one passes returnToCategories = true to the grid.
     */
    override fun openQuery(seed: QuerySeed) {
        openQuerySeed(
            seed = seed,
            removeMenuGutter = false,
            tagPrefix = "query_${seed.title.hashCode()}",
            returnToCategories = true
        )
    }

    /**
     * If the menu has no "account" item, a temporary item is built. openScreen then leaves the
     * menu highlight unchanged.
     */
    override fun openAccount() {
        // Opens the built-in Account screen
        val item = menuItems.firstOrNull { it.id == "account" }
            ?: MenuItem("account", "حساب", R.drawable.ic_account)
        openScreen(item)
    }

    /**
     * A shared path for every query grid. It saves focus, closes the menu, and stacks a
     * QueryGridFragment over the current top under tagPrefix plus nanoTime.
     */
    private fun openQuerySeed(
        seed: QuerySeed,
        removeMenuGutter: Boolean,
        tagPrefix: String,
        returnToCategories: Boolean
    ) {
        val fm = supportFragmentManager
        val currentContainer = fm.findFragmentById(R.id.content_container)
                lastOverlayFocus = currentFocus

        if (menuOpen) closeMenu(true)
        if (!singleOpen) {
            setMenuVisible(false)
        }

        val newTag = "${tagPrefix}_${System.nanoTime()}"
        val tx = fm.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.screen_enter,
                R.anim.screen_exit,
                R.anim.screen_pop_enter,
                R.anim.screen_pop_exit
            )

                                 if (currentContainer != null) {
            tx.hide(currentContainer)
            tx.setMaxLifecycle(currentContainer, Lifecycle.State.STARTED)
        }
tx.add(
            R.id.content_container,
            QueryGridFragment.newInstance(seed = seed, removeMenuGutter = removeMenuGutter, returnToCategories = returnToCategories),
            newTag
        )
            .addToBackStack(newTag)
            .commit()

        binding.contentContainer.post { trimHiddenNavigationLayers(retainedOverlayLimit) }
    }

    /**
     * Performance guard: trim only hidden overlay layers so normal in-fragment navigation is untouched.
     */
    private fun trimHiddenNavigationLayers(maxHiddenLayers: Int) {
        val fm = supportFragmentManager
        // Committing after state is saved would throw IllegalStateException, and a finishing
        // activity has nothing worth trimming.
        if (fm.isStateSaved || isFinishing || isDestroyed) return

        // Only detail, query and episodes layers that still have a view are counted. Players and
        // menu screens are never detached here.
        val hiddenLayers = fm.fragments.filter { fragment ->
            fragment.isAdded &&
                fragment.isHidden &&
                !fragment.isDetached &&
                fragment.view != null &&
                (fragment is SingleFragment || fragment is QueryGridFragment || fragment is SeriesEpisodesFragment)
        }
        // A negative limit counts as 0. For example, 3 hidden layers with a limit of 1 gives an
        // excess of 2.
        val excess = hiddenLayers.size - maxHiddenLayers.coerceAtLeast(0)
        if (excess <= 0) return

        val tx = fm.beginTransaction().setReorderingAllowed(true)
        // fm.fragments lists fragments in the order they were added, so take(excess) detaches the
        // oldest layers. In the example above, the first two go and the newest hidden layer keeps
        // its view.
        hiddenLayers.take(excess).forEach { fragment -> tx.detach(fragment) }
        tx.commit()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // At TRIM_MEMORY_RUNNING_LOW or any higher level, the limit becomes 0, so every counted
        // hidden layer is detached.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            trimHiddenNavigationLayers(0)
        }
    }

    /*
     * Handles the back key. It closes the side menu, pops the fragment back stack, or else returns
     * home or offers to exit, and then decides where focus lands. While a pop runs, handleBackPressed
     * blocks the content container's children from taking focus and sets backNavigationInFlight.
     * releaseNavigationFocusWhenContentReady waits until a visible content fragment has a view, then
     * lifts the block and clears the flag. Focus targets come from the prefix of the popped entry's
     * name ("query_", "player_", "episodes_", "single_") and from state remembered in
     * lastPlayerReturnFocus, lastOverlayFocus and lastSingleHomeFocus.
     */

    private fun handleBackPressed(callback: OnBackPressedCallback) {
        if (backNavigationInFlight) return
        if (menuOpen) {
            closeMenu(true)
            return
        }

        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            backNavigationInFlight = true
            currentFocus?.clearFocus()
            // Park focus on the container while the back stack pops so no child grabs it midway.
            binding.contentContainer.isFocusable = true
            binding.contentContainer.isFocusableInTouchMode = true
            binding.contentContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            binding.contentContainer.requestFocus()

            // Reads the name of the entry below the top, which is the one that becomes visible,
            // and looks it up as a fragment tag. For a stack [single_1, player_1] this gives
            // "single_1".
            val revealedEntryName =
                if (fm.backStackEntryCount >= 2) fm.getBackStackEntryAt(fm.backStackEntryCount - 2).name else null
            // With only one entry, the fragment that reappears is not named on the stack, so the
            // newest hidden, still-attached content fragment is taken instead.
            val revealedFragment = if (fm.backStackEntryCount < 2) {
                fm.fragments.asReversed().firstOrNull {
                    it.id == R.id.content_container && it.isAdded && it.isHidden && !it.isDetached
                }
            } else if (revealedEntryName != null) {
                fm.findFragmentByTag(revealedEntryName)
            } else {
                null
            }

            // Name of the entry about to be popped.
            val topBackStackName = fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name
            // Asked before popping, so the QueryGridFragment can still be found by its tag.
            val cameFromCategories = if (topBackStackName != null
                && (topBackStackName.startsWith("query_")
                    || topBackStackName.startsWith("actor_query_")
                    || topBackStackName.startsWith("meta_query_")
                    || topBackStackName.startsWith("director_query_"))
            ) {
                (fm.findFragmentByTag(topBackStackName) as? QueryGridFragment)?.shouldReturnToCategories() == true
            } else {
                false
            }

            // executePendingTransactions makes the pop finish now, so every fragment lookup below
            // sees the new top.
            fm.popBackStack()
            fm.executePendingTransactions()
            // Reattaches, shows and resumes the revealed fragment if it ended up detached. This is
            // skipped after state is saved, because committing then throws IllegalStateException.
            if (revealedFragment?.isDetached == true && !fm.isStateSaved) {
                fm.beginTransaction()
                    .setReorderingAllowed(true)
                    .attach(revealedFragment)
                    .show(revealedFragment)
                    .setMaxLifecycle(revealedFragment, Lifecycle.State.RESUMED)
                    .commit()
            }
            // If a content fragment already has a view, this unblocks focus right away. The focus
            // requests posted below run later and take precedence.
            releaseNavigationFocusWhenContentReady()
            // True only for plain "query_" entries whose grid asked to return to categories.
            // Popping "query_x" in that case gives true, while "actor_query_x" gives false even if
            // its grid asked the same.
            val isQueryToTaxTv =
                topBackStackName?.startsWith("query_") == true && cameFromCategories
            val isFromSinglePlayback = topBackStackName?.startsWith("player_") == true
            val isFromSingleEpisodes = topBackStackName?.startsWith("episodes_") == true
            if (topBackStackName?.startsWith("query_") == true || topBackStackName?.startsWith("actor_query_") == true || topBackStackName?.startsWith("meta_query_") == true || topBackStackName?.startsWith("director_query_") == true || isFromSingleEpisodes || isFromSinglePlayback) {
                // Prefers the newest visible content fragment that has a view, and falls back to
                // findFragmentById.
                val topNow = fm.fragments.asReversed()
                    .firstOrNull { it.id == R.id.content_container && !it.isHidden && it.view != null }
                    ?: fm.findFragmentById(R.id.content_container)
                if (!isQueryToTaxTv) {
                    if (topNow is SingleFragment) {
                        if (isFromSingleEpisodes) {
                            binding.contentContainer.post { topNow.focusEpisodesButton() }
                        } else if (isFromSinglePlayback) {
                            val returnFocus = lastPlayerReturnFocus
                            lastPlayerReturnFocus = null
                            if (returnFocus == "trailer") {
                                binding.contentContainer.post { topNow.focusTrailerButton() }
                            } else {
                                binding.contentContainer.post { topNow.focusPlayButton() }
                            }
                        } else {
                            binding.contentContainer.post { topNow.restoreFocusFromChild() }
                        }
                    } else if (topNow is SeriesEpisodesFragment) {
                        binding.contentContainer.post { topNow.restoreFocusFromChild() }
                    } else {
                        val target = lastOverlayFocus
                        if (target != null && canRestoreFocus(target)) {
                            binding.contentContainer.post { target.requestFocus() }
                        }
                    }
                }
                lastOverlayFocus = null
                // The menu returns unless a single flow is still open or the categories path below
                // handles it.
                if (!isQueryToTaxTv && !singleOpen) {
                    setMenuVisible(true)
                }
                if (isQueryToTaxTv) {
                    val top = fm.findFragmentById(R.id.content_container)
                    if (top is TaxTvFragment) {
                        top.restoreFocusFromChild()
                        if (!singleOpen) {
                            binding.contentContainer.post { setMenuVisible(true, false) }
                        }
                    } else {
                        // If menuItems has no entry with id "categories", a fresh MenuItem with
                        // that id is built so the categories screen can still open.
                        val categoriesItem = menuItems.firstOrNull { it.id == "categories" }
                            ?: MenuItem("categories", "دسته بندی", R.drawable.ic_categories)
                        openScreen(categoriesItem)
                        if (!singleOpen) {
                            binding.contentContainer.post { setMenuVisible(true, false) }
                        }
                    }
                }
            }
            // Leaving a detail entry sends focus back to the child the revealed list screen last
            // had focused.
            if (topBackStackName?.startsWith("single_") == true) {
                val top = fm.findFragmentById(R.id.content_container)
                if (top is QueryGridFragment) {
                    binding.contentContainer.post { top.restoreFocusFromChild() }
                } else if (top is WatchlistFragment) {
                    binding.contentContainer.post { top.restoreFocusFromChild() }
                } else if (top is HistoryFragment) {
                    binding.contentContainer.post { top.restoreFocusFromChild() }
                } else if (top is SearchFragment) {
                    binding.contentContainer.post { top.restoreFocusFromChild() }
                }
            }
            // An empty stack ends the single flow, shows the menu and opens home if the container
            // is empty. Otherwise the flow ends only when no SingleFragment remains, and the menu
            // stays hidden if a query grid is what is showing.
            if (fm.backStackEntryCount == 0 && singleOpen) {
                singleOpen = false
                setMenuVisible(true)
                if (fm.findFragmentById(R.id.content_container) == null) {
                    openScreen(homeMenuItem())
                }
            } else if (singleOpen) {
                if (fm.fragments.none { it is SingleFragment }) {
                    singleOpen = false
                    if (fm.findFragmentById(R.id.content_container) is QueryGridFragment) {
                        setMenuVisible(false)
                    } else {
                        setMenuVisible(true)
                    }
                }
            }
            val singleHomeFocus = lastSingleHomeFocus
            val home = fm.findFragmentByTag("home") as? HomeFragment
            val current = fm.findFragmentById(R.id.content_container)
            // The snapshot is used only when home is the current content, matched either by type
            // or by the tag "home".
            if (singleHomeFocus != null && home != null && (current is HomeFragment || current?.tag == "home")) {
                binding.contentContainer.post {
                    home.restoreFocusSnapshot(singleHomeFocus)
                    lastSingleHomeFocus = null
                }
            }
            // Keeps the menu's highlighted item matching whatever fragment is now current.
            syncMenuSelectionWithCurrentFragment()
            return
        }

        // With nothing left to pop, back on home offers to exit. Anywhere else it opens home and,
        // in a post after that, focuses the hero's first item.
        val current = supportFragmentManager.findFragmentById(R.id.content_container)
        if (current is HomeFragment || current?.tag == "home") {
            showExitDialog()
        } else {
            openScreen(homeMenuItem())
            binding.contentContainer.post {
                (supportFragmentManager.findFragmentByTag("home") as? HomeFragment)?.focusHeroFirstItem()
            }
        }
    }

    /**
     * Retries every 50 ms up to attempt 40, roughly two seconds. At attempt 40 it goes on even
     * with no fragment found, so the container is always unblocked and the flag always cleared,
     * and a null topFragment then gets no focus request.
     */
    private fun releaseNavigationFocusWhenContentReady(attempt: Int = 0) {
        val fm = supportFragmentManager
        val topFragment = fm.fragments.asReversed().firstOrNull {
            it.id == R.id.content_container &&
                !it.isHidden &&
                !it.isDetached &&
                it.view != null
        }

        // Wait (up to 40 tries, 50 ms apart) for the content fragment to have a view.
        if (topFragment == null && attempt < 40 && !isFinishing && !isDestroyed) {
            binding.contentContainer.postDelayed(
                { releaseNavigationFocusWhenContentReady(attempt + 1) },
                50L
            )
            return
        }

        // Reverses the parking done before the pop and lets back presses through again. This also
        // runs when the activity is finishing or destroyed.
        binding.contentContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.contentContainer.isFocusableInTouchMode = false
        binding.contentContainer.isFocusable = false
        backNavigationInFlight = false

        val topView = topFragment?.view
        // If focus already sits inside the revealed fragment, it is left there.
        if (topView?.hasFocus() == true) {
            return
        }

        // Known screens restore focus to their remembered child, and any other fragment type gets
        // focus on its root view.
        when (topFragment) {
            is SingleFragment -> topFragment.restoreFocusFromChild()
            is QueryGridFragment -> topFragment.restoreFocusFromChild()
            is SearchFragment -> topFragment.restoreFocusFromChild()
            is WatchlistFragment -> topFragment.restoreFocusFromChild()
            is HistoryFragment -> topFragment.restoreFocusFromChild()
            is SeriesEpisodesFragment -> topFragment.restoreFocusFromChild()
            else -> topFragment?.view?.requestFocus()
        }
    }

    /*
     * Builds a full-screen exit confirmation dialog in code, closes the task and kills the process
     * when the user confirms, and hosts a side-menu RecyclerView adapter and a minimal text fragment.
     * showExitDialog assembles the views from dialogButton, dialogButtonBg and dialogCardBg, and the
     * confirm button leads into exitApplication. The exitDialog field is shared state: it is set only
     * after the dialog is shown, and every dismiss path resets it to null. MenuAdapter keeps its item
     * list, label visibility and active item id together, and any change to one of them rebinds every
     * row.
     */

        private fun showExitDialog() {
        // Returns early when a dialog is already showing, so repeated back presses never stack a
        // second one.
        if (exitDialog?.isShowing == true) return

        val dialog = Dialog(this)

        // The root fills the window behind the card; the card is centered through the extra
        // FrameLayout built further down.
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xB0000000.toInt())
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = dialogCardBg()
            setPadding(dp(24), dp(20), dp(24), dp(18))
        }

        val title = TextView(this).apply {
            text = "خروج از فیلمکده"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            // NativeFonts may return null, in which case the TextView keeps its current typeface.
            typeface = NativeFonts.bold(context) ?: typeface
            gravity = Gravity.START
        }

        val message = TextView(this).apply {
            text = "برای خروج از اپلیکیشن فیلمکده اطمینان دارید؟"
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 14f
            typeface = NativeFonts.regular(context) ?: typeface
            gravity = Gravity.START
            setPadding(0, dp(8), 0, dp(12))
        }

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
        }

        val yesBtn = dialogButton("بله")
        val noBtn = dialogButton("خیر")

        // Dismisses the dialog and clears the field before exiting, so the dialog is closed before
        // the task is removed.
        yesBtn.setOnClickListener {
            dialog.dismiss()
            exitDialog = null
            exitApplication()
        }
        noBtn.setOnClickListener {
            dialog.dismiss()
            exitDialog = null
        }

        buttons.addView(yesBtn)
        // marginStart rather than a left margin keeps the gap between the two buttons correct in
        // right-to-left layouts.
        buttons.addView(
            noBtn,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(12)
            }
        )

        card.addView(title)
        card.addView(message)
        card.addView(buttons)

        val center = FrameLayout(this).apply {
            addView(
                card,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            )
        }

        root.addView(center)

        dialog.setContentView(root)
        dialog.setCancelable(true)
        // Handles BACK itself so that exitDialog is also cleared; returning true consumes the
        // event, while every other key falls through to the default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                dialog.dismiss()
                exitDialog = null
                true
            } else {
                false
            }
        }

        dialog.show()
        // The focus request comes after show(), once the views are attached, so D-pad users start
        // on the confirm button.
        yesBtn.requestFocus()
        exitDialog = dialog
    }

    private fun exitApplication() {
        // runCatching lets the delayed kill below still be scheduled even if finishing or the
        // transition override throws.
        runCatching {
            finishAndRemoveTask()
            // Zero for both animations suppresses the closing transition.
            overridePendingTransition(0, 0)
        }

        // Kill the process shortly after the task has been removed.
        Handler(Looper.getMainLooper()).postDelayed({
            // killProcess ends this process, and exitProcess(0) follows as a second exit path in
            // case the kill has not yet taken effect.
            Process.killProcess(Process.myPid())
            exitProcess(0)
        }, 180L)
    }

    /**
     * The button is focusable in touch mode so both D-pad and touch can focus it. Focus swaps it
     * to the filled background with black text, and losing focus restores the dark fill with white
     * text.
     */
    private fun dialogButton(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            isFocusable = true
            isFocusableInTouchMode = true
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            typeface = NativeFonts.medium(context) ?: typeface
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = dialogButtonBg(false)

            setOnFocusChangeListener { v, hasFocus ->
                v.background = dialogButtonBg(hasFocus)
                // as? returns null for a non-TextView, so the listener never throws a
                // ClassCastException.
                val tv = v as? TextView
                tv?.setTextColor(if (hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
    }

    private fun dialogButtonBg(focused: Boolean): GradientDrawable {
        // Values above Int.MAX_VALUE, such as 0xFFF5AD11, are Long literals and need toInt().
        // 0x33FFFFFF fits in an Int, so it is used directly.
        val fill = if (focused) 0xFFF5AD11.toInt() else 0xFF1B1B1B.toInt()
        // When focused, the stroke matches the fill so the border blends in; unfocused buttons get
        // a translucent white outline.
        val stroke = if (focused) 0xFFF5AD11.toInt() else 0x33FFFFFF
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(12).toFloat()
            setStroke(dp(1), stroke)
        }
    }

    private fun dialogCardBg(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(0xFF121212.toInt())
            cornerRadius = dp(16).toFloat()
            setStroke(dp(1), 0x33FFFFFF)
        }
    }

    /**
     * The adapter copies the items into its own mutable list, so it never aliases the caller's
     * list. The active id starts as the first item's id, or null when the list is empty.
     */
    private class MenuAdapter(
        items: List<MenuItem>,
        private val onClick: (MenuItem) -> Unit
    ) : RecyclerView.Adapter<MenuAdapter.VH>() {

        private val items = items.toMutableList()
        private var showLabels = false
        private var activeItemId: String? = items.firstOrNull()?.id

        /**
         * Example: if "home" is active and the new list has no "home", the active id becomes null
         * and no row is shown as selected.
         */
        fun submitItems(newItems: List<MenuItem>) {
            items.clear()
            items.addAll(newItems)
            if (activeItemId != null && items.none { it.id == activeItemId }) {
                activeItemId = null
            }
            notifyDataSetChanged()
        }

        /**
         * Returns early when the value is unchanged, which avoids a full rebind.
         */
        fun setExpanded(expanded: Boolean) {
            if (showLabels == expanded) {
                return
            }

            showLabels = expanded
            notifyDataSetChanged()
        }

        fun setActiveItemId(activeItemId: String?) {
            // An id that no current item has resolves to null. For example, setActiveItemId("x")
            // with no "x" item clears the selection instead of keeping a stale id.
            val resolved = activeItemId?.takeIf { id -> items.any { it.id == id } }
            if (this.activeItemId == resolved) {
                return
            }

            this.activeItemId = resolved
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = MenuItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(b, onClick)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.bind(
                item = item,
                showLabels = showLabels,
                isActive = item.id == activeItemId
            )
        }

        override fun getItemCount(): Int = items.size

        class VH(
            private val binding: MenuItemBinding,
            private val onClick: (MenuItem) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {

            init {
                // Handles key-down only. Moves up or down one row. At either end the key is
                // consumed, so focus can't leave the list vertically. The list scrolls first and
                // the focus request is posted, because the target holder may not be attached until
                // after that layout.
                binding.root.setOnKeyListener { view, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    val next = when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> bindingAdapterPosition - 1
                        KeyEvent.KEYCODE_DPAD_DOWN -> bindingAdapterPosition + 1
                        else -> return@setOnKeyListener false
                    }
                    if (next !in 0 until (bindingAdapter?.itemCount ?: 0)) return@setOnKeyListener true
                    val list = view.parent as? RecyclerView ?: return@setOnKeyListener false
                    FocusSound.play(
                        view,
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) SoundEffectConstants.NAVIGATION_UP else SoundEffectConstants.NAVIGATION_DOWN
                    )
                    list.scrollToPosition(next)
                    list.post {
                        list.findViewHolderForAdapterPosition(next)
                            ?.itemView
                            ?.requestFocus()
                    }
                    true
                }
            }

            /**
             * The selected state is set on the root and on each child so that each view's own
             * state drawable reflects the active row.
             */
            fun bind(item: MenuItem, showLabels: Boolean, isActive: Boolean) {
                binding.menuTitle.text = item.title
                    binding.menuTitle.typeface = NativeFonts.medium(binding.root.context) ?: binding.menuTitle.typeface
                binding.menuIcon.setImageResource(item.iconRes)
                binding.menuTitle.visibility = if (showLabels) View.VISIBLE else View.GONE
                binding.root.isSelected = isActive
                binding.menuIconWrap.isSelected = isActive
                binding.menuTitle.isSelected = isActive
                binding.menuIcon.isSelected = isActive
                // A recycled row can keep the 1.02 scale from an earlier focus, so the scale is
                // reset unless the row still holds focus.
                if (!binding.root.hasFocus()) {
                    binding.root.scaleX = 1f
                    binding.root.scaleY = 1f
                }
                // Each bind replaces the listener. Gaining focus grows the row to 1.02 over 110
                // ms, and losing focus shrinks it back over 90 ms.
                binding.root.setOnFocusChangeListener { _, hasFocus ->
                    val scale = if (hasFocus) 1.02f else 1f
                    binding.root.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setDuration(if (hasFocus) 110L else 90L)
                        .start()
                }
                // The click lambda captures the item from this bind, so a rebound row reports its
                // new item.
                binding.root.setOnClickListener { onClick(item) }
            }
        }
    }

    /**
     * The adapter compares id values to find the active row; iconRes is passed to setImageResource
     * as a drawable resource id.
     */
    data class MenuItem(
        val id: String,
        val title: String,
        val iconRes: Int
    )

    /**
     * The title is read back from the arguments bundle, so it is restored when the system
     * recreates the fragment. A missing argument shows empty text.
     */
    class SimpleTextFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            return TextView(requireContext()).apply {
                text = arguments?.getString(ARG_TITLE).orEmpty()
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 18f
                typeface = NativeFonts.regular(context) ?: typeface
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // This padding is in raw pixels, unlike the dp() values used elsewhere in the
                // activity.
                setPadding(32, 32, 32, 32)
            }
        }

        companion object {
            private const val ARG_TITLE = "title"

            /**
             * The title must be passed through newInstance, because creating the fragment with a
             * plain constructor leaves ARG_TITLE unset.
             */
            fun newInstance(title: String): SimpleTextFragment {
                return SimpleTextFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TITLE, title)
                    }
                }
            }
        }
    }

    /**
     * Groups a download's status and reason codes, its total and downloaded byte counts and its
     * optional local URI into one immutable value.
     */
    private data class UpdateDownloadState(
        val status: Int,
        val reason: Int,
        val totalBytes: Long,
        val downloadedBytes: Long,
        val localUri: String?
    )

    companion object {
        /**
         * 30,000 ms, so the session is probed every 30 seconds while resumed.
         */
        private const val SESSION_PROBE_TICK_MS = 30_000L
        /**
         * The preferences file and keys that hold update state across restarts.
         */
        private const val UPDATE_PREFS_NAME = "filmkio_updater"
        private const val UPDATE_PREF_DOWNLOAD_ID = "download_id"
        private const val UPDATE_PREF_SHA256 = "sha256"
        private const val UPDATE_PREF_FILE_PATH = "file_path"
        private const val UPDATE_PREF_PENDING_INSTALL_PERMISSION = "pending_install_permission"
        private const val TAG = "Norsatix TV"
        private const val UPDATE_APK_NAME = "filmkio_update_download.apk"
        private const val UPDATE_PROGRESS_POLL_MS = 600L
    }
}
