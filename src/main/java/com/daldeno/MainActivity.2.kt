/*
 * Runs the main activity's in-app update flow, from the update check to starting the APK download.
 * checkForUpdate fetches update info on a single background thread and decides whether to offer
 * the update. It posts showUpdateOverlay to the main thread, which fills the overlay and records
 * the forced state and the previous menu visibility. The overlay's download button calls
 * startUpdateDownload, which checks install permission, enqueues a DownloadManager request with a
 * fallback pass, stores the id, target file and expected hash, and then starts progress polling.
 * bindUpdateUi must run before the overlay appears so that Back and the buttons behave.
 */
package com.daldeno

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.daldeno.databinding.ActivityMainBinding
import com.daldeno.nativescreen.episodes.SeriesEpisodesFragment
import com.daldeno.nativescreen.history.HistoryFragment
import com.daldeno.nativescreen.home.HomeFragment
import com.daldeno.nativescreen.player.PlayerFragment
import com.daldeno.nativescreen.purchase.PurchaseFragment
import com.daldeno.nativescreen.querygrid.QueryGridFragment
import com.daldeno.nativescreen.search.SearchFragment
import com.daldeno.nativescreen.single.SingleFragment
import com.daldeno.nativescreen.taxtv.TaxTvFragment
import com.daldeno.nativescreen.watchlist.WatchlistFragment
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The activity implements every screen fragment's Callback interface, so each fragment reports its
 * events to this one host.
 */
class MainActivity : AppCompatActivity(),
    HomeFragment.Callback,
    SingleFragment.Callback,
    SearchFragment.Callback,
    TaxTvFragment.Callback,
    QueryGridFragment.Callback,
    WatchlistFragment.Callback,
    HistoryFragment.Callback,
    PurchaseFragment.Callback,
    SeriesEpisodesFragment.Callback,
    PlayerFragment.Callback {

    private lateinit var binding: ActivityMainBinding
    /**
     * showUpdateOverlay copies this into updatePrevMenuVisible, so hiding the overlay can bring
     * back a menu that a forced update hid.
     */
    private var menuEnabled = true
    /**
     * hideUpdateOverlay gives focus back to this view; when it is null, no view is refocused.
     */
    private var lastContentFocus: View? = null

    private var updateInfo: AppUpdateChecker.UpdateInfo? = null
    private var updatePrevMenuVisible = false
    /**
     * True while a forced update is shown; it blocks both Back and hideUpdateOverlay.
     */
    private var updateBlocking = false
    /**
     * Zero means nothing has been enqueued; a positive id makes a later button press resume
     * polling instead of enqueuing a duplicate.
     */
    private var updateDownloadId: Long = 0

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

    /**
     * The single thread runs update checks one at a time, and the main-looper handler moves
     * results back to the UI thread, which owns the views.
     */
    private val updateExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val updateHandler: Handler = Handler(Looper.getMainLooper())
    private var updateExpectedSha256: String? = null
    private var updateFile: File? = null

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
            Log.w("Norsatix TV", "Failed to delete stale update apk: ${outFile.absolutePath}")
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
                        setNotificationVisibility(DownloadManager.Request.VISIBLE_NOTIFY_COMPLETED)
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
        // keeps its previous value of zero.
        updateDownloadId = try {
            val useExternalDestination = externalDownloadDir != null
            // Pass 1: app-scoped destination with a download notification.
            dm.enqueue(buildRequest(showNotification = true, useAppDestination = useExternalDestination))
        } catch (se: SecurityException) {
            // Pass 2: if the app destination is rejected, fall back to the DownloadManager default destination.
            Log.w("Norsatix TV", "Update enqueue failed with app destination, retrying with DM default destination", se)
            try {
                dm.enqueue(buildRequest(showNotification = false, useAppDestination = false))
            } catch (t: Throwable) {
                Log.e("Norsatix TV", "Update enqueue failed after security fallback", t)
                binding.updateProgress.visibility = View.VISIBLE
                binding.updateProgress.isIndeterminate = false
                binding.updateProgressText.visibility = View.VISIBLE
                binding.updateProgressText.text = "شروع دانلود ممکن نشد"
                return
            }
        } catch (t: Throwable) {
            Log.e("Norsatix TV", "Update enqueue failed", t)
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
}
