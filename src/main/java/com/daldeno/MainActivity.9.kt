/*
 * Builds a full-screen exit confirmation dialog in code, closes the task and kills the process
 * when the user confirms, and hosts a side-menu RecyclerView adapter and a minimal text fragment.
 * showExitDialog assembles the views from dialogButton, dialogButtonBg and dialogCardBg, and the
 * confirm button leads into exitApplication. The exitDialog field is shared state: it is set only
 * after the dialog is shown, and every dismiss path resets it to null. MenuAdapter keeps its item
 * list, label visibility and active item id together, and any change to one of them rebinds every
 * row.
 */
package com.daldeno

import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.media3.common.util.UnstableApi
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.databinding.ActivityMainBinding
import com.daldeno.databinding.MenuItemBinding
import com.daldeno.nativescreen.NativeFonts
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
import kotlin.system.exitProcess

/**
 * The activity is the Callback target for every screen fragment it lists, so those fragments
 * report back through these interfaces.
 */
@UnstableApi
class MainActivity : AppCompatActivity(),
    PurchaseFragment.Callback,
    HomeFragment.Callback,
    SingleFragment.Callback,
    SearchFragment.Callback,
    TaxTvFragment.Callback,
    QueryGridFragment.Callback,
    WatchlistFragment.Callback,
    HistoryFragment.Callback,
    SeriesEpisodesFragment.Callback,
    PlayerFragment.Callback {

    private companion object

    /**
     * Accessing this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Non-null only while a dialog built by showExitDialog is open.
     */
    private var exitDialog: Dialog? = null

        private fun showExitDialog() {
        // Returns early when a dialog is already showing, so repeated back presses never stack a
        // second one.
        if (exitDialog?.isShowing == true) return

        val dialog = Dialog(this)

        // The root fills the window behind the card; the card is centered through the extra
        // FrameLayout built further down.
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xB0000000.toInt())
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = dialogCardBg()
            setPadding(dp(24), dp(20), dp(24), dp(18))
        }

        val title = TextView(this).apply {
            text = "خروج از فیلمکده"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            // NativeFonts may return null, in which case the TextView keeps its current typeface.
            typeface = NativeFonts.bold(context) ?: typeface
            gravity = Gravity.START
        }

        val message = TextView(this).apply {
            text = "برای خروج از اپلیکیشن فیلمکده اطمینان دارید؟"
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 14f
            typeface = NativeFonts.regular(context) ?: typeface
            gravity = Gravity.START
            setPadding(0, dp(8), 0, dp(12))
        }

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
        }

        val yesBtn = dialogButton("بله")
        val noBtn = dialogButton("خیر")

        // Dismisses the dialog and clears the field before exiting, so the dialog is closed before
        // the task is removed.
        yesBtn.setOnClickListener {
            dialog.dismiss()
            exitDialog = null
            exitApplication()
        }
        noBtn.setOnClickListener {
            dialog.dismiss()
            exitDialog = null
        }

        buttons.addView(yesBtn)
        // marginStart rather than a left margin keeps the gap between the two buttons correct in
        // right-to-left layouts.
        buttons.addView(
            noBtn,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(12)
            }
        )

        card.addView(title)
        card.addView(message)
        card.addView(buttons)

        val center = FrameLayout(this).apply {
            addView(
                card,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            )
        }

        root.addView(center)

        dialog.setContentView(root)
        dialog.setCancelable(true)
        // Handles BACK itself so that exitDialog is also cleared; returning true consumes the
        // event, while every other key falls through to the default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                dialog.dismiss()
                exitDialog = null
                true
            } else {
                false
            }
        }

        dialog.show()
        // The focus request comes after show(), once the views are attached, so D-pad users start
        // on the confirm button.
        yesBtn.requestFocus()
        exitDialog = dialog
    }

    private fun exitApplication() {
        // runCatching lets the delayed kill below still be scheduled even if finishing or the
        // transition override throws.
        runCatching {
            finishAndRemoveTask()
            // Zero for both animations suppresses the closing transition.
            overridePendingTransition(0, 0)
        }

        // Kill the process shortly after the task has been removed.
        Handler(Looper.getMainLooper()).postDelayed({
            // killProcess ends this process, and exitProcess(0) follows as a second exit path in
            // case the kill has not yet taken effect.
            Process.killProcess(Process.myPid())
            exitProcess(0)
        }, 180L)
    }

    /**
     * The button is focusable in touch mode so both D-pad and touch can focus it. Focus swaps it
     * to the filled background with black text, and losing focus restores the dark fill with white
     * text.
     */
    private fun dialogButton(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            isFocusable = true
            isFocusableInTouchMode = true
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            typeface = NativeFonts.medium(context) ?: typeface
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = dialogButtonBg(false)

            setOnFocusChangeListener { v, hasFocus ->
                v.background = dialogButtonBg(hasFocus)
                // as? returns null for a non-TextView, so the listener never throws a
                // ClassCastException.
                val tv = v as? TextView
                tv?.setTextColor(if (hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
    }

    private fun dialogButtonBg(focused: Boolean): GradientDrawable {
        // Values above Int.MAX_VALUE, such as 0xFFF5AD11, are Long literals and need toInt().
        // 0x33FFFFFF fits in an Int, so it is used directly.
        val fill = if (focused) 0xFFF5AD11.toInt() else 0xFF1B1B1B.toInt()
        // When focused, the stroke matches the fill so the border blends in; unfocused buttons get
        // a translucent white outline.
        val stroke = if (focused) 0xFFF5AD11.toInt() else 0x33FFFFFF
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(12).toFloat()
            setStroke(dp(1), stroke)
        }
    }

    private fun dialogCardBg(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(0xFF121212.toInt())
            cornerRadius = dp(16).toFloat()
            setStroke(dp(1), 0x33FFFFFF)
        }
    }

    /**
     * The adapter copies the items into its own mutable list, so it never aliases the caller's
     * list. The active id starts as the first item's id, or null when the list is empty.
     */
    private class MenuAdapter(
        items: List<MenuItem>,
        private val onClick: (MenuItem) -> Unit
    ) : RecyclerView.Adapter<MenuAdapter.VH>() {

        private val items = items.toMutableList()
        private var showLabels = false
        private var activeItemId: String? = items.firstOrNull()?.id

        /**
         * Example: if "home" is active and the new list has no "home", the active id becomes null
         * and no row is shown as selected.
         */
        fun submitItems(newItems: List<MenuItem>) {
            items.clear()
            items.addAll(newItems)
            if (activeItemId != null && items.none { it.id == activeItemId }) {
                activeItemId = null
            }
            notifyDataSetChanged()
        }

        /**
         * Returns early when the value is unchanged, which avoids a full rebind.
         */
        fun setExpanded(expanded: Boolean) {
            if (showLabels == expanded) {
                return
            }

            showLabels = expanded
            notifyDataSetChanged()
        }

        fun setActiveItemId(activeItemId: String?) {
            // An id that no current item has resolves to null. For example, setActiveItemId("x")
            // with no "x" item clears the selection instead of keeping a stale id.
            val resolved = activeItemId?.takeIf { id -> items.any { it.id == id } }
            if (this.activeItemId == resolved) {
                return
            }

            this.activeItemId = resolved
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = MenuItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(b, onClick)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.bind(
                item = item,
                showLabels = showLabels,
                isActive = item.id == activeItemId
            )
        }

        override fun getItemCount(): Int = items.size

        class VH(
            private val binding: MenuItemBinding,
            private val onClick: (MenuItem) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {

            /**
             * The selected state is set on the root and on each child so that each view's own
             * state drawable reflects the active row.
             */
            fun bind(item: MenuItem, showLabels: Boolean, isActive: Boolean) {
                binding.menuTitle.text = item.title
                    binding.menuTitle.typeface = NativeFonts.medium(binding.root.context) ?: binding.menuTitle.typeface
                binding.menuIcon.setImageResource(item.iconRes)
                binding.menuTitle.visibility = if (showLabels) View.VISIBLE else View.GONE
                binding.root.isSelected = isActive
                binding.menuIconWrap.isSelected = isActive
                binding.menuTitle.isSelected = isActive
                binding.menuIcon.isSelected = isActive
                // A recycled row can keep the 1.02 scale from an earlier focus, so the scale is
                // reset unless the row still holds focus.
                if (!binding.root.hasFocus()) {
                    binding.root.scaleX = 1f
                    binding.root.scaleY = 1f
                }
                // Each bind replaces the listener. Gaining focus grows the row to 1.02 over 110
                // ms, and losing focus shrinks it back over 90 ms.
                binding.root.setOnFocusChangeListener { _, hasFocus ->
                    val scale = if (hasFocus) 1.02f else 1f
                    binding.root.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setDuration(if (hasFocus) 110L else 90L)
                        .start()
                }
                // The click lambda captures the item from this bind, so a rebound row reports its
                // new item.
                binding.root.setOnClickListener { onClick(item) }
            }
        }
    }

    /**
     * The adapter compares id values to find the active row; iconRes is passed to setImageResource
     * as a drawable resource id.
     */
    data class MenuItem(
        val id: String,
        val title: String,
        val iconRes: Int
    )

    /**
     * The title is read back from the arguments bundle, so it is restored when the system
     * recreates the fragment. A missing argument shows empty text.
     */
    class SimpleTextFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            return TextView(requireContext()).apply {
                text = arguments?.getString(ARG_TITLE).orEmpty()
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 18f
                typeface = NativeFonts.regular(context) ?: typeface
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // This padding is in raw pixels, unlike the dp() values used elsewhere in the
                // activity.
                setPadding(32, 32, 32, 32)
            }
        }

        companion object {
            private const val ARG_TITLE = "title"

            /**
             * The title must be passed through newInstance, because creating the fragment with a
             * plain constructor leaves ARG_TITLE unset.
             */
            fun newInstance(title: String): SimpleTextFragment {
                return SimpleTextFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TITLE, title)
                    }
                }
            }
        }
    }

    /**
     * Groups a download's status and reason codes, its total and downloaded byte counts and its
     * optional local URI into one immutable value.
     */
    private data class UpdateDownloadState(
        val status: Int,
        val reason: Int,
        val totalBytes: Long,
        val downloadedBytes: Long,
        val localUri: String?
    )
}
