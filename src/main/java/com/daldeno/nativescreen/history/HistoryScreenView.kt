/*
 * Builds a right-to-left, four-column grid of the signed-in user's watch history. Pages come from
 * "/onlinelist" on a single background thread and are merged into the shared items list on the
 * main thread. Tapping a card opens a dialog that either hands the item to the player or opening
 * callbacks, or posts a removal to "/removeFromOnline" and drops the card. Focus and scroll are
 * tracked through adapter callbacks and written into a bundle by captureState. When constructed
 * with a bundle holding those keys, the view loads pages until the saved page is reached, then
 * scrolls to and focuses the saved card; overlays for loading, empty, error and login states also
 * block or release grid focus.
 */
package com.daldeno.nativescreen.history

import android.app.Activity
import android.app.Dialog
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
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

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

import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject
import org.json.JSONTokener

/**
 * menuGutterPx below zero falls back to 72dp, and it only narrows the width used to size cards.
 * Each callback is optional: without onOpenSingle or onOpenPlayer the view starts its own VIEW
 * intent, and without onRequireLogin the login button does nothing.
 */
class HistoryScreenView(
    private val ctx: Context,
    private val apiBase: String,
    state: Bundle?,
    menuGutterPx: Int = -1,
    private val onOpenSingle: ((Long) -> Unit)? = null,
    private val onOpenPlayer: ((postId: Long, kind: String, title: String, season: Int, episode: Int) -> Unit)? = null,
    private val onRequireLogin: (() -> Unit)? = null
) : FrameLayout(ctx) {
    /**
     * Posts network results and deferred focus work back to the UI thread, and holds the restore
     * timeout so it can be cancelled.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker runs every page load and removal, so requests run one after another; it is shut
     * down on detach.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Backing list shared with the adapter; it is only changed on the main thread, each change
     * followed by the matching notify call.
     */
    private val items = ArrayList<HistoryItem>()
    /**
     * Last page merged into items; the next load asks for currentPage + 1.
     */
    private var currentPage = 1
    /**
     * Cleared when a page returns fewer than 20 items, which stops both scroll-triggered and
     * restore-driven loads.
     */
    private var hasMore = true
    /**
     * Guards against overlapping requests; set before the worker starts and cleared in both the
     * success and failure posts.
     */
    private var loading = false
    /**
     * Id of the card a restore is waiting for, or -1 when none. While above zero, onFocus ignores
     * focus landing on other cards, so in-between focus does not overwrite the saved position.
     */
    private var pendingRestoreId: Long = -1L

    /**
     * Position and id of the card that last held focus; restoreLastFocus prefers the id and falls
     * back to the index.
     */
    private var lastFocusedIndex: Int = 0
    private var lastFocusedId: Long = -1L
    /**
     * Scroll snapshot written by captureState; lastLayoutState is reapplied to the layout manager
     * in restoreLastFocus.
     */
    private var lastFirstVisible: Int = 0
    private var lastFirstOffset: Int = 0
    private var lastLayoutState: Parcelable? = null
    /**
     * Time of the last poster preload, used to throttle preloads to one per 120 ms.
     */
    private var lastPreloadAt: Long = 0L

    private lateinit var headerWrap: LinearLayout
    private lateinit var gridRv: FocusLockRecyclerView
    private lateinit var gridAdapter: HistoryAdapter
    /**
     * The action dialog currently shown, if any, so a new dialog or detach can dismiss it first.
     */
    private var actionDialog: Dialog? = null

    private lateinit var loadingView: View
    private lateinit var loadingMoreOverlay: FrameLayout
    private lateinit var loadingMoreBox: LinearLayout

    private lateinit var stateOverlay: LinearLayout
    private lateinit var stateText: TextView
    private lateinit var stateButton: TextView

    /**
     * Makes sure the first card is auto-focused only once, after the first page.
     */
    private var initialFocusDone = false
    /**
     * Set by the dialog buttons so the dismiss listener does not pull focus back to the grid while
     * the player opens or the removal runs.
     */
    private var skipDialogRestore = false

    /**
     * Parsed incoming bundle; it stays non-null until maybeApplyRestore runs, and its presence
     * also skips the initial first-card focus.
     */
    private var restoreState: GridRestoreState? = null
    /**
     * Index fallback used when pendingRestoreId no longer matches any item; -1 means unset.
     */
    private var pendingRestoreIndex: Int = -1
    private var restoreApplied = false
    /**
     * Attach listener and timeout from the latest focusWhenAttached call, kept so a new call or
     * detach can remove them.
     */
    private var restoreAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
    private var restoreTimeout: Runnable? = null

    /**
     * Session captured once at construction and used by every page load, while removal reads the
     * session again.
     */
    private var sessionUserId: Long = 0L
    private var sessionToken: String? = null

    init {
        // Seeds both the tracked and the pending focus from the saved bundle, so a restore can
        // target the saved card by id before any focus event arrives.
        restoreState = GridRestoreState.fromBundle(state)
        restoreState?.let {
            lastFocusedIndex = it.focusedIndex
            lastFocusedId = it.focusedId
            pendingRestoreIndex = it.focusedIndex
            pendingRestoreId = it.focusedId
        }
        setBackgroundColor(Color.BLACK)

        // Uses the in-memory session and only falls back to the stored one, caching it into
        // AppState for later reads.
        val session = AppState.session ?: SessionStore.load(ctx).also {
            AppState.session = it
        }
        sessionUserId = session?.userId ?: 0L
        sessionToken = session?.sessionToken

        val rootFrame = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // RTL makes the grid fill from the right; clipping is off so children may draw outside
            // their bounds.
            layoutDirection = LAYOUT_DIRECTION_RTL
            clipChildren = false
            clipToPadding = false
        }
        addView(rootFrame)

        // A negative gutter means the caller gave none, so 72dp is used.
        val actualMenuGutterPx = if (menuGutterPx >= 0) menuGutterPx else dp(72)

        val headerPaddingPx = dp(12)
        headerWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.TOP }
            setPaddingRelative(headerPaddingPx, dp(18), headerPaddingPx, dp(6))
            layoutDirection = LAYOUT_DIRECTION_RTL
            setBackgroundColor(Color.BLACK)
            clipChildren = false
            clipToPadding = false
            // Elevation, together with bringToFront below, keeps the header drawn above the grid,
            // which scrolls underneath it.
            elevation = dp(10).toFloat()
        }
        rootFrame.addView(headerWrap)

        val title = TextView(ctx).apply {
            text = "لیست تماشا"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = NativeFonts.bold(ctx) ?: typeface
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.END
                bottomMargin = dp(5)
            }
            gravity = Gravity.RIGHT
            textDirection = View.TEXT_DIRECTION_RTL
            layoutDirection = LAYOUT_DIRECTION_RTL
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }
        headerWrap.addView(title)

        val rawWidth = resources.displayMetrics.widthPixels
        // Width left for cards after the menu gutter and both side paddings. Example at density 2
        // on a 1920 px wide screen: 1920 - 144 - 24 - 24 = 1728, cellWidth = (1728 - 3 × 36) / 4 =
        // 405, thumbHeight = 405 × 0.56 = 226.
        val rawGridWidth = max(0, rawWidth - actualMenuGutterPx - headerPaddingPx - headerPaddingPx)
        val rawColGap = dp(18)
        val rawRowGap = dp(22)
        val cols = 4
        // The 140 and 80 px floors only apply when the computed size is smaller, for example on a
        // very narrow screen.
        val cellWidth = max(140, (rawGridWidth - rawColGap * (cols - 1)) / cols)
        val thumbWidth = max(80, cellWidth)
        val thumbHeight = max(80, (thumbWidth * 0.56f).toInt())

        // Both callbacks first check that the item still sits at that position. A click records
        // the card as tracked and pending focus and pushes the screen state before the dialog
        // opens, so a later return lands on it. Focus is ignored while a restore awaits a
        // different card; otherwise it updates the tracked card and preloads the posters that
        // follow.
        gridAdapter = HistoryAdapter(
            items = items,
            imageLoader = NativeImageLoader.get(ctx),
            onClick = { item, position ->
                if (!isAdapterIndexCurrent(item, position)) return@HistoryAdapter
                lastFocusedIndex = position
                lastFocusedId = item.id
                pendingRestoreId = item.id
                pendingRestoreIndex = position
                pushState()
                showHistoryActions(item)
            },
            onFocus = { item, position ->
                if (!isAdapterIndexCurrent(item, position)) return@HistoryAdapter
                if (pendingRestoreId > 0L && item.id != pendingRestoreId) return@HistoryAdapter
                // The restore has reached its card, so later focus moves are tracked again.
                pendingRestoreId = -1L
                lastFocusedIndex = position
                lastFocusedId = item.id
                maybePreloadAround(position)
            }
        ).apply { setItemSize(cellWidth, thumbHeight, thumbWidth, thumbHeight) }

        // The grid's own state saving is off because position is carried through captureState and
        // GridRestoreState instead. Item animations are off, and preserveFocusAfterLayout is
        // false, so RecyclerView does not restore focus after layout by itself.
        gridRv = FocusLockRecyclerView(ctx).apply {
            id = View.generateViewId()
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            layoutManager = GridLayoutManager(ctx, cols, RecyclerView.VERTICAL, false)
            adapter = gridAdapter
            setHasFixedSize(true)
            itemAnimator = null
            setItemViewCacheSize(16)
            // Keeps up to 24 spare views of view type 0 for reuse.
            recycledViewPool.setMaxRecycledViews(0, 24)
            preserveFocusAfterLayout = false
            // Without a saved state, cards cannot take focus until maybeInitialFocus runs after
            // the first page. With a saved state, focus is open so the restore can reach the saved
            // card.
            descendantFocusability = if (restoreState == null) {
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            } else {
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
            isFocusable = restoreState != null
            layoutDirection = LAYOUT_DIRECTION_RTL
            clipChildren = false
            clipToPadding = false
            setPaddingRelative(headerPaddingPx, dp(12), headerPaddingPx, dp(84))
            addItemDecoration(GridSpacingDecoration(rawColGap, rawRowGap))
            // Infinite scroll: once the last visible item is within 8 of the end, a next page is
            // requested. Example: with 20 items loaded, showing position 12 triggers page 2, and
            // maybeLoadNext drops repeat calls while that load runs.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                    val total = lm.itemCount
                    val lastVisible = lm.findLastVisibleItemPosition()
                    if (total <= 0) return
                    if (lastVisible >= total - 8) maybeLoadNext()
                }
            })
        }
        rootFrame.addView(gridRv, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        headerWrap.bringToFront()
        // After the first layout, moves the grid's top padding to the measured header height plus
        // 8dp, so the first row starts below the header instead of under it.
        headerWrap.post {
            val target = headerWrap.height + dp(8)
            if (gridRv.paddingTop != target) {
                gridRv.setPaddingRelative(headerPaddingPx, target, headerPaddingPx, dp(84))
            }
        }

        val largeLoaderWidthPx = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val largeLoaderHeightPx = NativeBrandLoader.largeLoaderHeightPx(ctx)
        // Full-screen loader for first or replacing loads, centered and hidden until loadPage
        // shows it.
        loadingView = NativeBrandLoader.create(ctx, largeLoaderWidthPx, largeLoaderHeightPx).apply { visibility = View.GONE }
        addView(loadingView, LayoutParams(largeLoaderWidthPx, largeLoaderHeightPx).apply { gravity = Gravity.CENTER })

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
        val moreProg = ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt())
        }
        val moreText = TextView(ctx).apply {
            text = "در حال بارگیری بیشتر..."
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        loadingMoreBox.addView(moreProg, LinearLayout.LayoutParams(dp(22), dp(22)))
        loadingMoreBox.addView(moreText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        // Bottom overlay shown while a further page loads; it is neither clickable nor focusable,
        // so D-pad focus stays in the grid.
        loadingMoreOverlay = FrameLayout(ctx).apply {
            visibility = View.GONE
            isClickable = false
            isFocusable = false
            addView(
                loadingMoreBox,
                LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    bottomMargin = dp(18)
                }
            )
        }
        addView(loadingMoreOverlay, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        stateText = TextView(ctx).apply {
            setTextColor(0xE6FFFFFF.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        stateButton = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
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
        // Message plus optional button that replaces the grid for empty, error and login-required
        // states.
        stateOverlay = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(stateText)
            addView(stateButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        }
        addView(stateOverlay)

        // Without a signed-in user no request is made; the login prompt is shown instead.
        if (sessionUserId <= 0L) {
            showState(
                message = "برای مشاهده لیست تماشا، ابتدا وارد حساب شوید.",
                buttonText = "ورود به حساب"
            ) { onRequireLogin?.invoke() }
        } else {
            resetAndLoad()
        }
    }

    /**
     * The message goes through UserVisibleError.sanitize with a generic fallback. A button is
     * shown, and focused on the next frame, only when buttonText is not blank; otherwise its old
     * listener is removed. The grid is made unfocusable so D-pad focus cannot move onto cards
     * behind the overlay.
     */
    private fun showState(message: String, buttonText: String?, onClick: (() -> Unit)?) {
        stateText.text = UserVisibleError.sanitize(message, "خطا در دریافت اطلاعات")
        if (!buttonText.isNullOrBlank()) {
            stateButton.visibility = View.VISIBLE
            stateButton.text = buttonText
            stateButton.setOnClickListener { onClick?.invoke() }
            stateButton.post { stateButton.requestFocus() }
        } else {
            stateButton.visibility = View.GONE
            stateButton.setOnClickListener(null)
        }
        stateOverlay.visibility = View.VISIBLE
        gridRv.isFocusable = false
        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Reverses showState's focus block so cards can take focus again.
     */
    private fun hideState() {
        stateOverlay.visibility = View.GONE
        gridRv.isFocusable = true
        gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Clears the list and notifies the removal before requesting page 1, so the grid empties at
     * once instead of showing old cards under the loader. loadPage's replace branch clears again
     * when results arrive.
     */
    private fun resetAndLoad() {
        gridAdapter.clearEntranceAnimationState()
        if (items.isNotEmpty()) {
            val oldCount = items.size
            items.clear()
            gridAdapter.notifyItemRangeRemoved(0, oldCount)
        } else {
            items.clear()
        }
        currentPage = 1
        hasMore = true
        loadPage(replace = true, page = 1)
    }

    /**
     * Called from the scroll listener; it does nothing while a request is in flight or after the
     * last short page.
     */
    private fun maybeLoadNext() {
        if (loading || !hasMore) return
        loadPage(replace = false, page = currentPage + 1)
    }

    /**
     * Fetches one page of 20 on the worker thread. replace is true only for page 1 from
     * resetAndLoad: it hides the header and shows the full loader, while appended pages show only
     * the bottom overlay. The loading flag set here is only cleared in the posted result, so a
     * second call before then returns immediately.
     */
    private fun loadPage(replace: Boolean, page: Int) {
        if (loading) return
        if (sessionUserId <= 0L) return
        loading = true
        if (replace) {
            headerWrap.visibility = View.INVISIBLE
            loadingView.visibility = View.VISIBLE
            loadingMoreOverlay.visibility = View.GONE
        } else {
            loadingMoreOverlay.visibility = View.VISIBLE
        }

        executor.execute {
            try {
                val q = mapOf(
                    "userID" to sessionUserId.toString(),
                    "page" to page.toString(),
                    "per_page" to "20"
                )
                // Session headers are added only when a token exists; without one the request
                // still goes out with the user id in the query.
                val headers = linkedMapOf<String, String>().apply {
                    sessionToken?.takeIf { it.isNotBlank() }?.let {
                        put("x-fk-user-id", sessionUserId.toString())
                        put("x-fk-session", it)
                    }
                }
                val res = FkApiClient.signedRequest(
                    apiBase = apiBase,
                    endpointPath = "/onlinelist",
                    method = "GET",
                    query = q,
                    headers = headers
                )
                // Parsing runs on the worker, so any exception it throws lands in the catch branch
                // like a network error.
                val parsed = HistoryResponseParser.parseItems(res)
                // All list and view changes happen in this post on the main thread.
                mainHandler.post {
                    if (replace) {
                        gridAdapter.clearEntranceAnimationState()
                        val oldCount = items.size
                        items.clear()
                        if (oldCount > 0) gridAdapter.notifyItemRangeRemoved(0, oldCount)
                    }
                    val start = items.size
                    items.addAll(parsed)
                    if (parsed.isNotEmpty()) {
                        gridAdapter.notifyItemRangeInserted(start, parsed.size)
                    }
                    currentPage = page
                    // A full page means there may be more: 20 items keeps paging, while 13 ends
                    // it.
                    hasMore = parsed.size >= 20
                    loading = false
                    headerWrap.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    // Only an empty first page shows the empty message; an empty later page just
                    // stops paging.
                    if (items.isEmpty() && page == 1) {
                        showState(
                            message = "هنوز چیزی تماشا نکرده‌اید",
                            buttonText = "تلاش دوباره"
                        ) { resetAndLoad() }
                    } else {
                        hideState()
                    }
                    // The restore steps run in order: apply the saved focus if enough pages are
                    // loaded, otherwise request the next page toward the saved one.
                    if (restoreState == null && page == 1) {
                        maybeInitialFocus()
                    }
                    maybeApplyRestore()
                    maybeLoadMoreForRestore()
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    // A 401 or 403 from the API, or a missing user, leads to the login prompt; any
                    // other failure offers a retry that reloads from page 1.
                    val isUnauthorized = e is FkApiClient.ApiException && (e.code == 401 || e.code == 403)
                    loading = false
                    headerWrap.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    if (!(sessionUserId <= 0L || isUnauthorized)) {
                        showState(
                            message = "خطا در دریافت اطلاعات",
                            buttonText = "تلاش دوباره"
                        ) { resetAndLoad() }
                    } else {
                        showState(
                            message = "برای مشاهده لیست تماشا، ابتدا وارد حساب شوید.",
                            buttonText = "ورود به حساب"
                        ) { onRequireLogin?.invoke() }
                    }
                }
            }
        }
    }

    /**
     * Keeps loading pages until currentPage reaches the page stored with the saved state, so the
     * saved card is in the list before maybeApplyRestore looks for it. Each loaded page calls this
     * again, forming a loop that stops once the restore is applied or no pages remain.
     */
    private fun maybeLoadMoreForRestore() {
        val restore = restoreState ?: return
        if (restoreApplied) return
        if (restore.page <= currentPage) return
        if (!loading && hasMore) {
            loadPage(replace = false, page = currentPage + 1)
            return
        }
    }

    /**
     * Applies the saved scroll and focus once. It waits until the saved page is loaded or paging
     * has ended, then finds the card by id, falling back to the saved index, and clamps the result
     * to the list. Example: a bundle with page 2 and focusedId 55 waits after page 1; if item 55
     * sits at position 27 once page 2 arrives, 27 is focused. The flag and the cleared state make
     * later pages skip this.
     */
    private fun maybeApplyRestore() {
        val restore = restoreState ?: return
        if (restoreApplied) return
        if (items.isEmpty()) return
        if (currentPage < restore.page && hasMore) return

        val resolvedIndex = restore.focusedId.takeIf { it > 0L }
            ?.let { id ->
                items.indexOfFirst { it.id == id }.takeIf { it >= 0 }
            }
            ?: restore.focusedIndex
        val index = resolvedIndex.coerceIn(0, items.size - 1)
        if (items.size <= index) return

        restoreApplied = true
        restoreState = null
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        // Scrolls first to the old first visible row and offset, then focuses the card on the next
        // frame. If that card is still not laid out, it scrolls to the card and tries once more on
        // the following frame.
        gridRv.post {
            try {
                lm.scrollToPositionWithOffset(restore.firstVisible, restore.firstOffset)
            } catch (_: Throwable) {
                gridRv.scrollToPosition(index)
            }
            gridRv.post {
                val holder = gridRv.findViewHolderForAdapterPosition(index)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    gridRv.scrollToPosition(index)
                    gridRv.post {
                        gridRv.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Pushes this screen, with its api base and its current scroll and focus snapshot, to
     * NativeScreenStateStore before the dialog may navigate away.
     */
    private fun pushState() {
        val localState = captureState()
        val state = Bundle().apply {
            putString("apiBase", apiBase)
        }
        NativeScreenStateStore.push(
            NativeScreenState(
                type = "history",
                args = state,
                localState = localState
            )
        )
    }

    /**
     * Records the first visible position and its top edge measured from the grid's top padding.
     * These are returned with the focus and page under the keys GridRestoreState.fromBundle reads,
     * and the layout manager state is cached for restoreLastFocus. With nothing laid out, position
     * 0 and offset 0 are stored.
     */
    fun captureState(): Bundle {
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return Bundle()
        val firstVisible = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        val offset = lm.findViewByPosition(firstVisible)?.let { it.top - gridRv.paddingTop } ?: 0
        lastFirstVisible = firstVisible
        lastFirstOffset = offset
        lastLayoutState = lm.onSaveInstanceState()

        return Bundle().apply {
            putInt("focusedIndex", lastFocusedIndex)
            putLong("focusedId", lastFocusedId)
            putInt("firstVisible", firstVisible)
            putInt("firstOffset", offset)
            putInt("page", currentPage)
        }
    }

    /**
     * With a callback, the caller handles navigation. Otherwise a view intent limited to this
     * app's package opens the item, and an Activity context is finished on the next loop turn if
     * it is still alive.
     */
    private fun openSingle(postId: Long) {
        onOpenSingle?.let {
            it(postId)
            return
        }
        val uri = Uri.parse("filmkio://content/$postId")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage(ctx.packageName)
        }
        ctx.startActivity(intent)
        val activity = ctx as? Activity ?: return
        mainHandler.post {
            if (!activity.isFinishing && !activity.isDestroyed) activity.finish()
        }
    }

    /**
     * Shows a modal with continue and remove actions. Without a live Activity no dialog can be
     * shown, so the item opens directly. Any earlier dialog is dismissed first so only one is
     * open.
     */
    private fun showHistoryActions(item: HistoryItem) {
        val activity = ctx as? Activity ?: run {
            openSingle(item.postId)
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            openSingle(item.postId)
            return
        }
        actionDialog?.dismiss()

        val dialog = Dialog(activity)
        val root = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(0x66000000)
        }
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(16), dp(18), dp(16))
            background = GradientDrawable().apply {
                setColor(0xF20B0D0F.toInt())
                cornerRadius = dp(14).toFloat()
                setStroke(dp(1), 0x33FFFFFF)
            }
        }
        val continueButton = actionButton("ادامه تماشا")
        val removeButton = actionButton("حذف از لیست تماشا")
        // Both buttons set skipDialogRestore before dismissing, so the dismiss listener leaves
        // focus alone while the player opens or the removal runs.
        continueButton.setOnClickListener {
            skipDialogRestore = true
            dialog.dismiss()
            openPlayerForItem(item)
        }
        removeButton.setOnClickListener {
            skipDialogRestore = true
            dialog.dismiss()
            removeFromHistory(item)
        }

        panel.addView(continueButton)
        panel.addView(removeButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        root.addView(
            panel,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        )

        dialog.setContentView(root)
        dialog.setCancelable(true)
        // Back is handled on key-up and consumed; other keys pass through to the dialog.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
                true
            } else {
                false
            }
        }
        // A cancel or back returns focus to the card that opened the dialog; a button press
        // instead clears the flag and the pending id.
        dialog.setOnDismissListener {
            actionDialog = null
            if (skipDialogRestore) {
                skipDialogRestore = false
                // No restore follows, so the card marked by the click is no longer awaited.
                pendingRestoreId = -1L
            } else {
                restoreLastFocus()
            }
        }
        dialog.show()
        // Focus goes to the continue button after the dialog is shown, so D-pad input starts
        // there.
        continueButton.post { continueButton.requestFocus() }
        actionDialog = dialog
    }

    private fun actionButton(text: String): TextView {
        return TextView(ctx).apply {
            this.text = text
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = actionButtonBg(false)
            setOnFocusChangeListener { v, hasFocus -> v.background = actionButtonBg(hasFocus) }
        }
    }

    /**
     * Focused buttons get a brighter fill and a colored stroke; the drawable is rebuilt on each
     * focus change.
     */
    private fun actionButtonBg(focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            setColor(if (focused) 0x33FFFFFF else 0x1AFFFFFF)
            cornerRadius = dp(12).toFloat()
            setStroke(dp(1), if (focused) 0xFFE6B10E.toInt() else 0x55FFFFFF)
        }
    }

    /**
     * Removes the card from the server list, then from the grid. Unlike page loads, it reads the
     * api base and session again from AppState and needs a non-blank token. The card is located by
     * id inside the post because the list may have changed while the request ran.
     */
    private fun removeFromHistory(item: HistoryItem) {
        val base = AppState.apiBase
        if (base.isNullOrBlank()) {
            showToast("آدرس سرور یافت نشد")
            return
        }
        val session = AppState.session ?: SessionStore.load(ctx).also {
            AppState.session = it
        }
        val userId = session?.userId ?: 0L
        val token = session?.sessionToken.orEmpty()
        if (userId <= 0L || token.isBlank()) {
            showToast("برای حذف باید وارد شوید")
            return
        }
        executor.execute {
            try {
                val headers = linkedMapOf(
                    "x-fk-user-id" to userId.toString(),
                    "x-fk-session" to token
                )
                val body = JSONObject()
                    .put("userID", userId)
                    .put("objectID", item.id)
                    .toString()
                val res = FkApiClient.signedRequest(
                    apiBase = base,
                    endpointPath = "/removeFromOnline",
                    method = "POST",
                    headers = headers,
                    body = body
                )
                val message = extractMessage(res).ifBlank { "با موفقیت حذف شد!" }
                mainHandler.post {
                    val index = items.indexOfFirst { it.id == item.id }
                    if (index >= 0) {
                        items.removeAt(index)
                        gridAdapter.notifyItemRemoved(index)
                        // Positions after the removed card shift down by one, so they are rebound.
                        // Example: removing index 2 of 6 rebinds indices 2 to 4.
                        if (index < items.size) {
                            gridAdapter.notifyItemRangeChanged(index, items.size - index)
                        }
                        if (items.isEmpty()) {
                            showState(
                                message = "هنوز چیزی تماشا نکرده‌اید",
                                buttonText = "تلاش دوباره"
                            ) { resetAndLoad() }
                        } else {
                            // Focus moves to the card that took the removed one's place, or to the
                            // new last card; removing index 4 of 5 focuses index 3.
                            val targetIndex = index.coerceAtMost(items.size - 1)
                            lastFocusedIndex = targetIndex
                            lastFocusedId = items[targetIndex].id
                            pendingRestoreId = lastFocusedId
                            pendingRestoreIndex = targetIndex
                            gridRv.post { focusWhenAttached(targetIndex) }
                        }
                    }
                    // The toast shows the server's message or the default success text, even when
                    // the card was no longer in the list.
                    showToast(message)
                }
            } catch (e: Throwable) {
                mainHandler.post { showToast(UserVisibleError.fromThrowable(e, "خطا در حذف")) }
            }
        }
    }

    /**
     * A non-blank item type is used as is; otherwise a season or part above zero marks the item a
     * series. The elvis only runs openSingle when onOpenPlayer is null, because invoke otherwise
     * returns Unit.
     */
    private fun openPlayerForItem(item: HistoryItem) {
        val kind = item.type?.takeIf { it.isNotBlank() }
            ?: if (item.season > 0 || item.part > 0) "series" else "post"
        onOpenPlayer?.invoke(item.postId, kind, item.title, item.season, item.part)
            ?: openSingle(item.postId)
    }

    /**
     * Reads "message" from the "data" object, else "result", else the top-level object. A
     * non-object body or a parse error gives an empty string, which the caller replaces with its
     * default.
     */
    private fun extractMessage(res: String): String {
        return try {
            val root = JSONTokener(res).nextValue()
            val obj = when (root) {
                is JSONObject -> root.optJSONObject("data") ?: root.optJSONObject("result") ?: root
                else -> null
            }
            obj?.optString("message").orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Blank messages are dropped; others are sanitized with a generic fallback.
     */
    private fun showToast(message: String) {
        if (message.isBlank()) return
        Toast.makeText(
            ctx,
            UserVisibleError.sanitize(message, "خطا در انجام عملیات"),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Warms the image cache for the next 8 cards after the focused one, at the adapter's poster
     * size, at most once every 120 ms. Example: focus at 10 with 15 items preloads 11 to 14.
     */
    private fun maybePreloadAround(index: Int) {
        if (index < 0 || index >= items.size || items.isEmpty()) return
        val now = System.currentTimeMillis()
        if (now - lastPreloadAt < 120L) return
        lastPreloadAt = now
        val last = items.lastIndex
        val from = min(last, max(0, index + 1))
        val to = min(last, max(0, index + 8))
        if (from > to) return
        val loader = NativeImageLoader.get(ctx)
        for (i in from..to) {
            val poster = items.getOrNull(i)?.thumb ?: continue
            loader.enqueue(
                ImageRequest.Builder(ctx)
                    .data(poster)
                    .size(gridAdapter.posterWidthPx, gridAdapter.posterHeightPx)
                    .allowHardware(false)
                    .build()
            )
        }
    }

    /**
     * Adapter callbacks can report a position that no longer holds the same item after inserts or
     * removals, so this checks both the range and the id.
     */
    private fun isAdapterIndexCurrent(item: HistoryItem, index: Int): Boolean {
        return index in items.indices && items.getOrNull(index)?.id == item.id
    }

    /**
     * Converts density-independent pixels to whole pixels, truncated.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Runs once after the first page when there is no saved state. It focuses the first card on
     * the next frame and opens the grid focus that was blocked at construction.
     */
    private fun maybeInitialFocus() {
        if (initialFocusDone) return
        initialFocusDone = true
        gridRv.post {
            val holder = gridRv.findViewHolderForAdapterPosition(0)
            holder?.itemView?.requestFocus()
            gridRv.isFocusable = true
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /**
     * Tears down everything that could act after the view is gone: the dialog, any pending restore
     * listener and timeout, and the worker, which shutdownNow also interrupts.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        actionDialog?.dismiss()
        actionDialog = null
        skipDialogRestore = false
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null
        executor.shutdownNow()
    }

    /**
     * Returns focus to the last card, for example after the dialog is cancelled. The target is
     * resolved by pending id, then pending index, then last index, clamped to the list. Meanwhile
     * the grid itself holds focus with children blocked and focus scrolling suppressed, so no card
     * grabs focus or jumps the list. The saved layout is restored on the next frame, and
     * focusWhenAttached focuses the card the frame after.
     */
    fun restoreLastFocus() {
        if (items.isEmpty()) return
        gridRv.stopScroll()
        if (pendingRestoreId <= 0L && lastFocusedId > 0L) {
            pendingRestoreId = lastFocusedId
        }
        val resolvedIndex = if (pendingRestoreId > 0L) {
            items.indexOfFirst { it.id == pendingRestoreId }.takeIf { it >= 0 }
        } else {
            null
        } ?: pendingRestoreIndex.takeIf { it >= 0 } ?: lastFocusedIndex
        val index = resolvedIndex.coerceIn(0, items.size - 1)
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        gridRv.isFocusable = true
        gridRv.isFocusableInTouchMode = true
        gridRv.suppressFocusScroll = true
        gridRv.clearFocus()
        gridRv.requestFocus()
        gridRv.post {
            lastLayoutState?.let { lm.onRestoreInstanceState(it) }
            gridRv.post { focusWhenAttached(index) }
        }
    }

    /**
     * Focuses the card at index as soon as its view exists. Earlier listeners and timeouts are
     * dropped first, so only the latest request acts. A bound view is focused now; otherwise an
     * attach listener waits for it and the list scrolls to it if it is off screen. After 900 ms
     * the wait ends and focus is unlocked, even if the card never attached.
     */
    private fun focusWhenAttached(index: Int) {
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null

        val focusView: (View) -> Unit = { view ->
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            view.requestFocus()
            pendingRestoreId = -1L
            pendingRestoreIndex = -1
            gridRv.suppressFocusScroll = false
        }

        gridRv.findViewHolderForAdapterPosition(index)?.let { holder ->
            focusView(holder.itemView)
            return
        }

        val listener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val pos = gridRv.getChildAdapterPosition(view)
                if (pos == index) {
                    gridRv.removeOnChildAttachStateChangeListener(this)
                    restoreAttachListener = null
                    // Focus is deferred one frame past the attach callback.
                    gridRv.post { focusView(view) }
                }
            }
            override fun onChildViewDetachedFromWindow(view: View) {}
        }
        restoreAttachListener = listener
        gridRv.addOnChildAttachStateChangeListener(listener)

        val lm = gridRv.layoutManager as? GridLayoutManager
        lm?.let {
            val first = it.findFirstVisibleItemPosition()
            val last = it.findLastVisibleItemPosition()
            // Scrolling only when the card is off screen avoids moving a card already in view;
            // NO_POSITION means nothing is laid out yet.
            if (first == RecyclerView.NO_POSITION || index < first || index > last) {
                it.scrollToPositionWithOffset(index, dp(12))
            }
        }

        // Stop waiting for the target child after a short delay and unlock focus.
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
     * While suppressFocusScroll is true, requestChildRectangleOnScreen returns false without
     * scrolling, so a focused child does not pull the list.
     */
    private class FocusLockRecyclerView(ctx: Context) : RecyclerView(ctx) {
        var suppressFocusScroll: Boolean = false

        override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean {
            if (suppressFocusScroll) return false
            return super.requestChildRectangleOnScreen(child, rect, immediate)
        }
    }

    /**
     * Gives every card half a gap on each side, so neighbors add up to a full gap; with colGap 36,
     * each side gets 18. An odd gap loses a pixel, so 37 gives 18 + 18. Outer edges also get the
     * half gap.
     */
    private class GridSpacingDecoration(
        private val colGap: Int,
        private val rowGap: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val halfColGap = colGap / 2
            val halfRowGap = rowGap / 2
            outRect.left = halfColGap
            outRect.right = halfColGap
            outRect.top = halfRowGap
            outRect.bottom = halfRowGap
        }
    }

    /**
     * Snapshot parsed from the constructor bundle; missing keys default to index 0, id -1, scroll
     * 0 and page 1.
     */
    private data class GridRestoreState(
        val focusedIndex: Int,
        val focusedId: Long,
        val firstVisible: Int,
        val firstOffset: Int,
        val page: Int
    ) {
        companion object {
            fun fromBundle(b: Bundle?): GridRestoreState? {
                if (b == null) return null
                return GridRestoreState(
                    focusedIndex = b.getInt("focusedIndex", 0),
                    focusedId = b.getLong("focusedId", -1L),
                    firstVisible = b.getInt("firstVisible", 0),
                    firstOffset = b.getInt("firstOffset", 0),
                    page = b.getInt("page", 1)
                )
            }
        }
    }
}
