/*
 * Hosts every screen in one content container and turns each fragment callback into a fragment
 * transaction. Menu screens replace the container's content outright. Detail, episode, query and
 * player screens are instead added on top of the current fragment, which is hidden and capped at
 * STARTED, and each is pushed on the back stack under a unique tag. The singleOpen and menuOpen
 * flags and the saved focus fields carry state from opening an overlay to the later
 * handleBackPressed path. After each overlay commit a posted trim detaches surplus hidden layers,
 * and the same trim runs when the system reports low memory.
 */
package com.daldeno

import android.content.ComponentCallbacks2
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.daldeno.databinding.ActivityMainBinding
import com.daldeno.nativescreen.account.AccountFragment
import com.daldeno.nativescreen.episodes.SeriesEpisodesFragment
import com.daldeno.nativescreen.history.HistoryFragment
import com.daldeno.nativescreen.home.HomeFragment
import com.daldeno.nativescreen.player.PlayerFragment
import com.daldeno.nativescreen.purchase.PurchaseFragment
import com.daldeno.nativescreen.querygrid.QueryBase
import com.daldeno.nativescreen.querygrid.QueryGridFragment
import com.daldeno.nativescreen.querygrid.QuerySeed
import com.daldeno.nativescreen.querygrid.querySeedFromParamsJson
import com.daldeno.nativescreen.search.SearchFragment
import com.daldeno.nativescreen.single.SingleFragment
import com.daldeno.nativescreen.taxtv.TaxTvFragment
import com.daldeno.nativescreen.watchlist.WatchlistFragment

/**
 * One activity implements every screen's Callback interface, so each navigation request shown here
 * ends in a transaction on its own supportFragmentManager.
 */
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

    /**
     * Only contentContainer is read here, inside posted trims, so it must be assigned before any
     * overlay opener runs.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Set by openSingle, which also hides the menu. Cleared by openScreen, which shows the menu
     * again. While it is true, openQuerySeed leaves the menu visibility unchanged.
     */
    private var singleOpen = false

    /**
     * When true, each overlay opener calls closeMenu(true) before building its transaction.
     */
    private var menuOpen = false

/**
 * Taken from the fragment tagged "home" just before a detail screen opens; it stays null if no
 * such HomeFragment is attached.
 */
private var lastSingleHomeFocus: HomeFragment.FocusSnapshot? = null
    /**
     * The view that had focus just before an episodes, query or player layer hid the screen
     * beneath it.
     */
    private var lastOverlayFocus: View? = null
    /**
     * Holds only "trailer" or "play", chosen from the mode passed to openPlayer.
     */
    private var lastPlayerReturnFocus: String? = null

    /**
     * Enabled from construction so it takes every back press. onClosePlayer passes this same
     * instance, so closing the player follows the back-press path.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBackPressed(this)
        }
    }

    /**
     * syncMenuSelectionWithCurrentFragment checks that this is initialized, but openScreen calls
     * it unguarded, so openScreen must not run before it is assigned.
     */
    private lateinit var menuAdapter: MenuAdapter

    /**
     * Menu ids double as fragment tags in openScreen, which is how a menu item can later be
     * matched to the fragment on screen.
     */
    private var menuItems: List<MenuItem> = baseMenuItems

    /**
     * Compares the top fragment's tag with the menu ids. Overlay tags such as "single_42_123456"
     * never equal a menu id, so null is passed while an overlay is on top.
     */
    private fun syncMenuSelectionWithCurrentFragment() {
        if (!::menuAdapter.isInitialized) return

        val currentFragment = supportFragmentManager.findFragmentById(R.id.content_container)
        val currentTag = currentFragment?.tag

        val matchedItem = menuItems.firstOrNull { item -> item.id == currentTag }
        menuAdapter.setActiveItemId(matchedItem?.id)
    }


    /**
     * Swaps the whole container for a new fragment tagged with item.id, with no back-stack entry,
     * so back never returns to the previous menu screen. Any id not listed falls to
     * SimpleTextFragment with the item's title.
     */
    private fun openScreen(item: MenuItem, onCommitted: (() -> Unit)? = null) {
        if (singleOpen) {
            singleOpen = false
            setMenuVisible(true)
        }

        // Ids built on the fly, such as "query_<hash>" or a fallback account item, are not in
        // menuItems and leave the highlight as it was.
        if (menuItems.any { it.id == item.id }) menuAdapter.setActiveItemId(item.id)

        val fragment: Fragment = when (item.id) {
            "home" -> HomeFragment.newInstance()
            "search" -> SearchFragment.newInstance()
            "categories" -> TaxTvFragment.newInstance()
            "favorites" -> WatchlistFragment.newInstance()
            "history" -> HistoryFragment.newInstance()
            "purchase" -> PurchaseFragment.newInstance()
            "account" -> AccountFragment.newInstance()
            else -> SimpleTextFragment.newInstance(item.title)
        }

        // Only enter and exit animations are set, because nothing here is ever popped. runOnCommit
        // lets a caller act once the new fragment is in place.
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(R.anim.screen_enter, R.anim.screen_exit)
            .runOnCommit { onCommitted?.invoke() }
            .replace(R.id.content_container, fragment, item.id)
            .commit()
    }

    /**
     * Stacks a detail screen above whatever is on top and hides the menu the first time. Repeated
     * calls keep stacking further detail layers.
     */
    override fun openSingle(postId: Long) {
        if (!singleOpen) {
            singleOpen = true
            setMenuVisible(false)
        }

        // ذخیره موقعیت HOME قبل از باز شدن فوری جزئیات.
        lastSingleHomeFocus = (supportFragmentManager.findFragmentByTag("home") as? HomeFragment)
            ?.captureFocusSnapshot()

        // The nanoTime suffix makes the tag unique, so opening the same post twice creates two
        // separate back-stack entries.
        val newTag = "single_${postId}_${System.nanoTime()}"

        val fm = supportFragmentManager
                val currentContainer = fm.findFragmentById(R.id.content_container)
val tx = fm.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.screen_enter,
                R.anim.screen_exit,
                R.anim.screen_pop_enter,
                R.anim.screen_pop_exit
            )

                                // Hiding the fragment keeps its view and state. Capping it at
                                // STARTED keeps it out of RESUMED while the overlay covers it,
                                // until a pop restores it.
                                if (currentContainer != null) {
            tx.hide(currentContainer)
            tx.setMaxLifecycle(currentContainer, Lifecycle.State.STARTED)
        }
tx.add(R.id.content_container, SingleFragment.newInstance(postId), newTag)
            .addToBackStack(newTag)
            .commit()

        // Posted so the trim runs in a later main-thread message, after the commit above has been
        // executed and the new layer is counted.
        binding.contentContainer.post { trimHiddenNavigationLayers(getRetainedOverlayLimit()) }
    }

    /**
     * Infers the type when none is given. For example, type null, season 2, part 0 gives "series",
     * while season 0 and part 0 give "post". Negative season or part values are raised to 0.
     */
    override fun openPlayerFromHistory(postId: Long, type: String?, title: String?, season: Int, part: Int) {
        val storedType = when {
            !type.isNullOrBlank() -> type
            (season > 0 || part > 0) -> "series"
            else -> "post"
        }
        openPlayer(
            "online",
            postId,
            storedType,
            title,
            season.coerceAtLeast(0),
            part.coerceAtLeast(0),
            null,
            null
        )
    }

    /**
     * If the JSON yields no seed, the fallback id is not a known menu id. openScreen then replaces
     * the container with a SimpleTextFragment showing the title, with no back-stack entry.
     */
    override fun openQuery(title: String, paramsJson: String) {
        val seed = querySeedFromParamsJson(title, paramsJson)
        if (seed != null) {
            openQuerySeed(
                seed = seed,
                removeMenuGutter = false,
                tagPrefix = "query_${title.hashCode()}",
                returnToCategories = false
            )
            return
        }

        val fallbackId = "query_${title.hashCode()}"
        openScreen(MenuItem(fallbackId, title, R.drawable.ic_search))
    }

    /**
     * A blank name opens nothing. The tag prefix hashes the untrimmed name, while the timestamp
     * added in openQuerySeed keeps tags unique anyway.
     */
    override fun openActorQuery(actorName: String) {
        val value = actorName.trim()
        if (value.isEmpty()) return
        openQuerySeed(
            seed = QuerySeed(
                title = "آثار $value",
                baseQuery = QueryBase(
                    params = mapOf(
                        "actor" to value,
                        "post_type" to "any"
                    )
                ),
                navSort = "newest"
            ),
            removeMenuGutter = false,
            tagPrefix = "actor_query_${actorName.hashCode()}",
            returnToCategories = false
        )
    }

    override fun openDirectorQuery(directorName: String) {
        val value = directorName.trim()
        if (value.isEmpty()) return
        openQuerySeed(
            seed = QuerySeed(
                title = "آثار $value",
                baseQuery = QueryBase(
                    params = mapOf(
                        "director" to value,
                        "post_type" to "any"
                    )
                ),
                navSort = "newest"
            ),
            removeMenuGutter = false,
            tagPrefix = "director_query_${directorName.hashCode()}",
            returnToCategories = false
        )
    }

    /**
     * Both key and value must be non-blank after trimming. A null or blank title falls back to the
     * built-in hint. linkedMapOf keeps the parameters in insertion order, and key and value are
     * each wrapped in a one-item list.
     */
    override fun openMetaQuery(metaKey: String, metaValue: String, title: String?) {
        val key = metaKey.trim()
        val value = metaValue.trim()
        if (key.isEmpty() || value.isEmpty()) return
        val hint = title?.trim().orEmpty().ifBlank { "آرشیو" }
        openQuerySeed(
            seed = QuerySeed(
                title = "$hint: $value",
                baseQuery = QueryBase(
                    params = linkedMapOf(
                        "compare" to "like",
                        "meta_key" to listOf(key),
                        "meta_value" to listOf(value)
                    )
                ),
                navSort = null
            ),
            removeMenuGutter = false,
            tagPrefix = "meta_query_${key.hashCode()}_${value.hashCode()}",
            returnToCategories = false
        )
    }

    /**
     * The -1 values for season and part tell SeriesEpisodesFragment that no starting episode was
     * requested.
     */
    override fun openEpisodes(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?) {
        openEpisodesInternal(postId, title, playonlineJson, subscriberStatus, initialSeason = -1, initialPart = -1)
    }

    private fun openEpisodesInternal(
        postId: Long,
        title: String?,
        playOnlineJson: String?,
        subscriberFlag: Any?,
        initialSeason: Int,
        initialPart: Int
    ) {
        val fm = supportFragmentManager
        val currentContainer = fm.findFragmentById(R.id.content_container)
                // Captured before the transaction hides the current fragment.
                lastOverlayFocus = currentFocus

        if (menuOpen) closeMenu(true)

        val newTag = "episodes_${postId}_${System.nanoTime()}"
        val tx = fm.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.screen_enter,
                R.anim.screen_exit,
                R.anim.screen_pop_enter,
                R.anim.screen_pop_exit
            )

        if (currentContainer != null) {
            tx.hide(currentContainer)
            tx.setMaxLifecycle(currentContainer, Lifecycle.State.STARTED)
        }

        tx.add(
            R.id.content_container,
            SeriesEpisodesFragment.newInstance(
                postId = postId,
                title = title,
                playOnlineJson = playOnlineJson,
                subscriberFlag = subscriberFlag,
                initialSeason = initialSeason,
                initialPart = initialPart
            ),
            newTag
        )
        // Each episodes layer is its own back-stack entry, named by its unique tag.
        tx.addToBackStack(newTag).commit()
        binding.contentContainer.post { trimHiddenNavigationLayers(getRetainedOverlayLimit()) }
    }

    /**
     * Always hides the menu but leaves singleOpen untouched. After the commit, it allows only one
     * hidden overlay layer to keep its view.
     */
    override fun openPlayer(
        mode: String,
        postId: Long,
        type: String?,
        title: String?,
        season: Int,
        part: Int,
        trailerUrl: String?,
        subscriberStatus: Any?
    ) {
        // Remember which action opened the player.
        lastPlayerReturnFocus = if (mode == "trailer") "trailer" else "play"

        val fm = supportFragmentManager
        val currentContainer = fm.findFragmentById(R.id.content_container)
                lastOverlayFocus = currentFocus

        if (menuOpen) closeMenu(true)
        setMenuVisible(false)

        // هر باز کردن پلیر یک backstack entry مستقل تولید می‌کند.
        val newTag = "player_${postId}_${System.currentTimeMillis()}"

        val tx = fm.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.screen_enter,
                R.anim.screen_exit,
                R.anim.screen_pop_enter,
                R.anim.screen_pop_exit
            )

        if (currentContainer != null) {
            tx.hide(currentContainer)
            tx.setMaxLifecycle(currentContainer, Lifecycle.State.STARTED)
        }

        tx.add(
            R.id.content_container,
            PlayerFragment.newInstance(
                mode = mode,
                postId = postId,
                typeLabel = type,
                episodeLabel = title,
                season = season,
                episode = part,
                trailerLabel = trailerUrl,
                subscriberFlag = subscriberStatus
            ),
            newTag
        )
        tx.addToBackStack(newTag).commit()

        // Keep at most one hidden overlay layer behind the player.
        binding.contentContainer.post { trimHiddenNavigationLayers(1) }
    }

    /**
     * When the episodes list is on top, this looks for the most recently added PlayerFragment that
     * is hidden, still has a view and matches the post. asReversed puts later-added fragments
     * first.
     */
    override fun openPlayerForEpisode(postId: Long, title: String?, subscriberStatus: Any?, season: Int, part: Int) {
        val fm = supportFragmentManager
        val top = fm.findFragmentById(R.id.content_container)

        if (top is SeriesEpisodesFragment) {
            val reusablePlayer = fm.fragments
                .asReversed()
                .filterIsInstance<PlayerFragment>()
                .firstOrNull { player ->
                    player.isHidden && player.view != null && player.matchesPost(postId)
                }
            if (reusablePlayer != null) {
                // The episode is switched in the existing player first. The pop then removes the
                // episodes layer and reveals that player. executePendingTransactions makes the pop
                // finish before returning.
                reusablePlayer.switchEpisodeInPlace(season, part)
                fm.popBackStack()
                fm.executePendingTransactions()
                return
            }
        }

        // Without a reusable player, a new one is stacked with the type fixed to "series".
        openPlayer("online", postId, "series", title, season, part, null, subscriberStatus)
    }

    override fun onClosePlayer() {
        // handle like back press
        handleBackPressed(backCallback)
    }

    /**
     * Passes null for playOnlineJson, and the player's current season and part become
     * initialSeason and initialPart.
     */
    override fun openEpisodesFromPlayer(postId: Long, title: String?, subscriberStatus: String?, season: Int, part: Int) {
        openEpisodesInternal(postId, title, null, subscriberStatus, season, part)
    }


    /**
     * Unlike the other query openers, this one passes returnToCategories = true to the grid.
     */
    override fun openQuery(seed: QuerySeed) {
        openQuerySeed(
            seed = seed,
            removeMenuGutter = false,
            tagPrefix = "query_${seed.title.hashCode()}",
            returnToCategories = true
        )
    }

    /**
     * If the menu has no "account" item, a temporary item is built. openScreen then leaves the
     * menu highlight unchanged.
     */
    override fun openAccount() {
        // Opens the built-in Account screen
        val item = menuItems.firstOrNull { it.id == "account" }
            ?: MenuItem("account", "حساب", R.drawable.ic_account)
        openScreen(item)
    }

    /**
     * A shared path for every query grid. It saves focus, closes the menu, and stacks a
     * QueryGridFragment over the current top under tagPrefix plus nanoTime.
     */
    private fun openQuerySeed(
        seed: QuerySeed,
        removeMenuGutter: Boolean,
        tagPrefix: String,
        returnToCategories: Boolean
    ) {
        val fm = supportFragmentManager
        val currentContainer = fm.findFragmentById(R.id.content_container)
                lastOverlayFocus = currentFocus

        if (menuOpen) closeMenu(true)
        if (!singleOpen) {
            setMenuVisible(false)
        }

        val newTag = "${tagPrefix}_${System.nanoTime()}"
        val tx = fm.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.screen_enter,
                R.anim.screen_exit,
                R.anim.screen_pop_enter,
                R.anim.screen_pop_exit
            )

                                 if (currentContainer != null) {
            tx.hide(currentContainer)
            tx.setMaxLifecycle(currentContainer, Lifecycle.State.STARTED)
        }
tx.add(
            R.id.content_container,
            QueryGridFragment.newInstance(seed = seed, removeMenuGutter = removeMenuGutter, returnToCategories = returnToCategories),
            newTag
        )
            .addToBackStack(newTag)
            .commit()

        binding.contentContainer.post { trimHiddenNavigationLayers(getRetainedOverlayLimit()) }
    }

    /**
     * Performance guard: trim only hidden overlay layers so normal in-fragment navigation is untouched.
     */
    private fun trimHiddenNavigationLayers(maxHiddenLayers: Int) {
        val fm = supportFragmentManager
        // Committing after state is saved would throw IllegalStateException, and a finishing
        // activity has nothing worth trimming.
        if (fm.isStateSaved || isFinishing || isDestroyed) return

        // Only detail, query and episodes layers that still have a view are counted. Players and
        // menu screens are never detached here.
        val hiddenLayers = fm.fragments.filter { fragment ->
            fragment.isAdded &&
                fragment.isHidden &&
                !fragment.isDetached &&
                fragment.view != null &&
                (fragment is SingleFragment || fragment is QueryGridFragment || fragment is SeriesEpisodesFragment)
        }
        // A negative limit counts as 0. For example, 3 hidden layers with a limit of 1 gives an
        // excess of 2.
        val excess = hiddenLayers.size - maxHiddenLayers.coerceAtLeast(0)
        if (excess <= 0) return

        val tx = fm.beginTransaction().setReorderingAllowed(true)
        // fm.fragments lists fragments in the order they were added, so take(excess) detaches the
        // oldest layers. In the example above, the first two go and the newest hidden layer keeps
        // its view.
        hiddenLayers.take(excess).forEach { fragment -> tx.detach(fragment) }
        tx.commit()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // At TRIM_MEMORY_RUNNING_LOW or any higher level, the limit becomes 0, so every counted
        // hidden layer is detached.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            trimHiddenNavigationLayers(0)
        }
    }

    private companion object

}
