/*
 * Builds home's vertical list with a centring layout manager and a section adapter, lays a brand
 * loader over it, and fills it from /homePage. Each load runs on the single worker, turns the
 * answer into sections and posts them to the main thread, where an epoch check keeps only the
 * newest load's result. An error, or an answer with no sections, hides the list and shows the
 * error box with a retry button that starts a new load. The focus methods are handed to the
 * adapter and do nothing while no view exists.
 */
package com.daldeno.nativescreen.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.AppState
import com.daldeno.LeanbackHomeUpdater
import com.daldeno.R
import com.daldeno.SessionStore
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.net.FkApiClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Home: the hero slider and the rows of /homePage. The hosting activity implements [Callback]
 * for what the cards open. Each successful load also hands the home JSON to the launcher's
 * latest-series channel, on the load's worker thread.
 */
class HomeFragment : Fragment() {

    interface Callback {
        fun openSingle(postId: Long)
        fun openQuery(title: String, paramsJson: String)
    }

    /** Where focus was on home: the hero's slide [itemPos], or card [itemPos] of the row at [sectionPos]. */
    data class FocusSnapshot(val sectionPos: Int, val itemPos: Int, val isHero: Boolean)

    private val mainHandler = Handler(Looper.getMainLooper())
    /** One worker, so a retry's load runs after the previous load and its channel sync. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Bumped by every load; an answer from an older load is dropped. */
    private var loadEpoch = 0

    private var root: View? = null
    private var list: RecyclerView? = null
    private var sectionAdapter: HomeSectionAdapter? = null
    private var errorBox: View? = null
    private var errorText: TextView? = null
    private var retryBtn: TextView? = null
    private var loader: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        val ctx = view.context
        val homeList: RecyclerView = view.findViewById(R.id.home_list)
        homeList.layoutManager = HomeCenteringLayoutManager(ctx)
        homeList.itemAnimator = null
        // The click lambdas look the activity up on each click and keep no reference to it; a host
        // that does not implement Callback makes clicks do nothing.
        val adapter = HomeSectionAdapter(
            homeList,
            HomeDimens.from(ctx),
            RecyclerView.RecycledViewPool(),
            { postId -> (activity as? Callback)?.openSingle(postId) },
            { title, params -> (activity as? Callback)?.openQuery(title, params) },
        )
        homeList.adapter = adapter

        val loaderW = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val loaderH = NativeBrandLoader.largeLoaderHeightPx(ctx)
        // The root is cast to ViewGroup and given FrameLayout params, which centre the loader over
        // the list and the error box.
        val loaderView = NativeBrandLoader.create(ctx, loaderW, loaderH)
        (view as ViewGroup).addView(loaderView, FrameLayout.LayoutParams(loaderW, loaderH, Gravity.CENTER))

        root = view
        list = homeList
        sectionAdapter = adapter
        loader = loaderView
        errorBox = view.findViewById(R.id.home_error)
        // NativeFonts may return null, and then the layout's own typeface stays.
        errorText = view.findViewById<TextView>(R.id.home_error_text).apply { typeface = NativeFonts.medium(ctx) ?: typeface }
        retryBtn = view.findViewById<TextView>(R.id.home_retry_btn).apply {
            typeface = NativeFonts.medium(ctx) ?: typeface
            setOnClickListener { load() }
        }
        // Each new view starts its own load, so coming back to a recreated home fetches /homePage
        // again.
        load()
        return view
    }

    private fun load() {
        // Example: load 1 takes epoch 1, and a retry makes it 2; load 1's answer then finds
        // loadEpoch 2 and is dropped.
        val epoch = ++loadEpoch
        // The application context is taken now, on the main thread, because the worker may run
        // after the fragment has lost its context.
        val appContext = requireContext().applicationContext
        errorBox?.visibility = View.GONE
        loader?.visibility = View.VISIBLE
        executor.execute {
            try {
                // The session in memory wins; otherwise the stored one is read and kept in
                // AppState. Without any session the request goes out with no user headers.
                val session = AppState.session ?: SessionStore.load(appContext)?.also { AppState.session = it }
                val headers = LinkedHashMap<String, String>()
                if (session != null) {
                    headers["x-fk-user-id"] = session.userId.toString()
                    headers["x-fk-session"] = session.sessionToken
                }
                val json = FkApiClient.signedRequest(AppState.apiBase.orEmpty(), "/homePage", "GET", emptyMap(), headers)
                val sections = HomeParser.toSections(HomeParser.parseWidgets(json))
                // Posting before the channel sync means the screen does not wait for the sync.
                mainHandler.post { if (epoch == loadEpoch) show(sections) }
                LeanbackHomeUpdater.syncLatestSeries(appContext, json)
            } catch (t: Throwable) {
                // Any Throwable, including a parse failure, ends as the error box; the text passed
                // here is what fromThrowable can use when the throwable has no user message.
                mainHandler.post { if (epoch == loadEpoch) showError(UserVisibleError.fromThrowable(t, "خطا در دریافت اطلاعات")) }
            }
        }
    }

    private fun show(sections: List<HomeSection>) {
        val homeList = list ?: return
        val adapter = sectionAdapter ?: return
        loader?.visibility = View.GONE
        // An answer that parses to no sections gets the error box rather than an empty list.
        if (sections.isEmpty()) {
            showError("محتوایی برای نمایش نیست.")
            return
        }
        // Focus is taken only from the retry button or from nowhere: a host that parked focus
        // elsewhere (the menu, the content container) keeps it.
        val takeFocus = root?.hasFocus() == true || activity?.window?.decorView?.findFocus() == null
        errorBox?.visibility = View.GONE
        homeList.visibility = View.VISIBLE
        // Focus is set in the commit callback, once the new sections are in the adapter.
        adapter.submitList(sections) {
            if (!takeFocus) return@submitList
            // The post lets the list lay out its holders before it takes focus.
            if (adapter.hasHero()) adapter.focusHeroFirstItem() else homeList.post { homeList.requestFocus() }
        }
    }

    private fun showError(message: String) {
        if (view == null) return
        loader?.visibility = View.GONE
        sectionAdapter?.submitList(emptyList())
        list?.visibility = View.GONE
        errorText?.text = message
        errorBox?.visibility = View.VISIBLE
        // Posted so the button gets focus after the error box becomes visible.
        retryBtn?.let { btn -> btn.post { btn.requestFocus() } }
    }

    /**
     * Null while no view exists.
     */
    fun captureFocusSnapshot(): FocusSnapshot? = sectionAdapter?.captureFocusSnapshot()

    /** Always ends by calling [onDone], also before home has loaded. */
    fun restoreFocusSnapshot(snapshot: FocusSnapshot, onDone: (() -> Unit)? = null) {
        val adapter = sectionAdapter
        // With no view or no sections yet, onDone runs at once.
        if (adapter == null || adapter.itemCount == 0) onDone?.invoke() else adapter.restoreFocusSnapshot(snapshot, onDone)
    }

    fun focusHeroFirstItem() {
        sectionAdapter?.focusHeroFirstItem()
    }

    fun focusFirstRowFromHero() {
        sectionAdapter?.focusFirstRowFromHero()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Answers still in flight find no views and are dropped.
        loadEpoch++
        root = null
        list = null
        sectionAdapter = null
        errorBox = null
        errorText = null
        retryBtn = null
        loader = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The worker is shut down only here, not in onDestroyView, so a recreated view can load
        // again on the same worker.
        executor.shutdown()
    }

    companion object {
        fun newInstance() = HomeFragment()
    }
}
