/*
 * Hosts the app's screen fragments through their callback interfaces and drives an in-app update
 * download. The update state lives in two places: the fields below for the running activity, and a
 * preferences store so a download can be picked up again after a restart.
 * restorePendingUpdateState reloads that store. maybeResumeUpdateDownloadAfterPermission continues
 * or starts the download once installing packages is allowed. resetUpdateDownloadState stops the
 * progress poll and clears the stored state. Helpers read DownloadManager cursor columns safely,
 * turn failure codes into text, work out the installed version and hash the downloaded file.
 */
package com.daldeno

import android.app.DownloadManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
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
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Implements every fragment's Callback, so each fragment can hand navigation and actions back to
 * this single activity.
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
     * Bound to the main looper, so the progress runnable runs on the UI thread and can be
     * cancelled with removeCallbacks.
     */
    private val updateHandler = Handler(Looper.getMainLooper())
    private var updateInfo: AppUpdateChecker.UpdateInfo? = null
    /**
     * -1 means no download is in flight; restore and resume only treat values above zero as real
     * downloads.
     */
    private var updateDownloadId: Long = -1L
    private var updateProgressRunnable: Runnable? = null
    private var updateExpectedSha256: String? = null
    private var updateFile: File? = null
    /**
     * Mirrored into preferences by setUpdatePendingInstallPermission, so the two always change
     * together.
     */
    private var updatePendingInstallPermission: Boolean = false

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
            Log.w("Norsatix TV", "Failed to copy downloaded content uri: $uri", e)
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
    private fun persistUpdateState(downloadId: Long, file: File, sha256: String) {
        getUpdateStatePrefs()
            .edit()
            .putLong("download_id", downloadId)
            .putString("file_path", file.absolutePath)
            .putString("sha256", sha256)
            .apply()
    }

    private fun clearPersistedUpdateState() {
        getUpdateStatePrefs()
            .edit()
            .remove("download_id")
            .remove("file_path")
            .remove("sha256")
            .apply()
    }

    private fun setUpdatePendingInstallPermission(pending: Boolean) {
        updatePendingInstallPermission = pending
        getUpdateStatePrefs().edit().putBoolean("pending_install_permission", pending).apply()
    }

    private fun restorePendingUpdateState() {
        val downloadId = getUpdateStatePrefs().getLong("download_id", -1L)
        // Both the default -1 and any stored non-positive id mean nothing was saved, so the UI and
        // the poll are left untouched.
        if (downloadId <= 0L) return

        updateDownloadId = downloadId
        // A blank stored value becomes null, so later code sees either a real hash or path, or
        // nothing at all.
        updateExpectedSha256 = getUpdateStatePrefs().getString("sha256", null)?.takeIf(String::isNotBlank)
        updateFile = getUpdateStatePrefs().getString("file_path", null)?.takeIf(String::isNotBlank)?.let(::File)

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

}
