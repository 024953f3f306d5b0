package com.daldeno

import android.app.ActivityManager
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One activity instance serves as the callback for every hosted screen, so each fragment reports
 * navigation and results back through this class.
 */
class MainActivity : AppCompatActivity(), HomeFragment.Callback, SingleFragment.Callback, SearchFragment.Callback, TaxTvFragment.Callback, QueryGridFragment.Callback, WatchlistFragment.Callback, HistoryFragment.Callback, PurchaseFragment.Callback, SeriesEpisodesFragment.Callback, PlayerFragment.Callback {

    private lateinit var binding: ActivityMainBinding
    private lateinit var menuAdapter: MenuAdapter

    private var exitDialog: Dialog? = null
    private var lastContentFocus: View? = null
    private var lastHomeFocus: HomeFragment.FocusSnapshot? = null
    private var lastOverlayFocus: View? = null
    private var lastPlayerReturnFocus: String? = null
    private var lastSingleHomeFocus: HomeFragment.FocusSnapshot? = null
    private var menuNavigationFallback: Runnable? = null
    private var menuNavigationInFlight = false
    private var menuTransitionToken = 0

    /**
     * The id strings are the keys that lookups match, such as the "account" lookup in
     * handleSessionInvalidationIntent. menuItems starts as this list and is replaced by
     * buildMenuItems() in onCreate.
     */
    private val baseMenuItems = listOf(
        MenuItem("home", "خانه", R.drawable.ic_home),
        MenuItem("account", "حساب", R.drawable.ic_account),
        MenuItem("search", "جستجو", R.drawable.ic_search_menu),
        MenuItem("categories", "دسته بندی", R.drawable.ic_categories),
        MenuItem("history", "سابقه تماشا", R.drawable.ic_history),
        MenuItem("favorites", "نشان شده", R.drawable.ic_favorite),
        MenuItem("purchase", "خرید", R.drawable.ic_purchase)
    )
    private val logoutMenuItem = MenuItem("logout", "خروج از حساب", R.drawable.ic_logout)
    private var menuItems = baseMenuItems

    private var menuOpen = false
    private var menuEnabled = true
    /**
     * These widths and the shift stay 0 until the post in onCreate runs. menuShift is menuWidth
     * minus menuCollapsedWidth, so widths of 432 and 112 give a shift of 320.
     */
    private var menuCollapsedWidth = 0
    private var menuWidth = 0
    private var menuShift = 0
    private var singleOpen = false
    private var backNavigationInFlight = false
    private var updateBlocking = false
    private val menuMotionDurationMs = 180L
    private val logoFadeInterpolator = AccelerateDecelerateInterpolator()
    private var menuLogoExpandedState: Boolean? = null

    private val updateHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs update work one task at a time. onDestroy shuts it down, which stops it
     * taking new tasks.
     */
    private val updateExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var updateProgressRunnable: Runnable? = null
    private var updateReceiverRegistered = false
    /**
     * -1 stands for no tracked download. The receiver compares incoming download ids against this
     * value.
     */
    private var updateDownloadId: Long = -1L
    private var updatePrevMenuVisible = true
    private var updateExpectedSha256: String? = null
    private var updateFile: File? = null
    private var updateInfo: AppUpdateChecker.UpdateInfo? = null
    private var updatePendingInstallPermission = false

    /**
     * Lazy, because an activity's property initializers run before its base context is attached,
     * so getSharedPreferences can't be called at construction time.
     */
    private val updateStatePrefs: SharedPreferences by lazy {
        getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * DownloadManager announces every finished download, so only the id matching updateDownloadId
     * reaches onUpdateDownloadComplete, tagged "broadcast" as its source.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (downloadId == updateDownloadId) {
                onUpdateDownloadComplete(downloadId, "broadcast")
            }
        }
    }

    /**
     * Reposts itself on binding.root after each probe, which forms a chain. The chain stops once
     * the activity is finishing or destroyed, or if binding was never inflated because onCreate
     * redirected to the splash screen.
     */
    private val sessionProbeTicker = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed || !::binding.isInitialized) return
            TvSessionInvalidation.probeSessionIfNeeded(this@MainActivity)
            binding.root.postDelayed(this, SESSION_PROBE_TICK_MS)
        }
    }

    /**
     * Always enabled. It hands itself to handleBackPressed, so all back handling goes through that
     * one method.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = handleBackPressed(this)
    }

    // Fewer retained overlays on low-RAM or small-heap devices.
    private val retainedOverlayLimit: Int by lazy {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // memoryClass is the per-app heap size in megabytes. For example, 192 gives a limit of 2
        // and 256 gives 4. When the service is unavailable, the limit is 4.
        if (manager != null && (manager.isLowRamDevice || manager.memoryClass <= 192)) 2 else 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forwards the original action and data so a deep link survives the detour through the
        // splash screen. It returns before binding is inflated, which is why later methods check
        // ::binding.isInitialized.
        if (AppState.apiBase == null) {
            startActivity(Intent(this, SplashActivity::class.java).apply {
                action = intent?.action
                data = intent?.data
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, backCallback)
        bindUpdateUi()
        // Read from preferences so the flag survives the process being killed while the user is
        // away granting the install permission.
        updatePendingInstallPermission = updateStatePrefs.getBoolean(UPDATE_PREF_PENDING_INSTALL_PERMISSION, false)
        // A registration failure is only logged. updateReceiverRegistered stays false, so
        // onDestroy won't try to unregister.
        try {
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            updateReceiverRegistered = true
        } catch (e: Throwable) {
            updateReceiverRegistered = false
            Log.w("Norsatix TV", "Update receiver registration failed", e)
        }
        // The persisted state uses the keys in the companion object: the download id, the expected
        // SHA-256 and the file path.
        restorePendingUpdateState()
        checkForUpdate()
        // Keeps a session already held in memory and reads SessionStore only when none exists.
        AppState.session = AppState.session ?: SessionStore.load(this)

        menuItems = buildMenuItems()
        // Menu rows start unfocusable so D-pad focus stays in the content while the menu is
        // collapsed.
        setMenuFocusEnabled(false)
        binding.menuList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        menuAdapter = MenuAdapter(menuItems) { navigateFromMenu(it) }
        binding.menuList.adapter = menuAdapter
        // Marks the first item active, which is home in the base list.
        menuAdapter.setActiveItemId(menuItems.firstOrNull()?.id)
        setMenuExpandedUi(expanded = false, animate = false)

        binding.menuScrim.setOnClickListener { closeMenu(true) }

        // Posted so it runs after the first layout pass. The menu is anchored to END at its full
        // expanded width, then pushed right by menuShift so only the collapsed strip shows. For
        // example, with widths 432 and 112, a translationX of 320 leaves 112 visible. The content
        // gets end padding equal to the strip so nothing sits under it.
        binding.menuContainer.post {
            val params = binding.menuContainer.layoutParams as? FrameLayout.LayoutParams
            menuCollapsedWidth = dp(56)
            menuWidth = dp(216)
            params?.also {
                it.gravity = Gravity.END
                it.width = menuWidth
                binding.menuContainer.layoutParams = it
            }
            menuShift = (menuWidth - menuCollapsedWidth).coerceAtLeast(0)
            if (menuEnabled) {
                binding.contentContainer.setPadding(0, 0, menuCollapsedWidth, 0)
                menuOpen = false
                binding.menuContainer.translationX = menuShift.toFloat()
                binding.contentContainer.translationX = 0f
                binding.menuScrim.visibility = View.GONE
                setMenuFocusEnabled(enabled = false)
                setMenuExpandedUi(expanded = false, animate = false)
                setContentFocusBlocked(false)
                binding.menuContainer.visibility = View.VISIBLE
            } else {
                binding.contentContainer.setPadding(0, 0, 0, 0)
            }
            setContentFocusBlocked(false)
        }

        // Only on a fresh start, not on recreation. Posting defers the work until onCreate has
        // returned, so the activity may already be finishing by then. If the intent isn't handled,
        // home opens and focus is parked after the content has laid out.
        if (savedInstanceState == null) {
            binding.root.post {
                if (isFinishing || isDestroyed) return@post
                if (!handleIntent(intent)) {
                    openScreen(homeMenuItem())
                    binding.contentContainer.post {
                        parkInitialContentFocus()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        maybeResumeUpdateDownloadAfterPermission()
        if (::binding.isInitialized) {
            // Probes immediately on resume. It removes any pending tick before posting so only one
            // chain runs at a time.
            TvSessionInvalidation.probeSessionIfNeeded(this)
            binding.root.removeCallbacks(sessionProbeTicker)
            binding.root.postDelayed(sessionProbeTicker, SESSION_PROBE_TICK_MS)
        }
    }

    override fun onPause() {
        if (::binding.isInitialized) {
            // Stopping the chain here keeps probing limited to when the activity is in the
            // foreground.
            binding.root.removeCallbacks(sessionProbeTicker)
        }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it. Unlike onCreate, an unhandled
        // intent here opens no fallback screen.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        if (::binding.isInitialized) {
            binding.root.removeCallbacks(sessionProbeTicker)
        }
        if (updateReceiverRegistered) {
            // runCatching keeps a failed unregister from breaking teardown.
            runCatching { unregisterReceiver(updateReceiver) }
        }
        updateProgressRunnable?.let { updateHandler.removeCallbacks(it) }
        updateProgressRunnable = null
        updateExecutor.shutdown()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?): Boolean {
        if (handleSessionInvalidationIntent(intent)) return true
        val uri = intent?.data ?: return false
        if (uri.scheme != "norsatix" || uri.host != "content") return false
        val id = uri.lastPathSegment?.toLongOrNull() ?: return false
        // On a cold start the container is empty, so home opens first and sits under the single
        // screen.
        if (supportFragmentManager.findFragmentById(R.id.content_container) == null) {
            openScreen(homeMenuItem())
        }
        openSingle(id)
        return true
    }

    // Handles the force_login intent: drops the session, shows a toast and opens the account tab.
    private fun handleSessionInvalidationIntent(intent: Intent?): Boolean {
        if (intent == null || !intent.getBooleanExtra("force_login", false)) return false

        // Clears the session both in memory and in storage, then rebuilds the menu so its entries
        // match the logged-out state.
        AppState.session = null
        SessionStore.clear(this)
        refreshMenuItems()

        // Pull the user out of whatever fragment was on top so the account tab is reachable.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // popBackStack is asynchronous. Running pending transactions finishes the pop before
            // the account screen is opened below.
            supportFragmentManager.executePendingTransactions()
        }

        // A missing extra becomes an empty string before it and the fixed fallback text go to
        // UserVisibleError.sanitize.
        val serverMessage = intent.getStringExtra("session_invalid_message")?.trim().orEmpty()
        val toast = UserVisibleError.sanitize(
            serverMessage,
            "نشست شما باطل شده، لطفا مجدد وارد شوید"
        )
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show()

        // Falls back to a freshly built account entry if the current menu doesn't contain one.
        val accountItem = menuItems.firstOrNull { it.id == "account" }
            ?: MenuItem("account", "حساب", R.drawable.ic_account)
        openScreen(accountItem)

        // Removing these extras stops the same intent from being handled again when it is read
        // back through getIntent.
        intent.removeExtra("open_tab")
        intent.removeExtra("force_login")
        intent.removeExtra("session_invalid_message")
        return true
    }

    /**
     * Keeps its own copy of the items, plus which id is highlighted and whether labels are shown.
     */
    private class MenuAdapter(
        items: List<MenuItem>,
        private val onSelect: (MenuItem) -> Unit
    ) : RecyclerView.Adapter<MenuAdapter.VH>() {

        private var items = items.toList()
        private var activeItemId: String? = items.firstOrNull()?.id
        private var menuExpanded: Boolean = false

        /**
         * Keeps the active id if it still exists and otherwise falls back to the first item. A
         * size change rebinds everything. For equal sizes, only indices whose data-class value
         * differs are notified. For example, [home, account, search] becoming [home, account,
         * logout] refreshes only index 2.
         */
        fun submit(newItems: List<MenuItem>) {
            val oldItems = items
            val oldActiveId = activeItemId
            items = newItems.toList()
            if (items.none { it.id == oldActiveId }) {
                activeItemId = items.firstOrNull()?.id
            }

            if (oldItems.size != items.size) {
                notifyDataSetChanged()
                return
            }

            for (i in oldItems.indices) {
                if (oldItems[i] != items[i]) {
                    notifyItemChanged(i)
                }
            }
        }

        /**
         * Ignores ids not in the list, null included, so the highlight never points at a missing
         * row. Only the old and new rows are rebound.
         */
        fun setActiveItemId(itemId: String?) {
            if (items.none { it.id == itemId }) return
            val oldIndex = items.indexOfFirst { it.id == activeItemId }
            activeItemId = itemId
            val newIndex = items.indexOfFirst { it.id == itemId }
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
            if (newIndex >= 0) notifyItemChanged(newIndex)
        }

        /**
         * Does nothing when unchanged. Otherwise it rebinds every row, since each row's label
         * visibility depends on this flag.
         */
        fun setMenuExpanded(expanded: Boolean) {
            if (menuExpanded == expanded) return
            menuExpanded = expanded
            notifyDataSetChanged()
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val texts: TextView = view.findViewById(R.id.item_text)
            val icon: ImageView = view.findViewById(R.id.item_icon)

            init {
                // getOrNull guards against NO_POSITION (-1), which bindingAdapterPosition returns
                // while the adapter is changing.
                view.setOnClickListener { items.getOrNull(bindingAdapterPosition)?.let(onSelect) }
                // Handles key-down only. Moves up or down one row. At either end the key is
                // consumed, so focus can't leave the list vertically: for example, UP at position
                // 0 gives -1, which is out of range. The list scrolls first and the focus request
                // is posted, because the target holder may not be attached until after that
                // layout.
                view.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                            val pos = bindingAdapterPosition
                            val next = when (keyCode) {
                                KeyEvent.KEYCODE_DPAD_UP -> pos - 1
                                KeyEvent.KEYCODE_DPAD_DOWN -> pos + 1
                                else -> pos
                            }
                            if (next !in items.indices) return@setOnKeyListener true
                            val list = view.parent as? RecyclerView ?: return@setOnKeyListener false
                            FocusSound.play(view, SoundEffectConstants.NAVIGATION_UP)
                            list.scrollToPosition(next)
                            list.post {
                                list.findViewHolderForAdapterPosition(next)
                                    ?.itemView
                                    ?.requestFocus()
                            }
                            true
                        }
                        else -> false
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false)
            // Forces each row to a square of menu_item_size with start and end margins. Layout
            // params that aren't margin params are left as inflated.
            val params = view.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                val size = parent.context.resources.getDimensionPixelSize(R.dimen.menu_item_size)
                val margin = parent.context.resources.getDimensionPixelSize(R.dimen.menu_item_margin)
                params.width = size
                params.height = size
                params.marginStart = margin
                params.marginEnd = margin
                view.layoutParams = params
            }
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.texts.text = item.label
            holder.icon.setImageResource(item.icon)
            // Collapsed rows show only icons. Their labels are removed from layout and made fully
            // transparent.
            holder.texts.visibility = if (menuExpanded) View.VISIBLE else View.GONE
            holder.texts.alpha = if (menuExpanded) 1f else 0f
            val isActive = item.id == activeItemId
            holder.itemView.isActivated = isActive
            // Only the active row in the collapsed menu is drawn at full scale. Every other row,
            // and every row while expanded, is scaled to 0.94.
            holder.itemView.scaleX = if (isActive && !menuExpanded) 1f else 0.94f
            holder.itemView.scaleY = if (isActive && !menuExpanded) 1f else 0.94f
            // Padding is 16dp horizontal and 10dp vertical, converted with density: at density 2
            // that is 32 and 20 pixels. It is set on every bind because row views are recycled.
            val density = holder.itemView.resources.displayMetrics.density
            val padH = (16 * density).toInt()
            val padTop = (10 * density).toInt()
            val padBottom = (10 * density).toInt()
            holder.itemView.setPadding(padH, padTop, padH, padBottom)
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Data-class equality is what submit uses to find changed rows.
     */
    data class MenuItem(val id: String, val label: String, val icon: Int)

    companion object {
        /**
         * 30,000 ms, so the session is probed every 30 seconds while resumed.
         */
        private const val SESSION_PROBE_TICK_MS = 30_000L
        /**
         * The preferences file and keys that hold update state across restarts.
         */
        private const val UPDATE_PREFS_NAME = "filmkio_updater"
        private const val UPDATE_PREF_DOWNLOAD_ID = "download_id"
        private const val UPDATE_PREF_SHA256 = "sha256"
        private const val UPDATE_PREF_FILE_PATH = "file_path"
        private const val UPDATE_PREF_PENDING_INSTALL_PERMISSION = "pending_install_permission"
    }
}
