/*
 * Builds a TV search screen in code: a focusable search bar, an on-screen keyboard that switches
 * between two layouts, and a six-column poster grid filled by paged requests. Key presses edit a
 * query string, refresh the bar text and schedule a debounced reset load, and the grid's scroll
 * listener asks for further pages. Requests run on one background executor, and their results are
 * applied on the main thread only if the epoch counter still equals the value captured when the
 * request started, so superseded searches are dropped. D-pad focus is wired with explicit view ids
 * between the search bar, the keys and the first grid row. The keyboard row collapses when a
 * result gains focus and expands again when focus moves back up.
 */
package com.daldeno.nativescreen.search

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.daldeno.R
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.LatinMetadata
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeImageLoader
import com.daldeno.nativescreen.NativeScreenMotion
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.querygrid.QueryItem
import com.daldeno.nativescreen.querygrid.QueryResponseParser
import com.google.android.material.card.MaterialCardView
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Native Search screen: search bar, on-screen EN/FA keyboard and a paged results grid.
 */
internal class SearchScreenView(
    private val ctx: Context,
    private val apiBase: String,
    private val onOpenSingle: (postId: Long) -> Unit,
) : FrameLayout(ctx) {

    /**
     * Every callback that touches views, items or the loading flags is posted through this
     * handler, so that state is only changed on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so page requests run one at a time in submission order; it is shut
     * down in onDetachedFromWindow.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Raw text built from key presses; loadPage trims it and sends a request only when the trimmed
     * text has at least 2 characters.
     */
    private var query: String = ""

    /**
     * The same list object is handed to SearchGridAdapter, so every change made here must be
     * followed by the matching notify call on the adapter.
     */
    private val items = mutableListOf<QueryItem>()
    /**
     * Last page number applied successfully; maybeLoadMore requests page + 1.
     */
    private var page = 1
    /**
     * True only when the last applied page returned exactly 36 items, the per_page value sent with
     * the request.
     */
    private var hasMore = false
    /**
     * Set while a reset search is in flight; drives the centred loading message and, together with
     * loadingMore, blocks maybeLoadMore.
     */
    private var loading = false
    /**
     * Set while a next-page request is in flight; shows the bottom overlay.
     */
    private var loadingMore = false
    /**
     * Incremented on each reset request, and on the clear for a too-short query, and captured by
     * the worker task. For example, typing toward "abc" starts epochs 1 and 2; when epoch 1's
     * response arrives, epoch is already 2, so it is discarded.
     */
    private var epoch = 0
    /**
     * The pending debounced search, kept so scheduleSearch can cancel it before posting a new one
     * and detach can remove it.
     */
    private var debounceRunnable: Runnable? = null

    /**
     * Selects the key rows, the key labels and whether the keyboard rows lay out right-to-left.
     */
    private enum class KbLang { EN, FA }
    private var kbLang: KbLang = KbLang.EN

    // Layout
    private val searchBarId: Int = View.generateViewId()
    /**
     * Given to the card at adapter position 0 so the keyboard's last row can target it through
     * nextFocusDownId.
     */
    private val firstResultId: Int = View.generateViewId()
    /**
     * View.NO_ID until a keyboard is built; otherwise the id of the visually leftmost key of the
     * numbers row.
     */
    private var keyboardEntryId: Int = View.NO_ID
    /**
     * Id of the "{clear}" key, reset to View.NO_ID on each rebuild; when set, it is preferred over
     * keyboardEntryId as the target when moving up from the grid.
     */
    private var clearKeyId: Int = View.NO_ID

    private val searchBar: LinearLayout
    private val searchText: TextView
    private val topRow: LinearLayout
    private val keyboardWrap: LinearLayout
    private val resultsLabel: TextView
    private val resultsList: FocusLockRecyclerView
    private val resultsAdapter: SearchGridAdapter
    private val resultsCenter: LinearLayout
    private val resultsCenterText: TextView
    private val loadingView: View
    private val loadingMoreOverlay: FrameLayout
    private val loadingMoreBox: LinearLayout

    /**
     * Rows in the order buildKeyboardRows returns them, indexed by list position rather than
     * on-screen position; updateKeyboardFocusLinks converts to visual order for the RTL layout.
     */
    private var keyViews: List<List<TextView>> = emptyList()

    /**
     * With no results, focus goes to the search bar. Otherwise the keyboard row is collapsed at
     * once and focus is put back on a card.
     */
    fun restoreLastFocus() {
        if (items.isEmpty()) {
            searchBar.requestFocus()
            return
        }
        // The flag is consumed by the very next showTopRow call, which is the one below.
        suppressTopRowAnim = true
        showTopRow(visible = false, animate = false)
        // Restore focus by stable QueryItem.id, falling back to the last focused index.
        val targetPos = run {
            val id = lastFocusedId
            val idx = if (id != null) items.indexOfFirst { it.id == id } else -1
            when {
                idx >= 0 -> idx
                lastFocusedIndex in 0 until items.size -> lastFocusedIndex
                else -> 0
            }
        }
        // scrollToPosition only takes effect on the next layout, so the view holder is looked up
        // in a later post; if it is still not attached, a second scroll and one more post give it
        // another chance.
        resultsList.post {
            // Scroll to the target position.
            resultsList.scrollToPosition(targetPos)
            // Try to focus once item view is attached.
            resultsList.post {
                val vh = resultsList.findViewHolderForAdapterPosition(targetPos)
                val v = vh?.itemView
                if (v != null) {
                    v.requestFocus()
                } else {
                    // As a fallback, one more pass after layout.
                    resultsList.scrollToPosition(targetPos)
                    resultsList.post {
                        resultsList.findViewHolderForAdapterPosition(targetPos)?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Updated by the adapter's onResultFocused callback and cleared whenever the result list is
     * reset.
     */
    private var lastFocusedIndex: Int = 0
    private var lastFocusedId: Long? = null

    /**
     * The logical state, set before any animation finishes, so repeated calls for the same state
     * during an animation return early.
     */
    private var topRowVisible: Boolean = true
    /**
     * Measured height of the expanded keyboard row, used as the animation's end value; 0 means not
     * measured yet, which makes showTopRow switch instantly.
     */
    private var topRowExpandedHeight: Int = 0
    private var suppressTopRowAnim = false
    /**
     * Set by the search key; the next successful load that leaves items non-empty moves focus to
     * position 0 and clears it.
     */
    private var pendingFocusResults = false

    /**
     * Used by the list's UP key listener to tell whether the focused card is in the first grid
     * row.
     */
    private var resultsNumCols: Int = 0

    /**
     * The root vertical LinearLayout holds, in order, the search bar, the keyboard row, the
     * results label and a results frame that takes the remaining height through weight 1.
     */
    init {
        setBackgroundColor(Color.BLACK)

        val topInset = dp(16)
        // Width excluded from the grid area.
        val startInset = dp(62)

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            // RTL on the root makes start-relative padding and child alignment run right-to-left.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(0, topInset, 0, dp(12))
        }
        addView(root)

        // Search bar
        searchBar = LinearLayout(ctx).apply {
            // This id is the nextFocusUpId target of every key in the first keyboard row.
            id = searchBarId
            orientation = LinearLayout.HORIZONTAL
            // RTL so the search icon sits on the left side
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(16), dp(0), dp(14), dp(0))
            minimumHeight = dp(54)
            background = searchBarBg(false)
            // A new background is built on each focus change; gaining focus also expands the
            // keyboard row.
            setOnFocusChangeListener { v, hasFocus ->
                v.background = searchBarBg(hasFocus)
                if (hasFocus) showTopRow(visible = true, animate = true)
            }
            // DOWN, centre and enter all move to the keyboard entry key; the event is consumed
            // only when focusKeyboardEntry finds a key and returns true.
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> focusKeyboardEntry()
                    else -> false
                }
            }
        }

        val searchIcon = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_search_menu)
            setColorFilter(0xF2FFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(dp(22), dp(22))
        }

        // Weight 1 lets the text fill the width next to the icon; updateSearchText replaces this
        // placeholder with the query and a brighter colour.
        searchText = TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginEnd = dp(10) }
            setTextColor(0xB3FFFFFF.toInt())
            textSize = 18f
            // NativeFonts returns a nullable typeface; the view's default is kept when it is null.
            typeface = NativeFonts.regular(ctx) ?: typeface
            gravity = Gravity.END
            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            text = "\u062c\u0633\u062a\u062c\u0648 \u0639\u0646\u0648\u0627\u0646 \u06cc\u0627 \u0622\u06cc \u062f\u06cc IMDB"
        }
        searchBar.addView(searchText)
        searchBar.addView(searchIcon)
        root.addView(searchBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // Top row: keyboard
        topRow = LinearLayout(ctx).apply {
            // LTR so the fixed-width keyboard sits at the left edge; showTopRow animates this
            // row's height and alpha.
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.START
            setPadding(0, dp(10), 0, dp(6))
        }
        root.addView(topRow)

        keyboardWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // The keyboard has a fixed width of 620dp whatever the screen size.
            layoutParams = LinearLayout.LayoutParams(dp(620), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        topRow.addView(keyboardWrap)

        // Results
        resultsLabel = TextView(ctx).apply {
            // Hidden while a reset load runs or the query is too short (see updateResultsState).
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 13f
            typeface = NativeFonts.medium(ctx) ?: typeface
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            gravity = Gravity.START
            text = "\u0646\u062a\u0627\u06cc\u062c \u062c\u0633\u062a\u062c\u0648"
            setPadding(0, dp(6), 0, dp(8))
        }
        root.addView(resultsLabel)

        val resultsWrap = FrameLayout(ctx).apply {
            // Zero height with weight 1 gives the results frame all vertical space left below the
            // label.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }
        root.addView(resultsWrap)

        // Grid sizing: fixed 6 columns sized to the available width.
        val screenW = resources.displayMetrics.widthPixels
        // Example at density 2 (dp(x) = 2x) on a 1920 px screen: usableW = 1920 - 124 - 32 - 32 =
        // 1732, itemW = (1732 - 24 * 5) / 6 = 268, posters are 268 x 402.
        val innerGapPx = dp(12)
        val rowGapPx = dp(14)
        val titleH = dp(36)
        val sideGuard = dp(16)

        val usableW = ((screenW - startInset).coerceAtLeast(0) - sideGuard - sideGuard).coerceAtLeast(0)

        val numCols: Int = 6
        resultsNumCols = numCols

        // Each card is at least 100dp wide; on narrow screens the grid can then be wider than
        // usableW.
        val itemW = ((usableW - (innerGapPx * (numCols - 1))) / numCols).coerceAtLeast(dp(100))

        // Poster is 2:3; a dedicated title area sits beneath it.
        val posterW = itemW.coerceAtLeast(dp(90))
        // posterW never exceeds itemW's floor here, since itemW is already at least dp(100); the
        // poster height is 1.5 times its width, truncated.
        val posterH = (posterW * (3f / 2f)).toInt()

        // Center the grid by splitting the leftover width between both sides.
        val gridPad = sideGuard +
            (usableW - (itemW * numCols + innerGapPx * (numCols - 1))).coerceAtLeast(0) / 2
        // With the numbers above: leftover = 1732 - (268 * 6 + 24 * 5) = 4, so gridPad = 32 + 2 =
        // 34. This padding is set on the root, so it also replaces the padding set earlier and
        // shifts the search bar and keyboard.
        root.setPaddingRelative(gridPad, dp(16), gridPad, dp(12))

        // The adapter receives lambdas instead of ids, so every bind reads the current keyboard
        // ids after rebuildKeyboard has replaced them.
        resultsAdapter = SearchGridAdapter(
            items = items,
            imageLoader = NativeImageLoader.get(ctx),
            firstResultId = firstResultId,
            topEntryIdProvider = { resolveTopEntryId() },
            numCols = numCols,
            onResultFocused = { index, id ->
                lastFocusedIndex = index
                lastFocusedId = id
                showTopRow(visible = false, animate = true)
            },
            onTopRowRequest = {
                // Bring back keyboard when the top row is hidden
                showTopRow(visible = true, animate = true)
            },
            isTopRowVisible = { topRowVisible },
            keyboardEntryIdProvider = {
                if (clearKeyId != View.NO_ID) clearKeyId else keyboardEntryId
            },
            onOpenSingle = { postId -> onOpenSingle(postId) }
        )
        // Total card height is poster height plus the title area; VH.bind later sets the root
        // height to posterH + 36dp, which is the same value.
        resultsAdapter.setItemSize(
            itemW = itemW,
            itemH = posterH + titleH,
            posterW = posterW,
            posterH = posterH,
            metaH = titleH,
        )

        // With the item animator off, the ranged insert and remove notifications update the grid
        // without default item animations.
        resultsList = FocusLockRecyclerView(ctx).apply {
            layoutManager = GridLayoutManager(ctx, numCols)
            adapter = resultsAdapter
            itemAnimator = null
            setHasFixedSize(true)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            // Allow child card overflow (focus scale / borders) without being clipped by the RecyclerView bounds.
            clipChildren = false
            clipToPadding = false
            // The large bottom padding, with clipToPadding off, lets the last row scroll above the
            // loading-more overlay.
            setPaddingRelative(0, dp(4), 0, dp(84))

            // Each side of a card gets half a gap (see GridSpacingDecoration), so neighbouring
            // cards end up innerGapPx and rowGapPx apart.
            addItemDecoration(GridSpacingDecoration(innerGapPx, rowGapPx))

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Example: with 36 items and lastVisible = 28, 28 >= 36 - 8, so the next page
                    // is requested; maybeLoadMore then ignores further calls while that request
                    // runs.
                    val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                    val total = lm.itemCount
                    val lastVisible = lm.findLastVisibleItemPosition()
                    if (total > 0 && lastVisible >= total - 8) {
                        maybeLoadMore()
                    }
                }
            })

            // UP from the first result row returns to the keyboard.
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // focusedChild is the direct card child holding focus; an adapter position
                    // below resultsNumCols means the card is in the first grid row.
                    val focused = this.focusedChild
                    if (focused != null) {
                        val pos = getChildAdapterPosition(focused)
                        if (pos >= 0 && pos < resultsNumCols) {
                            // Restore keyboard immediately (no delayed layout), then refocus a key.
                            if (!topRowVisible) {
                                showTopRow(visible = true, animate = true)
                            } else {
                                showTopRow(visible = true, animate = false)
                            }
                            // Posted so the focus request runs after showTopRow has changed the
                            // row's visibility and layout params.
                            mainHandler.post {
                                val targetId = if (clearKeyId != View.NO_ID) clearKeyId else keyboardEntryId
                                if (targetId != View.NO_ID) {
                                    // Focus a keyboard key.
                                    findViewById<View>(targetId)?.requestFocus()
                                }
                            }
                            // Returning true consumes the event so the default focus search does
                            // not also move focus.
                            return@setOnKeyListener true
                        }
                    }
                }
                false
            }

        }

        // Covers the whole results frame to show the loading, error, empty and short-query
        // messages; updateResultsState sets its visibility and text.
        resultsCenter = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.VISIBLE
            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }

        resultsCenterText = TextView(ctx).apply {
            setTextColor(0xBFFFFFFF.toInt())
            textSize = 16f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
        }
        resultsCenter.addView(resultsCenterText)

        // A centred indeterminate spinner that starts hidden; it is added last to the results
        // frame, so it draws above the other children.
        loadingView = ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt())
            visibility = View.GONE
        }

        // A rounded, mostly opaque panel that shows a spinner and text while a next page loads.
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

        val moreSpinner = ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt())
        }
        val moreText = TextView(ctx).apply {
            text = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u062a\u0627\u06cc\u062c \u0628\u06cc\u0634\u062a\u0631..."
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        loadingMoreBox.addView(moreSpinner, LinearLayout.LayoutParams(dp(22), dp(22)))
        loadingMoreBox.addView(moreText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(8) })

        // Neither clickable nor focusable, so the overlay never takes D-pad focus from the grid.
        loadingMoreOverlay = FrameLayout(ctx).apply {
            visibility = View.GONE
            isClickable = false
            isFocusable = false
        }
        loadingMoreOverlay.addView(
            loadingMoreBox,
            FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; bottomMargin = dp(18) }
        )

        // Add on top of the scroll list (so it overlays only bottom, never blocks whole grid)
        // IMPORTANT: list first, then overlays, so focus order doesn't get hijacked.
        resultsWrap.addView(resultsList)
        // Children added later draw above the list: the message layer, then the loading-more
        // overlay.
        resultsWrap.addView(resultsCenter)
        resultsWrap.addView(loadingMoreOverlay)
        resultsWrap.addView(loadingView, LayoutParams(dp(44), dp(44)).apply { gravity = Gravity.CENTER })

        // Must run after resultsAdapter is assigned, because rebuildKeyboard calls
        // notifyTopEntryChanged on it.
        rebuildKeyboard()
        updateSearchText()
        // The query starts empty, so this shows the short-query message.
        updateResultsState()
        // Posted so the entrance motion starts once the view is attached and laid out.
        post { playSearchChromeEntranceMotion() }

        // Capture expanded height after first layout.
        topRow.post {
            // The row has no height before the first layout; this post records it once it is
            // measured, unless showTopRow has already done so.
            if (topRowExpandedHeight == 0) {
                topRowExpandedHeight = topRow.height
            }
        }
    }

    /**
     * Recreates all key views for kbLang. Every rebuild draws fresh ids from generateViewId, so
     * the entry id, the clear id, the key focus links, the search bar's down target and the first
     * grid row's up targets are all refreshed afterwards.
     */
    private fun rebuildKeyboard() {
        keyboardWrap.removeAllViews()
        keyViews = emptyList()
        clearKeyId = View.NO_ID

        val rows = buildKeyboardRows(kbLang)
        // FA rows lay out RTL, so the first token of each list is drawn rightmost.
        val rtl = (kbLang == KbLang.FA)

        val keyboardCard = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
            background = keyboardBg()
            layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Collects key views row by row in token order; it replaces keyViews only after the whole
        // keyboard is built.
        val out = ArrayList<List<TextView>>(rows.size)

        for (r in rows) {
            val rowViews = ArrayList<TextView>(r.size)
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(4) }
            }

            for (k in r) {
                val kv = TextView(ctx).apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    id = View.generateViewId()
                    text = keyLabel(k, kbLang)
                    setTextColor(0xFFFFFFFF.toInt())
                    // Action keys get a smaller label than single characters.
                    textSize = when {
                        // Tokens of one or two characters (digits, letters) get 14sp; brace action
                        // tokens such as "{space}" are longer and get 12sp.
                        k.length <= 2 -> 14f
                        else -> 12f
                    }
                    typeface = NativeFonts.medium(ctx) ?: typeface
                    gravity = Gravity.CENTER
                    setPadding(dp(6), dp(8), dp(6), dp(8))
                    background = keyBg(false)
                    // A new background is built on every focus change; focusing any key also
                    // expands the keyboard row.
                    setOnFocusChangeListener { v, hasFocus ->
                        v.background = keyBg(hasFocus)
                        if (hasFocus) {
                            // When a keyboard key is focused, keep the top row visible.
                            showTopRow(visible = true, animate = true)
                        }
                    }
                    // The click passes the token, not the displayed label, so action tokens are
                    // recognised in onPressKey.
                    setOnClickListener { onPressKey(k) }
                    if (k == "{clear}") {
                        // Only the "{clear}" key sets this, so clearKeyId stays View.NO_ID if a
                        // layout has no clear key.
                        clearKeyId = id
                    }
                }

                // Weights share the row width by ratio. In the action row the total is 1.1 + 3.2 +
                // 1 + 1 + 1.4 = 7.7, so space takes about 42% of the width before margins.
                val weight = when (k) {
                    "{lang}" -> 1.1f
                    "{space}" -> 3.2f
                    "{search}" -> 1.4f
                    else -> 1f
                }
                val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight).apply {
                    // Slightly narrower keys so right-aligned glyphs don't touch the key edges.
                    marginStart = dp(3)
                    marginEnd = dp(3)
                }
                row.addView(kv, lp)
                rowViews.add(kv)
            }

            keyboardCard.addView(row)
            out.add(rowViews)
        }

        keyboardWrap.addView(keyboardCard)
        keyViews = out

        // Order matters: focus links and the search bar target need the new entry id, and the
        // adapter rebind reads clearKeyId and keyboardEntryId through its lambdas.
        keyboardEntryId = resolveKeyboardEntryId()
        updateKeyboardFocusLinks()
        updateSearchBarNextFocus()
        resultsAdapter.notifyTopEntryChanged()

        // Re-capture expanded height (keys may change height)
        topRow.post { topRowExpandedHeight = topRow.height }
    }

    /**
     * FA rows are RTL, so the last token is drawn leftmost; EN rows draw the first token leftmost.
     * Either way the result is the visually leftmost key of the numbers row, or View.NO_ID when
     * nothing is built.
     */
    private fun resolveKeyboardEntryId(): Int {
        if (keyViews.isEmpty()) return View.NO_ID
        val first = keyViews.firstOrNull() ?: return View.NO_ID
        if (first.isEmpty()) return View.NO_ID
        return when (kbLang) {
            KbLang.FA -> first.last().id
            KbLang.EN -> first.first().id
        }
    }

    /**
     * Sets explicit nextFocus ids on every key so D-pad moves follow the on-screen layout. It also
     * runs on every updateResultsState call, so the last row's DOWN target follows whether results
     * exist.
     */
    private fun updateKeyboardFocusLinks() {
        if (keyViews.isEmpty()) return
        val rtl = (kbLang == KbLang.FA)

        // Determine search bar and first result block
        // View.NO_ID when there are no results, which leaves DOWN from the last row to the
        // default focus search.
        val firstResultId = if (items.isNotEmpty()) this.firstResultId else View.NO_ID

        // Visual indexing: in RTL, visual index = maxIndex - actualIndex
        fun toVisual(i: Int, n: Int): Int = if (rtl) (n - 1 - i) else i
        // Example for a 12-key FA row: the key at list index 6 has visual index 5; its right
        // neighbour is visual 6, which is list index 5, so RIGHT moves to a lower list index in
        // RTL.
        fun toActual(vi: Int, n: Int): Int = if (rtl) (n - 1 - vi) else vi

        for (rIdx in keyViews.indices) {
            val row = keyViews[rIdx]
            val n = row.size
            if (n == 0) continue

            val upRow = rIdx - 1
            val downRow = rIdx + 1

            for (i in row.indices) {
                val v = row[i]
                val vi = toVisual(i, n)

                // Keys at the visual edges get View.NO_ID, meaning no explicit target on that side.
                val isLeft = (vi == 0)
                val isRight = (vi == n - 1)

                // Horizontal focus must be visual to avoid RTL seam traps.
                val rightId = if (!isRight) {
                    // The range check never fails for vi + 1 up to n - 1; it only guards the index
                    // used with row.
                    val rightIdx = toActual(vi + 1, n)
                    if (rightIdx in 0 until n) row[rightIdx].id else View.NO_ID
                } else {
                    View.NO_ID
                }

                val leftId = if (!isLeft) {
                    val leftIdx = toActual(vi - 1, n)
                    if (leftIdx in 0 until n) row[leftIdx].id else View.NO_ID
                } else {
                    View.NO_ID
                }

                // UP: first key row always returns to SearchBar (by stable id).
                val upId = if (rIdx == 0) {
                    // UP from any key in the numbers row goes to the search bar.
                    searchBarId
                } else {
                    val upRowViews = keyViews[upRow]
                    if (upRowViews.isNotEmpty()) {
                        // The column is kept by visual index and clamped to the shorter row.
                        // Example in EN: UP from "Y" (visual 3 in row 4) goes to visual 3 of row
                        // 3, which is "R".
                        upRowViews[toActual(minOf(vi, upRowViews.size - 1), upRowViews.size)].id
                    } else {
                        View.NO_ID
                    }
                }

                // DOWN: next key row, or the first results card from the last row.
                val downId = if (downRow < keyViews.size) {
                    val downRowViews = keyViews[downRow]
                    if (downRowViews.isNotEmpty()) {
                        // Clamped the same way: DOWN from "9" (visual 8 of 10) in EN goes to
                        // visual 6 of the 7-key row, "G".
                        downRowViews[toActual(minOf(vi, downRowViews.size - 1), downRowViews.size)].id
                    } else {
                        View.NO_ID
                    }
                } else {
                    // DOWN from the action row goes to the first results card when results exist.
                    if (firstResultId != View.NO_ID) firstResultId else View.NO_ID
                }

                v.nextFocusRightId = rightId
                v.nextFocusLeftId = leftId
                v.nextFocusUpId = upId
                v.nextFocusDownId = downId
            }
        }
    }

    /**
     * Refreshed after every rebuild and state change, because the entry key's id changes on each
     * rebuild.
     */
    private fun updateSearchBarNextFocus() {
        // DOWN from search bar enters the keyboard entry key.
        searchBar.nextFocusDownId = keyboardEntryId
    }

    /**
     * The row is expanded first and the focus request is posted, so the key is laid out and
     * visible when it takes focus; returning true consumes the triggering key.
     */
    private fun focusKeyboardEntry(): Boolean {
        val targetId = keyboardEntryId
        if (targetId == View.NO_ID) return false
        showTopRow(visible = true, animate = true)
        mainHandler.post {
            findViewById<View>(targetId)?.requestFocus()
        }
        return true
    }

    /**
     * Same preference as the UP handlers: the clear key when it exists, otherwise the entry key.
     */
    private fun resolveTopEntryId(): Int {
        return if (clearKeyId != View.NO_ID) clearKeyId else keyboardEntryId
    }

    /**
     * The suppress flag is consumed on every call, even when the state does not change. Without
     * animation, or while the height is still unknown, the row switches at once between
     * WRAP_CONTENT and a GONE row of height 0.
     */
    private fun showTopRow(visible: Boolean, animate: Boolean) {
        val shouldAnimate = if (suppressTopRowAnim) {
            suppressTopRowAnim = false
            false
        } else {
            animate
        }
        // No-op when the requested state is already current, so repeated focus callbacks do not
        // restart the animation.
        if (visible == topRowVisible) return
        if (topRowExpandedHeight == 0) {
            topRowExpandedHeight = topRow.height
        }
        topRowVisible = visible

        if (!shouldAnimate || topRowExpandedHeight == 0) {
            topRow.visibility = if (visible) View.VISIBLE else View.GONE
            topRow.alpha = if (visible) 1f else 0f
            val lp = topRow.layoutParams
            lp.height = if (visible) LayoutParams.WRAP_CONTENT else 0
            topRow.layoutParams = lp
            topRow.requestLayout()
            return
        }

        // A hide starts from the row's current height; a show starts from 0 and grows to the
        // measured expanded height.
        val start = if (visible) 0 else topRow.height
        val end = if (visible) topRowExpandedHeight else 0
        // The row must be visible before it grows, and alpha 0 keeps it from flashing at full
        // opacity.
        if (visible) {
            topRow.visibility = View.VISIBLE
            topRow.alpha = 0f
        }
        val animator = ValueAnimator.ofInt(start, end).apply {
            duration = 220L
            addUpdateListener { anim ->
                val v = anim.animatedValue as Int
                val lp = topRow.layoutParams
                lp.height = v
                topRow.layoutParams = lp
                // Alpha follows height. Example with an expanded height of 300: showing at v = 150
                // gives 0.5; hiding from 300 at v = 75 gives 0.25. maxOf(1, ...) avoids dividing
                // by zero.
                topRow.alpha = if (end == 0) (v.toFloat() / maxOf(1, start))
                else (v.toFloat() / maxOf(1, end))
                topRow.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // On a hide, the row ends GONE and transparent.
                    if (!visible) {
                        topRow.visibility = View.GONE
                        topRow.alpha = 0f
                    } else {
                        // On a show, the height goes back to WRAP_CONTENT, so a later keyboard
                        // rebuild can change the row's height.
                        topRow.alpha = 1f
                        val lp2 = topRow.layoutParams
                        lp2.height = LayoutParams.WRAP_CONTENT
                        topRow.layoutParams = lp2
                        topRow.requestLayout()
                    }
                }
            })
        }
        animator.start()
    }

    /**
     * Brace tokens are actions; any other token is appended as a literal character. Back on an
     * empty query changes nothing but still schedules a search.
     */
    private fun onPressKey(k: String) {
        when (k) {
            "{back}" -> if (query.isNotEmpty()) query = query.dropLast(1)
            "{space}" -> query += " "
            "{lang}" -> {
                // Switching language rebuilds the keys only: the query is unchanged and no search
                // is scheduled.
                kbLang = if (kbLang == KbLang.EN) KbLang.FA else KbLang.EN
                rebuildKeyboard()
                return
            }
            "{clear}" -> query = ""
            "{search}" -> {
                // Do an immediate search (no need to wait for debounce)
                loadPage(reset = true, pageToLoad = 1)
                // Returns before updateSearchText and scheduleSearch, so no new debounce is
                // posted; focus moves to the first card once a load with results is applied.
                pendingFocusResults = true
                return
            }
            else -> query += k
        }

        // Every other key updates the bar and restarts the debounce.
        updateSearchText()
        scheduleSearch()
    }

    /**
     * A blank query shows the dimmer placeholder; otherwise the raw query is shown untrimmed at
     * full white.
     */
    private fun updateSearchText() {
        if (query.isBlank()) {
            searchText.text = "\u062c\u0633\u062a\u062c\u0648 \u0639\u0646\u0648\u0627\u0646 \u06cc\u0627 \u0622\u06cc \u062f\u06cc IMDB"
            searchText.setTextColor(0xB3FFFFFF.toInt())
        } else {
            searchText.text = query
            searchText.setTextColor(0xFFFFFFFF.toInt())
        }
    }

    /**
     * Each call cancels the previous pending runnable and posts a new one 280ms out. Example: keys
     * pressed at 0, 100 and 200 ms produce a single load at 480 ms.
     */
    private fun scheduleSearch() {
        debounceRunnable?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable { loadPage(reset = true, pageToLoad = 1) }
        debounceRunnable = r
        mainHandler.postDelayed(r, 280L)
    }

    /**
     * Stops duplicate requests while any load is in flight, and stops after a short page has
     * cleared hasMore.
     */
    private fun maybeLoadMore() {
        if (loading || loadingMore) return
        if (!hasMore) return
        loadPage(reset = false, pageToLoad = page + 1)
    }

    /**
     * A trimmed query shorter than 2 characters clears the results without any request. Example: "
     * a " trims to "a", length 1, so everything is cleared.
     */
    private fun loadPage(reset: Boolean, pageToLoad: Int) {
        val q = query.trim()
        if (q.length < 2) {
            // A request still in flight for a longer query is dropped when it answers.
            epoch += 1
            items.clear()
            lastFocusedIndex = 0
            lastFocusedId = null
            resultsAdapter.clearEntranceAnimationState()
            resultsAdapter.notifyDataSetChanged()
            page = 1
            hasMore = false
            loading = false
            loadingMore = false
            updateResultsState()
            return
        }

        // Only reset loads and the clear above advance the epoch; a next-page load reuses the
        // current one, so a later reset also invalidates it.
        if (reset) epoch += 1
        val currentEpoch = epoch

        if (reset) {
            loading = true
            loadingMore = false
        } else {
            loadingMore = true
        }
        // Shows the loading message or overlay before the request starts.
        updateResultsState()

        executor.execute {
            try {
                // q and pageToLoad are captured values, so typing during the request does not
                // change what is sent.
                val body = FkApiClient.signedGet(
                    apiBase,
                    "/query",
                    mapOf(
                        "post_type" to "any",
                        "page" to pageToLoad.toString(),
                        "per_page" to "36",
                        "str" to q
                    )
                )
                // Parsing also runs on the worker thread; only the parsed list crosses to the main
                // thread.
                val parsed = QueryResponseParser.parseItems(body)

                mainHandler.post {
                    // A newer reset has started since this request, so its result is dropped.
                    if (currentEpoch != epoch) return@post

                    if (reset) {
                        // Clearing the entrance state lets the new result set run its entrance
                        // motion again.
                        resultsAdapter.clearEntranceAnimationState()
                        // Remove old rows with a ranged notification.
                        if (items.isNotEmpty()) {
                            val count = items.size
                            items.clear()
                            resultsAdapter.notifyItemRangeRemoved(0, count)
                        } else {
                            items.clear()
                        }
                        lastFocusedIndex = 0
                        lastFocusedId = null
                    }

                    // New items are appended after the existing ones, and the insert notification
                    // starts at the old size.
                    val oldSize = items.size
                    items.addAll(parsed)
                    if (parsed.isNotEmpty()) {
                        resultsAdapter.notifyItemRangeInserted(oldSize, parsed.size)
                    }

                    // Bound memory: keep only the last 800 items
                    if (items.size > 800) {
                        // Example: 792 items plus a page of 36 gives 828, so the first 28 are
                        // removed and every remaining position shifts down by 28; restoreLastFocus
                        // looks up by id first, which still finds the card after such a shift.
                        val toRemove = items.size - 800
                        repeat(toRemove) { items.removeAt(0) }
                        resultsAdapter.notifyItemRangeRemoved(0, toRemove)
                    }

                    // page moves forward only on success, so after a failure the next scroll asks
                    // for the same page number again.
                    page = pageToLoad
                    // A page shorter than 36, for example 20 items, ends paging.
                    hasMore = parsed.size == 36
                    loading = false
                    loadingMore = false

                    updateResultsState()
                    // Entrance motion plays only for reset loads that found results, not for
                    // appended pages.
                    if (reset && items.isNotEmpty()) {
                        playResultsEntranceMotion()
                    }

                    // Focus is requested in a post so the first card's view holder exists after
                    // the insert has been laid out.
                    if (pendingFocusResults && items.isNotEmpty()) {
                        pendingFocusResults = false
                        resultsList.post {
                            resultsList
                                .findViewHolderForAdapterPosition(0)
                                ?.itemView
                                ?.requestFocus()
                        }
                    }
                }
            } catch (t: Throwable) {
                // Any Throwable, including a parse failure, ends up here; the items, page and
                // hasMore already applied stay as they were.
                mainHandler.post {
                    if (currentEpoch != epoch) return@post
                    loading = false
                    loadingMore = false
                    // UserVisibleError builds the message shown in the centre layer, with the
                    // given Persian text as its fallback.
                    resultsCenterText.text = UserVisibleError.fromThrowable(
                        t,
                        "خطا در جستجو"
                    )
                    updateResultsState(error = true)
                }
            }
        }
    }

    /**
     * Branches in priority order: reset loading, error, no results, short query, otherwise hidden.
     * The error branch keeps the text its caller set, and it also covers the grid after a failed
     * next-page load.
     */
    private fun updateResultsState(error: Boolean = false) {
        if (loading) {
            resultsCenter.visibility = View.VISIBLE
            resultsCenterText.text = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a..."
        } else if (error) {
            resultsCenter.visibility = View.VISIBLE
        } else if (query.trim().length >= 2 && items.isEmpty()) {
            resultsCenter.visibility = View.VISIBLE
            resultsCenterText.text = "\u0646\u062a\u06cc\u062c\u0647\u200c\u0627\u06cc \u06cc\u0627\u0641\u062a \u0646\u0634\u062f."
        } else if (query.trim().length < 2) {
            resultsCenter.visibility = View.VISIBLE
            resultsCenterText.text = "\u0628\u0631\u0627\u06cc \u062c\u0633\u062a\u062c\u0648 \u062d\u062f\u0627\u0642\u0644 \u06f2 \u062d\u0631\u0641 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f"
        } else {
            resultsCenter.visibility = View.GONE
        }

        // The label shows only when a search with a valid query is not in its reset-loading phase.
        resultsLabel.visibility = if (loading  || query.trim().length < 2) View.GONE else View.VISIBLE
        loadingMoreOverlay.visibility = if (loadingMore) View.VISIBLE else View.GONE
        // Rebinds the first grid row and refreshes the keyboard links, since whether results exist
        // may have changed.
        resultsAdapter.notifyTopEntryChanged()
        updateKeyboardFocusLinks()
        updateSearchBarNextFocus()
    }

    /**
     * Staggered by delay: keyboard row at 0ms (only when expanded), label at 56ms, grid at 96ms.
     */
    private fun playResultsEntranceMotion() {
        if (topRowVisible) {
            NativeScreenMotion.animateViewIn(topRow, delayMs = 0L, durationMs = 260L, fromOffsetDp = 14)
        }
        NativeScreenMotion.animateViewIn(
            resultsLabel,
            delayMs = 56L,
            durationMs = 240L,
            fromOffsetDp = 12,
        )
        NativeScreenMotion.animateViewIn(
            resultsList,
            delayMs = 96L,
            durationMs = 300L,
            fromOffsetDp = 18,
        )
    }

    /**
     * The search bar starts first; the keyboard row follows 54ms later when it is expanded.
     */
    private fun playSearchChromeEntranceMotion() {
        NativeScreenMotion.animateViewIn(
            searchBar,
            delayMs = 0L,
            durationMs = 250L,
            fromOffsetDp = 12,
        )
        if (topRowVisible) {
            NativeScreenMotion.animateViewIn(
                topRow,
                delayMs = 54L,
                durationMs = 280L,
                fromOffsetDp = 16,
            )
        }
    }

    /**
     * Both layouts start with the numbers row, which holds the entry key, and end with the same
     * action row, whose keys lead DOWN to the grid.
     */
    private fun buildKeyboardRows(lang: KbLang): List<List<String>> {
        // Numbers row, letter rows, plus action row.
        val rowNums = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")

        // Brace tokens are handled by name in onPressKey and keyLabel; all other tokens are single
        // characters.
        return when (lang) {
            KbLang.EN -> {
                val r1 = listOf("a", "b", "c", "d", "e", "f", "g")
                val r2 = listOf("h", "i", "j", "k", "l", "m", "n")
                val r3 = listOf("o", "p", "q", "r", "s", "t", "u")
                val r4 = listOf("v", "w", "x", "y", "z")
                val r5 = listOf("{lang}", "{space}", "{back}", "{clear}", "{search}")
                listOf(rowNums, r1, r2, r3, r4, r5)
            }
            KbLang.FA -> {
                val r1 = listOf("ض", "ص", "ث", "ق", "ف", "غ", "ع", "ه", "خ", "ح", "ج", "چ")
                // Two tokens in this row are written as escapes; they are appended like any other
                // character token.
                val r2 = listOf("ش", "س", "\u06cc", "ب", "ل", "ا", "ت", "ن", "م", "\u06a9", "\u06af")
                val r3 = listOf("ظ", "ط", "ز", "ر", "ذ", "د", "پ", "و", "ژ")
                val r4 = listOf("ء", "آ", "ؤ", "ئ")
                val r5 = listOf("{lang}", "{space}", "{back}", "{clear}", "{search}")
                listOf(rowNums, r1, r2, r3, r4, r5)
            }
        }
    }

    /**
     * Only the displayed label changes: EN letters are shown uppercase, but onPressKey appends the
     * lowercase token to the query.
     */
    private fun keyLabel(k: String, lang: KbLang): String {
        return when (k) {
            "{lang}" -> if (lang == KbLang.EN) "FA" else "EN"
            "{space}" -> if (lang == KbLang.FA) "فاصله" else "SPACE"
            "{back}" -> "⌫"
            "{clear}" -> if (lang == KbLang.FA) "\u067e\u0627\u06a9" else "CLEAR"
            "{search}" -> if (lang == KbLang.FA) "جستجو" else "SEARCH"
            else -> {
                if (lang == KbLang.EN) k.uppercase(Locale.ROOT) else k
            }
        }
    }

    /**
     * A new drawable on each call; the fill and stroke colours are ARGB with white RGB and a
     * higher alpha when focused.
     */
    private fun searchBarBg(focused: Boolean): GradientDrawable {
        // Rounded rect, subtle fill, thin border.
        val fill = if (focused) 0x14FFFFFF else 0x0AFFFFFF
        val stroke = if (focused) 0x59FFFFFF else 0x2EFFFFFF
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(18).toFloat()
            setStroke(dp(1), stroke)
        }
    }

    /**
     * The keyboard card background: faint fill and thin border, with no focus state.
     */
    private fun keyboardBg(): GradientDrawable {
        return GradientDrawable().apply {
            // Subtle fill with a thin border.
            setColor(0x0AFFFFFF)
            cornerRadius = dp(14).toFloat()
            setStroke(dp(1), 0x1AFFFFFF)
        }
    }

    /**
     * Same pattern as the search bar background, with a smaller corner radius.
     */
    private fun keyBg(focused: Boolean): GradientDrawable {
        // Keyboard keys: subtle white fill and border, stronger when focused.
        val fill = if (focused) 0x24FFFFFF else 0x0FFFFFFF
        val stroke = if (focused) 0x66FFFFFF else 0x1AFFFFFF
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(12).toFloat()
            setStroke(dp(1), stroke)
        }
    }

    /**
     * The result is truncated toward zero: at density 1.5, dp(3) gives 4.5 and returns 4.
     */
    private fun dp(v: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
    }



    /**
     * Cancels the pending debounce and stops the executor; shutdownNow also interrupts a request
     * that is running.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        debounceRunnable?.let { mainHandler.removeCallbacks(it) }
        executor.shutdownNow()
    }

    /**
     * The override only calls the RecyclerView implementation unchanged.
     */
    private class FocusLockRecyclerView(ctx: Context) : RecyclerView(ctx) {
        override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean {
            // Defers to RecyclerView's default behaviour.
            return super.requestChildRectangleOnScreen(child, rect, immediate)
        }
    }

    /**
     * Each card gets half a gap on every side, so two neighbours are one full gap apart and the
     * outer edges get half a gap.
     */
    private class GridSpacingDecoration(
        private val colGap: Int,
        private val rowGap: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Uniform spacing in all directions. Use half-gaps so edges don't exceed parent padding.
            val h = colGap / 2
            // Integer halves: a 25 px gap gives 12 per side, so neighbours end up 24 px apart.
            val v = rowGap / 2
            outRect.left = h
            outRect.right = h
            outRect.top = v
            outRect.bottom = v
        }
    }


    /**
     * Reads the screen's own items list directly, so the screen must notify it after every change;
     * stable ids come from QueryItem.id.
     */
    private class SearchGridAdapter(
        private val items: List<QueryItem>,
        private val imageLoader: ImageLoader,
        private val firstResultId: Int,
        private val topEntryIdProvider: () -> Int,
        private val numCols: Int,
        private val onResultFocused: (Int, Long) -> Unit,
        private val onTopRowRequest: () -> Unit,
        private val isTopRowVisible: () -> Boolean,
        private val keyboardEntryIdProvider: () -> Int,
        private val onOpenSingle: (Long) -> Unit,
    ) : RecyclerView.Adapter<SearchGridAdapter.VH>() {

        /**
         * Ids of items that have already had an entrance, passed to
         * NativeScreenMotion.animateItemEntranceIfNeeded with each bind; cleared on reset loads
         * and short queries.
         */
        private val animatedIds = HashSet<Long>()

        fun notifyTopEntryChanged() {
            // Rebinds positions 0 up to numCols - 1 so onBindViewHolder re-applies their up-focus
            // target. Example: 4 items rebinds 0 to 3; an empty list notifies nothing.
            val end = minOf(itemCount, numCols)
            if (end > 0) notifyItemRangeChanged(0, end)
        }

        init {
            // Set in init, before the adapter is attached to the list.
            setHasStableIds(true)
        }

        fun clearEntranceAnimationState() {
            animatedIds.clear()
        }

        /**
         * Defaults only until setItemSize, which the screen calls before creating the list.
         */
        var itemWidthPx: Int = 240
            private set
        var itemHeightPx: Int = 360
            private set
        var posterWidthPx: Int = 240
            private set
        var posterHeightPx: Int = 360
            private set
        var metaHeightPx: Int = 52
            private set

        fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int, metaH: Int) {
            this.itemWidthPx = itemW
            this.itemHeightPx = itemH
            this.posterWidthPx = posterW
            this.posterHeightPx = posterH
            this.metaHeightPx = metaH
        }

        override fun getItemId(position: Int): Long = items[position].id

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Inflates the shared card layout and gives it the size from setItemSize; bind later
            // re-applies the sizes on each reuse.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.home_card_item, parent, false) as LinearLayout

            view.isFocusable = true
            view.isFocusableInTouchMode = true
            // Safety: allow child overflow even if parent is clipped.
            view.clipChildren = false
            view.clipToPadding = false

            view.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)

            return VH(
                root = view,
                onResultFocused = onResultFocused,
                onTopRowRequest = onTopRowRequest,
                isTopRowVisible = isTopRowVisible,
                keyboardEntryIdProvider = keyboardEntryIdProvider,
                onOpenSingle = onOpenSingle
            )
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]

            // Assign stable id for first card so keyboard can jump directly
            if (position == 0) {
                // Gives the first card the fixed id that the keyboard's last row uses as its DOWN
                // target.
                holder.root.id = firstResultId
            } else {
                // A recycled holder drops the id it may have had as the first card.
                holder.root.id = View.NO_ID
            }

            // Also update the "next focus up" because keyboard layout can change.
            // For the top row, keep focus chain steady; show/hide is handled by focus listeners.
            if (position < numCols) {
                // First-row cards point UP at the clear key, or the entry key when there is no
                // clear key, read fresh on every bind.
                holder.root.nextFocusUpId = topEntryIdProvider()
            } else {
                // Lower rows go UP to the card above, also on a holder recycled from the first row.
                holder.root.nextFocusUpId = View.NO_ID
            }

            holder.bind(
                item,
                position,
                itemWidthPx,
                posterWidthPx,
                posterHeightPx,
                imageLoader,
                numCols
            )
            // Receives the shared set of animated ids together with this item's id and position.
            NativeScreenMotion.animateItemEntranceIfNeeded(
                holder.itemView,
                animatedIds,
                item.id,
                position,
                staggerMs = 20L,
                durationMs = 270L,
            )
        }

        /**
         * Holds the callbacks and remembers the last bound item and position, so its listeners
         * always report the current data.
         */
        class VH(
            val root: LinearLayout,
            val onResultFocused: (Int, Long) -> Unit,
            val onTopRowRequest: () -> Unit,
            val isTopRowVisible: () -> Boolean,
            val keyboardEntryIdProvider: () -> Int,
            val onOpenSingle: (Long) -> Unit,
        ) : RecyclerView.ViewHolder(root) {

            private val cardOuter = root.findViewById<View>(R.id.card_outer)
            private val cardBorder = root.findViewById<View>(R.id.card_border)
            private val cardClip = root.findViewById<View>(R.id.card_clip)
            private val frame = root.findViewById<View>(R.id.card_frame)
            private val poster = root.findViewById<ImageView>(R.id.card_image)

            private val cardBottomGrad = root.findViewById<View>(R.id.card_bottom_grad)
            private val badgeStack = root.findViewById<View>(R.id.badge_stack)
            private val badgeRating = root.findViewById<TextView>(R.id.badge_rating)
            private val title = root.findViewById<TextView>(R.id.card_title)
            private val metaRow = root.findViewById<View>(R.id.card_meta_row)

            private val metaLeft = root.findViewById<TextView>(R.id.card_meta_left)
            private val metaRight = root.findViewById<TextView>(R.id.card_meta_right)


            private var item: QueryItem? = null
            private var boundIndex: Int = 0

            private var isFirstGridRow: Boolean = false

            init {
                // A 12dp corner radius converted to pixels.
                val radiusPx = root.resources.displayMetrics.density * 12f

                // No border ring until the card is focused.
                cardBorder.visibility = View.GONE

                // Keep bottom gradient component (still subtle)
                cardBottomGrad.visibility = View.VISIBLE

                // Overlay badges stay hidden.
                badgeStack.visibility = View.GONE
                // Hidden here; setRatingText changes it per bind.
                badgeRating.visibility = View.GONE

                (cardClip as? MaterialCardView)?.apply {
                    radius = radiusPx
                    setCardBackgroundColor(Color.TRANSPARENT) // Transparent so rounded corners show
                    clipToOutline = true
                }

                // RTL: Persian everywhere
                root.layoutDirection = View.LAYOUT_DIRECTION_RTL
                title.gravity = Gravity.END
                title.textAlignment = View.TEXT_ALIGNMENT_VIEW_END

                metaRow.layoutDirection = View.LAYOUT_DIRECTION_RTL
                (metaRow as? LinearLayout)?.gravity = Gravity.END
                metaLeft.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                metaRight.textAlignment = View.TEXT_ALIGNMENT_VIEW_END

                // Focus scales cardOuter by 1.06 and shows the border ring; the clipChildren
                // settings on the card and the list leave room for the scaled card. The focused
                // position and id go back to the screen.
                root.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        // Scale the outer view and show the border ring.
                        cardOuter.scaleX = 1.06f
                        cardOuter.scaleY = 1.06f

                        cardBorder.visibility = View.VISIBLE
                        // 0L is reported when no item has been bound.
                        onResultFocused(boundIndex, item?.id ?: 0L)
                    } else {
                        cardOuter.scaleX = 1.0f
                        cardOuter.scaleY = 1.0f
                        cardBorder.visibility = View.GONE
                    }
                }

                // Click opens the item.
                root.setOnClickListener {
                    // Clicks before the first bind do nothing.
                    val it = item ?: return@setOnClickListener
                    onOpenSingle(it.id)
                }

                // First-row behavior: pressing UP while focused should show the top row.
                root.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    // Handles UP only on first-row cards while the keyboard row is collapsed;
                    // otherwise it returns false and the nextFocusUpId set in onBindViewHolder
                    // applies.
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            if (!isFirstGridRow) return@setOnKeyListener false
                            if (isTopRowVisible()) return@setOnKeyListener false
                            onTopRowRequest()
                            // Focus a keyboard key.
                            root.post {
                                val targetId = keyboardEntryIdProvider()
                                if (targetId != View.NO_ID) {
                                    // Searches from rootView because the key ids belong to the
                                    // keyboard, outside this card's subtree.
                                    root.rootView.findViewById<View>(targetId)?.requestFocus()
                                }
                            }
                            true
                        }
                        else -> false
                    }
                }
            }

            /**
             * Re-applies every size and visibility on each bind, since recycled holders keep what
             * the previous item set.
             */
            fun bind(
                it: QueryItem,
                position: Int,
                itemW: Int,
                posterW: Int,
                posterH: Int,
                loader: ImageLoader,
                numCols: Int
            ) {
                item = it
                boundIndex = position

                // With 6 columns, positions 0 to 5 are the first row.
                isFirstGridRow = position in 0 until numCols

                // Reset sizes on every bind so recycled views don't keep stale ones.
                run {
                    val lp = root.layoutParams as RecyclerView.LayoutParams
                    lp.width = itemW
                    // posterH + 36dp matches the item height set by setItemSize (poster height
                    // plus titleH).
                    lp.height = posterH + root.context.dp(36)
                    root.layoutParams = lp
                }

                // Keep the clip/frame at the logical poster size.
                run {
                    // cardClip, cardOuter, frame and poster all get the same poster size, so the
                    // scale, border and clip line up.
                    val lp = cardClip.layoutParams
                    lp.width = posterW
                    lp.height = posterH
                    cardClip.layoutParams = lp
                }

                run {
                    val lp = cardOuter.layoutParams
                    lp.width = posterW
                    lp.height = posterH
                    cardOuter.layoutParams = lp
                }

                run {
                    val lp = frame.layoutParams
                    lp.width = posterW
                    lp.height = posterH
                    frame.layoutParams = lp
                }


                run {
                    val imgLp = poster.layoutParams as FrameLayout.LayoutParams
                    imgLp.width = posterW
                    imgLp.height = posterH
                    poster.layoutParams = imgLp
                }

                // Reset meta row widths and visibility to avoid cross-bind leakage.
                run {
                    // Title and meta row are as wide as the poster rather than the whole card.
                    val titleLp = title.layoutParams as LinearLayout.LayoutParams
                    titleLp.width = posterW
                    title.layoutParams = titleLp
                }
                run {
                    val metaLp = metaRow.layoutParams as LinearLayout.LayoutParams
                    metaLp.width = posterW
                    metaRow.layoutParams = metaLp
                }

                // Title carries the year; meta row and badge stack stay hidden.
                cardBottomGrad.visibility = View.VISIBLE
                badgeStack.visibility = View.GONE
                metaRow.visibility = View.GONE

                // subtitle example: "IMDB: 9.6 - سال: 2024"
                val (year, rate) = splitMeta(it.subtitle)

                // With the subtitle example above, splitMeta returns year "2024" and rate "9.6",
                // and the title becomes the item title, a space, then "2024".
                val titleText = if (!year.isNullOrBlank()) {
                    "${it.title} $year"
                } else {
                    it.title
                }
                title.text = LatinMetadata.text(titleText)

                // Render rating as "9/10" with a smaller "/10" part.
                setRatingText(rate)

                // A blank or null poster URL clears the image, so a recycled card does not keep
                // the previous poster.
                val url = it.poster
                if (!url.isNullOrBlank()) {
                    // The request size uses itemW; at these sizes itemW equals posterW.
                    // allowHardware(false) asks Coil for a software bitmap, and crossfade is off.
                    val req = ImageRequest.Builder(poster.context)
                        .data(url)
                        .target(poster)
                        .size(itemW, posterH) // << keep request size consistent
                        .allowHardware(false)
                        .crossfade(false)
                        .build()
                    loader.enqueue(req)
                } else {
                    poster.setImageDrawable(null)
                }
            }

            /**
             * Year must be exactly four digits after the label and colon; the rate is any run of
             * digits and dots after "IMDB". Each value is null when its pattern is missing, and a
             * null or blank subtitle gives two nulls.
             */
            private fun splitMeta(subtitle: String?): Pair<String?, String?> {
                // Extract from fa strings:
                // - "IMDB: 9.6" or "IMDB : 9.6"
                // - "سال: 2024" or "سال : 2024"
                val s = subtitle?.takeIf { it.isNotBlank() } ?: return null to null
                // Whitespace is allowed on both sides of the colon, matching the forms listed
                // above.
                val year = Regex("""سال\s*:\s*([0-9]{4})""")
                    .find(s)?.groupValues?.getOrNull(1)
                val rate = Regex("""IMDB\s*:\s*([0-9.]+)""")
                    .find(s)?.groupValues?.getOrNull(1)
                return year to rate
            }

            /**
             * A null or blank rate hides the badge.
             */
            private fun setRatingText(rate: String?) {
                if (rate.isNullOrBlank()) {
                    badgeRating.visibility = View.GONE
                    return
                }
                // Example: rate "9.6" gives "9.6/10"; the slash is at index 3, so characters 3 to
                // 6 ("/10") are drawn at 65% size.
                val full = "$rate/10"
                val spannable = SpannableString(full)
                val slashIdx = full.indexOf('/')
                if (slashIdx >= 0) {
                    // Shrink everything after slash (/ and 10)
                    spannable.setSpan(
                        RelativeSizeSpan(0.65f),
                        slashIdx, full.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // Falls back to the badge's current typeface when the Latin bold font is
                // unavailable.
                badgeRating.typeface = NativeFonts.latinBold(itemView.context) ?: badgeRating.typeface
                badgeRating.text = LatinMetadata.text(spannable)
                badgeRating.visibility = View.VISIBLE
            }

            private fun Context.dp(value: Int): Int {
                // Same truncating conversion as the screen's dp, written as a Context extension
                // because the holder has no access to the outer view's method.
                return TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value.toFloat(),
                    resources.displayMetrics
                ).toInt()
            }
        }
    }

}
