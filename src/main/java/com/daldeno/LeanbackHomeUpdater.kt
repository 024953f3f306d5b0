/*
 * Publishes a "latest series" list from the home-screen JSON to the Android TV launcher (Android O
 * and later) as a preview channel and as Watch Next entries. syncLatestSeries parses the JSON with
 * HomeParser and picks a widget. It then makes sure the channel exists, deletes and reinserts its
 * preview programs, and finally deletes and reinserts this app's Watch Next rows. The channel id
 * and a schema version are cached in one private SharedPreferences file, which both ensureChannel
 * and currentChannelId read and repair. The two public browsable helpers let UI code check whether
 * the user has approved the channel and ask for that approval.
 */
package com.daldeno

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.tv.TvContract
import android.os.Build
import android.util.Log
import com.daldeno.nativescreen.home.HomeItem
import com.daldeno.nativescreen.home.HomeParser

object LeanbackHomeUpdater {

    private const val TAG = "DaldeNo/Leanback"
    /**
     * The preferences file holds the cached channel id and the schema version that ensureChannel
     * compares against SCHEMA_VERSION.
     */
    private const val PREFS = "filmkio_leanback"
    private const val KEY_CHANNEL_ID = "latest_series_channel_id"
    private const val KEY_SCHEMA_VERSION = "latest_series_schema_version"
    /**
     * Tag written to the channel's internal provider id column; findChannel and
     * deleteExistingChannels recognise this app's channel only by exact equality with it.
     */
    private const val CHANNEL_PROVIDER_ID = "filmkio_latest_series"
    /**
     * Caps how many items are picked and serves as the base for program weights, so index 0 gets
     * weight 20 and index 19 gets weight 1.
     */
    private const val MAX_PROGRAMS = 20
    /**
     * deleteOldWatchNextPrograms removes every Watch Next row whose provider id starts with this
     * prefix, so rows from earlier syncs are cleared whatever their postId.
     */
    private const val WATCH_NEXT_PROVIDER_PREFIX = "filmkio_watch_next_latest_"
    private const val MAX_WATCH_NEXT_PROGRAMS = 5
    /**
     * Request code for startActivityForResult; the outcome of the approval dialog is delivered to
     * the calling activity under this code.
     */
    private const val REQUEST_CHANNEL_BROWSABLE = 7401
    /**
     * Raising this makes the next ensureChannel delete every channel tagged with
     * CHANNEL_PROVIDER_ID and build a fresh one.
     */
    private const val SCHEMA_VERSION = 4

    /**
     * Below O there are no preview channels, so the answer is true. Otherwise it resolves the
     * channel id, which may persist an id and rewrite metadata and logo as a side effect, and
     * reads its browsable flag. Any exception yields false.
     */
    fun isLatestSeriesChannelBrowsable(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            val appContext = context.applicationContext
            val channelId = currentChannelId(appContext)
            channelId > 0 && isChannelBrowsable(appContext, channelId)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Does nothing when no channel can be found or when it is already browsable. The intent is
     * only launched when approval is still missing.
     */
    fun requestLatestSeriesChannelBrowsable(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val appContext = context.applicationContext
            val channelId = currentChannelId(appContext)
            if (channelId <= 0) {
                Log.i(TAG, "No preview channel available for browsable request")
                return
            }
            if (isChannelBrowsable(appContext, channelId)) {
                Log.i(TAG, "Preview channel $channelId is already browsable")
                return
            }

            val intent = Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE).apply {
                putExtra(TvContract.EXTRA_CHANNEL_ID, channelId)
            }

            // With an Activity, startActivityForResult is used so the approval result returns to
            // that activity. For any other context, TvContract.requestChannelBrowsable is called
            // with the caller's original context rather than the application context.
            if (context is Activity) {
                context.startActivityForResult(intent, REQUEST_CHANNEL_BROWSABLE)
                Log.i(TAG, "Started browsable approval for preview channel $channelId with startActivityForResult")
            } else {
                TvContract.requestChannelBrowsable(context, channelId)
                Log.i(TAG, "Requested browsable approval for preview channel $channelId")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Could not request latest-series channel browsable", t)
        }
    }

    /**
     * The order matters: items are picked before ensureChannel, so no channel is created when
     * there is nothing to show. Any exception aborts the remaining steps and is only logged. For
     * example, a failure while replacing programs leaves the Watch Next rows from the previous
     * sync untouched.
     */
    fun syncLatestSeries(context: Context, homeJson: String?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.i(TAG, "Skipping sync: preview channels require Android O+")
            return
        }
        if (homeJson.isNullOrBlank()) {
            Log.i(TAG, "Skipping sync: home json is empty")
            return
        }

        try {
            val appContext = context.applicationContext
            val items = pickLatestSeriesItems(homeJson)
            Log.i(TAG, "Selected ${items.size} latest-series items")
            // With no usable items, the existing channel and its programs from the last sync stay
            // as they are.
            if (items.isEmpty()) return

            val channelId = ensureChannel(appContext)
            if (channelId == null) {
                Log.w(TAG, "Could not create or find latest-series preview channel")
                return
            }

            val inserted = replacePrograms(appContext, channelId, items)
            Log.i(TAG, "Synced $inserted/${items.size} programs into channel $channelId")

            val watchNextInserted = replaceWatchNextPrograms(appContext, items)
            // The denominator is the item count capped at five, not the number of items that were
            // actually eligible.
            Log.i(TAG, "Synced $watchNextInserted/${items.take(MAX_WATCH_NEXT_PROGRAMS).size} Watch Next programs")
        } catch (t: Throwable) {
            Log.w(TAG, "Latest-series sync failed", t)
        }
    }

    private fun pickLatestSeriesItems(homeJson: String): List<HomeItem> {
        val widgets = HomeParser.parseWidgets(homeJson)
        if (widgets.isEmpty()) {
            Log.i(TAG, "No home widgets found")
            return emptyList()
        }

        // Prefer a dedicated latest-series widget, otherwise fall back to the first series carousel
        val picked = widgets.firstOrNull {
            // Widget types are compared in lower case, and the title only matters for
            // seriescarousel. For widgets [seriescarousel "Top", seriescarousel "Latest
            // episodes"], the first pass picks the second one. If no title matched, the fallback
            // picks "Top".
            val type = it.type.lowercase()
            val title = it.title.orEmpty()
            type in setOf("lenzback", "leanback", "latestseries", "latest_series", "seriesupdates", "series_updates") ||
                (type == "seriescarousel" && looksLikeLatestSeries(title))
        } ?: widgets.firstOrNull { it.type.lowercase() == "seriescarousel" }

        Log.i(TAG, "Using widget type=${picked?.type.orEmpty()} title=${picked?.title.orEmpty()}")

        // Items without a postId or with a blank thumbnail are dropped before the cap, so up to 20
        // usable items remain. When no widget was picked, the result is an empty list.
        return picked?.data
            ?.filter { it.postId != null && !it.thumbnail.isNullOrBlank() }
            ?.take(MAX_PROGRAMS)
            .orEmpty()
    }

    /**
     * Plain substring match on the lowercased title against Persian and English keywords. "update"
     * therefore also matches "updated" or "updates".
     */
    private fun looksLikeLatestSeries(title: String): Boolean {
        val lower = title.lowercase()
        return lower.contains("آپدیت") || lower.contains("بروز") || lower.contains("به روز") ||
            lower.contains("قسمت") || lower.contains("latest") || lower.contains("update")
    }

    /**
     * Lookup runs in three stages: first the cached id if the provider still has that row, then a
     * scan by provider id, and only then an insert. Reused channels get their metadata and logo
     * rewritten on every sync, so changes to channelValues reach channels that already exist.
     */
    private fun ensureChannel(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Channels created by an older schema are dropped and rebuilt
        if (prefs.getInt(KEY_SCHEMA_VERSION, 0) < SCHEMA_VERSION) {
            // On a fresh install the stored version defaults to 0, so this cleanup also runs then
            // and simply finds nothing to delete. The cached id is removed so a deleted channel is
            // not looked up again.
            deleteExistingChannels(context)
            prefs.edit().remove(KEY_CHANNEL_ID).putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION).apply()
        }

        val saved = prefs.getLong(KEY_CHANNEL_ID, -1)
        if (saved > 0 && channelExists(context, saved)) {
            updateChannelMetadata(context, saved)
            writeChannelLogo(context, saved)
            return saved
        }

        val existing = findChannel(context)
        if (existing > 0) {
            prefs.edit().putLong(KEY_CHANNEL_ID, existing).apply()
            updateChannelMetadata(context, existing)
            writeChannelLogo(context, existing)
            return existing
        }

        val values = channelValues()
        // If the insert returns null, no channel id is cached and the sync stops, while the schema
        // version may already have been stored above.
        val uri = context.contentResolver.insert(TvContract.Channels.CONTENT_URI, values) ?: return null
        val id = ContentUris.parseId(uri)
        Log.i(TAG, "Created preview channel $id")
        prefs.edit().putLong(KEY_CHANNEL_ID, id).putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION).apply()
        writeChannelLogo(context, id)
        return id
    }

    /**
     * Shared by insert and update, so a newly created channel and a reused one carry the same
     * preview type, texts, provider id and app link.
     */
    private fun channelValues(): ContentValues = ContentValues().apply {
        put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
        put(TvContract.Channels.COLUMN_DISPLAY_NAME, "آخرین آپدیت سریال\u200cها")
        put(TvContract.Channels.COLUMN_DESCRIPTION, "جدیدترین قسمت\u200cهای اضافه\u200cشده در فیلمکده")
        put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, CHANNEL_PROVIDER_ID)
        put(
            TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
            "filmkio://content"
        )
    }

    /**
     * A failed update is only logged. The caller still returns the channel id.
     */
    private fun updateChannelMetadata(context: Context, channelId: Long) {
        try {
            context.contentResolver.update(
                TvContract.buildChannelUri(channelId),
                channelValues(),
                null,
                null
            )
        } catch (t: Throwable) {
            Log.w(TAG, "Could not update preview channel metadata", t)
        }
    }

    /**
     * Scans every channel row the provider returns and deletes only rows whose provider id equals
     * CHANNEL_PROVIDER_ID. Any failure ends the cleanup but does not stop ensureChannel.
     */
    private fun deleteExistingChannels(context: Context) {
        try {
            val projection = arrayOf(
                TvContract.Channels._ID,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID
            )
            context.contentResolver.query(
                TvContract.Channels.CONTENT_URI,
                projection,
                null,
                null,
                null
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndex(TvContract.Channels._ID)
                val providerIdx = cursor.getColumnIndex(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
                while (cursor.moveToNext()) {
                    // If either column is missing, the whole scan stops rather than skipping rows.
                    if (idIdx < 0 || providerIdx < 0) break
                    val providerId = cursor.getString(providerIdx)
                    if (providerId == CHANNEL_PROVIDER_ID) {
                        val channelId = cursor.getLong(idIdx)
                        context.contentResolver.delete(TvContract.buildChannelUri(channelId), null, null)
                        Log.i(TAG, "Deleted old preview channel $channelId")
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Could not delete old preview channels", t)
        }
    }

    /**
     * Renders the launcher channel logo and streams it as PNG to the channel's logo URI. For PNG
     * the quality value 100 has no effect. A missing drawable or a null output stream skips the
     * write without an error.
     */
    private fun writeChannelLogo(context: Context, channelId: Long) {
        try {
            val drawable = context.getDrawable(R.drawable.ic_launcher_channel_logo)
                ?: return
            val bitmap = drawableToBitmap(drawable, 192, 192)
            context.contentResolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Could not write preview channel logo", t)
        }
    }

    private fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        // A BitmapDrawable returns its own bitmap at its native size, so the requested 192×192
        // applies only to other drawables, such as vectors.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }
    }

    /**
     * Like ensureChannel, but it never creates a channel and never checks the schema version,
     * returning -1 when nothing is found. Finding an untracked channel still caches its id and
     * rewrites its metadata and logo.
     */
    private fun currentChannelId(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getLong(KEY_CHANNEL_ID, -1)
        if (saved > 0 && channelExists(context, saved)) return saved

        val existing = findChannel(context)
        if (existing > 0) {
            prefs.edit().putLong(KEY_CHANNEL_ID, existing).apply()
            updateChannelMetadata(context, existing)
            writeChannelLogo(context, existing)
            return existing
        }
        return -1
    }

    /**
     * True only when the provider returns at least one row for this id. A null cursor counts as
     * not existing.
     */
    private fun channelExists(context: Context, channelId: Long): Boolean {
        val uri = TvContract.buildChannelUri(channelId)
        context.contentResolver.query(uri, arrayOf(TvContract.Channels._ID), null, null, null)?.use {
            return it.moveToFirst()
        }
        return false
    }

    /**
     * Returns the first row with a matching provider id in cursor order. It returns -1 when there
     * is none or when the id or provider column is absent.
     */
    private fun findChannel(context: Context): Long {
        val projection = arrayOf(
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID
        )
        context.contentResolver.query(
            TvContract.Channels.CONTENT_URI,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndex(TvContract.Channels._ID)
            val providerIdx = cursor.getColumnIndex(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
            while (cursor.moveToNext()) {
                val providerId = if (providerIdx >= 0) cursor.getString(providerIdx) else null
                if (providerId == CHANNEL_PROVIDER_ID && idIdx >= 0) return cursor.getLong(idIdx)
            }
        }
        return -1
    }

    /**
     * The browsable column holds 1 once the user has approved the channel. A missing row, a
     * missing column or a null cursor reads as false.
     */
    private fun isChannelBrowsable(context: Context, channelId: Long): Boolean {
        val uri = TvContract.buildChannelUri(channelId)
        context.contentResolver.query(
            uri,
            arrayOf(TvContract.Channels.COLUMN_BROWSABLE),
            null,
            null,
            null
        )?.use { cursor ->
            val idx = cursor.getColumnIndex(TvContract.Channels.COLUMN_BROWSABLE)
            if (idx >= 0 && cursor.moveToFirst()) {
                return cursor.getInt(idx) == 1
            }
        }
        return false
    }

    /**
     * Every program on the channel is deleted first, so each sync fully replaces the row. An item
     * is skipped when it lacks a postId, a title (from title or faName) or an image (from
     * wallpaper or thumbnail). Skipped items still use up their index, so when index 2 is skipped
     * the weights run 20, 19, 17. Insert failures are logged per item, and the count of successful
     * inserts is returned.
     */
    private fun replacePrograms(context: Context, channelId: Long, items: List<HomeItem>): Int {
        deleteOldPrograms(context, channelId)
        var inserted = 0

        items.forEachIndexed { index, item ->
            val postId = item.postId ?: return@forEachIndexed
            val title = item.title ?: item.faName ?: return@forEachIndexed
            val image = item.wallpaper ?: item.thumbnail ?: return@forEachIndexed

            val values = ContentValues().apply {
                put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
                put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_TV_EPISODE)
                put(TvContract.PreviewPrograms.COLUMN_TITLE, title)
                put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, buildDescription(item))
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, image)
                put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI, image)
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(
                    TvContract.PreviewPrograms.COLUMN_INTENT_URI,
                    "filmkio://content/$postId"
                )
                // The postId is part of the internal provider id, so every program in the channel
                // carries a distinct tag.
                put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, "latest_series_v4_$postId")
                put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, postId.toString())
                // Earlier items get a higher weight so the launcher keeps the feed order
                put(TvContract.PreviewPrograms.COLUMN_WEIGHT, MAX_PROGRAMS - index)
                // Season and part are stored only when present, as the strings the feed provided.
                item.season?.let { put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, it) }
                item.part?.let { put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, it) }
            }

            try {
                if (context.contentResolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values) != null) {
                    inserted++
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Could not insert preview program postId=$postId", t)
            }
        }

        return inserted
    }


    /**
     * Only the first five items are considered, after the item filter, and skipped items reduce
     * the number inserted below five. Subtracting the index in milliseconds from one shared
     * timestamp makes item 0 the most recent engagement.
     */
    private fun replaceWatchNextPrograms(context: Context, items: List<HomeItem>): Int {
        deleteOldWatchNextPrograms(context)
        var inserted = 0
        val nowMillis = System.currentTimeMillis()

        items.take(MAX_WATCH_NEXT_PROGRAMS).forEachIndexed { index, item ->
            val postId = item.postId ?: return@forEachIndexed
            val title = item.title ?: item.faName ?: return@forEachIndexed
            val image = item.wallpaper ?: item.thumbnail ?: return@forEachIndexed

            val values = ContentValues().apply {
                put(TvContract.WatchNextPrograms.COLUMN_TYPE, TvContract.WatchNextPrograms.TYPE_TV_EPISODE)
                // Marks each entry as new content rather than a partly watched episode.
                put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEW)
                put(TvContract.WatchNextPrograms.COLUMN_TITLE, title)
                put(TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, buildDescription(item))
                put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, image)
                put(TvContract.WatchNextPrograms.COLUMN_THUMBNAIL_URI, image)
                put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.WatchNextPrograms.ASPECT_RATIO_16_9)
                put(TvContract.WatchNextPrograms.COLUMN_THUMBNAIL_ASPECT_RATIO, TvContract.WatchNextPrograms.ASPECT_RATIO_16_9)
                put(
                    TvContract.WatchNextPrograms.COLUMN_INTENT_URI,
                    "filmkio://content/$postId"
                )
                put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, "$WATCH_NEXT_PROVIDER_PREFIX$postId")
                put(TvContract.WatchNextPrograms.COLUMN_CONTENT_ID, postId.toString())
                // Staggered engagement times keep the feed order in the Watch Next row
                put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, nowMillis - index)
                item.season?.let { put(TvContract.WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, it) }
                item.part?.let { put(TvContract.WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, it) }
            }

            try {
                if (context.contentResolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values) != null) {
                    inserted++
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Could not insert Watch Next program postId=$postId", t)
            }
        }

        return inserted
    }

    /**
     * Queries every Watch Next row visible to the app. A null provider id becomes "" and so never
     * matches the prefix. A failure while deleting one row is logged and the loop goes on, but a
     * failed query propagates to syncLatestSeries and aborts the Watch Next step.
     */
    private fun deleteOldWatchNextPrograms(context: Context) {
        val projection = arrayOf(
            TvContract.WatchNextPrograms._ID,
            TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID
        )
        context.contentResolver.query(
            TvContract.WatchNextPrograms.CONTENT_URI,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms._ID)
            val providerIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID)
            while (cursor.moveToNext()) {
                if (idIndex < 0 || providerIndex < 0) break
                val providerId = cursor.getString(providerIndex) ?: ""
                if (providerId.startsWith(WATCH_NEXT_PROVIDER_PREFIX)) {
                    val id = cursor.getLong(idIndex)
                    try {
                        context.contentResolver.delete(TvContract.buildWatchNextProgramUri(id), null, null)
                    } catch (t: Throwable) {
                        Log.w(TAG, "Could not delete old Watch Next program", t)
                    }
                }
            }
        }
    }

    /**
     * Deletes each program of the given channel one by one, logging per-row failures. A failed
     * query propagates and prevents the new programs from being inserted.
     */
    private fun deleteOldPrograms(context: Context, channelId: Long) {
        context.contentResolver.query(
            TvContract.buildPreviewProgramsUriForChannel(channelId),
            arrayOf(TvContract.PreviewPrograms._ID),
            null,
            null,
            null
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(TvContract.PreviewPrograms._ID)
            while (cursor.moveToNext()) {
                if (idIndex < 0) break
                val id = cursor.getLong(idIndex)
                try {
                    context.contentResolver.delete(TvContract.buildPreviewProgramUri(id), null, null)
                } catch (t: Throwable) {
                    Log.w(TAG, "Could not delete old preview program", t)
                }
            }
        }
    }

    /**
     * Joins the non-null parts with " • ". For season "2", part "5", notif1 "x" and notif2 null it
     * yields "فصل 2 • قسمت 5 • x". Blank season or part values are dropped, but notif1 and notif2
     * are only checked for null. With nothing present the result is an empty string.
     */
    private fun buildDescription(item: HomeItem): String {
        val season = item.season?.takeIf { it.isNotBlank() }?.let { "فصل $it" }
        val part = item.part?.takeIf { it.isNotBlank() }?.let { "قسمت $it" }
        return listOfNotNull(season, part, item.notif1, item.notif2).joinToString(" • ")
    }
}
