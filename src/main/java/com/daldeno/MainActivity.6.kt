/*
 * MainActivity hosts the app's screens in a content container next to a side menu, and coordinates
 * focus, animation and navigation between the two. Opening, closing, showing and hiding the menu
 * all move through shared state: menuOpen, menuEnabled and the recorded logo state decide what
 * each later call changes. Picking a menu item blocks content focus, closes the menu, opens the
 * screen or logs out, and then unblocks focus from a completion callback or a 700 ms fallback.
 * Logout clears the local session first, rebuilds the menu and returns home, then sends the server
 * request on a background thread. binding and menuAdapter must be assigned before any of these
 * methods run.
 */
package com.daldeno

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.daldeno.databinding.ActivityMainBinding
import com.daldeno.nativescreen.episodes.SeriesEpisodesFragment
import com.daldeno.nativescreen.history.HistoryFragment
import com.daldeno.nativescreen.home.HomeFragment
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.player.PlayerFragment
import com.daldeno.nativescreen.purchase.PurchaseFragment
import com.daldeno.nativescreen.querygrid.QueryGridFragment
import com.daldeno.nativescreen.search.SearchFragment
import com.daldeno.nativescreen.single.SingleFragment
import com.daldeno.nativescreen.taxtv.TaxTvFragment
import com.daldeno.nativescreen.watchlist.WatchlistFragment
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The activity acts as the Callback for every fragment type listed, so each of those fragments can
 * call into this one host.
 */
class MainActivity :
    AppCompatActivity(),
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

    private lateinit var binding: ActivityMainBinding
    private lateinit var menuAdapter: MenuAdapter

    /**
     * A single worker thread runs background work, here the logout request, one task at a time and
     * in submission order.
     */
    private val updateExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Posts to the main thread; the navigation fallback is scheduled and removed through this same
     * handler.
     */
    private val updateHandler = Handler(Looper.getMainLooper())
    private var menuOpen = false
    /**
     * Stays null until the first logo update, so that first call can never take the early return.
     */
    private var menuLogoExpandedState: Boolean? = null
    /**
     * Set only in navigateFromMenu and cleared only in finishMenuNavigationTransition, so a second
     * menu pick is ignored while one is in progress.
     */
    private var menuNavigationInFlight = false
    /**
     * Holds the pending fallback so it can be removed when the transition ends some other way.
     */
    private var menuNavigationFallback: Runnable? = null
    private val menuMotionDurationMs: Long
    private val logoFadeInterpolator = AccelerateDecelerateInterpolator()

    /**
     * Blocking descendants makes requestFocus land on the container itself, not on a child. The
     * post then lifts the block on a later main-thread pass.
     */
    private fun parkInitialContentFocus() {
        binding.contentContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        binding.contentContainer.isFocusable = true
        binding.contentContainer.isFocusableInTouchMode = true
        binding.contentContainer.requestFocus()

        binding.contentContainer.post {
            // Unblock content descendants once focus is parked, unless the menu opened meanwhile.
            if (!menuOpen) {
                binding.contentContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
        }
    }

    private fun setMenuFocusEnabled(enabled: Boolean) {
        binding.menuList.descendantFocusability = if (enabled) {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        binding.menuList.isFocusable = enabled
        binding.menuList.isFocusableInTouchMode = enabled
    }

    /**
     * Puts focus on the menu list itself while its items are blocked, so no menu item keeps focus
     * during the close.
     */
    private fun prepareMenuCloseFocus() {
        binding.menuList.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        binding.menuList.isFocusable = true
        binding.menuList.isFocusableInTouchMode = true
        binding.menuList.requestFocus()
    }

    private fun finalizeMenuClose() {
        // If the menu was reopened before this runs, the open menu keeps its focus and expanded
        // look.
        if (menuOpen) return
        setMenuFocusEnabled(false)
        setMenuExpandedUi(false, animate = false)
    }

    /**
     * menuEnabled records the visibility. When shown, the content is padded on its right by the
     * collapsed menu width so the two don't overlap.
     */
    private fun setMenuVisible(visible: Boolean, restoreFocus: Boolean = true) {
        menuEnabled = visible
        if (visible) {
            binding.menuContainer.visibility = View.VISIBLE
            binding.menuScrim.visibility = View.GONE
            // A width of 0 means not yet known, so dp(56) is used instead; a measured 72 would be
            // used as is.
            binding.contentContainer.setPadding(0, 0, menuCollapsedWidth.takeIf { it > 0 } ?: dp(56), 0)
            if (restoreFocus) {
                closeMenu(animate = false)
            } else {
                menuOpen = false
                binding.menuContainer.translationX = menuShift.toFloat()
                binding.contentContainer.translationX = 0f
                setContentFocusBlocked(false)
                setMenuExpandedUi(false, animate = false)
                finalizeMenuClose()
            }
        } else {
            // A hidden menu takes no space or focus, so the padding and translations are reset to
            // zero.
            menuOpen = false
            binding.menuScrim.visibility = View.GONE
            binding.menuContainer.visibility = View.GONE
            binding.menuContainer.translationX = 0f
            binding.contentContainer.translationX = 0f
            binding.contentContainer.setPadding(0, 0, 0, 0)
            setMenuExpandedUi(false, animate = false)
            setMenuFocusEnabled(false)
        }
    }

    private var menuCollapsedWidth = 0

    /**
     * translationX given to the menu container when closed.
     */
    private var menuShift = 0

    private var menuEnabled = true

    private fun setMenuExpandedUi(expanded: Boolean, animate: Boolean = true) {
        menuAdapter.setExpanded(expanded)
        setMenuLogosExpanded(expanded, animate)
    }

    private fun setMenuLogosExpanded(expanded: Boolean, animate: Boolean = true) {
        val toView = if (expanded) binding.menuAppIcon else binding.menuLogoCompact
        val fromView = if (expanded) binding.menuLogoCompact else binding.menuAppIcon
        val fromVisibility = if (expanded) View.VISIBLE else View.GONE
        val toVisibility = if (expanded) View.GONE else View.VISIBLE

        // Returns only when the recorded state and both views' actual visibility already match, so
        // a view left half-faded is still corrected.
        if (menuLogoExpandedState == expanded &&
            binding.menuAppIcon.visibility == fromVisibility &&
            binding.menuLogoCompact.visibility == toVisibility
        ) {
            return
        }
        menuLogoExpandedState = expanded

        // Cancelling both fades first stops an earlier, opposite animation from still running on
        // the same views.
        fromView.animate().cancel()
        toView.animate().cancel()

        // A logo wrap that has not been laid out yet takes the instant branch below.
        val canAnimate = animate && binding.menuLogoWrap.isLaidOut
        if (canAnimate) {
            toView.visibility = View.VISIBLE
            toView.bringToFront()
            toView.alpha = 0f
            toView.scaleX = 1f
            toView.scaleY = 1f
            toView.animate()
                .alpha(1f)
                .setInterpolator(logoFadeInterpolator)
                .setDuration(menuMotionDurationMs)
                .start()

            fromView.visibility = View.VISIBLE
            fromView.alpha = 1f
            fromView.scaleX = 1f
            fromView.scaleY = 1f
            fromView.animate()
                .alpha(0f)
                .setInterpolator(logoFadeInterpolator)
                .setDuration(menuMotionDurationMs)
                .withEndAction {
                    // If the menu flipped back during the fade, the state no longer matches and
                    // the view is left visible. Alpha and scale are reset either way so the next
                    // fade starts from full.
                    if (menuLogoExpandedState == expanded) {
                        fromView.visibility = View.GONE
                    }
                    fromView.alpha = 1f
                    fromView.scaleX = 1f
                    fromView.scaleY = 1f
                }
                .start()
        } else {
            toView.visibility = View.VISIBLE
            toView.alpha = 1f
            toView.scaleX = 1f
            toView.scaleY = 1f
            fromView.visibility = View.GONE
            fromView.alpha = 1f
            fromView.scaleX = 1f
            fromView.scaleY = 1f
        }
    }

    private fun navigateFromMenu(item: MenuItem) {
        if (menuNavigationInFlight) return
        menuNavigationInFlight = true
        menuNavigationFallback?.let { updateHandler.removeCallbacks(it) }
        menuNavigationFallback = null
        // Focus is cleared and content blocked before the close, so nothing on the outgoing screen
        // can take focus while it is replaced.
        currentFocus?.clearFocus()
        binding.contentContainer.clearFocus()
        setContentFocusBlocked(true)
        closeMenu(animate = true, restoreFocus = false, keepContentBlocked = true) {
            // The logout item leads to performLogout instead of a screen, but both paths end the
            // transition the same way.
            if (item.id == "logout") {
                performLogout {
                    finishMenuNavigationTransition()
                }
            } else {
                openScreen(item) {
                    finishMenuNavigationTransition()
                }
            }
            // Ends the transition even if the screen change never reports back.
            val fallback = Runnable { finishMenuNavigationTransition() }
            menuNavigationFallback = fallback
            // Whichever runs second, the callback or this fallback, returns early because the
            // in-flight flag is already cleared.
            updateHandler.postDelayed(fallback, 700L)
        }
    }

    private fun finishMenuNavigationTransition() {
        if (!menuNavigationInFlight) return
        menuNavigationFallback?.let { updateHandler.removeCallbacks(it) }
        menuNavigationFallback = null
        menuNavigationInFlight = false
        setContentFocusBlocked(false)
    }

    /**
     * Starts as the base list; refreshMenuItems swaps in a rebuilt list when a session appears or
     * goes away.
     */
    private var menuItems: List<MenuItem> = baseMenuItems
    private val logoutMenuItem = MenuItem("logout", "خروج از حساب", R.drawable.ic_logout)

    private fun performLogout(onCommitted: (() -> Unit)? = null) {
        // The base and session are captured before they are cleared, because the background
        // request still needs them.
        val logoutBase = AppState.apiBase
        val logoutSession = resolveSession()
        AppState.session = null
        SessionStore.clear(this)
        refreshMenuItems()

        val fm = supportFragmentManager
        // The whole back stack is popped synchronously, so home opens on an empty stack and not on
        // top of old screens.
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fm.executePendingTransactions()
        }
        openScreen(homeMenuItem()) {
            onCommitted?.invoke()
        }

        // The server call runs only when both values were present. runCatching drops any failure,
        // and the local logout above has already happened either way.
        if (!logoutBase.isNullOrBlank() && logoutSession != null) {
            updateExecutor.execute {
                runCatching {
                    FkApiClient.signedRequest(
                        apiBase = logoutBase,
                        endpointPath = "/logoutTv",
                        method = "POST",
                        headers = mapOf(
                            "x-fk-user-id" to logoutSession.userId.toString(),
                            "x-fk-session" to logoutSession.sessionToken
                        )
                    )
                }
            }
        }
    }

    /**
     * Uses the in-memory session first, otherwise loads the stored one and caches it. A null load
     * is cached as null, so the store is read again on the next call.
     */
    private fun resolveSession(): Session? {
        return AppState.session ?: run {
            val loaded = SessionStore.load(this)
            AppState.session = loaded
            loaded
        }
    }

    /**
     * Falls back to a new home item when the current list has none.
     */
    private fun homeMenuItem(): MenuItem = menuItems.firstOrNull { it.id == "home" }
        ?: MenuItem("home", "خانه", R.drawable.ic_home)

    private fun buildMenuItems(): List<MenuItem> {
        val items = baseMenuItems.toMutableList()
        val hasSession = resolveSession() != null
        if (!hasSession) return items

        // Logout goes right after purchase, so with purchase at index 2 it lands at index 3.
        // Without a purchase item it goes at the end.
        val purchaseIndex = items.indexOfFirst { it.id == "purchase" }
        if (purchaseIndex >= 0) {
            items.add(purchaseIndex + 1, logoutMenuItem)
        } else {
            items.add(logoutMenuItem)
        }
        return items
    }

    private fun refreshMenuItems() {
        val newItems = buildMenuItems()
        // The lists are compared pairwise by id, title and icon; an identical list returns early
        // and the adapter is left alone.
        if (newItems.size == menuItems.size &&
            newItems.indices.all { index ->
                val oldItem = newItems[index]
                val currentItem = menuItems[index]
                oldItem.id == currentItem.id &&
                    oldItem.title == currentItem.title &&
                    oldItem.iconRes == currentItem.iconRes
            }
        ) {
            return
        }

        menuItems = newItems
        menuAdapter.submitItems(menuItems)
        // The adapter was just given a new list, so the expanded state and current selection are
        // applied again.
        menuAdapter.setExpanded(menuOpen)
        syncMenuSelectionWithCurrentFragment()
    }
}
