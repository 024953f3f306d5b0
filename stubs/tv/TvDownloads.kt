/*
 * The TV's download service, a stand-in and not part of the app: Robolectric's own DownloadManager only records
 * requests, numbers them from 0 and answers queries with a cursor that can't say which columns are null. This one, a
 * Robolectric shadow of DownloadManager (TvDevice and the update tests name it in their @Config), numbers downloads
 * from 1 as a device's database does, answers queries with the columns a device gives, and on completeAll fetches each
 * waiting download's URL to its destination file, marks it successful (or failed) and announces
 * DownloadManager.ACTION_DOWNLOAD_COMPLETE to the app. TvDevice runs completeAll as the clock moves.
 */
package tv

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import java.io.File
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class TvDownloads {
    private class Download(val request: DownloadManager.Request) {
        var status = DownloadManager.STATUS_PENDING
        var reason = 0
        var size = -1L
        var localUri: String? = null
    }

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long = synchronized(downloads) { (++lastId).also { downloads[it] = Download(request) } }

    @Implementation
    fun query(query: DownloadManager.Query): Cursor {
        val ids = Shadow.extract<ShadowDownloadManager.ShadowQuery>(query).ids
        val cursor = MatrixCursor(arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI))
        synchronized(downloads) {
            for ((id, d) in downloads) if (ids.isEmpty() || id in ids) {
                val done = if (d.status == DownloadManager.STATUS_SUCCESSFUL) d.size else 0L
                cursor.addRow(arrayOf<Any?>(id, d.status, d.reason, d.size, done, d.localUri))
            }
        }
        return cursor
    }

    companion object {
        private val downloads = LinkedHashMap<Long, Download>()
        private var lastId = 0L

        @Resetter
        @JvmStatic
        fun reset() = synchronized(downloads) { downloads.clear(); lastId = 0L }

        /** Fetches every download still waiting to its destination and announces it; true when one was done. */
        fun completeAll(context: Context): Boolean {
            val waiting = synchronized(downloads) { downloads.filterValues { it.status == DownloadManager.STATUS_PENDING } }
            for ((id, d) in waiting) {
                val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(d.request)
                val target = request.destination?.path?.let(::File) ?: File(context.cacheDir, "download-$id")
                try {
                    target.parentFile?.mkdirs()
                    URL(request.uri.toString()).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                    d.size = target.length()
                    d.localUri = android.net.Uri.fromFile(target).toString()
                    d.status = DownloadManager.STATUS_SUCCESSFUL
                } catch (e: Exception) {
                    println("(download $id failed: $e)")
                    d.reason = DownloadManager.ERROR_HTTP_DATA_ERROR
                    d.status = DownloadManager.STATUS_FAILED
                }
                context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            }
            return waiting.isNotEmpty()
        }
    }
}
