/*
 * A TV stand-in, not part of the app: it plays the TV's own provider `android.media.tv` (TvContract.AUTHORITY), a host
 * program of the device that can't be had here, so the preview channel and the Watch Next rows that LeanbackHomeUpdater
 * writes land where the run command's "home" key and the tests can read them. It keeps in memory the three tables the
 * app uses (channel, preview_program, watch_next_program), each row the values the app wrote plus its _id, and answers
 * only what the app calls: query of a whole table, of one row (…/<id>) or of one channel's preview programs
 * (?channel=<id>); insert (a new id); update and delete by id; and the channel logo (channel/<id>/logo) through openFile,
 * kept as a file in the cache dir. As on a device, a new channel is not browsable (0) until the user approves it, and
 * deleting a channel deletes its programs and its logo. TvDevice registers it with Robolectric.setupContentProvider.
 */
package tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import java.io.File
import java.io.FileNotFoundException

class TvHomeProvider : ContentProvider() {
    private val tables = mapOf(CHANNELS to LinkedHashMap<Long, ContentValues>(), PREVIEW to LinkedHashMap(), WATCH_NEXT to LinkedHashMap())
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val rows = rows(uri)
        val columns = projection ?: (listOf(BaseColumns._ID) + rows.values.flatMap { it.keySet() }.distinct()).toTypedArray()
        return MatrixCursor(columns).apply {
            rows.forEach { (id, values) -> addRow(columns.map { if (it == BaseColumns._ID) id else values.get(it) }) }
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = uri.pathSegments.singleOrNull() ?: throw IllegalArgumentException("Insert into a table, not $uri")
        val table = table(name)
        val row = ContentValues(values ?: ContentValues())
        // Only the user makes a channel browsable; whatever an app writes, a new channel starts hidden.
        if (name == CHANNELS) row.put(TvContract.Channels.COLUMN_BROWSABLE, 0)
        val id = nextId++
        table[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val rows = rows(byId(uri))
        rows.values.forEach { it.putAll(values ?: ContentValues()) }
        return rows.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val table = table(uri.pathSegments[0])
        val id = ContentUris.parseId(byId(uri))
        table.remove(id) ?: return 0
        if (uri.pathSegments[0] == CHANNELS) {
            table(PREVIEW).values.removeIf { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == id }
            logo(id).delete()
        }
        return 1
    }

    /** The channel logo, `channel/<id>/logo`: written and read as a file, as the device keeps it. */
    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val id = segments.getOrNull(1)?.toLongOrNull()
        if (segments.size != 3 || segments[0] != CHANNELS || segments[2] != "logo" || id == null || id !in table(CHANNELS)) {
            throw FileNotFoundException("No channel logo at $uri")
        }
        return ParcelFileDescriptor.open(logo(id), ParcelFileDescriptor.parseMode(mode))
    }

    private fun logo(channelId: Long) = File(context!!.cacheDir, "tv-channel-logo-$channelId.png")

    private fun table(name: String) = tables[name] ?: throw IllegalArgumentException("No table $name in the TV provider stand-in")

    private fun byId(uri: Uri): Uri = uri.also { require(it.pathSegments.size == 2) { "Expected a row uri, got $uri" } }

    /** The rows a uri names: a table, one row by id, or (preview programs) one channel's. */
    private fun rows(uri: Uri): Map<Long, ContentValues> {
        val table = table(uri.pathSegments.firstOrNull().orEmpty())
        val id = uri.pathSegments.getOrNull(1)?.toLong()
        val channel = uri.getQueryParameter("channel")?.toLong()
        return table.filter { (rowId, values) ->
            (id == null || rowId == id) && (channel == null || values.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channel)
        }
    }

    companion object {
        const val CHANNELS = "channel"
        const val PREVIEW = "preview_program"
        const val WATCH_NEXT = "watch_next_program"
    }
}
