/*
 * Builds the subscription purchase screen entirely in code and moves it between its states:
 * loading, the plan cards, a message with a retry button, and the QR layer. The constructor stacks
 * its layers in draw order (header, scrolling card row, loader, state overlay, QR overlay) and
 * ends by calling loadPlans. loadPlans fetches /subscribers on a worker thread and posts the
 * result back to showPlans or showState. A card's click hands this view, the card and its plan to
 * PurchaseFlow.open, which fills and shows the QR layer. closeQr and dispatchKeyEvent undo it, and
 * the qrOpen flag decides whether keys go to the QR panel or the cards.
 */
package com.daldeno.nativescreen.purchase

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.daldeno.AppState
import com.daldeno.SessionStore
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion
import com.daldeno.nativescreen.net.FkApiClient
import com.norsatix.tv.PurchaseFlow
import java.util.Locale
import org.json.JSONObject

/**
 * Full-screen RTL list of the subscription plans of /subscribers, one focusable card per plan
 * with its duration, price and discount. Choosing a card hands it to PurchaseFlow.open, which
 * asks for login when signed out, or fetches the plan's pay link and shows it as a QR in
 * qrOverlay. PurchaseFlow reaches onRequireLogin, qrImage, qrTitle, lastFocusedCard, qrOpen,
 * qrOverlay and qrCloseBtn by getDeclaredField, so they stay plain fields of this class.
 */
class PurchaseScreenView(
    private val ctx: Context,
    private val apiBase: String,
    private val onRequireLogin: (() -> Unit)? = null
) : FrameLayout(ctx) {

    /**
     * Used for the discount pill's fill, the paid price's text and the focused card's outline.
     */
    private val accent = 0xFFF5AD11.toInt()

    /**
     * Kept INVISIBLE while loading; showPlans shows it, and each loadPlans hides it again.
     */
    private val headerWrap: LinearLayout
    private val topMessage: TextView
    private val plansRow: LinearLayout
    private val loadingView: View
    private val stateOverlay: LinearLayout
    private val stateText: TextView
    private val stateButton: TextView

    private val qrOverlay: FrameLayout
    private val qrTitle: TextView
    private val qrImage: ImageView
    private val qrCloseBtn: TextView
    /** Set by PurchaseFlow when the QR opens: the card to focus again when it closes. */
    private var lastFocusedCard: View? = null
    /** Set true by PurchaseFlow when it shows qrOverlay; BACK then closes the QR. */
    private var qrOpen: Boolean = false

    init {
        setBackgroundColor(Color.BLACK)
        // In RTL, start-relative padding and margins land on the right, so a card's marginStart
        // puts the gap to the right of each card after the first.
        layoutDirection = View.LAYOUT_DIRECTION_RTL

        val title = TextView(ctx).apply {
            text = "خرید اشتراک"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = NativeFonts.bold(ctx) ?: typeface
            textDirection = View.TEXT_DIRECTION_RTL
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }
        topMessage = TextView(ctx).apply {
            setTextColor(0xB3FFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = NativeFonts.medium(ctx) ?: typeface
            textDirection = View.TEXT_DIRECTION_RTL
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            visibility = View.GONE
        }
        headerWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPaddingRelative(dp(24), dp(18), dp(24), dp(6))
            visibility = View.INVISIBLE
            addView(title)
            addView(topMessage, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(6)
            })
        }
        addView(headerWrap, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.TOP })

        // The cards sit in one centred row; the scroll view follows focus when the plans are
        // wider than the screen.
        plansRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24), dp(12), dp(24), dp(12))
            clipChildren = false
            clipToPadding = false
        }
        val plansScroll = HorizontalScrollView(ctx).apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            isHorizontalScrollBarEnabled = false
            // Without fill-viewport the row keeps its own width; with WRAP_CONTENT and centre
            // gravity, a short row sits centred on screen.
            isFillViewport = false
            clipChildren = false
            clipToPadding = false
            addView(plansRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        addView(plansScroll, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
            // FrameLayout adds the top margin to the centred position, so the row sits 40 dp below
            // the centre, clear of the header.
            topMargin = dp(40)
        })

        val loaderWidth = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val loaderHeight = NativeBrandLoader.largeLoaderHeightPx(ctx)
        // Hidden until loadPlans shows it; the posted result hides it again on success and failure
        // alike.
        loadingView = NativeBrandLoader.create(ctx, loaderWidth, loaderHeight).apply { visibility = View.GONE }
        addView(loadingView, LayoutParams(loaderWidth, loaderHeight).apply { gravity = Gravity.CENTER })

        stateText = TextView(ctx).apply {
            setTextColor(0xE6FFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
        }
        // Retry calls loadPlans again, which hides this overlay and shows the loader before
        // fetching.
        stateButton = button("تلاش دوباره").apply { setOnClickListener { loadPlans() } }
        stateOverlay = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            addView(stateText)
            addView(stateButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            })
        }
        // Added after the card row, so it draws over the cards when an error or empty-plans
        // message is shown.
        addView(stateOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The QR panel: PurchaseFlow fills qrImage and qrTitle, shows the overlay and focuses
        // qrCloseBtn. It covers the cards and takes the touches meant for them.
        qrTitle = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = NativeFonts.bold(ctx) ?: typeface
            gravity = Gravity.CENTER
            textDirection = View.TEXT_DIRECTION_RTL
        }
        qrImage = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            isFocusable = false
        }
        // Does the same as BACK while the QR is open.
        qrCloseBtn = button("بستن").apply { setOnClickListener { closeQr() } }
        val qrPanel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(28), dp(18), dp(28), dp(18))
            background = roundedBg(0xFF121B26.toInt(), 0x29FFFFFF, dp(18))
            addView(qrTitle, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(qrImage, LinearLayout.LayoutParams(dp(260), dp(260)).apply { topMargin = dp(10) })
            addView(qrCloseBtn, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            })
        }
        qrOverlay = FrameLayout(ctx).apply {
            setBackgroundColor(0xE6000000.toInt())
            isClickable = true
            visibility = View.GONE
            addView(qrPanel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        }
        // Added last, so the QR layer draws above every other layer, the state overlay included.
        addView(qrOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The fetch starts as soon as the view is built, so each new instance loads the plans
        // afresh.
        loadPlans()
    }

    /**
     * While the QR is open, BACK closes it and the arrows are kept from leaving the panel for the
     * cards behind it. Otherwise keys go on as usual (BACK then leaves the screen).
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When qrOpen is false, every key falls through to normal dispatch.
        if (qrOpen) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Both the down and up events of BACK are consumed, but only the up closes the
                    // QR. The down never reaches the host's back handling, so one press closes
                    // only the QR.
                    if (event.action == KeyEvent.ACTION_UP) closeQr()
                    return true
                }
                // Arrows are swallowed on every action, so focus stays on qrCloseBtn, the panel's
                // only focusable view: qrImage is made non-focusable and the title is a plain
                // TextView.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun closeQr() {
        // The flag is cleared first, so key dispatch is back to normal by the time focus moves to
        // a card.
        qrOpen = false
        qrOverlay.visibility = View.GONE
        qrOverlay.isFocusable = false
        // Clearing the drawable drops the QR image. Focus then returns to the card that opened the
        // QR, or to the first card when none was recorded.
        qrImage.setImageDrawable(null)
        (lastFocusedCard ?: plansRow.getChildAt(0))?.requestFocus()
    }

    /** Loads the plans on a worker thread; the session goes along when there is one. */
    private fun loadPlans() {
        // Resets to the loading state: header hidden, any earlier error hidden, loader shown.
        headerWrap.visibility = View.INVISIBLE
        stateOverlay.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        // Uses the in-memory session, or loads one from SessionStore and stores it in AppState so
        // later reads skip the load; it may still be null when signed out.
        val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
        Thread({
            val result = runCatching {
                val headers = LinkedHashMap<String, String>()
                // The identity headers go only with a non-blank token; otherwise the plans are
                // requested without them.
                if (session != null && session.sessionToken.isNotBlank()) {
                    headers["x-fk-user-id"] = session.userId.toString()
                    headers["x-fk-session"] = session.sessionToken
                }
                // A body that is not a JSON object throws here, and FkApiClient throws
                // ApiException for an error body; runCatching turns both into a failure.
                JSONObject(FkApiClient.signedRequest(apiBase, "/subscribers", "GET", headers = headers))
            }
            // A view that is not attached keeps the posted work until it is.
            post {
                loadingView.visibility = View.GONE
                // The loader is hidden first, then exactly one of showPlans or showState runs.
                result.fold(
                    onSuccess = { showPlans(SubscriptionPlan.listFrom(it), it.optString("topmessage")) },
                    onFailure = { showState(UserVisibleError.fromThrowable(it, "خطا در دریافت طرح‌های اشتراک")) }
                )
            }
        }, "PurchasePlans").start()
    }

    /**
     * A blank message hides topMessage; otherwise its trimmed text is shown.
     */
    private fun showPlans(plans: List<SubscriptionPlan>, message: String) {
        headerWrap.visibility = View.VISIBLE
        topMessage.text = message.trim()
        topMessage.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        // Old cards are removed first, so a retry rebuilds the row instead of appending to it.
        plansRow.removeAllViews()
        // With no plans, the header stays visible and the state overlay shows the "no plans" text
        // with its retry button.
        if (plans.isEmpty()) {
            showState("در حال حاضر طرحی برای خرید اشتراک وجود ندارد")
            return
        }
        plans.forEachIndexed { index, plan ->
            val card = planCard(plan)
            plansRow.addView(card, LinearLayout.LayoutParams(dp(220), LayoutParams.WRAP_CONTENT).apply {
                // The gap goes only between cards: for three cards the start margins are 0, 20 and
                // 20 dp.
                if (index > 0) marginStart = dp(20)
            })
            // Entrances are staggered by 60 ms a card; the third card (index 2) starts after 120
            // ms.
            NativeScreenMotion.animateViewIn(card, delayMs = index * 60L, fromOffsetDp = 14)
        }
        // Posting lets the new cards be laid out before the first one takes focus.
        plansRow.getChildAt(0).post { plansRow.getChildAt(0)?.requestFocus() }
    }

    private fun showState(message: String) {
        // The text is passed through sanitize with the generic fetch-error text as fallback before
        // it is shown.
        stateText.text = UserVisibleError.sanitize(message, "خطا در دریافت طرح‌های اشتراک")
        stateOverlay.visibility = View.VISIBLE
        // Posted so the retry button takes focus after the overlay has become visible and laid
        // out.
        stateButton.post { stateButton.requestFocus() }
    }

    /**
     * A plan card: the discount pill (when there is a discount), name, duration, the crossed-out
     * price and the price paid. The focused card is lifted and outlined in the accent colour.
     */
    private fun planCard(plan: SubscriptionPlan): LinearLayout {
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_HORIZONTAL
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            setPadding(dp(16), dp(18), dp(16), dp(18))
            background = roundedBg(0xFF121B26.toInt(), 0x29FFFFFF, dp(16))
            contentDescription = plan.name
        }
        val percent = plan.discountPercent
        // One test, percent > 0, decides three things: the pill, the struck-out original price,
        // and which price is shown as paid.
        if (percent > 0) {
            card.addView(TextView(ctx).apply {
                text = "$percent٪ تخفیف"
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                typeface = NativeFonts.bold(ctx) ?: typeface
                setPadding(dp(10), dp(3), dp(10), dp(3))
                background = roundedBg(accent, 0, dp(10))
            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })
        }
        card.addView(label(plan.name, 18f, Color.WHITE, NativeFonts.bold(ctx)))
        if (plan.duration > 0) {
            card.addView(label("${plan.duration} روز", 14f, 0xB3FFFFFF.toInt(), NativeFonts.medium(ctx)), marginTop(6))
        }
        // With a discount the paid price is discountPrice, otherwise price; for example, percent
        // 20 shows price struck out and discountPrice below it.
        val paid = if (percent > 0) plan.discountPrice else plan.price
        if (percent > 0) {
            card.addView(label(toman(plan.price), 14f, 0x80FFFFFF.toInt(), NativeFonts.medium(ctx)).apply {
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }, marginTop(14))
        }
        // The paid price sits 2 dp under a struck-out price so the two read as a pair, or 14 dp
        // under the name or duration otherwise.
        card.addView(label(toman(paid), 22f, accent, NativeFonts.bold(ctx)), marginTop(if (percent > 0) 2 else 14))

        // Focus swaps in the brighter fill with the accent outline and scales the card to 1.06
        // over 140 ms; losing focus restores both.
        card.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) roundedBg(0xFF223349.toInt(), accent, dp(16)) else roundedBg(0xFF121B26.toInt(), 0x29FFFFFF, dp(16))
            v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(140L).start()
        }
        // PurchaseFlow receives this view so it can reach the QR fields and onRequireLogin, and
        // the card so it can record it as lastFocusedCard.
        card.setOnClickListener { PurchaseFlow.open(this, card, plan) }
        return card
    }

    /** "150,000 تومان"; the Persian-digit font draws the digits. */
    private fun toman(amount: Long): String = String.format(Locale.US, "%,d", amount) + " تومان"

    /**
     * A null font keeps the TextView's default typeface.
     */
    private fun label(value: String, sizeSp: Float, color: Int, font: android.graphics.Typeface?): TextView = TextView(ctx).apply {
        text = value
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        typeface = font ?: typeface
        gravity = Gravity.CENTER
        textDirection = View.TEXT_DIRECTION_RTL
    }

    /**
     * v is in dp, and the width and height wrap the content.
     */
    private fun marginTop(v: Int) = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(v) }

    private fun button(value: String): TextView = TextView(ctx).apply {
        text = value
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = NativeFonts.medium(ctx) ?: typeface
        gravity = Gravity.CENTER
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        setPadding(dp(22), dp(10), dp(22), dp(10))
        background = roundedBg(0xFF121B26.toInt(), 0x29FFFFFF, dp(14))
        // A focused button gets a lighter fill and a near-white outline; the unfocused look
        // matches its initial background.
        setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) roundedBg(0xFF223349.toInt(), 0xE6FFFFFF.toInt(), dp(14)) else roundedBg(0xFF121B26.toInt(), 0x29FFFFFF, dp(14))
        }
    }

    private fun roundedBg(fill: Int, stroke: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = radius.toFloat()
        // A stroke colour of 0 means no outline; any other colour gets a 1 dp border.
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    /**
     * Truncates toward zero: at density 1.5, dp(1) is 1 px and dp(20) is 30 px.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
