/*
 * Builds a full-screen browsing page of taxonomy rows (categories, movie genres, series genres,
 * countries, languages) and loads its data off the main thread. loadData runs TaxTvStore.fetch on
 * a single-thread executor and posts the result back to the main handler. On the main thread,
 * renderData or showError switches which of the loader, the error panel and the row list is
 * visible. renderData turns the response into TaxSectionRow entries with buildSections and hands
 * them to TaxSectionAdapter. After layout it then restores focus from a TaxTvFocusSnapshot or
 * falls back to the first card. A click on a card is turned into a QuerySeed by buildQuerySeed.
 * That seed is passed to onOpenQuery along with a new snapshot, so focus can be put back on the
 * same card later.
 */
package com.daldeno.nativescreen.taxtv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.home.HomeDimens
import com.daldeno.nativescreen.querygrid.QueryBase
import com.daldeno.nativescreen.querygrid.QuerySeed
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal fun dp(ctx: Context, v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

/** The same conversion as [dp], for callers that hold a Context (the category cards). */
@JvmName("contextDp")
internal fun Context.dp(v: Int): Int = dp(this, v)

// Sizes wide cards so that 4.5 of them fit across the padded row.
internal fun calcWideCardSize(dims: HomeDimens, edgePad: Int): Pair<Int, Int> {
    // Four item gaps are subtracted even though 4.5 cards fit. For example, with baseW 1000,
    // edgePad 30 and itemGap 20, usable width is 860, cardW is 191, and a 16:9 wide ratio gives
    // cardH 107.
    val usableWidth = dims.baseW - (edgePad * 2) - (dims.itemGap * 4f)
    val cardW = (usableWidth / 4.5f).toInt()
    val cardH = (cardW * (dims.wideH.toFloat() / dims.wideW.toFloat())).toInt()
    return cardW to cardH
}

/**
 * Joins taxonomy, termId, slug and name with "|", with null fields as empty text, so taxonomy
 * "genre", termId 12, no slug and name "Drama" give "genre|12||Drama". A null item gives an empty
 * key.
 */
internal fun makeItemKey(item: TaxTvItem?): String {
    if (item == null) return ""
    return listOf(
        item.taxonomy?.trim().orEmpty(),
        item.termId?.toString().orEmpty(),
        item.slug?.trim().orEmpty(),
        item.name?.trim().orEmpty()
    ).joinToString("|")
}

/**
 * Prefixes the item key with the trimmed section key, so the same item in two sections gets two
 * different keys.
 */
internal fun makeSectionItemKey(sectionKey: String, item: TaxTvItem?): String {
    return sectionKey.trim() + "|" + makeItemKey(item)
}

/**
 * Combines the trimmed key and the trimmed title; a null row gives an empty key.
 */
internal fun makeSectionRowKey(row: TaxSectionRow?): String {
    if (row == null) return ""
    return row.key.trim() + "|" + row.title.trim()
}

class TaxTvScreenView(
    private val ctx: Context,
    private val apiBase: String,
    restoreSnapshot: TaxTvFocusSnapshot? = null,
    private val onOpenQuery: (seed: QuerySeed, snapshot: TaxTvFocusSnapshot) -> Unit
) : FrameLayout(ctx) {

    /**
     * One candidate row: its fixed key, the title to use when the response gives none, and the
     * possibly missing section from the response.
     */
    private data class SectionDef(
        val key: String,
        val fallbackTitle: String,
        val section: TaxTvSection?
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs fetches one after another, so a retry queues behind any fetch still
     * running.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var pageTitle: TextView
    private lateinit var rowsRv: RecyclerView
    private lateinit var loadingView: View
    private lateinit var errorWrap: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryBtn: TextView

    private val rowPool = RecyclerView.RecycledViewPool()
    private val sectionRows = mutableListOf<TaxSectionRow>()
    /**
     * Holds the focus to restore until the first successful render consumes it, or until
     * focusSnapshot is called while there are no rows yet.
     */
    private var pendingFocusSnapshot: TaxTvFocusSnapshot? = restoreSnapshot

    private lateinit var rowsAdapter: TaxSectionAdapter

    init {
        // The view and the page title are both solid black. With the title's elevation, rows that
        // scroll up under the title are hidden behind it.
        setBackgroundColor(0xFF000000.toInt())

        val root = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            clipChildren = false
            clipToPadding = false
        }
        addView(root)

        pageTitle = TextView(ctx).apply {
            text = "دسته بندی ها"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            typeface = NativeFonts.bold(ctx) ?: typeface
            gravity = Gravity.START
            textAlignment = TEXT_ALIGNMENT_VIEW_START
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPaddingRelative(dp(12), dp(18), dp(12), dp(6))
            setBackgroundColor(0xFF000000.toInt())
            elevation = dp(10).toFloat()
        }
        root.addView(
            pageTitle,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP
            }
        )

        // The first callback turns card clicks into query navigation. The second lets a row move
        // focus vertically to the next row that has cards.
        rowsAdapter = TaxSectionAdapter(
            ctx,
            rowPool,
            { sectionKey, item, rowIndex, itemIndex ->
                handleItemClick(sectionKey, item, rowIndex, itemIndex)
            },
            { fromRow, dir ->
                moveFocusToRow(fromRow, dir)
            }
        )

        rowsRv = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
            adapter = rowsAdapter
            setHasFixedSize(false)
            itemAnimator = null
            clipChildren = false
            clipToPadding = false
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            // Children get the first chance at focus, and the list itself takes focus only when
            // none of them can.
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
            // The 60dp top padding is temporary; the post below replaces it once the title's real
            // height is known.
            setPaddingRelative(dp(12), dp(60), dp(12), dp(80))
        }
        root.addView(rowsRv, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Once the title is measured, start the rows just below it.
        pageTitle.post {
            // With a 70 px title and 8dp equal to 21 px, the rows start at 91 px. The padding is
            // set only when it differs, to avoid a needless relayout.
            val needed = pageTitle.height + dp(8)
            if (rowsRv.paddingTop != needed) {
                rowsRv.setPaddingRelative(
                    rowsRv.paddingStart,
                    needed,
                    rowsRv.paddingEnd,
                    rowsRv.paddingBottom
                )
            }
        }

        val loaderWidth = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val loaderHeight = NativeBrandLoader.largeLoaderHeightPx(ctx)
        loadingView = NativeBrandLoader.create(
            ctx,
            loaderWidth,
            loaderHeight
        ).apply {
            // Hidden until showLoading makes it visible.
            visibility = View.GONE
        }
        root.addView(loadingView, LayoutParams(
            loaderWidth,
            loaderHeight
        ).apply {
            gravity = Gravity.CENTER
        })

        errorWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        errorText = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
        }
        retryBtn = TextView(ctx).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            text = "تلاش دوباره"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(10), dp(16), dp(10))
            // The unfocused background is dark with a faint stroke; the focus listener swaps in a
            // lighter fill and a stronger stroke while the button has focus.
            background = roundedBg(0xFF121B26.toInt(), 0x29FFFFFF)
            setOnFocusChangeListener { _, hasFocus ->
                background = if (hasFocus) roundedBg(0xFF223349.toInt(), 0xE6FFFFFF.toInt()) else roundedBg(0xFF121B26.toInt(), 0x29FFFFFF)
            }
            // A retry passes force = true, which is passed to TaxTvStore.fetch.
            setOnClickListener { loadData(force = true) }
        }
        errorWrap.addView(errorText)
        errorWrap.addView(retryBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(12)
        })
        root.addView(errorWrap, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // The first load passes force = false to the store.
        loadData(force = false)
    }

    /**
     * Shows the loader and then fetches on the executor. Both success and failure are posted to
     * the main handler, because the views may only be touched on the main thread.
     */
    private fun loadData(force: Boolean) {
        showLoading()
        executor.execute {
            try {
                val fresh = TaxTvStore.fetch(apiBase, force)
                mainHandler.post {
                    // A null response is shown as the fixed error message. A thrown error goes
                    // through UserVisibleError.fromThrowable with that same text as fallback.
                    if (fresh != null) renderData(fresh) else showError("خطا در دریافت دسته بندی ها")
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    showError(
                        UserVisibleError.fromThrowable(
                            e,
                            "خطا در دریافت دسته بندی ها"
                        )
                    )
                }
            }
        }
    }

    private fun showLoading() {
        // INVISIBLE keeps the title's height in the layout, so the row padding computed from it
        // stays valid while loading.
        pageTitle.visibility = View.INVISIBLE
        loadingView.visibility = View.VISIBLE
        errorWrap.visibility = View.GONE
        rowsRv.visibility = View.VISIBLE
    }

    private fun showError(msg: String) {
        pageTitle.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        errorText.text = UserVisibleError.sanitize(msg, "خطا در دریافت دسته بندی ها")
        errorWrap.visibility = View.VISIBLE
        rowsRv.visibility = View.GONE
        // Focus moves to the retry button so a remote user can retry straight away.
        retryBtn.requestFocus()
    }

    private fun renderData(data: TaxTvResponse) {
        pageTitle.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        errorWrap.visibility = View.GONE
        rowsRv.visibility = View.VISIBLE
        // The page title comes from the category section's title when it is not blank, and
        // otherwise from the fixed default.
        pageTitle.text = data.category?.title?.takeIf { it.isNotBlank() } ?: "دسته بندی ها"

        sectionRows.clear()
        sectionRows.addAll(buildSections(data))
        // The adapter gets the same list object that later focus lookups index into, so row
        // indices in the adapter and in sectionRows match.
        rowsAdapter.submitList(sectionRows)
        // Cancels any running fade on the list and forces it fully opaque before the new rows
        // appear.
        rowsRv.animate().cancel()
        rowsRv.alpha = 1f
        // The snapshot is read and cleared before posting, so it is applied at most once.
        val snapshot = pendingFocusSnapshot
        pendingFocusSnapshot = null
        // Focus is attempted in a post so the rows have been laid out by the time the adapter
        // looks for their holders.
        rowsRv.post {
            if (snapshot != null) {
                focusSnapshot(snapshot)
            } else {
                focusFirstAvailableItem()
            }
        }
    }

    /**
     * Focuses the first card of the first row that has cards; with no such row it does nothing.
     */
    fun focusFirstAvailableItem() {
        for (i in sectionRows.indices) {
            if (sectionRows[i].items.isNotEmpty()) {
                focusRowItem(i, 0)
                return
            }
        }
    }

    fun focusSnapshot(snapshot: TaxTvFocusSnapshot?) {
        if (snapshot == null) { focusFirstAvailableItem(); return }
        // When nothing is rendered yet, the snapshot is stored so the next renderData restores it.
        if (sectionRows.isEmpty()) {
            pendingFocusSnapshot = snapshot
            return
        }

        // The row is found by section key first. The saved row index is used only when that key is
        // no longer present, and out-of-range indices fall back to the first available card.
        val rowIndex = sectionRows.indexOfFirst { it.key == snapshot.sectionKey }.takeIf { it >= 0 } ?: snapshot.rowIndex
        if (rowIndex !in sectionRows.indices) { focusFirstAvailableItem(); return }
        val row = sectionRows[rowIndex]
        if (row.items.isEmpty()) { focusFirstAvailableItem(); return }

        // The card is found by item key first, then by the saved index clamped to the row. For
        // example, saved index 9 in a row of 4 unmatched items becomes 3.
        val itemIndex = row.items.indexOfFirst { makeItemKey(it) == snapshot.itemKey }
            .takeIf { it >= 0 }
            ?: snapshot.itemIndex.coerceIn(0, row.items.size - 1)

        focusRowItem(rowIndex, itemIndex)
    }

    /**
     * Tries three times: immediately; after scrolling the row into view and waiting one frame; and
     * finally 80 ms later. The last attempt's result is ignored.
     */
    private fun focusRowItem(rowIndex: Int, itemIndex: Int) {
        if (rowsAdapter.focusItem(rowsRv, rowIndex, itemIndex)) return
        rowsRv.scrollToPosition(rowIndex)
        rowsRv.post {
            if (rowsAdapter.focusItem(rowsRv, rowIndex, itemIndex)) return@post
            rowsRv.postDelayed({ rowsAdapter.focusItem(rowsRv, rowIndex, itemIndex) }, 80)
        }
    }

    /**
     * Steps by direction and skips rows with no cards. For example, from row 1 with direction -1
     * it checks row 0 and returns false if row 0 has no cards, so there is nowhere to move.
     */
    private fun moveFocusToRow(currentRow: Int, direction: Int): Boolean {
        var next = currentRow + direction
        while (next in sectionRows.indices) {
            if (sectionRows[next].items.isNotEmpty()) {
                focusRowItem(next, 0)
                return true
            }
            next += direction
        }
        return false
    }

    /**
     * Rows are built in a fixed order, and any section that is missing or has no items is dropped.
     * This means row indices do not always match positions in defs.
     */
    private fun buildSections(data: TaxTvResponse): List<TaxSectionRow> {
        val defs = listOf(
            SectionDef("category", "دسته بندی ها", data.category),
            SectionDef("genre", "ژانر فیلم ها", data.genre),
            SectionDef("genreseries", "ژانر سریال ها", data.genreSeries),
            SectionDef("country", "کشورها", data.country),
            SectionDef("language", "زبان ها", data.language)
        )
        val out = mutableListOf<TaxSectionRow>()
        for (d in defs) {
            val rawItems = d.section?.items ?: emptyList()
            // Only the category section is reordered; other sections keep the order the response
            // gives.
            val items = if (d.key == "category") orderCategoryItems(rawItems) else rawItems
            if (items.isEmpty()) continue
            out.add(
                TaxSectionRow(
                    d.key,
                    d.section?.title?.takeIf { it.isNotBlank() } ?: d.fallbackTitle,
                    items
                )
            )
        }
        return out
    }

    /**
     * Does nothing when no seed can be built. Otherwise it sends the seed along with a snapshot of
     * section key, item key and both indices, which focusSnapshot can later use to restore focus.
     */
    private fun handleItemClick(sectionKey: String, item: TaxTvItem, rowIndex: Int, itemIndex: Int) {
        val seed = buildQuerySeed(sectionKey, item) ?: return
        onOpenQuery(
            seed,
            TaxTvFocusSnapshot(
                sectionKey,
                makeItemKey(item),
                rowIndex,
                itemIndex
            )
        )
    }

    private fun buildQuerySeed(sectionKey: String, item: TaxTvItem): QuerySeed? {
        val name = item.name?.trim().orEmpty()
        val slug = item.slug?.trim().orEmpty()

        // Every seed is sorted by "newest", and its title falls back to the section's fixed label
        // when the item name is blank. In the category section, known slugs get fixed filters, an
        // unknown slug filters by slug alone, and a blank slug gives an empty filter. The genre,
        // series genre, country and language sections instead match the item's name against one
        // meta key with "like". Any other section key gives null.
        return when (sectionKey) {
            "category" -> {
                when (slug) {
                    "suggestions" -> {
                        QuerySeed(
                            name.ifBlank { "دسته بندی ها" },
                            QueryBase(mapOf(
                                "slug" to "suggestions",
                                "post_type" to "any",
                                "meta_key" to listOf("special"),
                                "meta_value" to listOf("on"),
                                "compare" to "eq"
                            )),
                            "newest"
                        )
                    }
                    "series" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "series", "post_type" to "series"
                    )), "newest")
                    "post" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "post", "post_type" to "post"
                    )), "newest")
                    "anime" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "anime", "post_type" to "series", "meta_key" to listOf("genre", "country"),
                        "meta_value" to listOf("انیمیشن", "ژاپن"), "compare" to "like"
                    )), "newest")
                    "indian_movies" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "indian_movies", "post_type" to "any", "meta_key" to listOf("country"), "meta_value" to listOf("هند"), "compare" to "like"
                    )), "newest")
                    "korean_series" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "korean_series", "post_type" to "series", "meta_key" to listOf("country"), "meta_value" to listOf("کره"), "compare" to "like"
                    )), "newest")
                    "turkish_series" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "turkish_series", "post_type" to "series", "meta_key" to listOf("country"), "meta_value" to listOf("ترکیه"), "compare" to "like"
                    )), "newest")
                    "animations" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "animations", "post_type" to "post", "meta_key" to listOf("genre"), "meta_value" to listOf("انیمیشن"), "compare" to "like"
                    )), "newest")
                    "documents" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "documents", "post_type" to "any", "meta_key" to listOf("genre"), "meta_value" to listOf("مستند"), "compare" to "like"
                    )), "newest")
                    "dubbed_movies" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "dubbed_movies", "post_type" to "post", "meta_key" to listOf("dubbed"), "meta_value" to listOf("on"), "compare" to "eq"
                    )), "newest")
                    "dubbed_series" -> QuerySeed(name.ifBlank { "دسته بندی ها" }, QueryBase(mapOf(
                        "slug" to "dubbed_series", "post_type" to "series", "meta_key" to listOf("dubbed"), "meta_value" to listOf("on"), "compare" to "eq"
                    )), "newest")
                    else -> QuerySeed(
                        name.ifBlank { "دسته بندی ها" },
                        QueryBase(if (slug.isNotBlank()) mapOf("slug" to slug) else emptyMap()),
                        "newest"
                    )
                }
            }
            "genre" -> QuerySeed(name.ifBlank { "ژانر فیلم ها" }, QueryBase(mapOf(
                "post_type" to "post", "meta_key" to listOf("genre"), "meta_value" to listOf(name), "compare" to "like"
            )), "newest")
            "genreseries" -> QuerySeed(name.ifBlank { "ژانر سریال ها" }, QueryBase(mapOf(
                "post_type" to "series", "meta_key" to listOf("genre"), "meta_value" to listOf(name), "compare" to "like"
            )), "newest")
            "country" -> QuerySeed(name.ifBlank { "کشورها" }, QueryBase(mapOf(
                "post_type" to "any", "meta_key" to listOf("country"), "meta_value" to listOf(name), "compare" to "like"
            )), "newest")
            "language" -> QuerySeed(name.ifBlank { "زبان ها" }, QueryBase(mapOf(
                "post_type" to "any", "meta_key" to listOf("language"), "meta_value" to listOf(name), "compare" to "like"
            )), "newest")
            else -> null
        }
    }

    /**
     * Sorts category items by a fixed slug rank.
     */
    private fun orderCategoryItems(items: List<TaxTvItem>): List<TaxTvItem> {
        if (items.isEmpty()) return items
        val order = mapOf(
            "post" to 0,
            "series" to 1,
            "animations" to 2,
            "anime" to 3,
            "documents" to 4,
            "suggestions" to 5,
            "dubbed_movies" to 6,
            "dubbed_series" to 7,
            "indian_movies" to 8,
            "korean_series" to 9,
            "turkish_series" to 10
        )
        // Kotlin sorts null keys before non-null ones, and sortedBy is stable, so items whose slug
        // has no rank come first, in their original order, ahead of the ranked ones.
        return items.sortedBy { order[it.slug] }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Interrupts any running fetch and drops queued ones when the view leaves the window.
        executor.shutdownNow()
    }

    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        v.toFloat(),
        resources.displayMetrics
    ).toInt()

    /**
     * Builds a background with 14dp rounded corners and a 1dp stroke; a new drawable is created on
     * each call.
     */
    private fun roundedBg(fill: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(14).toFloat()
        setStroke(dp(1), stroke)
    }
}
