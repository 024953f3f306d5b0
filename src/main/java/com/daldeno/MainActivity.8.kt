/*
 * Handles the back key. It closes the side menu, pops the fragment back stack, or else returns
 * home or offers to exit, and then decides where focus lands. While a pop runs, handleBackPressed
 * blocks the content container's children from taking focus and sets backNavigationInFlight.
 * releaseNavigationFocusWhenContentReady waits until a visible content fragment has a view, then
 * lifts the block and clears the flag. Focus targets come from the prefix of the popped entry's
 * name ("query_", "player_", "episodes_", "single_") and from state remembered in
 * lastPlayerReturnFocus, lastOverlayFocus and lastSingleHomeFocus.
 */
package com.daldeno

import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.daldeno.databinding.ActivityMainBinding
import com.daldeno.nativescreen.episodes.SeriesEpisodesFragment
import com.daldeno.nativescreen.history.HistoryFragment
import com.daldeno.nativescreen.home.HomeFragment
import com.daldeno.nativescreen.player.PlayerFragment
import com.daldeno.nativescreen.purchase.PurchaseFragment
import com.daldeno.nativescreen.querygrid.QueryGridFragment
import com.daldeno.nativescreen.search.SearchFragment
import com.daldeno.nativescreen.single.SingleFragment
import com.daldeno.nativescreen.taxtv.TaxTvFragment
import com.daldeno.nativescreen.watchlist.WatchlistFragment

// Back-press handling and the focus restoration that follows back navigation.
// Members used here that are declared in other parts of the class: baseMenuItems, closeMenu,
// canRestoreFocus, setMenuVisible, homeMenuItem, syncMenuSelectionWithCurrentFragment,
// openScreen, showExitDialog and MenuItem.
class MainActivity : AppCompatActivity(), HomeFragment.Callback, SingleFragment.Callback, SearchFragment.Callback,
    TaxTvFragment.Callback, QueryGridFragment.Callback,
    WatchlistFragment.Callback, HistoryFragment.Callback, PurchaseFragment.Callback,
    SeriesEpisodesFragment.Callback, PlayerFragment.Callback {
    private lateinit var binding: ActivityMainBinding
    /**
     * While true, a back press only closes the menu and goes no further.
     */
    private var menuOpen = false
    /**
     * Searched for the item with id "categories" when a popped query grid asks to return to the
     * categories screen.
     */
    private var menuItems: List<MenuItem> = baseMenuItems
    /**
     * Cleared below once the back stack is empty or no SingleFragment remains, and clearing it
     * also decides whether the menu is shown again.
     */
    private var singleOpen = false
    /**
     * Read once after popping a "player_" entry and then nulled. The value "trailer" sends focus
     * to the trailer button, and any other value, null included, sends it to the play button.
     */
    private var lastPlayerReturnFocus: String? = null
    /**
     * Refocused after popping a query, episodes or player entry when the revealed fragment is
     * neither SingleFragment nor SeriesEpisodesFragment. It is nulled in that branch whether or
     * not it was used.
     */
    private var lastOverlayFocus: android.view.View? = null
    /**
     * Applied to the home fragment in a posted runnable that also nulls it, so it survives only
     * until a pop lands on home.
     */
    private var lastSingleHomeFocus: HomeFragment.FocusSnapshot? = null
    /**
     * Set before a pop and cleared only in releaseNavigationFocusWhenContentReady, so back presses
     * during that window are ignored.
     */
    private var backNavigationInFlight = false

    private fun handleBackPressed(callback: OnBackPressedCallback) {
        if (backNavigationInFlight) return
        if (menuOpen) {
            closeMenu(true)
            return
        }

        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            backNavigationInFlight = true
            currentFocus?.clearFocus()
            // Park focus on the container while the back stack pops so no child grabs it midway.
            binding.contentContainer.isFocusable = true
            binding.contentContainer.isFocusableInTouchMode = true
            binding.contentContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            binding.contentContainer.requestFocus()

            // Reads the name of the entry below the top, which is the one that becomes visible,
            // and looks it up as a fragment tag. For a stack [single_1, player_1] this gives
            // "single_1".
            val singleBackstackName =
                if (fm.backStackEntryCount >= 2) fm.getBackStackEntryAt(fm.backStackEntryCount - 2).name else null
            // With only one entry, the fragment that reappears is not named on the stack, so the
            // newest hidden, still-attached content fragment is taken instead.
            val fragmentBeforeSingle = if (fm.backStackEntryCount < 2) {
                fm.fragments.asReversed().firstOrNull {
                    it.id == R.id.content_container && it.isAdded && it.isHidden && !it.isDetached
                }
            } else if (singleBackstackName != null) {
                fm.findFragmentByTag(singleBackstackName)
            } else {
                null
            }

            // Name of the entry about to be popped.
            val topBackStackName = fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name
            // Asked before popping, so the QueryGridFragment can still be found by its tag.
            val cameFromCategories = if (topBackStackName != null
                && (topBackStackName.startsWith("query_")
                    || topBackStackName.startsWith("actor_query_")
                    || topBackStackName.startsWith("meta_query_")
                    || topBackStackName.startsWith("director_query_"))
            ) {
                (fm.findFragmentByTag(topBackStackName) as? QueryGridFragment)?.shouldReturnToCategories() == true
            } else {
                false
            }

            // executePendingTransactions makes the pop finish now, so every fragment lookup below
            // sees the new top.
            fm.popBackStack()
            fm.executePendingTransactions()
            // Reattaches, shows and resumes the revealed fragment if it ended up detached. This is
            // skipped after state is saved, because committing then throws IllegalStateException.
            if (fragmentBeforeSingle?.isDetached == true && !fm.isStateSaved) {
                fm.beginTransaction()
                    .setReorderingAllowed(true)
                    .attach(fragmentBeforeSingle)
                    .show(fragmentBeforeSingle)
                    .setMaxLifecycle(fragmentBeforeSingle, Lifecycle.State.RESUMED)
                    .commit()
            }
            // If a content fragment already has a view, this unblocks focus right away. The focus
            // requests posted below run later and take precedence.
            releaseNavigationFocusWhenContentReady()
            val topNowName = topBackStackName
            // True only for plain "query_" entries whose grid asked to return to categories.
            // Popping "query_x" in that case gives true, while "actor_query_x" gives false even if
            // its grid asked the same.
            val isEpisodesToTaxTv =
                topNowName?.startsWith("query_") == true && cameFromCategories
            val isFromSinglePlayback = topNowName?.startsWith("player_") == true
            val isFromSingleEpisodes = topNowName?.startsWith("episodes_") == true
            if (topNowName?.startsWith("query_") == true || topNowName?.startsWith("actor_query_") == true || topNowName?.startsWith("meta_query_") == true || topNowName?.startsWith("director_query_") == true || isFromSingleEpisodes || isFromSinglePlayback) {
                // Prefers the newest visible content fragment that has a view, and falls back to
                // findFragmentById.
                val topNow = fm.fragments.asReversed()
                    .firstOrNull { it.id == R.id.content_container && !it.isHidden && it.view != null }
                    ?: fm.findFragmentById(R.id.content_container)
                if (!isEpisodesToTaxTv) {
                    if (topNow is SingleFragment) {
                        if (isFromSingleEpisodes) {
                            binding.contentContainer.post { topNow.focusEpisodesButton() }
                        } else if (isFromSinglePlayback) {
                            val returnFocus = lastPlayerReturnFocus
                            lastPlayerReturnFocus = null
                            if (returnFocus == "trailer") {
                                binding.contentContainer.post { topNow.focusTrailerButton() }
                            } else {
                                binding.contentContainer.post { topNow.focusPlayButton() }
                            }
                        } else {
                            binding.contentContainer.post { topNow.restoreFocusFromChild() }
                        }
                    } else if (topNow is SeriesEpisodesFragment) {
                        binding.contentContainer.post { topNow.restoreFocusFromChild() }
                    } else {
                        val target = lastOverlayFocus
                        if (target != null && canRestoreFocus(target)) {
                            binding.contentContainer.post { target.requestFocus() }
                        }
                    }
                }
                lastOverlayFocus = null
                // The menu returns unless a single flow is still open or the categories path below
                // handles it.
                if (!isEpisodesToTaxTv && !singleOpen) {
                    setMenuVisible(true)
                }
                if (isEpisodesToTaxTv) {
                    val top = fm.findFragmentById(R.id.content_container)
                    if (top is TaxTvFragment) {
                        top.restoreFocusFromChild()
                        if (!singleOpen) {
                            binding.contentContainer.post { setMenuVisible(true, false) }
                        }
                    } else {
                        // If menuItems has no entry with id "categories", a fresh MenuItem with
                        // that id is built so the categories screen can still open.
                        val categoriesItem = menuItems.firstOrNull { it.id == "categories" }
                            ?: MenuItem("categories", "دسته بندی", R.drawable.ic_categories)
                        openScreen(categoriesItem)
                        if (!singleOpen) {
                            binding.contentContainer.post { setMenuVisible(true, false) }
                        }
                    }
                }
            }
            // Leaving a detail entry sends focus back to the child the revealed list screen last
            // had focused.
            if (topNowName?.startsWith("single_") == true) {
                val top = fm.findFragmentById(R.id.content_container)
                if (top is QueryGridFragment) {
                    binding.contentContainer.post { top.restoreFocusFromChild() }
                } else if (top is WatchlistFragment) {
                    binding.contentContainer.post { top.restoreFocusFromChild() }
                } else if (top is HistoryFragment) {
                    binding.contentContainer.post { top.restoreFocusFromChild() }
                } else if (top is SearchFragment) {
                    binding.contentContainer.post { top.restoreFocusFromChild() }
                }
            }
            // An empty stack ends the single flow, shows the menu and opens home if the container
            // is empty. Otherwise the flow ends only when no SingleFragment remains, and the menu
            // stays hidden if a query grid is what is showing.
            if (fm.backStackEntryCount == 0 && singleOpen) {
                singleOpen = false
                setMenuVisible(true)
                if (fm.findFragmentById(R.id.content_container) == null) {
                    openScreen(homeMenuItem())
                }
            } else if (singleOpen) {
                if (fm.fragments.none { it is SingleFragment }) {
                    singleOpen = false
                    if (fm.findFragmentById(R.id.content_container) is QueryGridFragment) {
                        setMenuVisible(false)
                    } else {
                        setMenuVisible(true)
                    }
                }
            }
            val lastHomeFocus = lastSingleHomeFocus
            val home = fm.findFragmentByTag("home") as? HomeFragment
            val current = fm.findFragmentById(R.id.content_container)
            // The snapshot is used only when home is the current content, matched either by type
            // or by the tag "home".
            if (lastHomeFocus != null && home != null && (current is HomeFragment || current?.tag == "home")) {
                binding.contentContainer.post {
                    home.restoreFocusSnapshot(lastHomeFocus)
                    lastSingleHomeFocus = null
                }
            }
            // Keeps the menu's highlighted item matching whatever fragment is now current.
            syncMenuSelectionWithCurrentFragment()
            return
        }

        // With nothing left to pop, back on home offers to exit. Anywhere else it opens home and,
        // in a post after that, focuses the hero's first item.
        val current = supportFragmentManager.findFragmentById(R.id.content_container)
        if (current is HomeFragment || current?.tag == "home") {
            showExitDialog()
        } else {
            openScreen(homeMenuItem())
            binding.contentContainer.post {
                (supportFragmentManager.findFragmentByTag("home") as? HomeFragment)?.focusHeroFirstItem()
            }
        }
    }

    /**
     * Retries every 50 ms up to attempt 40, roughly two seconds. At attempt 40 it goes on even
     * with no fragment found, so the container is always unblocked and the flag always cleared,
     * and a null topFragment then gets no focus request.
     */
    private fun releaseNavigationFocusWhenContentReady(attempt: Int = 0) {
        val fm = supportFragmentManager
        val topFragment = fm.fragments.asReversed().firstOrNull {
            it.id == R.id.content_container &&
                !it.isHidden &&
                !it.isDetached &&
                it.view != null
        }

        // Wait (up to 40 tries, 50 ms apart) for the content fragment to have a view.
        if (topFragment == null && attempt < 40 && !isFinishing && !isDestroyed) {
            binding.contentContainer.postDelayed(
                { releaseNavigationFocusWhenContentReady(attempt + 1) },
                50L
            )
            return
        }

        // Reverses the parking done before the pop and lets back presses through again. This also
        // runs when the activity is finishing or destroyed.
        binding.contentContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.contentContainer.isFocusableInTouchMode = false
        binding.contentContainer.isFocusable = false
        backNavigationInFlight = false

        val topView = topFragment?.view
        // If focus already sits inside the revealed fragment, it is left there.
        if (topView?.hasFocus() == true) {
            return
        }

        // Known screens restore focus to their remembered child, and any other fragment type gets
        // focus on its root view.
        when (topFragment) {
            is SingleFragment -> topFragment.restoreFocusFromChild()
            is QueryGridFragment -> topFragment.restoreFocusFromChild()
            is SearchFragment -> topFragment.restoreFocusFromChild()
            is WatchlistFragment -> topFragment.restoreFocusFromChild()
            is HistoryFragment -> topFragment.restoreFocusFromChild()
            is SeriesEpisodesFragment -> topFragment.restoreFocusFromChild()
            else -> topFragment?.view?.requestFocus()
        }
    }

}
