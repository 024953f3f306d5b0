/*
 * Drives the home screen's hero section, which is a full-screen backdrop with a metadata panel and
 * a horizontal row of items below it. Focusing an item in the row schedules a debounced refresh of
 * the backdrop and metadata. A click opens the item by its postId. D-pad down goes to the
 * enclosing HomeSectionAdapter when one is found, and otherwise to onRequestDown. bind submits the
 * items, schedules the first one for display and replays the entrance animation only when the item
 * list's hash changes. The focus helpers retry across layout passes because the row's view holders
 * may not exist yet.
 */
package com.daldeno.nativescreen.home

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.norsatix.tv.HeroLogo
import com.daldeno.R
import com.daldeno.nativescreen.LatinMetadata
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion

internal class HeroVH(
    view: View,
    private val dims: HomeDimens,
    private val sharedPool: RecyclerView.RecycledViewPool,
    private val onOpenSingle: (Long) -> Unit,
    private val onRequestDown: (Int) -> Unit,
) : RecyclerView.ViewHolder(view) {
    private val bg: ImageView = view.findViewById(R.id.hero_bg)
    private val info: View = view.findViewById(R.id.hero_info)
    private val title: TextView = view.findViewById(R.id.hero_title)
    private val year: TextView = view.findViewById(R.id.hero_year)
    private val subtitle: TextView = view.findViewById(R.id.hero_subtitle)
    private val plot: TextView = view.findViewById(R.id.hero_plot)
    private val imdbWrap: View = view.findViewById(R.id.hero_imdb_wrap)
    private val imdbRate: TextView = view.findViewById(R.id.hero_imdb_rate)
    private val imdbTotal: TextView = view.findViewById(R.id.hero_imdb_total)
    private val voteWrap: TextView = view.findViewById(R.id.hero_vote_wrap)
    private val genresRow: LinearLayout = view.findViewById(R.id.hero_genres_row)
    private val list: RecyclerView = view.findViewById(R.id.hero_list)
    /**
     * Runs on the main looper; pending keeps the last scheduled hero refresh so that a newer focus
     * change can cancel it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    /**
     * URL of the backdrop last requested, so refocusing an item with the same image does not
     * reload it.
     */
    private var currentBg: String? = null
    /**
     * Hash of the item list that last triggered the entrance animation; bind compares each new
     * list against it.
     */
    private var lastHeroEntranceHash: Int = 0
    /**
     * Focusing an item drives the hero panel. Up navigation is disabled. Down reports this
     * holder's adapter position, or 0 while unbound.
     */
    private val adapter = HomeRowItemAdapter(
        dims = dims,
        isSlider = true,
        false,
        onItemFocused = { updateHero(it) },
        onItemClicked = { item -> item.postId?.let(onOpenSingle) },
        onOpenQuery = null,
        onRequestUp = null,
        onRequestDown = { onRequestDown(if (bindingAdapterPosition != RecyclerView.NO_POSITION) bindingAdapterPosition else 0) },
    )

    init {
        // Makes the section exactly one base screen tall, but only if layout params are already
        // attached.
        itemView.layoutParams?.let { lp ->
            lp.height = dims.baseH
            itemView.layoutParams = lp
        }
        val infoTop = info.paddingTop
        val infoBottom = info.paddingBottom
        // Keeps the layout's vertical padding and replaces the horizontal padding with the page
        // padding.
        info.setPadding(dims.pagePad, infoTop, dims.pagePad, infoBottom)
        (info.layoutParams as FrameLayout.LayoutParams).apply {
            // The panel takes half the width and 45% of the height, anchored top-right with a 3%
            // top margin. At 1920x1080 that is 960x486 with a 32px margin. The cast requires the
            // panel's parent to be a FrameLayout.
            width = (dims.baseW * 0.50f).toInt()
            height = (dims.baseH * 0.45f).toInt()
            gravity = Gravity.TOP or Gravity.RIGHT
            topMargin = (dims.baseH * 0.03f).toInt()
            rightMargin = 0
            info.layoutParams = this
        }
        list.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        list.setHasFixedSize(false)
        list.itemAnimator = null
        // Shares item views with the other rows using the same pool, so scrolled-out holders can
        // be reused across rows.
        list.setRecycledViewPool(sharedPool)
        list.setItemViewCacheSize(4)
        list.addItemDecoration(HorizontalSpaceDecoration(dims.itemGap))
        // Clipping is off so that children can draw outside the list's padding and bounds.
        list.clipToPadding = false
        list.clipChildren = false
        list.setPadding(dims.pagePad, 0, dims.pagePad, dims.pagePad)
        list.adapter = adapter
        // Only the ACTION_DOWN of DPAD_DOWN is consumed. The section adapter's
        // focusFirstRowFromHero wins when the parent RecyclerView has one, and onRequestDown is
        // the fallback.
        list.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                val sectionAdapter = (itemView.parent as? RecyclerView)?.adapter as? HomeSectionAdapter
                if (sectionAdapter != null) {
                    sectionAdapter.focusFirstRowFromHero()
                    return@setOnKeyListener true
                }
                onRequestDown(if (bindingAdapterPosition != RecyclerView.NO_POSITION) bindingAdapterPosition else 0)
                return@setOnKeyListener true
            }
            false
        }
    }

    /**
     * Makes up to three attempts: at once, after a post following scrollToPosition(0), and 60ms
     * later. The last attempt calls onDone even if no view took focus.
     */
    fun focusFirstItem(onDone: (() -> Unit)? = null) {
        val vh = list.findViewHolderForAdapterPosition(0)
        val child = vh?.itemView
        if (child != null) {
            child.requestFocus()
            onDone?.invoke()
            return
        }
        list.scrollToPosition(0)
        list.post {
            val next = list.findViewHolderForAdapterPosition(0)
            val nextChild = next?.itemView
            if (nextChild != null) {
                nextChild.requestFocus()
                onDone?.invoke()
                return@post
            }
            list.postDelayed({
                list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                onDone?.invoke()
            }, 60)
        }
    }

    /**
     * If the target holder is still not laid out after one post, falls back to focusFirstItem.
     */
    fun focusItemAt(index: Int, onDone: (() -> Unit)? = null) {
        list.scrollToPosition(index)
        list.post {
            val child = list.findViewHolderForAdapterPosition(index)?.itemView
            if (child != null) {
                child.requestFocus()
                onDone?.invoke()
            } else {
                focusFirstItem(onDone)
            }
        }
    }

    /**
     * Returns the position of the row item that holds focus. If no item holds focus, it returns
     * the first visible position, and 0 if neither is known.
     */
    fun getFocusedIndex(): Int {
        val focusedChild = list.findFocus()?.let { focused ->
            list.findContainingViewHolder(focused)
        }
        return focusedChild?.bindingAdapterPosition?.takeIf { it != RecyclerView.NO_POSITION }
            ?: (list.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
                ?.takeIf { it != RecyclerView.NO_POSITION }
            ?: 0
    }

    fun bind(section: HomeSection.Hero) {
        // List.hashCode depends on each item's hashCode, so equal contents give the same signature
        // even for a new list instance.
        val signature = section.items.hashCode()
        // An empty list leaves the previous hero content on screen.
        if (section.items.isNotEmpty()) {
            updateHero(section.items[0])
        }
        adapter.submitItems(section.items)
        // Only replay the entrance animation when the hero items actually changed.
        if (signature != lastHeroEntranceHash) {
            lastHeroEntranceHash = signature
            // Posted so the animation starts after the new items have been laid out.
            itemView.post { playHeroEntranceMotion() }
        }
    }

    private fun playHeroEntranceMotion() {
        // Cancels any running backdrop animation so that a replay starts cleanly from alpha 0 and
        // scale 1.05.
        bg.animate().cancel()
        bg.alpha = 0f
        bg.scaleX = 1.05f
        bg.scaleY = 1.05f
        bg.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(420L)
            .start()

        // Staggered timeline: the panel starts at 32ms, its children start at 72ms and then every
        // 26ms, and the list starts at 120ms.
        NativeScreenMotion.animateViewIn(info, delayMs = 32L, durationMs = 320L, fromOffsetDp = 18, fromScale = 0.988f)
        (info as? ViewGroup)?.let {
            NativeScreenMotion.animateStaggeredChildren(it, delayMs = 72L, stepMs = 26L, fromOffsetDp = 10)
        }
        NativeScreenMotion.animateViewIn(list, delayMs = 120L, durationMs = 340L, fromOffsetDp = 22, fromScale = 0.988f)
        // Posted so the row's children exist. Child i starts at 150 + 34·i ms, so the third child
        // (i=2) starts at 218ms.
        list.post {
            for (i in 0 until list.childCount) {
                val child = list.getChildAt(i)
                NativeScreenMotion.animateViewIn(
                    child,
                    delayMs = 150L + i * 34L,
                    durationMs = 280L,
                    fromOffsetDp = 18,
                    fromScale = 0.988f,
                )
            }
        }
    }

    /**
     * With the 120ms delay below, focusing five items 50ms apart renders only the fifth one, 120ms
     * after it gains focus.
     */
    private fun updateHero(item: HomeItem) {
        // Debounce hero updates so fast focus moves only render the last item.
        pending?.let(handler::removeCallbacks)
        pending = Runnable {
            // The title falls back to faName. The subtitle is shown only when faName is non-empty
            // and differs from the title.
            val titleValue = item.title ?: item.faName.orEmpty()
            val subtitleValue = item.faName.orEmpty()

            title.text = titleValue
            // The year is always cleared and hidden here.
            year.text = ""
            year.visibility = View.GONE
            subtitle.text = if (subtitleValue.isNotEmpty() && subtitleValue != titleValue) subtitleValue else ""
            subtitle.visibility = if (subtitle.text.isNullOrBlank()) View.GONE else View.VISIBLE
            plot.text = item.faPlot.orEmpty()
            plot.visibility = if (plot.text.isNullOrBlank()) View.GONE else View.VISIBLE

            val rate = item.imdbRate?.trim()
            val vote = item.vote?.trim()
            val genres = item.genre.orEmpty()

            imdbRate.text = rate?.let(LatinMetadata::boldText) ?: ""
            // The "/10" suffix is always set, and the whole rating block is hidden when the rate
            // is blank.
            imdbTotal.text = LatinMetadata.text("/10")
            imdbWrap.visibility = if (rate.isNullOrBlank()) View.GONE else View.VISIBLE
            voteWrap.text = vote?.let { LatinMetadata.text("$it رای") } ?: ""
            voteWrap.visibility = if (vote.isNullOrBlank()) View.GONE else View.VISIBLE
            bindGenreChips(genres)

            val src = pickImg(item, hero = true)
            // A blank source keeps the previous backdrop. An unchanged source is not requested
            // again.
            if (!src.isNullOrBlank() && src != currentBg) {
                currentBg = src
                // The image is decoded at the base screen size with hardware bitmaps disabled, and
                // it is not crossfaded.
                val loader = Coil.imageLoader(bg.context)
                val request = ImageRequest.Builder(bg.context)
                    .data(src)
                    .target(bg)
                    .crossfade(false)
                    .allowHardware(false)
                    .size(dims.baseW, dims.baseH)
                    .build()
                loader.enqueue(request)
            }
            HeroLogo.bind(this, item)
        }
        handler.postDelayed(pending!!, 120)
    }

    private fun bindGenreChips(raw: String?) {
        // Rebuilds the chips from scratch on every refresh.
        genresRow.removeAllViews()
        // Splits on comma, Arabic comma and pipe, then trims, drops empties, removes duplicates
        // and keeps at most four. For example, "Drama, Crime|Drama" gives Drama and Crime.
        val genres = raw.orEmpty()
            .split(",", "،", "|")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(4)

        genres.forEachIndexed { index, genre ->
            val chip = TextView(itemView.context).apply {
                text = genre
                setTextColor(0xDFFFFFFF.toInt())
                textSize = 12f
                typeface = NativeFonts.medium(itemView.context) ?: typeface
                background = itemView.context.getDrawable(R.drawable.home_genre_chip_bg)
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(6), dp(12), dp(6))
                includeFontPadding = false
            }
            genresRow.addView(
                chip,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // Only chips after the first get a 7dp start margin, so there is no leading
                    // gap.
                    if (index > 0) marginStart = dp(7)
                },
            )
        }
        genresRow.visibility = if (genres.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Rounds to the nearest pixel, e.g. 12dp at density 1.5 gives 18.
     */
    private fun dp(value: Int): Int =
        (value * itemView.resources.displayMetrics.density + 0.5f).toInt()
}
