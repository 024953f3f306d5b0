/*
 * Builds a right-to-left, six-column poster grid of the signed-in user's watchlist, fetched page
 * by page on one background thread, with every result applied on the main thread. The init block
 * reads the session, lays out the header, grid and overlays, then either shows a login prompt or
 * starts loading the first page. Each finished load appends items, updates the paging flags and
 * drives one of three focus paths: first-cell focus on a fresh screen, restoring a saved Bundle
 * (fetching pages until the saved page is reached), or restoreLastFocus when the view is shown
 * again. captureState and pushState record the focus and scroll position that these restores later
 * look up.
 */
package com.daldeno.nativescreen.watchlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.daldeno.AppState
import com.daldeno.SessionStore
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeImageLoader
import com.daldeno.nativescreen.NativeScreenState
import com.daldeno.nativescreen.NativeScreenStateStore
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.querygrid.QueryItem
import com.daldeno.nativescreen.querygrid.QueryResponseParser
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * The state Bundle, if given, uses the keys captureState writes. A negative menuGutterPx means
 * dp(72). When onOpenSingle is null, openSingle starts a VIEW intent itself instead of using the
 * callback.
 */
class WatchlistScreenView constructor(
    private val ctx: Context,
    private val apiBase: String,
    state: Bundle?,
    private var menuGutterPx: Int = -1,
    private val onOpenSingle: ((postId: Long) -> Unit)? = null,
    private val onRequireLogin: (() -> Unit)? = null
) : FrameLayout(ctx) {

    /**
     * Guards the click and focus callbacks against stale positions. After a reset, a bound view
     * can report an index whose slot now holds a different item, so the id stored at that index
     * must also match.
     */
    private fun isAdapterIndexCurrent(item: QueryItem, index: Int): Boolean {
        if (index < 0 || index >= items.size) return false
        return items.getOrNull(index)?.id == item.id
    }

    /**
     * Wall-clock time of the last preload batch, used to throttle maybePreloadAround to one batch
     * every 120 ms.
     */
    private var lastPreloadAt = 0L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs page requests one at a time. The view shuts it down in
     * onDetachedFromWindow, after which no further pages are requested through it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * This is the list handed to WatchlistAdapter. It is only changed on the main thread, and each
     * change is followed by a matching notify call.
     */
    private val items = ArrayList<QueryItem>()
    /**
     * Set to false once a page returns fewer than 36 items, which stops both scroll paging and
     * restore paging.
     */
    private var hasMore: Boolean = true
    /**
     * True from the start of loadPage until its result or error is posted back. While true, any
     * further loadPage call returns immediately.
     */
    private var loading: Boolean = false
    /**
     * The last page whose result was applied. A failed load leaves it unchanged.
     */
    private var currentPage: Int = 1

    /**
     * Saved grid position. Any missing key falls back to a default: index 0, id -1 (meaning no
     * id), first row 0, offset 0, page 1.
     */
    private data class GridRestoreState(val focusedIndex: Int, val focusedId: Long, val firstVisible: Int, val firstOffset: Int, val page: Int) {
        companion object {
            fun fromBundle(b: Bundle?): GridRestoreState? {
                if (b == null) return null
                return GridRestoreState(
                    focusedIndex = b.getInt("focusedIndex", 0),
                    focusedId = b.getLong("focusedId", -1L),
                    firstVisible = b.getInt("firstVisible", 0),
                    firstOffset = b.getInt("firstOffset", 0),
                    page = b.getInt("page", 1),
                )
            }
        }
    }

    /**
     * Last cell the user focused or clicked. captureState saves this, and restoreLastFocus falls
     * back to it.
     */
    private var lastFocusedId: Long = -1L
    private var lastFocusedIndex: Int = 0
    /**
     * While pendingRestoreId is above 0, the onFocus handler ignores every cell except that id.
     * This stops transient focus on other cells during a restore from overwriting the target.
     */
    private var pendingRestoreId: Long = -1L
    private var pendingRestoreIndex: Int = -1
    /**
     * Consumed by maybeApplyRestore, which sets it to null and sets restoreApplied, so the saved
     * position is applied at most once.
     */
    private var restoreState: GridRestoreState? = null
    private var restoreApplied: Boolean = false

    private lateinit var headerWrap: LinearLayout
    private lateinit var gridRv: FocusLockRecyclerView
    private lateinit var gridAdapter: WatchlistAdapter
    private lateinit var loadingView: View
    private lateinit var loadingMoreBox: LinearLayout
    private lateinit var loadingMoreOverlay: FrameLayout
    private lateinit var stateOverlay: LinearLayout
    private lateinit var stateText: TextView
    private lateinit var stateButton: TextView

    /**
     * A value of 0 means no user is signed in. loadPage then does nothing and the login prompt is
     * shown instead.
     */
    private var sessionUserId: Long = 0L
    private var sessionToken: String? = null

    init {
        setBackgroundColor(Color.BLACK)

        // The saved focus seeds both the last and the pending fields. Focus events therefore stay
        // ignored until the saved id is actually focused.
        restoreState = GridRestoreState.fromBundle(state)
        restoreState?.let {
            lastFocusedIndex = it.focusedIndex
            lastFocusedId = it.focusedId
            pendingRestoreIndex = it.focusedIndex
            pendingRestoreId = it.focusedId
        }

        // Session
        val s = AppState.session ?: SessionStore.load(ctx).also { loaded -> AppState.session = loaded }
        // A null session leaves the user id at 0 and the token null. The loaded session is also
        // cached in AppState, so later screens skip SessionStore.
        sessionUserId = s?.userId ?: 0L
        sessionToken = s?.sessionToken

        // Root
        val root = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            // Right-to-left layout makes the grid fill its columns starting from the right edge.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            clipChildren = false
            clipToPadding = false
        }
        addView(root)

        // Resolved here because the usable width below subtracts the gutter.
        if (menuGutterPx < 0) menuGutterPx = dp(72)

        // Header
        val title = TextView(ctx).apply {
            text = "نشان شده ها"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = NativeFonts.bold(ctx) ?: typeface
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            gravity = Gravity.RIGHT
            textDirection = View.TEXT_DIRECTION_RTL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

        headerWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP
            }
            val pad = dp(12)
            setPaddingRelative(pad, dp(18), pad, dp(6))
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(Color.BLACK)
            clipChildren = false
            clipToPadding = false
            elevation = dp(10).toFloat()
        }
        headerWrap.addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END
            bottomMargin = dp(5)
        })
        root.addView(headerWrap)

        // Layout constants
        val sw = resources.displayMetrics.widthPixels
        val pad = dp(12)
        val colGap = dp(12)
        val rowGap = dp(14)
        val metaH = dp(36)

        // Width left for the six columns after the menu gutter and both side paddings, clamped at
        // 0 on very narrow screens.
        val usable = max(0, sw - menuGutterPx - pad - pad)
        // Example at density 1.5 on a 1280 px screen: gutter 108, pad 18, so usable is 1280-108-36
        // = 1136. colGap is 18, so colW is (1136-90)/6 = 174, above the dp(100) floor of 150.
        val colW = max(dp(100), (usable - colGap * 5) / 6)

        val posterW = max(dp(90), colW)
        // The poster keeps a 2:3 ratio. In the example 174 gives 261, and adding metaH 54 makes
        // cellH 315.
        val posterH = (posterW * 1.5f).toInt()
        val cellH = posterH + metaH

        // Leftover pixels from the integer division are split between both sides. In the example,
        // 1136 - (1044 + 90) = 2, giving startPad 1 and endPad 1. When colW is held at the dp(100)
        // floor, remaining is 0 and the columns may exceed usable.
        val remaining = max(0, usable - (colW * 6 + colGap * 5))
        val startPad = remaining / 2
        val endPad = remaining - startPad

        // These are start and end padding, so under RTL startInset lands on the right
        // edge.
        val startInset = pad + startPad
        val endInset = pad + endPad

        // Replaces the padding set at creation with the grid's own insets, so the title lines up
        // with the outer edge of the first column.
        headerWrap.setPaddingRelative(startInset, dp(18), endInset, dp(6))

        // Adapter
        gridAdapter = WatchlistAdapter(
            items = items,
            imageLoader = NativeImageLoader.get(ctx),
            onClick = { item, position ->
                if (!isAdapterIndexCurrent(item, position)) return@WatchlistAdapter
                lastFocusedIndex = position
                lastFocusedId = item.id
                pendingRestoreId = item.id
                pendingRestoreIndex = position
                pushState()
                openSingle(item.id)
            },
            onFocus = { item, position ->
                if (!isAdapterIndexCurrent(item, position)) return@WatchlistAdapter
                if (pendingRestoreId > 0L && item.id != pendingRestoreId) return@WatchlistAdapter
                // The restore has reached its cell, so later focus moves are tracked again.
                pendingRestoreId = -1L
                lastFocusedIndex = position
                lastFocusedId = item.id
                maybePreloadAround(position)
            }
        ).apply {
            // Every cell gets the computed size. Clicks record the cell as both last and pending
            // focus and push state before opening, so returning can refocus it. Focus events start
            // image preloading for the cells that follow.
            setItemSize(
                cellW = colW,
                cellH = cellH,
                posterW = posterW,
                posterH = posterH,
                metaH = metaH
            )
        }

        // Grid
        gridRv = FocusLockRecyclerView(ctx).apply {
            id = View.generateViewId()
            // Framework view-state saving is turned off, so the only position restore is the one
            // driven by captureState and restoreState.
            setSaveEnabled(false)
            setSaveFromParentEnabled(false)
            // Six spans, matching the six columns the widths were computed for.
            layoutManager = GridLayoutManager(ctx, 6)
            adapter = gridAdapter

            setHasFixedSize(true)
            itemAnimator = null
            setItemViewCacheSize(24)
            // The recycled pool for view type 0 holds 36 views, the same number as one page.
            recycledViewPool.setMaxRecycledViews(0, 36)

            preserveFocusAfterLayout = false
            // On a fresh screen, cells cannot take focus until maybeInitialFocus runs after the
            // first page. With a saved state they stay focusable so maybeApplyRestore can focus
            // the saved cell.
            descendantFocusability =
                if (restoreState == null) ViewGroup.FOCUS_BLOCK_DESCENDANTS
                else ViewGroup.FOCUS_AFTER_DESCENDANTS
            isFocusable = restoreState != null
            layoutDirection = View.LAYOUT_DIRECTION_RTL

            clipChildren = false
            clipToPadding = false
            setPaddingRelative(startInset, dp(12), endInset, dp(84))
            // Each cell gets half a gap on every side. Neighbours are therefore a full gap apart,
            // and the outer edges get half a gap inside the padding.
            addItemDecoration(GridSpacingDecoration(colGap, rowGap))

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    val lm = rv.layoutManager as? GridLayoutManager ?: return
                    val total = lm.itemCount
                    val lastVisible = lm.findLastVisibleItemPosition()
                    // Requests the next page once the last visible item is within 12 items (two
                    // rows) of the end. With 36 items loaded, this happens when item 24 becomes
                    // visible.
                    if (total > 0 && lastVisible >= total - 12) {
                        maybeLoadNext()
                    }
                }
            })
        }

        root.addView(gridRv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The grid fills the whole root, so the header must stay on top while rows scroll beneath
        // it.
        headerWrap.bringToFront()

        // The header's height is only known after layout, so the grid's top padding is set then.
        // It becomes the header height plus dp(8), keeping the first row clear of the title.
        headerWrap.post {
            val desiredTop = headerWrap.height + dp(8)
            if (gridRv.paddingTop != desiredTop) {
                gridRv.setPaddingRelative(startInset, desiredTop, endInset, dp(84))
            }
        }

        val loaderWidth = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val loaderHeight = NativeBrandLoader.largeLoaderHeightPx(ctx)

        loadingView = NativeBrandLoader.create(
            context = ctx,
            widthPx = loaderWidth,
            heightPx = loaderHeight
        ).apply { visibility = View.GONE }.also {
            // The loader is added to this view, not to root, so it centres over the whole screen.
            // It is toggled by loadPage for reset loads only.
            addView(it, LayoutParams(loaderWidth, loaderHeight).apply { gravity = Gravity.CENTER })
        }

        loadingMoreBox = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                setColor(0xD9000000.toInt())
                cornerRadius = dp(14).toFloat()
                setStroke(dp(1), 0x26FFFFFF)
            }
        }
        loadingMoreBox.addView(ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt())
        }, LinearLayout.LayoutParams(dp(22), dp(22)))
        loadingMoreBox.addView(TextView(ctx).apply {
            text = "در حال بارگیری بیشتر..."
            setTextColor(0xCCFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
        loadingMoreOverlay = FrameLayout(ctx).apply {
            visibility = View.GONE
            // Neither clickable nor focusable, so while the "loading more" box is visible, touches
            // and D-pad focus still reach the grid.
            isClickable = false
            isFocusable = false
            addView(loadingMoreBox, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(18)
            })
        }
        addView(loadingMoreOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        stateOverlay = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        stateText = TextView(ctx).apply {
            setTextColor(0xE6FFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }

        stateButton = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = GradientDrawable().apply {
                setColor(0x1AFFFFFF)
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), 0x55FFFFFF)
            }
        }

        stateOverlay.addView(stateText)
        stateOverlay.addView(stateButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        addView(stateOverlay)

        // With no user id, the button calls onRequireLogin. Nothing loads until this view is
        // created again, because sessionUserId is only read in init.
        if (sessionUserId <= 0L) {
            showState("برای مشاهده علاقه‌مندی‌ها، ابتدا وارد حساب شوید.", "ورود به حساب") { onRequireLogin?.invoke() }
        } else {
            resetAndLoad()
        }
    }

    /**
     * The message passes through UserVisibleError.sanitize with a fallback text. A null or blank
     * buttonText hides the button and drops its listener. Otherwise the button takes focus once it
     * is laid out. Grid focus is blocked so the D-pad cannot reach cells hidden behind the
     * overlay.
     */
    private fun showState(message: String, buttonText: String?, onClick: (() -> Unit)?) {
        stateText.text = UserVisibleError.sanitize(message, "خطا در دریافت اطلاعات")
        if (buttonText.isNullOrBlank()) {
            stateButton.visibility = View.GONE
            stateButton.setOnClickListener(null)
        } else {
            stateButton.visibility = View.VISIBLE
            stateButton.text = buttonText
            stateButton.setOnClickListener { onClick?.invoke() }
            stateButton.post { stateButton.requestFocus() }
        }
        stateOverlay.visibility = View.VISIBLE
        gridRv.isFocusable = false
        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Undoes only the focus blocking from showState. The button's text and listener are left as
     * they are.
     */
    private fun hideState() {
        stateOverlay.visibility = View.GONE
        gridRv.isFocusable = true
        gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Clears the grid right away, so a retry shows an empty grid under the full-screen loader.
     * loadPage with reset clears again when its result arrives.
     */
    private fun resetAndLoad() {
        gridAdapter.clearEntranceAnimationState()
        if (items.isNotEmpty()) {
            val oldSize = items.size
            items.clear()
            gridAdapter.notifyItemRangeRemoved(0, oldSize)
        } else {
            items.clear()
        }
        currentPage = 1
        hasMore = true
        loadPage(1, reset = true)
    }

    /**
     * Called from the scroll listener, possibly many times per scroll. The loading and hasMore
     * checks keep this to one request in flight.
     */
    private fun maybeLoadNext() {
        if (loading || !hasMore) return
        loadPage(currentPage + 1, reset = false)
    }

    /**
     * A reset load hides the header and shows the central loader. A paging load shows only the
     * bottom overlay, so the current rows stay visible.
     */
    private fun loadPage(pageToLoad: Int, reset: Boolean) {
        if (loading) return
        if (sessionUserId <= 0L) return

        loading = true
        if (reset) {
            headerWrap.visibility = View.INVISIBLE
            loadingView.visibility = View.VISIBLE
            loadingMoreOverlay.visibility = View.GONE
        } else {
            loadingMoreOverlay.visibility = View.VISIBLE
        }

        executor.execute {
            try {
                // per_page must stay equal to the 36 used for hasMore below, or paging would stop
                // early or ask for empty pages.
                val params = mapOf(
                    "userID" to sessionUserId.toString(),
                    "page" to pageToLoad.toString(),
                    "per_page" to "36",
                )

                val headers = LinkedHashMap<String, String>()
                val token = sessionToken
                // Session headers are sent only when a token exists. The user id is always sent as
                // a query parameter.
                if (!token.isNullOrBlank()) {
                    headers["x-fk-user-id"] = sessionUserId.toString()
                    headers["x-fk-session"] = token
                }

                // Runs on the executor thread. Any exception from the request or the parser lands
                // in the catch block below.
                val json = FkApiClient.signedRequest(apiBase, "/watchlist", "GET", params, headers)
                val newItems = QueryResponseParser.parseItems(json)

                // Items, adapter and views are only touched on the main thread, so the whole
                // result is applied in one posted block.
                mainHandler.post {
                    // A reset replaces whatever is currently shown, including items appended after
                    // resetAndLoad cleared the list.
                    if (reset) {
                        gridAdapter.clearEntranceAnimationState()
                        val oldSize = items.size
                        items.clear()
                        if (oldSize > 0) gridAdapter.notifyItemRangeRemoved(0, oldSize)
                    }

                    val insertPos = items.size
                    items.addAll(newItems)
                    if (newItems.isNotEmpty()) gridAdapter.notifyItemRangeInserted(insertPos, newItems.size)
                    currentPage = pageToLoad
                    // A full page of 36 may mean more pages exist, while a shorter page ends
                    // paging. With exactly 72 items, page 3 comes back empty, which sets hasMore
                    // to false.
                    hasMore = newItems.size >= 36

                    loading = false
                    headerWrap.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE

                    // The empty-list message only appears after page 1. An empty later page just
                    // ends paging.
                    if (items.isEmpty() && pageToLoad == 1) {
                        showState("چیزی در علاقه‌مندی‌ها نیست.", "تلاش دوباره") { resetAndLoad() }
                    } else {
                        hideState()
                    }

                    // Initial focus runs only on a fresh screen. The restore steps run after every
                    // page: maybeApplyRestore waits for the saved page, and
                    // maybeLoadMoreForRestore fetches the next one until then.
                    if (restoreState == null && pageToLoad == 1) maybeInitialFocus()
                    maybeApplyRestore()
                    maybeLoadMoreForRestore()
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    loading = false
                    headerWrap.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    showState("خطا در دریافت اطلاعات", "تلاش دوباره") { resetAndLoad() }
                }
            }
        }
    }

    /**
     * Walks toward the saved page one request at a time. For a saved page 3, page 1's result
     * requests page 2, and page 2's result requests page 3.
     */
    private fun maybeLoadMoreForRestore() {
        val target = restoreState ?: return
        if (restoreApplied) return
        if (target.page <= currentPage) return
        if (loading || !hasMore) return
        loadPage(currentPage + 1, reset = false)
    }

    /**
     * Waits until the saved page is loaded or no pages remain. It then looks up the saved id and
     * falls back to the saved index, clamped to the list. A saved index of 50 with 40 items
     * becomes 39.
     */
    private fun maybeApplyRestore() {
        val target = restoreState ?: return
        if (restoreApplied) return
        if (items.isEmpty()) return
        if (currentPage < target.page && hasMore) return

        var idx = -1
        if (target.focusedId > 0L) {
            idx = items.indexOfFirst { it.id == target.focusedId }
        }
        if (idx < 0) idx = target.focusedIndex
        idx = idx.coerceIn(0, items.size - 1)
        if (items.size <= idx) return

        // Marked as applied before the posted steps run, so later page results skip this restore.
        restoreApplied = true
        restoreState = null

        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        // First restores the saved first row and offset. The next frame focuses the target cell.
        // If that cell is not bound yet, the grid scrolls to it and tries once more a frame later.
        gridRv.post {
            try {
                lm.scrollToPositionWithOffset(target.firstVisible, target.firstOffset)
            } catch (e: Throwable) {
                gridRv.scrollToPosition(idx)
            }

            gridRv.post {
                val vh = gridRv.findViewHolderForAdapterPosition(idx)
                if (vh != null) {
                    vh.itemView.requestFocus()
                } else {
                    gridRv.scrollToPosition(idx)
                    gridRv.post {
                        gridRv.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Pushes a "watchlist" entry onto NativeScreenStateStore, holding apiBase and the current
     * captureState Bundle.
     */
    private fun pushState() {
        val state = captureState()
        NativeScreenStateStore.push(
            NativeScreenState(
                type = "watchlist",
                args = Bundle().apply { putString("apiBase", apiBase) },
                localState = state,
            )
        )
    }

    /**
     * Filled in by captureState. lastLayoutState is what restoreLastFocus hands back to the layout
     * manager.
     */
    private var lastFirstVisible: Int = 0
    private var lastFirstOffset: Int = 0
    private var lastLayoutState: Parcelable? = null

    /**
     * The offset is the first visible child's top minus the grid's top padding, so it is negative
     * when the row is partly scrolled off. A child top of 70 with padding 100 gives -30. With
     * nothing visible, the position -1 becomes 0 and the offset 0.
     */
    fun captureState(): Bundle {
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return Bundle()
        val first = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        val firstView = lm.findViewByPosition(first)
        val offset = if (firstView != null) firstView.top - gridRv.paddingTop else 0
        lastFirstVisible = first
        lastFirstOffset = offset
        lastLayoutState = lm.onSaveInstanceState()
        return Bundle().apply {
            putInt("focusedIndex", lastFocusedIndex)
            putLong("focusedId", lastFocusedId)
            putInt("firstVisible", first)
            putInt("firstOffset", offset)
            putInt("page", currentPage)
        }
    }

    /**
     * A supplied callback takes priority. Otherwise a VIEW intent for the item is limited to this
     * app's package and started, and the current activity is finished on the next main-loop pass
     * if it is still alive.
     */
    private fun openSingle(postId: Long) {
        if (onOpenSingle != null) {
            onOpenSingle.invoke(postId)
            return
        }
        val activity = ctx as? Activity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("filmkio://content/$postId"))
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setPackage(ctx.packageName)
        ctx.startActivity(intent)
        if (activity != null) {
            mainHandler.post {
                if (!activity.isFinishing && !activity.isDestroyed) activity.finish()
            }
        }
    }

    /**
     * Warms the image loader with the 12 posters after the focused cell. At position 30 of 36
     * items, this queues 31 through 35. Calls within 120 ms of the last batch are skipped.
     */
    private fun maybePreloadAround(pos: Int) {
        if (pos < 0 || pos >= items.size) return
        if (items.isEmpty()) return

        val now = System.currentTimeMillis()
        if (now - lastPreloadAt < 120L) return
        lastPreloadAt = now

        val last = items.lastIndex
        val start = min(last, max(0, pos + 1))
        val end = min(last, max(0, pos + 12))
        if (start > end) return

        val loader = NativeImageLoader.get(ctx)
        for (i in start..end) {
            items[i].poster?.let { url ->
                val req = ImageRequest.Builder(ctx)
                    .data(url)
                    .size(gridAdapter.posterWidthPx, gridAdapter.posterHeightPx)
                    .allowHardware(false)
                    .build()
                loader.enqueue(req)
            }
        }
    }

    /**
     * Adds the same offsets around every cell, whatever its column or row.
     */
    private class GridSpacingDecoration(
        private val colGap: Int,
        private val rowGap: Int,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            val half = colGap / 2
            outRect.left = half
            outRect.right = half
            outRect.top = rowGap / 2
            outRect.bottom = rowGap / 2
        }
    }

    /**
     * Makes first-cell focus happen at most once for this view, even when later pages call back
     * into page-1 handling after a retry.
     */
    private var initialFocusDone = false

    /**
     * Kept from focusWhenAttached so that a newer attempt or a detach can cancel the pending
     * listener and timeout.
     */
    private var restoreAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
    private var restoreTimeout: Runnable? = null

    /**
     * Posted so page 1's views are laid out first. Grid focus is enabled even when cell 0 has no
     * view holder yet.
     */
    private fun maybeInitialFocus() {
        if (initialFocusDone) return
        initialFocusDone = true
        gridRv.post {
            val vh = gridRv.findViewHolderForAdapterPosition(0)
            if (vh != null) {
                vh.itemView.requestFocus()
            }
            gridRv.isFocusable = true
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /**
     * Removes the pending restore listener and timeout and stops the executor, which interrupts
     * any request still running.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null
        executor.shutdownNow()
    }

    /**
     * Picks the pending id, else the last id, and looks up its current position. If the id is
     * gone, it falls back to the pending index, else the last index, clamped to the list. The grid
     * itself takes focus with cell focus blocked, the saved layout is restored next frame, and
     * focusWhenAttached runs the frame after that.
     */
    fun restoreLastFocus() {
        if (items.isEmpty()) return

        gridRv.stopScroll()

        val id = when {
            pendingRestoreId > 0L -> pendingRestoreId
            lastFocusedId > 0L -> lastFocusedId
            else -> -1L
        }

        if (id > 0L) {
            pendingRestoreId = id
        }

        var targetPos = -1
        if (id > 0L) {
            targetPos = items.indexOfFirst { it.id == id }
        }

        if (targetPos < 0) {
            targetPos = when {
                pendingRestoreIndex >= 0 -> pendingRestoreIndex
                else -> lastFocusedIndex
            }
        }

        targetPos = targetPos.coerceIn(0, items.size - 1)

        val lm = gridRv.layoutManager as? GridLayoutManager ?: return

        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        gridRv.isFocusable = true
        gridRv.isFocusableInTouchMode = true
        // While set, focusing a cell does not scroll the grid, so the restored scroll position
        // holds until doFocus or the timeout clears this flag.
        gridRv.suppressFocusScroll = true
        gridRv.clearFocus()
        gridRv.requestFocus()
        gridRv.post {
            // Only captureState sets lastLayoutState. When it is null, the current scroll position
            // is kept.
            lastLayoutState?.let { lm.onRestoreInstanceState(it) }
            gridRv.post { focusWhenAttached(targetPos) }
        }
    }

    /**
     * Cancels any earlier attempt, then focuses the cell right away if it is bound. Otherwise it
     * waits for the cell to attach, scrolling it into view first when it lies outside the visible
     * range. After 900 ms it gives up and re-enables normal focus.
     */
    private fun focusWhenAttached(pos: Int) {
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null

        // Descendants are unblocked first, because a cell cannot take focus while restoreLastFocus
        // has them blocked.
        fun doFocus(view: View) {
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            view.requestFocus()
            pendingRestoreId = -1L
            pendingRestoreIndex = -1
            gridRv.suppressFocusScroll = false
        }

        gridRv.findViewHolderForAdapterPosition(pos)?.let { vh ->
            doFocus(vh.itemView)
            return
        }

        val listener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                if (gridRv.getChildAdapterPosition(view) == pos) {
                    gridRv.removeOnChildAttachStateChangeListener(this)
                    restoreAttachListener = null
                    // Posted so the attached view finishes layout before it is given focus.
                    gridRv.post { doFocus(view) }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        }

        restoreAttachListener = listener
        gridRv.addOnChildAttachStateChangeListener(listener)

        val lm = gridRv.layoutManager as? GridLayoutManager
        if (lm != null) {
            val first = lm.findFirstVisibleItemPosition()
            val last = lm.findLastVisibleItemPosition()
            if (first == RecyclerView.NO_POSITION || pos < first || pos > last) {
                // Places the target row dp(12) below the top of the grid's content area.
                lm.scrollToPositionWithOffset(pos, dp(12))
            }
        }

        // On giving up, the pending restore is cleared so onFocus tracks focus normally again, and
        // focus scrolling is re-enabled.
        val timeout = Runnable {
            restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
            restoreAttachListener = null
            pendingRestoreId = -1L
            pendingRestoreIndex = -1
            gridRv.suppressFocusScroll = false
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        restoreTimeout = timeout
        mainHandler.postDelayed(timeout, 900L)
    }

    /**
     * The result is truncated toward zero. dp(12) at density 1.5 gives 18, and at density 1.33 it
     * gives 15.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        v.toFloat(),
        ctx.resources.displayMetrics,
    ).toInt()

    /**
     * While suppressFocusScroll is set, the grid refuses child requests to be scrolled on screen,
     * so giving a cell focus leaves the scroll position unchanged.
     */
    private class FocusLockRecyclerView(ctx: Context) : RecyclerView(ctx) {
        var suppressFocusScroll: Boolean = false

        override fun requestChildRectangleOnScreen(
            child: View,
            rect: Rect,
            immediate: Boolean,
        ): Boolean {
            if (suppressFocusScroll) return false
            return super.requestChildRectangleOnScreen(child, rect, immediate)
        }
    }
}
