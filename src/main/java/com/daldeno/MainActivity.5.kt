/*
 * Routes TV remote keys and drives the side menu. While updateBlocking is set, Back is swallowed
 * and other keys skip menu handling. Otherwise Back or Left closes the menu, Right opens it unless
 * focus can still move right within content, and Down jumps from the hero list to the home rows.
 * Open and close share menuTransitionToken, so a close animation's end action from an older
 * transition returns early instead of finishing a close that was since undone. While the menu is
 * open, content focus is blocked. Closing unblocks it and returns focus from a home snapshot, the
 * last content view, or the container.
 */
package com.daldeno

import android.util.Log
import android.view.KeyEvent
import android.view.View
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
import androidx.appcompat.app.AppCompatActivity

// Key dispatch, opening and closing the side menu, restoring focus after a menu close, and small view helpers.
// These members are declared in other parts of the class:
//   private val baseMenuItems: List<MenuItem>
//   private fun setMenuFocusEnabled(enabled: Boolean)
//   private fun prepareMenuCloseFocus()
//   private fun finalizeMenuClose()
//   private fun setMenuExpandedUi(expanded: Boolean, animate: Boolean)
//   private fun setMenuLogosExpanded(expanded: Boolean, animate: Boolean)
//   private fun refreshMenuItems()
//   private class MenuAdapter : RecyclerView.Adapter<MenuAdapter.VH>
//   class MenuItem
class MainActivity : AppCompatActivity(),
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
     * Logical menu state. It turns false as soon as a close starts, before the slide ends, so
     * closeMenu also checks translationX to tell whether the menu is really off screen.
     */
    private var menuOpen = false
    private var menuEnabled = true
    /**
     * openMenu returns early while this is true.
     */
    private var menuNavigationInFlight = false
    /**
     * Bumped by every open and close. A close's end action only finishes when its captured value
     * is still current.
     */
    private var menuTransitionToken = 0
    /**
     * When true, Back presses are consumed and every other key goes straight to the framework,
     * bypassing menu handling.
     */
    private var updateBlocking = false

    /**
     * Pixel distance of the slide: the menu rests at translationX == menuShift when hidden, and
     * content moves to -menuShift when the menu is open.
     */
    private var menuShift = 0
    private val menuMotionDurationMs: Long
    /**
     * Content view focused when the menu opened. It is restored on close when no home snapshot
     * applies.
     */
    private var lastContentFocus: View? = null
    /**
     * Home fragment focus captured at open. When present, restoring it takes priority over
     * lastContentFocus.
     */
    private var lastHomeFocus: HomeFragment.FocusSnapshot? = null

    /**
     * openMenu searches this list to find which row to focus.
     */
    private var menuItems: List<MenuItem> = baseMenuItems

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Unsupported phone keys are consumed before any other handling, including the
        // updateBlocking path.
        if (TvCompatibilityGuards.isUnsupportedTvPhoneKey(event.keyCode)) return true
        if (updateBlocking) {
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
            return dispatchToFrameworkSafely(event)
        }
        // Only key-down events reach the menu logic. Key-up events always go to the framework.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (menuOpen) {
                        closeMenu(animate = true)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!menuOpen) {
                        val focus = currentFocus
                        // Down from anywhere inside the hero list, even a nested child, jumps to
                        // the first home row instead of normal focus search.
                        if (focus != null && isDescendantOfId(focus, R.id.hero_list)) {
                            val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
                            home?.focusFirstRowFromHero()
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (menuOpen) {
                        closeMenu(animate = true)
                        return true
                    }
                    val focus = currentFocus
                    // These cases mean no concrete item has focus (nothing, the container, or the
                    // home root or list), so Left puts focus on the first hero item.
                    if (focus == null || focus == binding.contentContainer || focus.id == R.id.home_root || focus.id == R.id.home_list) {
                        val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
                        if (home != null) {
                            home.focusHeroFirstItem()
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!menuOpen && menuEnabled) {
                        val focus = currentFocus
                        val nextFocus = focus?.focusSearch(View.FOCUS_RIGHT)
                        // Right opens the menu only when focusSearch finds no different target
                        // outside the menu. For example, on the rightmost card focusSearch returns
                        // null and the menu opens. With another card to the right, the event goes
                        // to the framework and focus moves.
                        val focusMovesOutside =
                            focus != null && nextFocus != null && nextFocus !== focus && !isDescendant(nextFocus, binding.menuContainer)
                        if (!focusMovesOutside) {
                            openMenu(animate = true)
                            return true
                        }
                    }
                }
            }
        }
        return dispatchToFrameworkSafely(event)
    }

    /**
     * Wraps super.dispatchKeyEvent. A SecurityException or IllegalArgumentException whose message
     * TvCompatibilityGuards recognises is logged and reported as handled. Any other exception is
     * rethrown.
     */
    private fun dispatchToFrameworkSafely(event: KeyEvent): Boolean {
        return try {
            super.dispatchKeyEvent(event)
        } catch (throwable: SecurityException) {
            if (!TvCompatibilityGuards.isDeniedCloseSystemDialogs(throwable.message)) throw throwable
            Log.w("Norsatix TV", "Ignored unsupported system remote key ${event.keyCode}")
            true
        } catch (throwable: IllegalArgumentException) {
            if (!TvCompatibilityGuards.isStaleFocusNavigation(throwable.message)) throw throwable
            Log.w("Norsatix TV", "Recovered stale Android TV focus target", throwable)
            // The stale focus is cleared. The new request is posted so it runs after the current
            // dispatch unwinds. It tries the active fragment's root view first, then the
            // container.
            currentFocus?.clearFocus()
            binding.contentContainer.post {
                val activeFragment = supportFragmentManager.findFragmentById(R.id.content_container)
                val requested = activeFragment?.view?.requestFocus() == true
                if (!requested) {
                    binding.contentContainer.requestFocus()
                }
            }
            true
        }
    }

    private fun openMenu(animate: Boolean) {
        if (!menuEnabled || menuNavigationInFlight) return
        // Runs even when the menu is already open, before the menuOpen check.
        refreshMenuItems()
        if (menuOpen) return
        // Invalidates any pending close end action, so reopening mid-close is not undone by the
        // old animation.
        menuTransitionToken += 1
        menuOpen = true
        binding.menuContainer.animate().cancel()
        binding.contentContainer.animate().cancel()
        setMenuExpandedUi(expanded = true, animate = animate)
        setContentFocusBlocked(true)
        setMenuFocusEnabled(true)
        // Both focus captures happen at open time so closeMenu can put focus back later.
        lastContentFocus = currentFocus
        val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
        lastHomeFocus = home?.captureFocusSnapshot()

        val activeFragment = supportFragmentManager.findFragmentById(R.id.content_container)
        // The fragment's tag serves as the menu item id, which links the current screen to its
        // menu row.
        val activeItemId = activeFragment?.tag
        menuAdapter.setActiveItemId(activeItemId)

        binding.menuScrim.visibility = View.VISIBLE
        if (animate) {
            binding.menuContainer.animate().translationX(0f).setDuration(menuMotionDurationMs).start()
            binding.contentContainer.animate().translationX((-menuShift).toFloat()).setDuration(menuMotionDurationMs).start()
        } else {
            binding.menuContainer.translationX = 0f
            binding.contentContainer.translationX = (-menuShift).toFloat()
        }

        // Posted so the list has laid out its rows first. An unmatched id gives -1, which is
        // coerced to row 0. If that row has no view holder yet, nothing is focused.
        binding.menuList.post {
            val index = menuItems.indexOfFirst { it.id == activeItemId }.coerceAtLeast(0)
            val holder = binding.menuList.findViewHolderForAdapterPosition(index)
            holder?.itemView?.requestFocus()
        }
    }

    /**
     * Public entry point for fragment callbacks. openMenu repeats the menuEnabled check and also
     * rejects calls while navigation is in flight.
     */
    fun openMenuFromContent() {
        if (!menuEnabled) return
        openMenu(animate = true)
    }

    /**
     * restoreFocus chooses between restoreContentFocus and a plain finish. keepContentBlocked only
     * applies in the plain finish. onClosed runs once the close completes, or immediately if the
     * menu is already fully hidden.
     */
    private fun closeMenu(
        animate: Boolean,
        restoreFocus: Boolean = true,
        keepContentBlocked: Boolean = false,
        onClosed: (() -> Unit)? = null
    ) {
        // Returns early only when the menu is both logically closed and fully off screen. A
        // half-finished close slide (translationX < menuShift) is restarted.
        if (!menuOpen && binding.menuContainer.translationX >= menuShift) {
            onClosed?.invoke()
            return
        }
        val closeToken = ++menuTransitionToken
        menuOpen = false
        binding.menuContainer.animate().cancel()
        binding.contentContainer.animate().cancel()
        prepareMenuCloseFocus()
        setMenuLogosExpanded(expanded = false, animate = animate)
        val shift = menuShift.toFloat()
        val finalizeClose: () -> Unit = {
            if (restoreFocus) {
                restoreContentFocus { onClosed?.invoke() }
            } else {
                completeMenuCloseWithoutFocusRestore(keepContentBlocked = keepContentBlocked)
                onClosed?.invoke()
            }
        }

        if (animate) {
            binding.menuContainer.animate().translationX(shift).setDuration(menuMotionDurationMs).withEndAction {
                // A later open or close changed the token, so this end action does nothing and
                // leaves the scrim and focus to the newer transition.
                if (closeToken != menuTransitionToken) return@withEndAction
                binding.menuScrim.visibility = View.GONE
                finalizeClose()
            }.start()
            binding.contentContainer.animate().translationX(0f).setDuration(menuMotionDurationMs).start()
        } else {
            if (closeToken != menuTransitionToken) return
            binding.menuContainer.translationX = shift
            binding.contentContainer.translationX = 0f
            binding.menuScrim.visibility = View.GONE
            finalizeClose()
        }
    }

    /**
     * Restores focus in this order: the home snapshot (asynchronous, with finalizeMenuClose and
     * onDone deferred to its callback), then any focus already outside the menu, then
     * lastContentFocus if it is still focusable, else the content container.
     */
    private fun restoreContentFocus(onDone: (() -> Unit)? = null) {
        setContentFocusBlocked(false)
        val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
        val homeFocus = lastHomeFocus
        if (home != null && homeFocus != null) {
            home.restoreFocusSnapshot(homeFocus) {
                finalizeMenuClose()
                onDone?.invoke()
            }
            // Cleared right away, before the asynchronous snapshot restore finishes, so a later
            // close cannot reuse it.
            lastHomeFocus = null
            lastContentFocus = null
            return
        }
        // A snapshot whose home fragment is gone is discarded. It then falls through to the
        // generic restore.
        if (homeFocus != null && home == null) {
            lastHomeFocus = null
        }
        // Focus has already left the menu, so it is kept where it is.
        val currentFocus = currentFocus
        if (currentFocus != null && !isDescendant(currentFocus, binding.menuContainer)) {
            setContentFocusBlocked(false)
            finalizeMenuClose()
            lastContentFocus = null
            onDone?.invoke()
            return
        }
        val target = lastContentFocus
        (if (target != null && target.isFocusable) target else binding.contentContainer).requestFocus()
        setContentFocusBlocked(false)
        finalizeMenuClose()
        lastContentFocus = null
        onDone?.invoke()
    }

    /**
     * Finishes a close without moving focus. keepContentBlocked leaves content focus blocked for
     * the caller to unblock later.
     */
    private fun completeMenuCloseWithoutFocusRestore(keepContentBlocked: Boolean = false) {
        if (!keepContentBlocked) {
            setContentFocusBlocked(false)
        }
        finalizeMenuClose()
        lastHomeFocus = null
        lastContentFocus = null
    }

    /**
     * Walks up the parent chain by identity. The child itself counts, so isDescendant(v, v) is
     * true.
     */
    private fun isDescendant(child: View, parent: View): Boolean {
        var current: View? = child
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * True only for a view that is attached, visible, focusable and inside this activity's root
     * view.
     */
    private fun canRestoreFocus(view: View): Boolean {
        return view.isAttachedToWindow &&
            view.visibility == View.VISIBLE &&
            view.isFocusable &&
            isDescendant(view, binding.root)
    }

    /**
     * Matches the id on the view itself or on any ancestor. A null child gives false.
     */
    private fun isDescendantOfId(child: View?, id: Int): Boolean {
        var current: View? = child
        while (current != null) {
            if (current.id == id) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Truncates toward zero. For example, at density 1.5, dp(3) is 4.5, which becomes 4 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * When blocked, the container's children cannot take focus and neither can the container
     * itself. When unblocked, the container becomes focusable so it can serve as the fallback
     * focus target.
     */
    private fun setContentFocusBlocked(blocked: Boolean) {
        binding.contentContainer.descendantFocusability = if (blocked) {
            android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        binding.contentContainer.isFocusable = !blocked
        binding.contentContainer.isFocusableInTouchMode = !blocked
    }

}
