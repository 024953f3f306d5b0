package com.daldeno

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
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
import java.util.concurrent.Executors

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

    private companion object {
        private const val TAG = "Norsatix TV"
        private const val UPDATE_APK_NAME = "filmkio_update_download.apk"
        private const val UPDATE_PROGRESS_POLL_MS = 600L
    }

    private lateinit var binding: ActivityMainBinding

    private val updateExecutor = Executors.newSingleThreadExecutor()
    private val updateHandler = Handler(Looper.getMainLooper())

    private var updateInfo: AppUpdateChecker.UpdateInfo? = null
    private var updateFile: File? = null
    private var updateDownloadId: Long = 0L
    private var updateExpectedSha256: String? = null
    private var updateProgressRunnable: Runnable? = null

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
}
