/*
 * Builds a right-to-left TV account screen entirely in code. While signed out, it shows a QR login
 * column beside a username/password form; while signed in, it shows account details beside
 * playback-setting choices. Every network call goes through executeAsync onto one background
 * thread and posts its result back through mainHandler. There the state fields (session, userData,
 * playset, the qr* values) are changed, and the matching update*Ui method redraws from them.
 * applySession and hardLogout flip isLoggedIn, and refreshStateUi switches both columns to match.
 * While signed out, loadQr fetches a QR payload and then starts a one-second countdown and a
 * five-second login check that can sign the user in; detaching sets disposed, stops both loops and
 * shuts the worker down.
 */
package com.daldeno.nativescreen.account

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.norsatix.tv.DashboardStats
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.LatinMetadata
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.net.FkApiClient
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

/**
 * All child views are created once as fields and afterwards only shown, hidden or restyled. The
 * exceptions are the account info rows, the notification lines and the playset option rows, which
 * are rebuilt. The Context is used both to create views and, in openMenuFromContent, as a possible
 * MainActivity.
 */
class AccountScreenView(
  private val ctx: Context
) : FrameLayout(ctx) {

  /**
   * Background tasks post their results here, so view changes and most state updates happen on the
   * main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single worker runs every request in the order it was submitted, so a slow call delays the
   * ones behind it. For example, a login started while a QR check is outstanding is only sent
   * after that check returns.
   */
  private var executor = Executors.newSingleThreadExecutor()
  /**
   * Set on detach and cleared on attach. executeAsync, every queued task and both QR loops read it
   * to stop work once the view has left the window.
   */
  private var disposed = false
  /**
   * Each QR loop compares itself with its field on every run, so replacing or nulling the field
   * makes an older, already queued runnable stop itself.
   */
  private var qrCountdownRunnable: Runnable? = null
  private var qrPulseRunnable: Runnable? = null
  /**
   * True while a /qrLoginCheck request is outstanding; the polling loop skips a round instead of
   * sending a second overlapping request.
   */
  @Volatile private var qrPulseInFlight = false

  /**
   * Read once at construction, with null becoming an empty string. loadInitial and loadQr treat a
   * blank value as no server: they show a message and make no call.
   */
  private val apiBase = AppState.apiBase ?: ""

  private var session: Session? = null
  private var userData: UserData? = null
  /**
   * Starts from AccountPlayset.normalizePlayset(null). loadPlayset replaces it with the server
   * copy, and updatePlayset changes it locally when an option is chosen.
   */
  private var playset: PlaySetState = AccountPlayset.normalizePlayset(null)

  /**
   * Banner text shown in msgText. setMessage always stores it after UserVisibleError.sanitize;
   * null or blank hides the banner.
   */
  private var msg: String? = null

  private var qrLoading = false
  /**
   * QR state from /Qrdata. An empty qrUrl means no usable QR. qrCode and qrToken are sent to the
   * login check, a non-blank qrStatus overrides the status line, and qrSecondsLeft drives the
   * timer and the automatic refresh.
   */
  private var qrUrl: String = ""
  private var qrCode: String = ""
  private var qrToken: String = ""
  private var qrStatus: String = ""
  private var qrSecondsLeft: Int = 0

  private var userLoading = false
  private var playsetLoading = false
  private var playsetLoaded = false
  /**
   * Key and value of the playset change being saved. updatePlaysetUi shows "..." on the matching
   * option until both are cleared when the save request ends.
   */
  private var playsetSavingKey: String? = null
  private var playsetSavingValue: String? = null

  /**
   * Accent color shared by the QR timer, activation code, finder squares, option highlights,
   * focused input borders and the primary button fill.
   */
  private val accent = 0xFFF5AD11.toInt()
  private val accentSoft = 0x2BFFFFFF
  private val cardStroke = 0x1AFFFFFF
  private val lineColor = 0x1FFFFFFF

  private val leftCard = LinearLayout(ctx)
  private val rightCard = LinearLayout(ctx)

  private val msgText = TextView(ctx)

  private val qrSection = LinearLayout(ctx)
  private val qrTitle = TextView(ctx)
  private val qrSubtitle = TextView(ctx)
  private val qrBox = FrameLayout(ctx)
  private val qrImage = ImageView(ctx)
  /**
   * Created on first access, which happens in setupQrSection.
   */
  private val qrProgress: ProgressBar by lazy {
    ProgressBar(ctx).apply {
      isIndeterminate = true
      indeterminateTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt())
    }
  }
  private val qrErrorText = TextView(ctx)
  private val qrStatusText = TextView(ctx)
  private val qrTimerText = TextView(ctx)
  private val qrScanPill = TextView(ctx)
  private val qrDividerRow = LinearLayout(ctx)
  private val qrDividerLabel = TextView(ctx)
  private val qrActivateTitle = TextView(ctx)
  private val qrActivateUrl = TextView(ctx)
  private val qrActivateCodeLabel = TextView(ctx)
  private val qrActivateCode = TextView(ctx)
  private val userSection = LinearLayout(ctx)
  private val userTitle = TextView(ctx)
  private val userBox = LinearLayout(ctx)
  private val notifBox = LinearLayout(ctx)
  private val infoLabelViews = mutableMapOf<String, TextView>()
  private val infoValueViews = mutableMapOf<String, TextView>()
  private val infoRowViews = mutableMapOf<String, View>()

  private val scrollView = ScrollView(ctx)
  private val scrollContent = LinearLayout(ctx)

  private val loginSection = LinearLayout(ctx)
  private val loggedSection = LinearLayout(ctx)

  private val loginTitle = TextView(ctx)
  private val loginSubtitle = TextView(ctx)
  private val loginDivider = View(ctx)

  /**
   * These property initializers run in declaration order before init. makeInput and makeButton
   * therefore run during construction and rely only on ctx, resources, roundedBg and accent.
   */
  private val usernameInput = makeInput(false)
  private val passwordInput = makeInput(true)

  private val loginBtn = makePrimaryButton("ورود به حساب")
  private val reloadQrBtn = makeSecondaryButton("دریافت مجدد QR")
  private val logoutBtn = makeDangerButton("خروج از حساب کاربری")

  private val playsetBox = LinearLayout(ctx)
  private val playsetTitle = TextView(ctx)
  private val playsetHint = TextView(ctx)
  private val playsetRows = LinearLayout(ctx)
  /**
   * First option of the first playset row. Focus is pushed back to it while playsetFocusLocked is
   * true.
   */
  private var playsetFirstFocus: View? = null
  private var playsetFocusLocked = false
  /**
   * One selectable playset choice. value is the string sent to the server and compared with the
   * current playset; view is filled in when buildPlaysetRows creates the button for it.
   */
  private data class PlaysetOptionRef(
    val type: PlaysetType,
    val label: String,
    val value: String,
    var view: TextView? = null
  )

  private enum class PlaysetType {
    QUALITY,
    SIZE,
    COLOR,
    BG
  }

  /**
   * Every option of every row in build order. buildPlaysetRows clears and refills it, and
   * updatePlaysetUi and lockPlaysetFocus walk it.
   */
  private val optionRefs = mutableListOf<PlaysetOptionRef>()
  /**
   * Makes the focus request in onAttachedToWindow happen only on the first attach.
   */
  private var initialFocusDone = false

  private var isLoggedIn: Boolean = false

  init {
    // Children inherit RTL, so in the horizontal content row the first child added is placed at
    // the right edge.
    setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
    setBackgroundColor(0xFF000000.toInt())
    clipChildren = false
    clipToPadding = false

    val content = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      setPadding(dp(36), dp(40), dp(36), dp(36))
      clipChildren = false
      clipToPadding = false
    }
    addView(content)

    val leftWrap = FrameLayout(ctx).apply {
      layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
    }
    val rightWrap = FrameLayout(ctx).apply {
      layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
    }
    // Added first, so under RTL rightWrap (login form and playset) sits on the right, then the 1dp
    // divider, then leftWrap (QR and account info) on the left. Weight 1 on both wraps splits the
    // width equally.
    content.addView(rightWrap)
    val divider = View(ctx).apply {
      setBackgroundColor(0x22FFFFFF)
    }
    val dividerParams = LinearLayout.LayoutParams(dp(1), LayoutParams.MATCH_PARENT).apply {
      topMargin = dp(24)
      bottomMargin = dp(24)
      leftMargin = dp(18)
      rightMargin = dp(18)
    }
    content.addView(divider, dividerParams)
    content.addView(leftWrap)

    setupRightCard(rightWrap)
    setupLeftCard(leftWrap)

    // The stored session is read after all views exist and before the first refresh, so
    // refreshStateUi picks the right layout and loadInitial starts the matching requests.
    // isLoggedIn is still false while setupRightCard runs, so buildPlaysetRows does not lock
    // playset focus during construction.
    val stored = SessionStore.load(ctx)
    AppState.session = stored
    session = stored
    isLoggedIn = (stored != null)
    refreshStateUi()
    loadInitial()
  }

  /**
   * Reattaching clears disposed and replaces the worker that the detach shut down. The initial
   * focus request happens only once, because initialFocusDone stays true afterwards.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    disposed = false
    if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
    if (!initialFocusDone) {
      initialFocusDone = true
      requestInitialFocus()
    }
  }

  /**
   * Sees D-pad right before the child key listeners do. When focus is on either login input, the
   * login button or the QR reload button, the key opens the menu through MainActivity and is
   * consumed; every other key or focus target goes through normal dispatch.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      val focused = findFocus()
      if (
        focused == usernameInput ||
        focused == passwordInput ||
        focused == loginBtn ||
        focused == reloadQrBtn
      ) {
        openMenuFromContent()
        return true
      }
    }
    return super.dispatchKeyEvent(event)
  }

  /**
   * Adds two large ovals with negative margins, so each extends past the top-end or bottom-start
   * edge of this view.
   */
  private fun buildBackgroundGlows() {
    val glowA = View(ctx).apply {
      background = circleBg(0x59203656)
      layoutParams = FrameLayout.LayoutParams(dp(420), dp(420)).apply {
        gravity = Gravity.TOP or Gravity.END
        setMargins(0, -dp(120), -dp(80), 0)
      }
    }

    val glowB = View(ctx).apply {
      background = circleBg(0x73311D2E)
      layoutParams = FrameLayout.LayoutParams(dp(380), dp(380)).apply {
        gravity = Gravity.BOTTOM or Gravity.START
        setMargins(-dp(120), 0, 0, -dp(140))
      }
    }

    addView(glowA)
    addView(glowB)
  }

  /**
   * Fills leftWrap with the QR section and the account info section; refreshStateUi later keeps
   * exactly one of them visible.
   */
  private fun setupLeftCard(parent: FrameLayout) {
    leftCard.orientation = LinearLayout.VERTICAL
    leftCard.layoutDirection = LAYOUT_DIRECTION_RTL
    leftCard.background = null
    leftCard.setPadding(0, 0, 0, 0)

    leftCard.layoutParams = FrameLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    )

    leftCard.clipChildren = false
    leftCard.clipToPadding = false

    parent.addView(leftCard)

    setupQrSection()
    setupUserSection()

    leftCard.addView(qrSection)
    leftCard.addView(userSection)
  }

  /**
   * Builds the QR column from top to bottom: title, hidden subtitle, a 182dp square holding the QR
   * image with a spinner and error text layered over it, status and timer lines, an "or" divider
   * row, then the activation address and code. Most parts start hidden, and updateQrUi decides
   * what shows.
   */
  private fun setupQrSection() {
    qrSection.orientation = LinearLayout.VERTICAL
    qrSection.layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    )

    qrTitle.text = "ورود با کد اعتبار سنجی"
    qrTitle.setTextColor(0xFFFFFFFF.toInt())
    qrTitle.textSize = 20f
    qrTitle.typeface = NativeFonts.bold(ctx) ?: qrTitle.typeface
    qrTitle.gravity = Gravity.CENTER
    qrTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER

    qrSubtitle.setTextColor(0xFFB7C3D3.toInt())
    qrSubtitle.textSize = 14f
    qrSubtitle.gravity = Gravity.CENTER
    qrSubtitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
    qrSubtitle.text = ""
    qrSubtitle.visibility = View.GONE

    val qrSize = dp(182)

    qrBox.layoutParams = LinearLayout.LayoutParams(qrSize, qrSize).apply {
      topMargin = dp(20)
      gravity = Gravity.CENTER_HORIZONTAL
    }
    qrBox.setPadding(0, 0, 0, 0)
    qrBox.background = null
    qrBox.clipChildren = false

    // Image, spinner and error text share one FrameLayout, so updateQrUi can swap between them in
    // place without the 182dp box changing size.
    val qrInner = FrameLayout(ctx).apply {
      layoutParams = FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
      )
      background = null
    }

    qrImage.scaleType = ImageView.ScaleType.FIT_CENTER
    qrImage.adjustViewBounds = true
    qrImage.layoutParams = FrameLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    )

    qrProgress.layoutParams = FrameLayout.LayoutParams(dp(44), dp(44)).apply {
      gravity = Gravity.CENTER
    }

    qrErrorText.setTextColor(0xFFB7C3D3.toInt())
    qrErrorText.textSize = 13f
    qrErrorText.gravity = Gravity.CENTER
    qrErrorText.text = "خطا در QR"
    qrErrorText.visibility = View.GONE

    qrStatusText.setTextColor(0xFFD9E2EF.toInt())
    qrStatusText.textSize = 13f
    qrStatusText.gravity = Gravity.CENTER
    qrStatusText.textAlignment = View.TEXT_ALIGNMENT_CENTER
    qrStatusText.visibility = View.GONE

    qrTimerText.setTextColor(accent)
    qrTimerText.textSize = 14f
    qrTimerText.gravity = Gravity.CENTER
    qrTimerText.textAlignment = View.TEXT_ALIGNMENT_CENTER
    qrTimerText.typeface = NativeFonts.medium(ctx) ?: qrTimerText.typeface
    qrTimerText.visibility = View.GONE

    qrInner.addView(qrImage)
    qrInner.addView(qrProgress)
    qrInner.addView(
      qrErrorText,
      FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
      ).apply { gravity = Gravity.CENTER }
    )

    qrBox.addView(qrInner)

    qrScanPill.text = "اسکن کنید"
    qrScanPill.setTextColor(0xFFFFFFFF.toInt())
    qrScanPill.textSize = 13f
    qrScanPill.gravity = Gravity.CENTER
    qrScanPill.background = roundedBg(accent, 0x00000000, dp(0), dpF(12))
    qrScanPill.setPadding(dp(14), dp(6), dp(14), dp(6))

    qrDividerRow.orientation = LinearLayout.HORIZONTAL
    qrDividerRow.gravity = Gravity.CENTER_VERTICAL
    qrDividerRow.layoutDirection = LAYOUT_DIRECTION_RTL

    qrDividerLabel.text = "یا"
    qrDividerLabel.setTextColor(0xFF8EA0B6.toInt())
    qrDividerLabel.textSize = 14f
    qrDividerLabel.setPadding(dp(12), 0, dp(12), 0)

    // The same weighted params object serves both lines, so each takes half the width left after
    // the centered label.
    val dividerLineParams = LinearLayout.LayoutParams(0, dp(1), 1f)
    val dividerEnd = View(ctx).apply { setBackgroundColor(0x22FFFFFF) }
    val dividerStart = View(ctx).apply { setBackgroundColor(0x22FFFFFF) }

    qrDividerRow.addView(dividerStart, dividerLineParams)
    qrDividerRow.addView(qrDividerLabel, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    qrDividerRow.addView(dividerEnd, dividerLineParams)

    qrActivateTitle.setTextColor(0xFFD9E2EF.toInt())
    qrActivateTitle.textSize = 14f
    qrActivateTitle.gravity = Gravity.CENTER
    qrActivateTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
    qrActivateTitle.text = "اگر اسکن در دسترس نبود به آدرس زیر وارد شوید"

    qrActivateUrl.setTextColor(0xFFB7C3D3.toInt())
    qrActivateUrl.textSize = 13f
    qrActivateUrl.gravity = Gravity.CENTER
    qrActivateUrl.textAlignment = View.TEXT_ALIGNMENT_CENTER
    // Forced to left-to-right so the address reads correctly inside the RTL layout; the activation
    // code below gets the same treatment.
    qrActivateUrl.textDirection = View.TEXT_DIRECTION_LTR
    qrActivateUrl.typeface = NativeFonts.latinRegular(ctx) ?: qrActivateUrl.typeface

    qrActivateCodeLabel.text = "یا در پنل کاربری این کد را وارد کنید"
    qrActivateCodeLabel.setTextColor(0xFF8EA0B6.toInt())
    qrActivateCodeLabel.textSize = 13f
    qrActivateCodeLabel.gravity = Gravity.CENTER
    qrActivateCodeLabel.textAlignment = View.TEXT_ALIGNMENT_CENTER
    qrActivateCodeLabel.visibility = View.GONE

    qrActivateCode.setTextColor(accent)
    qrActivateCode.textSize = 26f
    qrActivateCode.typeface = NativeFonts.latinBold(ctx) ?: qrActivateCode.typeface
    qrActivateCode.gravity = Gravity.CENTER
    qrActivateCode.textAlignment = View.TEXT_ALIGNMENT_CENTER
    qrActivateCode.textDirection = View.TEXT_DIRECTION_LTR
    qrActivateCode.letterSpacing = 0.08f
    qrActivateCode.background = null
    qrActivateCode.setPadding(0, 0, 0, 0)
    qrActivateCode.visibility = View.GONE

    qrSection.addView(qrTitle)
    qrSection.addView(qrSubtitle, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(6)
      bottomMargin = dp(8)
    })
    qrSection.addView(qrBox)
    qrSection.addView(qrStatusText, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(12)
    })
    qrSection.addView(qrTimerText, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(6)
    })
    qrScanPill.visibility = View.GONE
    qrSection.addView(qrDividerRow, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(18)
      bottomMargin = dp(12)
    })
    qrSection.addView(qrActivateTitle, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.CENTER_HORIZONTAL
    })
    qrSection.addView(qrActivateUrl, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(6)
      gravity = Gravity.CENTER_HORIZONTAL
    })
    qrSection.addView(qrActivateCodeLabel, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(12)
      gravity = Gravity.CENTER_HORIZONTAL
    })
    qrSection.addView(qrActivateCode, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(8)
      gravity = Gravity.CENTER_HORIZONTAL
    })
  }

  /**
   * Adds only the title and an empty userBox; updateUserUi fills userBox with info rows on every
   * refresh.
   */
  private fun setupUserSection() {
    userSection.orientation = LinearLayout.VERTICAL
    userSection.layoutDirection = LAYOUT_DIRECTION_RTL
    userSection.layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    )

    userTitle.text = "اطلاعات حساب"
    userTitle.setTextColor(0xFFFFFFFF.toInt())
    userTitle.textSize = 22f
    userTitle.typeface = NativeFonts.bold(ctx) ?: userTitle.typeface
    userTitle.gravity = Gravity.START
    userTitle.textAlignment = View.TEXT_ALIGNMENT_TEXT_START

    userBox.orientation = LinearLayout.VERTICAL
    userBox.background = null
    userBox.setPadding(0, dp(12), 0, 0)
    userBox.layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    ).apply {
      topMargin = dp(8)
    }

    notifBox.orientation = LinearLayout.VERTICAL
    notifBox.visibility = View.GONE
    notifBox.setPadding(0, dp(4), 0, 0)

    userSection.addView(userTitle)
    userSection.addView(userBox)
    // notifBox is added to userBox in updateUserUi.
  }

  /**
   * Appends a label/value row and a 1dp separator to container. A null or blank label hides the
   * label view and lets the value span the full width, and a null value shows "-". valueColor
   * replaces the default value color; updateUserUi uses it for the green or red subscriber status.
   */
  private fun addInfoLine(container: LinearLayout, label: String?, value: String?, valueColor: Int? = null) {
    val row = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      layoutDirection = LAYOUT_DIRECTION_RTL
      gravity = Gravity.CENTER_VERTICAL
      layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        bottomMargin = dp(10)
      }
    }
    val labelView = TextView(ctx).apply {
      text = if (label.isNullOrBlank()) "" else "$label:"
      setTextColor(0xFF7F8EA1.toInt())
      textSize = 14f
      gravity = Gravity.START
      textAlignment = View.TEXT_ALIGNMENT_TEXT_START
      layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
        marginEnd = dp(12)
      }
    }
    val valueView = TextView(ctx).apply {
      setTextColor(valueColor ?: 0xFFC7D2DF.toInt())
      textSize = 15f
      gravity = Gravity.END
      textAlignment = View.TEXT_ALIGNMENT_TEXT_END
      layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
      text = value ?: "-"
    }
    if (label.isNullOrBlank()) {
      labelView.visibility = View.GONE
      valueView.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }
    row.addView(labelView)
    row.addView(valueView)
    container.addView(row)
    container.addView(
      View(ctx).apply { setBackgroundColor(lineColor) },
      LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
        bottomMargin = dp(10)
      }
    )
  }

  /**
   * Puts a ScrollView in rightCard whose column holds msgText first, then the login section, then
   * the signed-in section. Because the banner is the first child, setMessage can reveal it by
   * scrolling to the top.
   */
  private fun setupRightCard(parent: FrameLayout) {
    rightCard.orientation = LinearLayout.VERTICAL
    rightCard.layoutDirection = LAYOUT_DIRECTION_RTL
    rightCard.background = null
    rightCard.setPadding(0, 0, 0, 0)

    rightCard.layoutParams = FrameLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    )

    rightCard.clipChildren = false
    rightCard.clipToPadding = false

    parent.addView(rightCard)

    msgText.setTextColor(0xFFC5D2E2.toInt())
    msgText.textSize = 14f
    msgText.gravity = Gravity.CENTER
    msgText.textAlignment = View.TEXT_ALIGNMENT_CENTER
    msgText.visibility = View.GONE
    msgText.setPadding(dp(12), dp(8), dp(12), dp(8))

    scrollView.isVerticalScrollBarEnabled = false
    scrollView.overScrollMode = ScrollView.OVER_SCROLL_NEVER
    scrollView.layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    )
    scrollView.clipChildren = false
    scrollView.clipToPadding = false
    scrollContent.orientation = LinearLayout.VERTICAL
    scrollContent.layoutParams = FrameLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    )
    scrollContent.setPadding(0, 0, 0, dp(24))
    scrollContent.clipChildren = false
    scrollContent.clipToPadding = false
    scrollView.addView(scrollContent)

    scrollContent.addView(msgText, LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    ).apply {
      bottomMargin = dp(16)
    })

    setupLoginSection()
    setupLoggedSection()

    scrollContent.addView(loginSection)
    scrollContent.addView(loggedSection)

    rightCard.addView(scrollView)
  }

  /**
   * Links the two inputs and two buttons into one vertical focus chain: username, password, login,
   * reload QR. Up moves back along the chain, and reload QR's down points to itself, so focus
   * stops at the bottom. Each control's right target is itself, so D-pad right never moves focus
   * sideways; dispatchKeyEvent turns that key into opening the menu.
   */
  private fun setupLoginSection() {
    loginSection.orientation = LinearLayout.VERTICAL
    loginSection.layoutDirection = LAYOUT_DIRECTION_RTL
    loginSection.layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    )

    // Ids must exist before the nextFocus*Id links below are set, because those links store ids
    // and a view still at NO_ID could not be targeted.
    if (usernameInput.id == View.NO_ID) {
      usernameInput.id = View.generateViewId()
    }
    if (passwordInput.id == View.NO_ID) {
      passwordInput.id = View.generateViewId()
    }
    if (loginBtn.id == View.NO_ID) {
      loginBtn.id = View.generateViewId()
    }
    if (reloadQrBtn.id == View.NO_ID) {
      reloadQrBtn.id = View.generateViewId()
    }

    loginTitle.text = ""
    loginTitle.visibility = View.GONE
    loginSubtitle.text = ""
    loginSubtitle.visibility = View.GONE

    loginDivider.setBackgroundColor(lineColor)

    val usernameWrap = wrapFloatingInput("نام کاربری", usernameInput)
    val passwordWrap = wrapFloatingInput("رمز عبور", passwordInput)

    usernameInput.hint = ""
    usernameInput.nextFocusDownId = passwordInput.id
    usernameInput.nextFocusRightId = usernameInput.id
    usernameInput.setOnFocusChangeListener { v, hasFocus ->
      applyInputFocus(v as EditText, hasFocus)
      updateFloatingLabel(usernameWrap.label, usernameInput, true)
      if (hasFocus) scrollToView(v)
    }
    usernameInput.setOnKeyListener { _, keyCode, event ->
      if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        passwordInput.requestFocus()
        return@setOnKeyListener true
      }
      if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        openMenuFromContent()
        return@setOnKeyListener true
      }
      false
    }

    passwordInput.hint = ""
    // Replaces the IME_ACTION_NEXT from makeInput, so the keyboard action key on the password
    // field submits through the editor action listener below.
    passwordInput.imeOptions = EditorInfo.IME_ACTION_DONE
    passwordInput.nextFocusUpId = usernameInput.id
    passwordInput.nextFocusDownId = loginBtn.id
    passwordInput.nextFocusRightId = passwordInput.id
    passwordInput.setOnFocusChangeListener { v, hasFocus ->
      applyInputFocus(v as EditText, hasFocus)
      updateFloatingLabel(passwordWrap.label, passwordInput, true)
      if (hasFocus) scrollToView(v)
    }
    // Only the Done action submits; any other action returns false so the default handling
    // continues.
    passwordInput.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        hideKeyboard()
        doLogin()
        true
      } else {
        false
      }
    }
    passwordInput.setOnKeyListener { _, keyCode, event ->
      if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        usernameInput.requestFocus()
        return@setOnKeyListener true
      }
      if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        openMenuFromContent()
        return@setOnKeyListener true
      }
      false
    }

    loginBtn.setOnClickListener { doLogin() }
    loginBtn.nextFocusUpId = passwordInput.id
    loginBtn.nextFocusDownId = reloadQrBtn.id
    loginBtn.nextFocusRightId = loginBtn.id
    // Center and Enter call doLogin on key down and consume the event. Right opens the menu. Every
    // other key falls through.
    loginBtn.setOnKeyListener { _, keyCode, event ->
      if (event.action == KeyEvent.ACTION_DOWN) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
          openMenuFromContent()
          return@setOnKeyListener true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
          doLogin()
          return@setOnKeyListener true
        }
      }
      false
    }
    loginBtn.setOnFocusChangeListener { v, hasFocus ->
      applyButtonFocus(v, hasFocus, ButtonStyle.PRIMARY)
      if (hasFocus) scrollToView(v)
    }

    // Presses while a fetch is running do nothing, because loadQr returns early while qrLoading is
    // set.
    reloadQrBtn.setOnClickListener { loadQr() }
    reloadQrBtn.nextFocusUpId = loginBtn.id
    // Down and right both point at the button itself, making it the last stop of the login chain.
    reloadQrBtn.nextFocusDownId = reloadQrBtn.id
    reloadQrBtn.nextFocusRightId = reloadQrBtn.id
    reloadQrBtn.setOnKeyListener { _, keyCode, event ->
      if (event.action == KeyEvent.ACTION_DOWN) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
          openMenuFromContent()
          return@setOnKeyListener true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
          loadQr()
          return@setOnKeyListener true
        }
      }
      false
    }
    reloadQrBtn.setOnFocusChangeListener { v, hasFocus ->
      applyButtonFocus(v, hasFocus, ButtonStyle.SECONDARY)
      if (hasFocus) scrollToView(v)
    }

    loginSection.addView(usernameWrap.container)
    loginSection.addView(passwordWrap.container)
    loginSection.addView(loginBtn)
    loginSection.addView(reloadQrBtn)
    // Posted so the request runs after the view is attached; focusUsername in loadInitial retries
    // again afterwards.
    usernameInput.post { usernameInput.requestFocus() }
  }

  /**
   * Prepares the signed-in column. The logout button gets its id and handlers here, and the
   * playset box gets a title, a loading hint, a divider and the option rows. The id is generated
   * before buildPlaysetRows because the first row's options use it as their up target.
   */
  private fun setupLoggedSection() {
    loggedSection.orientation = LinearLayout.VERTICAL
    loggedSection.layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    )

    logoutBtn.id = View.generateViewId()
    logoutBtn.setOnClickListener { doLogout() }
    logoutBtn.setOnFocusChangeListener { v, hasFocus ->
      applyButtonFocus(v, hasFocus, ButtonStyle.DANGER)
      if (hasFocus) scrollToView(v)
    }

    playsetBox.orientation = LinearLayout.VERTICAL
    playsetBox.background = null
    playsetBox.layoutDirection = LAYOUT_DIRECTION_RTL
    playsetBox.gravity = Gravity.START
    playsetBox.setPadding(0, 0, 0, 0)
    playsetBox.layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    ).apply {
      topMargin = dp(10)
    }

    playsetTitle.text = "تنظیمات پخش"
    playsetTitle.setTextColor(0xFFFFFFFF.toInt())
    playsetTitle.textSize = 19f
    playsetTitle.gravity = Gravity.START
    playsetTitle.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
    playsetTitle.typeface = NativeFonts.bold(ctx) ?: playsetTitle.typeface

    playsetHint.setTextColor(0xFFAAB6C4.toInt())
    playsetHint.textSize = 14f
    playsetHint.gravity = Gravity.START
    playsetHint.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
    playsetHint.text = "در حال دریافت تنظیمات..."
    // Hidden until loadPlayset shows it for the length of the request.
    playsetHint.visibility = View.GONE

    playsetRows.orientation = LinearLayout.VERTICAL
    playsetRows.layoutDirection = LAYOUT_DIRECTION_RTL
    playsetRows.gravity = Gravity.START
    playsetRows.layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    )

    playsetBox.addView(playsetTitle)
    playsetBox.addView(
      playsetHint,
      LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(8)
      }
    )
    playsetBox.addView(
      View(ctx).apply { setBackgroundColor(lineColor) },
      LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
        topMargin = dp(10)
        bottomMargin = dp(6)
      }
    )
    playsetBox.addView(playsetRows)

    loggedSection.addView(logoutBtn)
    loggedSection.addView(playsetBox)

    buildPlaysetRows()
  }

  /**
   * Rebuilds the four option rows (quality, subtitle size, subtitle color, subtitle background)
   * from the AccountPlayset option lists, replacing every view and optionRefs entry. Within a row,
   * options are linked left and right in RTL order. Between rows, up from any option goes to the
   * previous row's first option, and down goes to the next row's first option. The first option of
   * the first row becomes playsetFirstFocus.
   */
  private fun buildPlaysetRows() {
    playsetRows.removeAllViews()
    optionRefs.clear()
    playsetFirstFocus = null
    // A rebuild that happens while signed in and before the first attach locks focus to the first
    // option until requestInitialFocus releases it.
    if (!initialFocusDone && isLoggedIn) {
      playsetFocusLocked = true
    }

    // Quality values are numbers in AccountPlayset; they are turned into strings so every option
    // stores, compares and sends a string value.
    val qualityOptions = AccountPlayset.PLAY_QUALITIES.map {
      PlaysetOptionRef(PlaysetType.QUALITY, it.label, it.value.toString())
    }
    val sizeOptions = AccountPlayset.SUB_SIZES.map {
      PlaysetOptionRef(PlaysetType.SIZE, it.label, it.value)
    }
    val colorOptions = AccountPlayset.SUB_COLORS.map {
      PlaysetOptionRef(PlaysetType.COLOR, it.label, it.value)
    }
    val bgOptions = AccountPlayset.SUB_BACKGROUNDS.map {
      PlaysetOptionRef(PlaysetType.BG, it.label, it.value)
    }

    val rows = listOf(
      PlaysetRow("کیفیت پخش پیش‌فرض", qualityOptions),
      PlaysetRow("اندازه زیرنویس", sizeOptions),
      PlaysetRow("رنگ زیرنویس", colorOptions),
      PlaysetRow("رنگ زمینه زیرنویس", bgOptions)
    )

    var prevRowFirstOption: View? = null
    var prevRowOptionViews: List<TextView>? = null

    rows.forEachIndexed { rowIndex, row ->
      val rowBox = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = LAYOUT_DIRECTION_RTL
        gravity = Gravity.END
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      }

      val headerRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutDirection = LAYOUT_DIRECTION_RTL
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(
          LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT
        ).apply {
          gravity = Gravity.START
        }
      }

      // The row icon is taken from the type of the row's first option; an empty row gets a plain
      // dot.
      val iconText = when (row.options.firstOrNull()?.type) {
        PlaysetType.QUALITY -> "≡"
        PlaysetType.SIZE -> "Aa"
        PlaysetType.COLOR -> "◯"
        PlaysetType.BG -> "▦"
        else -> "•"
      }

      val icon = TextView(ctx).apply {
        text = iconText
        setTextColor(accent)
        textSize = 16f
        setPadding(dp(6), 0, dp(6), 0)
      }

      val label = TextView(ctx).apply {
        text = row.label
        setTextColor(0xFFC7D2DF.toInt())
        textSize = 15f
        gravity = Gravity.START
        textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        typeface = NativeFonts.medium(ctx) ?: typeface
      }

      headerRow.addView(icon)
      headerRow.addView(label)

      val optionsRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutDirection = LAYOUT_DIRECTION_RTL
        gravity = Gravity.START
        layoutParams = LinearLayout.LayoutParams(
          LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT
        ).apply {
          gravity = Gravity.START
        }
      }

      var firstOptionView: TextView? = null
      var prevOptionView: TextView? = null
      val optionViews = mutableListOf<TextView>()

      row.options.forEach { opt ->
        val btn = makeOptionButton(opt.label)
        btn.id = View.generateViewId()
        opt.view = btn
        optionRefs.add(opt)
        if (firstOptionView == null) {
          firstOptionView = btn
        }
        optionViews.add(btn)
        if (rowIndex == 0 && playsetFirstFocus == null) {
          playsetFirstFocus = btn
        }
        btn.setOnClickListener { updatePlayset(opt) }
        // While playsetFocusLocked is set, focus landing on any other option is sent back to
        // playsetFirstFocus and no style is applied. When the first option itself receives focus
        // the lock clears, and focus then moves freely.
        btn.setOnFocusChangeListener { v, hasFocus ->
          if (hasFocus && playsetFocusLocked && v !== playsetFirstFocus) {
            playsetFirstFocus?.requestFocus()
            return@setOnFocusChangeListener
          }
          if (hasFocus && v === playsetFirstFocus) {
            playsetFocusLocked = false
          }
          applyOptionStyle(opt, hasFocus)
          if (hasFocus) scrollToView(v)
        }
        // Only each row's first option, which is the rightmost one under RTL, turns D-pad right
        // into opening the menu; the other options follow nextFocusRightId.
        btn.setOnKeyListener { _, keyCode, event ->
          if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (btn === firstOptionView) {
              openMenuFromContent()
              return@setOnKeyListener true
            }
          }
          false
        }
        // Right goes to the option added before this one, and that option's left comes back here.
        // Example for a row of A, B, C in that order, with A on the right: B.right=A, A.left=B,
        // C.right=B, B.left=C.
        if (prevOptionView != null) {
          btn.nextFocusRightId = prevOptionView!!.id
          prevOptionView!!.nextFocusLeftId = btn.id
        }
        // Rows after the first point up to the previous row's first option; the first row points
        // up to logoutBtn.
        if (prevRowFirstOption != null) {
          btn.nextFocusUpId = prevRowFirstOption!!.id
        } else {
          btn.nextFocusUpId = logoutBtn.id
        }
        optionsRow.addView(btn)
        prevOptionView = btn
      }

      // Once this row's first option is known, every option of the previous row gets it as its
      // down target.
      if (prevRowFirstOption != null && firstOptionView != null) {
        prevRowOptionViews?.forEach { it.nextFocusDownId = firstOptionView!!.id }
      }
      prevRowFirstOption?.let { previousFirst ->
        optionViews.forEach { it.nextFocusUpId = previousFirst.id }
      }
      prevRowFirstOption = firstOptionView
      prevRowOptionViews = optionViews

      rowBox.addView(
        headerRow,
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
          topMargin = dp(8)
          bottomMargin = dp(6)
        }
      )
      rowBox.addView(optionsRow)

      playsetRows.addView(rowBox)

      // Separators go only between rows, never after the last.
      if (rowIndex < rows.lastIndex) {
        playsetRows.addView(
          View(ctx).apply { setBackgroundColor(0x12FFFFFF) },
          LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
            topMargin = dp(10)
            bottomMargin = dp(4)
          }
        )
      }
    }

    // Applies the lock set at the top: every option except the first becomes non-focusable.
    if (playsetFocusLocked) {
      lockPlaysetFocus(true)
    }
  }

  /**
   * Applies the choice locally first, so the check mark moves at once, then saves only that key to
   * /SavePlaysetByKey with the session headers. The saving markers make the chosen option show
   * "..." until the request ends. The finally block clears them and redraws whether the save
   * succeeded or not; a failed save shows a message, but the local playset keeps the new value.
   */
  private fun updatePlayset(opt: PlaysetOptionRef) {
    val key = when (opt.type) {
      PlaysetType.QUALITY -> "quality"
      PlaysetType.SIZE -> "size_subtitle"
      PlaysetType.COLOR -> "color_subtitle"
      PlaysetType.BG -> "bg_subtitle"
    }

    playsetSavingKey = key
    playsetSavingValue = opt.value

    playset = when (opt.type) {
      // A quality value that is not an integer is stored as 0.
      PlaysetType.QUALITY -> playset.copy(quality = opt.value.toIntOrNull() ?: 0)
      PlaysetType.SIZE -> playset.copy(sizeSubtitle = opt.value)
      PlaysetType.COLOR -> playset.copy(colorSubtitle = opt.value)
      PlaysetType.BG -> playset.copy(bgSubtitle = opt.value)
    }
    updatePlaysetUi()

    executeAsync {
      val sess = session
      // Without a session nothing is sent. The markers are cleared and a sign-in message is shown,
      // posted to the main thread because this block runs on the worker.
      if (sess == null) {
        mainHandler.post {
          playsetSavingKey = null
          playsetSavingValue = null
          setMessage("برای تغییر تنظیمات پخش، وارد حساب شوید.")
          updatePlaysetUi()
        }
        return@executeAsync
      }

      val body = JSONObject().apply {
        put("key", key)
        put("value", opt.value)
      }.toString()

      try {
        FkApiClient.signedRequest(
          apiBase = apiBase,
          endpointPath = "/SavePlaysetByKey",
          method = "POST",
          body = body,
          headers = mapOf(
            "x-fk-user-id" to sess.userId.toString(),
            "x-fk-session" to sess.sessionToken
          )
        )
      } catch (e: Throwable) {
        mainHandler.post { setMessage(UserVisibleError.fromThrowable(e, "خطا در ذخیره تنظیمات")) }
      } finally {
        mainHandler.post {
          playsetSavingKey = null
          playsetSavingValue = null
          updatePlaysetUi()
        }
      }
    }
  }

  /**
   * Recomputes every option's text and style from the current playset and saving markers. An
   * option counts as saving only if both its value and its type's key match. So while size is
   * being saved as v, a color option that also has value v is not marked. Saving takes precedence
   * over active for the text. Color compares ignoring case; the other types must match exactly.
   */
  private fun updatePlaysetUi() {
    optionRefs.forEach { opt ->
      val isActive = when (opt.type) {
        PlaysetType.QUALITY -> playset.quality.toString() == opt.value
        PlaysetType.SIZE -> playset.sizeSubtitle == opt.value
        PlaysetType.COLOR -> playset.colorSubtitle.equals(opt.value, true)
        PlaysetType.BG -> playset.bgSubtitle == opt.value
      }
      val isSaving = playsetSavingValue == opt.value && playsetSavingKey != null && when (opt.type) {
        PlaysetType.QUALITY -> playsetSavingKey == "quality"
        PlaysetType.SIZE -> playsetSavingKey == "size_subtitle"
        PlaysetType.COLOR -> playsetSavingKey == "color_subtitle"
        PlaysetType.BG -> playsetSavingKey == "bg_subtitle"
      }
      opt.view?.text = when {
        isSaving -> "..."
        isActive -> "${opt.label} ✓"
        else -> opt.label
      }
      // Focus is read from the view itself, so a redraw keeps the focused option highlighted.
      val isFocused = opt.view?.isFocused == true
      applyOptionStyle(opt, isFocused, isActive)
    }
  }

  /**
   * Builds a fresh rounded background on every call. The fill is lighter when focused or active.
   * Stroke and text are white when the option is both focused and active, accent when only one
   * holds, and dim otherwise, so a focused selected option looks different from a focused
   * unselected one. activeOverride lets updatePlaysetUi pass the state it already computed; focus
   * changes pass none, and it is recomputed here.
   */
  private fun applyOptionStyle(opt: PlaysetOptionRef, focused: Boolean, activeOverride: Boolean? = null) {
    val btn = opt.view ?: return
    val isActive = activeOverride ?: when (opt.type) {
      PlaysetType.QUALITY -> playset.quality.toString() == opt.value
      PlaysetType.SIZE -> playset.sizeSubtitle == opt.value
      PlaysetType.COLOR -> playset.colorSubtitle.equals(opt.value, true)
      PlaysetType.BG -> playset.bgSubtitle == opt.value
    }

    val fill = when {
      focused || isActive -> 0xFF131A22.toInt()
      else -> 0xFF0E1319.toInt()
    }

    val stroke = when {
      focused && isActive -> 0xFFFFFFFF.toInt()
      focused -> accent
      isActive -> accent
      else -> 0x24FFFFFF
    }

    btn.background = roundedBg(fill, stroke, dp(1), dpF(18))
    btn.setTextColor(
      when {
        focused && isActive -> 0xFFFFFFFF.toInt()
        isActive -> accent
        focused -> accent
        else -> 0xFFDFE7F2.toInt()
      }
    )
  }

  /**
   * Signed out shows the QR column and login form; signed in shows account info and the playset
   * column. It then redraws every part from the current fields. It changes no data, so it can
   * follow any state change.
   */
  private fun refreshStateUi() {
    qrSection.visibility = if (isLoggedIn) View.GONE else View.VISIBLE
    userSection.visibility = if (isLoggedIn) View.VISIBLE else View.GONE

    loginSection.visibility = if (isLoggedIn) View.GONE else View.VISIBLE
    loggedSection.visibility = if (isLoggedIn) View.VISIBLE else View.GONE

    updateMessage()
    updateUserUi()
    updateQrUi()
    updatePlaysetUi()
  }

  private fun updateMessage() {
    if (msg.isNullOrBlank()) {
      msgText.visibility = View.GONE
      return
    }
    msgText.visibility = View.VISIBLE
    msgText.text = msg
    // The non-null assertion holds because the blank check above returned early for null.
    val style = resolveMessageStyle(msg!!)
    msgText.setTextColor(style.textColor)
    msgText.background = roundedBg(style.bgColor, style.strokeColor, dp(1), dpF(14))
  }

  /**
   * Chooses error, success or neutral colors by searching the lowercased text for fixed words. The
   * error check runs first, so text containing both kinds of word gets error colors. Text with
   * neither kind, such as the in-progress messages and the requests to fill in the fields or to
   * sign in, gets the neutral style.
   */
  private fun resolveMessageStyle(text: String): MessageStyle {
    val t = text.lowercase()
    val isError = t.contains("خطا") ||
      t.contains("منقضی") ||
      t.contains("نامعتبر") ||
      t.contains("نشست")
    val isSuccess = t.contains("✅") ||
      t.contains("وارد شدید") ||
      t.contains("خارج شدید") ||
      t.contains("موفق")

    return when {
      isError -> MessageStyle(
        bgColor = 0x22190B0B,
        strokeColor = 0x44FF5A5A,
        textColor = 0xFFFFB4B4.toInt()
      )
      isSuccess -> MessageStyle(
        bgColor = 0x22131F16,
        strokeColor = 0x4456D784,
        textColor = 0xFFBFF3CF.toInt()
      )
      else -> MessageStyle(
        bgColor = 0x22131720,
        strokeColor = 0x3348A0FF,
        textColor = 0xFFC7D7FF.toInt()
      )
    }
  }

  /**
   * Null clears the banner; any other text passes through UserVisibleError.sanitize with a generic
   * fallback before display. A non-blank message scrolls the right column to the top, where
   * msgText sits.
   */
  private fun setMessage(value: String?) {
    msg = value?.let { UserVisibleError.sanitize(it, "خطا در انجام عملیات") }
    updateMessage()
    if (!msg.isNullOrBlank()) {
      scrollView.post { scrollView.smoothScrollTo(0, 0) }
    }
  }

  /**
   * Rebuilds the account info box from userData on every call. While loading with no data, only a
   * loading line is shown; with no data and not loading, the box stays empty. Each field whose
   * status is true becomes a row in the order the server sent. subscriberStatus is shown as an
   * active or inactive word in green or red, taken from the boolean rather than the field's value.
   * Every return path ends with DashboardStats.attach(this).
   */
  private fun updateUserUi() {
    val u = userData
    // Clearing userBox also detaches notifBox, so it can be added again below without already
    // having a parent.
    userBox.removeAllViews()
    notifBox.removeAllViews()
    notifBox.visibility = View.GONE
    if (userLoading && u == null) {
      userBox.addView(
        TextView(ctx).apply {
          text = "در حال دریافت اطلاعات حساب کاربری..."
          setTextColor(0xFF9FB0C3.toInt())
          textSize = 14f
          gravity = Gravity.END
          textAlignment = View.TEXT_ALIGNMENT_TEXT_START
          setPadding(0, dp(6), 0, dp(6))
        },
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      )
      DashboardStats.attach(this)
      return
    }
    if (u == null) {
      DashboardStats.attach(this)
      return
    }

    // Each notification becomes "label: value", or just the non-blank part; entries with both
    // parts blank are dropped. Example: label "A" with value "  " gives "A".
    val notifLines = mutableListOf<String>()
    u.notifItems.forEach { item ->
      val value = item.value?.trim().orEmpty()
      val label = item.label?.trim().orEmpty()
      val combined =
        when {
          label.isNotBlank() && value.isNotBlank() -> "$label: $value"
          label.isNotBlank() -> label
          value.isNotBlank() -> value
          else -> null
        }
      if (!combined.isNullOrBlank()) notifLines.add(combined)
    }

    // A "notifications" field decides where notifications appear: at that field's position when
    // its status is true, and nowhere when it is false.
    u.fields.forEach { f ->
      if (f.key == "notifications") {
        if (f.status) {
          renderNotifications(notifLines)
          if (notifBox.childCount > 0) {
            userBox.addView(notifBox)
          }
        }
        return@forEach
      }
      if (f.status) {
        val label = f.label
        val value = f.value
        if (f.key == "subscriberStatus") {
          val ok = u.subscriberStatus
          val statusText = if (ok) "فعال" else "غیرفعال"
          val statusColor = if (ok) 0xFF4CD964.toInt() else 0xFFFF6B6B.toInt()
          addInfoLine(userBox, label, statusText, statusColor)
        } else {
          addInfoLine(userBox, label, value)
        }
      }
    }

    // When the server listed a notifications field, its status already settled the matter, so the
    // fallback below is skipped.
    if (u.fields.any { it.key == "notifications" }) {
      DashboardStats.attach(this)
      return
    }

    // With no such field, any notification lines are appended after the info rows.
    if (notifLines.isNotEmpty()) {
      renderNotifications(notifLines)
      if (notifBox.childCount > 0) {
        userBox.addView(notifBox)
      }
    }
    DashboardStats.attach(this)
  }

  /**
   * Replaces notifBox's contents with one text line and one separator per entry. An empty list
   * leaves the box empty and hidden, which is why callers check childCount before adding it.
   */
  private fun renderNotifications(lines: List<String>) {
    notifBox.removeAllViews()
    if (lines.isEmpty()) {
      notifBox.visibility = View.GONE
      return
    }
    notifBox.visibility = View.VISIBLE

    lines.forEach { line ->
      val t = TextView(ctx).apply {
        setTextColor(0xFFC7D2DF.toInt())
        textSize = 14f
        gravity = Gravity.END
        textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        setLineSpacing(dp(1).toFloat(), 1f)
        setPadding(0, dp(6), 0, dp(6))
        text = line
      }
      notifBox.addView(
        t,
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
          topMargin = dp(2)
          bottomMargin = dp(2)
        }
      )
      notifBox.addView(
        View(ctx).apply { setBackgroundColor(lineColor) },
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
          bottomMargin = dp(2)
        }
      )
    }
  }

  /**
   * Draws one of three QR states from the fields. Loading: spinner shown, with the image and
   * activation texts INVISIBLE so the column keeps its height. No URL: error text plus qrStatus or
   * a default line. Ready: image, status, timer while seconds remain, the URL and a display code.
   * The bitmap is regenerated from qrUrl on every ready-state call, including each countdown tick;
   * if generation fails, the previous bitmap stays.
   */
  private fun updateQrUi() {
    reloadQrBtn.text = if (qrLoading) "در حال دریافت..." else "دریافت مجدد QR"
    reloadQrBtn.alpha = if (qrLoading) 0.7f else 1f

    if (qrLoading) {
      val statusText = resolveQrStatusText()
      qrProgress.visibility = View.VISIBLE
      qrImage.visibility = View.INVISIBLE
      qrErrorText.visibility = View.GONE
      qrStatusText.text = statusText
      qrStatusText.visibility = if (statusText.isBlank()) View.GONE else View.VISIBLE
      qrTimerText.visibility = View.GONE
      qrActivateUrl.text = ""
      qrActivateCode.text = ""
      qrActivateTitle.visibility = View.INVISIBLE
      qrActivateUrl.visibility = View.INVISIBLE
      qrActivateCodeLabel.visibility = View.INVISIBLE
      qrActivateCode.visibility = View.INVISIBLE
      return
    }

    if (qrUrl.isBlank()) {
      val errText = if (qrStatus.isNotBlank()) qrStatus else "QR در دسترس نیست"
      qrProgress.visibility = View.GONE
      qrImage.visibility = View.INVISIBLE
      qrErrorText.visibility = View.VISIBLE
      qrStatusText.text = errText
      qrStatusText.visibility = if (errText.isBlank()) View.GONE else View.VISIBLE
      qrTimerText.visibility = View.GONE
      qrActivateUrl.text = ""
      qrActivateCode.text = ""
      qrActivateTitle.visibility = View.INVISIBLE
      qrActivateUrl.visibility = View.INVISIBLE
      qrActivateCodeLabel.visibility = View.INVISIBLE
      qrActivateCode.visibility = View.INVISIBLE
      return
    }

    qrProgress.visibility = View.GONE
    qrErrorText.visibility = View.GONE
    qrImage.visibility = View.VISIBLE

    val statusText = resolveQrStatusText()
    val codeText = resolveQrDisplayCode()

    qrStatusText.text = statusText
    qrStatusText.visibility = if (statusText.isNotBlank()) View.VISIBLE else View.GONE
    // Example: 125 seconds left shows 02:05. The timer line is hidden once it reaches 0.
    qrTimerText.text = LatinMetadata.text(formatQrCountdown(qrSecondsLeft))
    qrTimerText.visibility = if (qrSecondsLeft > 0) View.VISIBLE else View.GONE
    qrActivateUrl.text = LatinMetadata.text(qrUrl)
    qrActivateCode.text = LatinMetadata.text(codeText)
    qrActivateTitle.visibility = View.VISIBLE
    qrActivateUrl.visibility = View.VISIBLE
    // The code label and the code collapse entirely when no code can be found.
    qrActivateCodeLabel.visibility = if (codeText.isBlank()) View.GONE else View.VISIBLE
    qrActivateCode.visibility = if (codeText.isBlank()) View.GONE else View.VISIBLE

    val qrSize = dp(182)
    val bmp = generateQr(qrUrl, qrSize)
    if (bmp != null) {
      qrImage.setImageBitmap(bmp)
    }
  }

  /**
   * Starts the first requests for the state chosen in init: user data, playset and logout focus
   * when a session exists, otherwise a QR fetch and username focus. With no server address, only a
   * message is shown.
   */
  private fun loadInitial() {
    if (apiBase.isBlank()) {
      setMessage("آدرس سرور یافت نشد")
      return
    }

    if (isLoggedIn) {
      playsetLoaded = false
      loadUser()
      loadPlayset()
      focusLogout()
    } else {
      loadQr()
      focusUsername()
    }
  }

  /**
   * Fetches a new QR payload from /Qrdata. Any running countdown and polling stop first, and the
   * fields are reset so the UI shows the loading state. On success, the trimmed url, code and
   * token and the expiresIn value are stored; a null parse result or blank url leaves the error
   * state instead. Countdown and polling start only if still signed out and a url exists, since a
   * login may have completed while the fetch was running.
   */
  private fun loadQr() {
    // Prevents overlapping fetches; a second call while one is loading is ignored.
    if (qrLoading) return
    if (apiBase.isBlank()) {
      setMessage("آدرس سرور یافت نشد")
      return
    }

    stopQrFlow()
    qrLoading = true
    qrStatus = "در حال دریافت QR..."
    qrUrl = ""
    qrCode = ""
    qrToken = ""
    qrSecondsLeft = 0
    updateQrUi()

    val started = executeAsync {
      try {
        val raw = FkApiClient.signedRequest(apiBase = apiBase, endpointPath = "/Qrdata", method = "GET")
        val parsed = AccountParser.parseQr(raw)

        mainHandler.post {
          qrUrl = parsed?.url?.trim().orEmpty()
          qrCode = parsed?.code?.trim().orEmpty()
          qrToken = parsed?.token?.trim().orEmpty()
          qrSecondsLeft = parsed?.expiresIn ?: 0
          qrStatus = if (qrUrl.isBlank()) "دریافت QR انجام نشد" else ""
          qrLoading = false
          updateQrUi()
          if (!isLoggedIn && qrUrl.isNotBlank()) {
            startQrCountdown()
            startQrPulse()
          }
        }
      } catch (e: Throwable) {
        mainHandler.post {
          qrUrl = ""
          qrCode = ""
          qrToken = ""
          qrStatus = "خطا در دریافت QR"
          qrSecondsLeft = 0
          qrLoading = false
          setMessage("خطا در دریافت QR")
          updateQrUi()
        }
      }
    }
    // executeAsync refuses work after detach or shutdown. The loading state is undone so the
    // spinner does not stay up, and qrLoading no longer blocks later calls.
    if (!started) {
      qrLoading = false
      qrStatus = "خطا در دریافت QR"
      updateQrUi()
    }
  }

  /**
   * Requires a session. It shows the loading line, then fetches /userData with the session's user
   * id and token headers. A parsed failure shows the sanitized server message and clears userData.
   * A thrown 401 or 403 signs out through hardLogout; other thrown errors only show a message and
   * leave userData as it was.
   */
  private fun loadUser() {
    val sess = session ?: return
    userLoading = true
    updateUserUi()

    executeAsync {
      try {
        val raw = FkApiClient.signedRequest(
          apiBase = apiBase,
          endpointPath = "/userData",
          method = "GET",
          headers = mapOf(
            "x-fk-user-id" to sess.userId.toString(),
            "x-fk-session" to sess.sessionToken
          )
        )

        val result = AccountParser.parseUser(raw)

        mainHandler.post {
          userLoading = false
          if (!result.ok) {
            setMessage(UserVisibleError.sanitize(result.message, "خطا در دریافت اطلاعات"))
            userData = null
          } else {
            userData = result.data
          }
          updateUserUi()
        }
      } catch (e: Throwable) {
        mainHandler.post {
          userLoading = false
        if (isUnauthorized(e)) {
          hardLogout("نشست شما منقضی شد. دوباره وارد شوید.")
        } else {
          setMessage(UserVisibleError.fromThrowable(e, "خطا در دریافت اطلاعات"))
          updateUserUi()
        }
        }
      }
    }
  }

  /**
   * Fetches /getPlaySet with the session headers and shows the hint while it runs. A null parse
   * result keeps the current playset; in either case playsetLoaded becomes true and the options
   * are redrawn. A 401 or 403 signs out.
   */
  private fun loadPlayset() {
    val sess = session ?: return
    playsetLoading = true
    playsetLoaded = false
    playsetHint.visibility = View.VISIBLE

    executeAsync {
      try {
        val raw = FkApiClient.signedRequest(
          apiBase = apiBase,
          endpointPath = "/getPlaySet",
          method = "GET",
          headers = mapOf(
            "x-fk-user-id" to sess.userId.toString(),
            "x-fk-session" to sess.sessionToken
          )
        )

        val nextState = AccountParser.parsePlayset(raw)

        mainHandler.post {
          playsetLoading = false
          playsetLoaded = true
          if (nextState != null) playset = nextState
          playsetHint.visibility = View.GONE
          updatePlaysetUi()
        }
      } catch (e: Throwable) {
        mainHandler.post {
          playsetLoading = false
          playsetLoaded = true
          playsetHint.visibility = View.GONE
          if (isUnauthorized(e)) {
            hardLogout("نشست شما منقضی شد. دوباره وارد شوید.")
          } else {
            setMessage(UserVisibleError.fromThrowable(e, "خطا در دریافت تنظیمات پخش"))
          }
        }
      }
    }
  }

  /**
   * Trims both fields; if either is blank, a message is shown and no request is made. Otherwise
   * the credentials go as a JSON body to /login. A result with ok and a session goes to
   * applySession; any other result or thrown error shows a sanitized message, and the fields keep
   * their text.
   */
  private fun doLogin() {
    hideKeyboard()
    val username = usernameInput.text?.toString()?.trim().orEmpty()
    val password = passwordInput.text?.toString()?.trim().orEmpty()
    if (username.isBlank() || password.isBlank()) {
      setMessage("نام کاربری و رمز عبور را وارد کنید")
      return
    }

    setMessage("در حال ورود...")

    executeAsync {
      try {
        val body = JSONObject().apply {
          put("username", username)
          put("password", password)
        }.toString()

        val raw = FkApiClient.signedRequest(
          apiBase = apiBase,
          endpointPath = "/login",
          method = "POST",
          body = body
        )

        val result = AccountParser.parseLogin(raw)

        mainHandler.post {
          if (result.ok && result.session != null) {
            applySession(result.session, "✅ وارد شدید")
          } else {
            setMessage(UserVisibleError.sanitize(result.message, "خطا در ورود"))
          }
        }
      } catch (e: Throwable) {
        mainHandler.post { setMessage(UserVisibleError.fromThrowable(e, "خطا در اتصال")) }
      }
    }
  }

  /**
   * Tells /logoutTv about the current session if there is one, ignoring any error, then always
   * clears local state through hardLogout on the main thread. If executeAsync refuses the task,
   * only the in-progress message remains.
   */
  private fun doLogout() {
    setMessage("در حال خروج...")

    executeAsync {
      try {
        session?.let { sess ->
          FkApiClient.signedRequest(
            apiBase = apiBase,
            endpointPath = "/logoutTv",
            method = "POST",
            headers = mapOf(
              "x-fk-user-id" to sess.userId.toString(),
              "x-fk-session" to sess.sessionToken
            )
          )
        }
      } catch (_: Throwable) {
        // best effort
      }

      mainHandler.post { hardLogout("از حساب خارج شدید") }
    }
  }

  /**
   * Stores the session in this view, AppState and SessionStore, switches to the signed-in layout
   * and drops old user and playset data. It then stops the QR loops and loads fresh data. The
   * layout switch comes before the loads, and loadUser then redraws the box with its loading line.
   */
  private fun applySession(newSession: Session, message: String? = null) {
    session = newSession
    AppState.session = newSession
    SessionStore.save(ctx, newSession)

    isLoggedIn = true
    setMessage(message)
    userData = null
    playsetLoaded = false

    refreshStateUi()

    stopQrFlow()

    loadUser()
    loadPlayset()
    focusLogout()
  }

  /**
   * Clears the session everywhere (this view, AppState, SessionStore), empties the login fields
   * and all QR state, and returns to the signed-out layout with a fresh QR fetch. qrLoading is
   * cleared before loadQr because loadQr ignores calls while it is set, so an unfinished earlier
   * fetch would otherwise block the reload.
   */
  private fun hardLogout(message: String? = null) {
    stopQrFlow()
    session = null
    AppState.session = null
    SessionStore.clear(ctx)

    isLoggedIn = false
    userData = null
    playsetLoaded = false

    qrUrl = ""
    qrCode = ""
    qrToken = ""
    qrStatus = ""
    qrSecondsLeft = 0
    qrLoading = false

    usernameInput.setText("")
    passwordInput.setText("")
    setMessage(message)

    refreshStateUi()
    loadQr()
    focusUsername()
  }

  /**
   * Ticks once a second on the main thread, lowering qrSecondsLeft and redrawing. At one second or
   * less, it sets 0 and fetches a new QR. So with expiresIn 3, the timer shows 2, then 1, and a
   * reload starts about 3 seconds after the countdown began. A starting value of 0 or less never
   * schedules a tick.
   */
  private fun startQrCountdown() {
    stopQrCountdown()
    if (qrSecondsLeft <= 0) return
    qrCountdownRunnable = object : Runnable {
      override fun run() {
        // An old runnable that was already queued sees it no longer matches the field after a stop
        // or restart, and quits.
        if (disposed || qrCountdownRunnable !== this) {
          stopQrCountdown()
          return
        }
        // Signing in, a fetch in progress or a lost url also end the countdown; loadQr starts a
        // new one when its fetch finishes.
        if (isLoggedIn || qrLoading || qrUrl.isBlank()) {
          stopQrCountdown()
          return
        }
        if (qrSecondsLeft <= 1) {
          qrSecondsLeft = 0
          qrStatus = "کد QR منقضی شد؛ دریافت کد جدید..."
          updateQrUi()
          stopQrCountdown()
          loadQr()
          return
        }
        qrSecondsLeft -= 1
        updateQrUi()
        mainHandler.postDelayed(this, 1000)
      }
    }
    mainHandler.postDelayed(qrCountdownRunnable!!, 1000)
  }

  /**
   * Polls /qrLoginCheck with the current token and code. The first check is posted at once; each
   * later one runs 5 seconds after the previous answer is handled. Only one loop runs at a time,
   * and it needs a token or a code to start. Results are gathered on the worker thread and acted
   * on in one main-thread post. A session signs in; "used" or "expired" fetch a new QR; "pending"
   * waits; any other status that has a message shows it as the QR status.
   */
  private fun startQrPulse() {
    if (qrPulseRunnable != null) return
    if (qrToken.isBlank() && qrCode.isBlank()) return
    qrPulseRunnable = object : Runnable {
      override fun run() {
        if (disposed || qrPulseRunnable !== this) {
          stopQrPulse()
          return
        }
        // qrSecondsLeft at 0 means the countdown has expired this code, so polling ends with it.
        if (isLoggedIn || qrLoading || qrSecondsLeft <= 0) {
          stopQrPulse()
          return
        }
        if (qrToken.isBlank() && qrCode.isBlank()) {
          stopQrPulse()
          return
        }
        // If the previous check has not returned yet, this round is skipped and retried 5 seconds
        // later.
        if (qrPulseInFlight) {
          if (!disposed && qrPulseRunnable === this) {
            mainHandler.postDelayed(this, 5000)
          }
          return
        }

        qrPulseInFlight = true
        // Read here, so a QR fetch or stop on the main thread cannot change what this check sends.
        val token = qrToken
        val code = qrCode
        var pendingSession: Session? = null
        var pendingMessage: String? = null
        var pendingStatus: String? = null
        var shouldReload = false

        val started = executeAsync {
          try {
            val bodyJson = JSONObject()
            if (token.isNotBlank()) {
              bodyJson.put("token", token)
            }
            if (code.isNotBlank()) {
              bodyJson.put("code", code)
            }

            val raw = FkApiClient.signedRequest(
              apiBase = apiBase,
              endpointPath = "/qrLoginCheck",
              method = "POST",
              body = bodyJson.toString()
            )

            val result = AccountParser.parseEasyLoginCheck(raw)
            if (result.ok && result.session != null) {
              pendingSession = result.session
              pendingMessage = UserVisibleError.sanitize(result.message, "✅ ورود با QR انجام شد")
            } else {
              val loginStatus = (result.status ?: "").trim().lowercase()
              when (loginStatus) {
                "used" -> {
                  shouldReload = true
                  pendingStatus = "کد QR استفاده شد، دریافت مجدد..."
                }
                "expired" -> {
                  shouldReload = true
                  pendingStatus = "کد QR منقضی شد"
                }
                "pending" -> {}
                else -> {
                  if (!result.message.isNullOrBlank()) {
                    pendingStatus = UserVisibleError.sanitize(result.message, "خطا در بررسی ورود")
                  }
                }
              }
            }
          } catch (_: Throwable) {
            // keep polling silently
          } finally {
            // Cleared on the worker thread as soon as the request ends, before the main-thread
            // handling. Errors dropped by the catch above still reach the scheduling below.
            qrPulseInFlight = false
            mainHandler.post {
              // A session found by the check is applied even if this loop was stopped in the
              // meantime, as long as the view is attached and not already signed in. Status
              // updates and rescheduling happen only for the current loop.
              if (disposed || isLoggedIn) return@post
              pendingSession?.let {
                applySession(it, pendingMessage)
                return@post
              }
              if (qrPulseRunnable !== this) return@post
              pendingStatus?.let {
                qrStatus = it
                updateQrUi()
              }
              if (shouldReload) {
                loadQr()
              } else if (!disposed && qrPulseRunnable === this && !isLoggedIn && !qrLoading) {
                // Rescheduling is skipped while a QR fetch runs; loadQr restarts polling once its
                // fetch succeeds.
                mainHandler.postDelayed(this, 5000)
              }
            }
          }
        }

        // If the worker refused the task, the loop ends rather than retrying.
        if (!started) {
          qrPulseInFlight = false
          stopQrPulse()
        }
      }
    }
    mainHandler.post(qrPulseRunnable!!)
  }

  /**
   * Removing the callback drops a queued run, and nulling the field makes a run already in
   * progress stop at its identity check. Clearing qrPulseInFlight lets a new loop send its first
   * check immediately.
   */
  private fun stopQrPulse() {
    qrPulseRunnable?.let { mainHandler.removeCallbacks(it) }
    qrPulseRunnable = null
    qrPulseInFlight = false
  }

  private fun stopQrCountdown() {
    qrCountdownRunnable?.let { mainHandler.removeCallbacks(it) }
    qrCountdownRunnable = null
  }

  private fun stopQrFlow() {
    stopQrCountdown()
    stopQrPulse()
  }

  /**
   * Queues block on the single worker thread and returns whether it was accepted. It refuses after
   * detach or shutdown and turns a RejectedExecutionException into false. The task itself checks
   * disposed again, so work queued before a detach does not run after it.
   */
  private fun executeAsync(block: () -> Unit): Boolean {
    if (disposed || executor.isShutdown || executor.isTerminated) return false
    return try {
      executor.execute {
        if (disposed) return@execute
        block()
      }
      true
    } catch (_: RejectedExecutionException) {
      false
    }
  }

  /**
   * Only FkApiClient.ApiException with code 401 or 403 counts. Any other throwable, such as a
   * connection failure, is not treated as an expired session.
   */
  private fun isUnauthorized(e: Throwable): Boolean {
    val apiError = e as? FkApiClient.ApiException ?: return false
    return apiError.code == 401 || apiError.code == 403
  }

  private fun focusUsername() {
    focusWithRetries { usernameInput }
  }

  /**
   * Signed out, this focuses the username field. Signed in, it makes every playset option except
   * the first non-focusable and pins focus to that first option, then releases the lock after 200
   * ms so focus settles there while the layout is still changing.
   */
  fun requestInitialFocus() {
    if (!isLoggedIn) {
      focusWithRetries { usernameInput }
    } else {
      // Pin focus to the first playset option until the layout settles.
      playsetFocusLocked = true
      lockPlaysetFocus(true)
      focusWithRetries { playsetFirstFocus }
      postDelayed({
        playsetFocusLocked = false
        lockPlaysetFocus(false)
      }, 200)
    }
  }

  /**
   * The first option always stays focusable; every other option's focusability is the opposite of
   * locked.
   */
  private fun lockPlaysetFocus(locked: Boolean) {
    optionRefs.forEach { opt ->
      val view = opt.view ?: return@forEach
      if (view === playsetFirstFocus) {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
      } else {
        view.isFocusable = !locked
        view.isFocusableInTouchMode = !locked
      }
    }
  }

  /**
   * Does nothing when the context is not a MainActivity.
   */
  private fun openMenuFromContent() {
    (ctx as? MainActivity)?.openMenuFromContent()
  }

  private fun focusLogout() {
    focusWithRetries { logoutBtn }
  }

  /**
   * Requests focus once on the next frame and again after 60, 140 and 260 ms, because the target
   * may not yet be laid out, visible or focusable. getView runs on each attempt, so if the view is
   * replaced in between (playsetFirstFocus after a rebuild, for example), the new one is focused.
   * A null result is skipped.
   */
  private fun focusWithRetries(getView: () -> View?) {
    fun attempt() {
      getView()?.requestFocus()
    }
    post { attempt() }
    postDelayed({ attempt() }, 60)
    postDelayed({ attempt() }, 140)
    postDelayed({ attempt() }, 260)
  }

  /**
   * Scrolls to the view's top, minus 16dp of headroom and never below 0. The top is measured
   * within the view's section (login or signed-in), adding the offsets of any inner containers it
   * is nested in, so the message above the sections stays in view for their first controls.
   */
  private fun scrollToView(v: View) {
    var top = v.top
    var parent = v.parent as? View
    while (parent != null && parent !== loginSection && parent !== loggedSection) {
      top += parent.top
      parent = parent.parent as? View
    }
    val y = max(0, top - dp(16))
    scrollView.post {
      scrollView.smoothScrollTo(0, y)
    }
  }
  /**
   * A start-aligned text label with 12dp above it and 6dp below.
   */
  private fun makeLabel(text: String): TextView {
    return TextView(ctx).apply {
      this.text = text
      setTextColor(0xFFC8D3E2.toInt())
      textSize = 16f
      gravity = Gravity.START
      textAlignment = View.TEXT_ALIGNMENT_TEXT_START
      layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = Gravity.START
        topMargin = dp(12)
        bottomMargin = dp(6)
      }
    }
  }

 /**
  * qrStatus takes precedence. The default loading text appears only while loading with a blank
  * qrStatus; otherwise the result is empty, which hides the status line.
  */
 private fun resolveQrStatusText(): String {
    return when {
      qrStatus.isNotBlank() -> qrStatus
      qrLoading -> "در حال دریافت QR..."
      else -> ""
    }
  }

  /**
   * Clamps negatives to 0 and splits into zero-padded minutes and seconds: 125 gives 02:05, 59
   * gives 00:59, -3 gives 00:00, and 6000 gives 100:00 because padStart never truncates.
   */
  private fun formatQrCountdown(seconds: Int): String {
    val normalized = max(0, seconds)
    val mins = normalized / 60
    val secs = normalized % 60
    return "اعتبار این کد: " + mins.toString().padStart(2, '0') + ":" + secs.toString().padStart(2, '0')
  }

  /**
   * Finds a code to show under the QR. It uses the server's qrCode if set. Otherwise it tries the
   * code, login_code, easy_login_code and qr_code query parameters of qrUrl in that order. Failing
   * those, it takes the last run of 4 to 8 digits in the URL that is not part of a longer digit
   * run. Example: a URL ending in /tv/48291 gives 48291, while a URL whose only digits form one
   * 10-digit run gives an empty string.
   */
  private fun resolveQrDisplayCode(): String {
    if (qrCode.trim().isNotEmpty()) {
      return qrCode.trim()
    }

    val rawUrl = qrUrl.trim()
    if (rawUrl.isEmpty()) return ""

    // runCatching turns any parse failure into null, so the digit search below still runs.
    val fromQuery = runCatching {
      val uri = Uri.parse(rawUrl)
      uri.getQueryParameter("code")
        ?: uri.getQueryParameter("login_code")
        ?: uri.getQueryParameter("easy_login_code")
        ?: uri.getQueryParameter("qr_code")
    }.getOrNull()?.trim()

    if (!fromQuery.isNullOrEmpty()) {
      return fromQuery
    }

    return Regex("""(?<!\d)(\d{4,8})(?!\d)""")
      .findAll(rawUrl)
      .lastOrNull()
      ?.groupValues
      ?.getOrNull(1)
      ?.trim()
      .orEmpty()
  }

  /**
   * Uses this view's window token, and does nothing when the input method service is unavailable.
   */
  private fun hideKeyboard() {
    val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.hideSoftInputFromWindow(windowToken, 0)
  }

  /**
   * Creates a 58dp single-line field with text aligned to the end. The 22dp top padding leaves
   * room for the floating label. Both kinds get IME_ACTION_NEXT here; setupLoginSection later
   * switches the password field to DONE.
   */
  private fun makeInput(password: Boolean): AppCompatEditText {
    return AppCompatEditText(ctx).apply {
      layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        dp(58)
      )
      setPadding(dp(18), dp(22), dp(18), dp(10))
      setTextColor(0xFFFFFFFF.toInt())
      textSize = 18f
      gravity = Gravity.END or Gravity.CENTER_VERTICAL
      isSingleLine = true
      background = roundedBg(0xFF0D0D0D.toInt(), 0xFF2E2E2E.toInt(), dp(2), dpF(22))
      setHintTextColor(0xFF6C7A8A.toInt())
      typeface = NativeFonts.medium(ctx) ?: typeface
      isFocusable = true
      isFocusableInTouchMode = true
      if (password) {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        imeOptions = EditorInfo.IME_ACTION_NEXT
      } else {
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_NEXT
      }
    }
  }

  /**
   * Pairs the 70dp wrapper that goes into the form with the label that updateFloatingLabel moves.
   */
  private data class FloatingField(
    val container: FrameLayout,
    val label: TextView
  )

  /**
   * Layers a label over the input inside a 70dp frame, with the 58dp input at the bottom. The
   * label starts 16dp down so it sits inside the field like a hint, and rises across the border
   * when the field is focused or filled. Its background uses the input's fill color so it hides
   * the border where it crosses. The text watcher raises or lowers it as text changes, and the
   * first placement below is not animated.
   */
  private fun wrapFloatingInput(labelText: String, input: AppCompatEditText): FloatingField {
    val container = FrameLayout(ctx).apply {
      layoutDirection = LAYOUT_DIRECTION_RTL
      layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        dp(70)
      ).apply {
        topMargin = dp(8)
      }
    }

    val label = TextView(ctx).apply {
      text = labelText
      setTextColor(0xFF8EA0B6.toInt())
      textSize = 16f
      typeface = NativeFonts.medium(ctx) ?: typeface
      gravity = Gravity.START
      textAlignment = View.TEXT_ALIGNMENT_TEXT_START
      setPadding(dp(6), 0, dp(6), 0)
      background = roundedBg(0xFF0D0D0D.toInt(), 0x00000000, dp(0), dpF(8))
      translationY = dp(16).toFloat()
    }

    val inputParams = FrameLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      dp(58)
    ).apply {
      gravity = Gravity.BOTTOM
    }

    val labelParams = FrameLayout.LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.START or Gravity.TOP
      topMargin = dp(8)
      marginStart = dp(0)
    }

    container.addView(input, inputParams)
    container.addView(label, labelParams)

    input.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        updateFloatingLabel(label, input, true)
      }
    })
    updateFloatingLabel(label, input, false)

    return FloatingField(container, label)
  }

  /**
   * The label is active when the field is focused or holds non-blank text. Active: 12dp up, scaled
   * to 0.85, lighter color, 15dp start margin. Inactive: 16dp down, full size, dimmer color, 10dp
   * margin. Example: typing only spaces and leaving the field lowers the label again, because
   * blank text counts as empty.
   */
  private fun updateFloatingLabel(label: TextView, input: EditText, animate: Boolean) {
    val isActive = input.hasFocus() || !input.text.isNullOrBlank()
    val targetTranslation = if (isActive) -dp(12).toFloat() else dp(16).toFloat()
    val targetScale = if (isActive) 0.85f else 1f
    val targetColor = if (isActive) 0xFFC8D3E2.toInt() else 0xFF8EA0B6.toInt()

    // Reassigning layoutParams triggers a new layout so the margin change takes effect.
    val lp = label.layoutParams as? FrameLayout.LayoutParams
    if (lp != null) {
      lp.marginStart = dp(if (isActive) 15 else 10)
      label.layoutParams = lp
    }

    label.setTextColor(targetColor)
    if (animate) {
      label.animate()
        .translationY(targetTranslation)
        .scaleX(targetScale)
        .scaleY(targetScale)
        .setDuration(140)
        .start()
    } else {
      label.translationY = targetTranslation
      label.scaleX = targetScale
      label.scaleY = targetScale
    }
  }

  private fun makePrimaryButton(text: String): TextView {
    return makeButton(text, ButtonStyle.PRIMARY)
  }

  private fun makeSecondaryButton(text: String): TextView {
    return makeButton(text, ButtonStyle.SECONDARY)
  }

  private fun makeDangerButton(text: String): TextView {
    return makeButton(text, ButtonStyle.DANGER)
  }

  /**
   * A pill-shaped focusable option with a 10dp end gap. applyOptionStyle replaces its colors as
   * soon as its state or focus changes.
   */
  private fun makeOptionButton(text: String): TextView {
    return TextView(ctx).apply {
      this.text = text
      setTextColor(0xFFFFFFFF.toInt())
      textSize = 14f
      gravity = Gravity.CENTER
      isFocusable = true
      isFocusableInTouchMode = true
      setPadding(dp(14), dp(8), dp(14), dp(8))
      background = roundedBg(0xFF11161D.toInt(), 0x24FFFFFF, dp(1), dpF(20))
      layoutParams = LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT
      ).apply {
        marginStart = dp(0)
        marginEnd = dp(10)
        bottomMargin = dp(8)
      }
      typeface = NativeFonts.medium(ctx) ?: typeface
    }
  }

  private enum class ButtonStyle { PRIMARY, SECONDARY, DANGER }

  /**
   * A full-width button built on a TextView. Danger buttons are smaller (48dp tall, 15sp text,
   * 10dp radius, 14dp side padding) than primary and secondary ones (60dp, 18sp, 18dp radius, 18dp
   * padding). The primary button always uses a 13dp radius with dark text on the accent fill.
   */
  private fun makeButton(text: String, style: ButtonStyle): TextView {
    val height = if (style == ButtonStyle.DANGER) dp(48) else dp(60)
    val radius = if (style == ButtonStyle.DANGER) dpF(10) else dpF(18)
    val paddingX = if (style == ButtonStyle.DANGER) dp(14) else dp(18)

    return TextView(ctx).apply {
      this.text = text
      setTextColor(if (style == ButtonStyle.PRIMARY) 0xFF0B0E0F.toInt() else 0xFFFFFFFF.toInt())
      textSize = if (style == ButtonStyle.DANGER) 15f else 18f
      gravity = Gravity.CENTER
      isFocusable = true
      isFocusableInTouchMode = true
      setPadding(paddingX, 0, paddingX, 0)
      background = when (style) {
        ButtonStyle.PRIMARY -> roundedBg(accent, 0x00000000, dp(0), dpF(13))
        ButtonStyle.SECONDARY -> roundedBg(0xFF171D24.toInt(), 0x24FFFFFF, dp(1), radius)
        ButtonStyle.DANGER -> roundedBg(0xFF2A1B1B.toInt(), 0x52FFFFFF, dp(2), radius)
      }
      layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        height
      ).apply {
        topMargin = when (style) {
          ButtonStyle.PRIMARY -> dp(18)
          ButtonStyle.SECONDARY -> dp(12)
          ButtonStyle.DANGER -> dp(18)
        }
      }
      typeface = NativeFonts.medium(ctx) ?: typeface
    }
  }

  /**
   * Only the border color follows focus: accent when focused, grey otherwise. Fill, width and
   * radius match makeInput.
   */
  private fun applyInputFocus(v: EditText, focused: Boolean) {
    v.background = roundedBg(
      0xFF0D0D0D.toInt(),
      if (focused) accent else 0xFF2E2E2E.toInt(),
      dp(2),
      dpF(22)
    )
  }

  /**
   * Resets scale to 1 and swaps in a new background for the style. Primary gains a 2dp white
   * border on focus. Secondary gets a lighter fill and an accent border. Danger gets a lighter
   * fill and a thicker white border.
   */
  private fun applyButtonFocus(v: View, focused: Boolean, style: ButtonStyle) {
    val scale = 1f
    v.scaleX = scale
    v.scaleY = scale

    val bg = when (style) {
      ButtonStyle.PRIMARY -> roundedBg(
        accent,
        if (focused) 0xFFFFFFFF.toInt() else 0x00000000,
        if (focused) dp(2) else dp(0),
        dpF(13)
      )
      ButtonStyle.SECONDARY -> roundedBg(
        if (focused) 0xFF202833.toInt() else 0xFF171D24.toInt(),
        if (focused) accent else 0x24FFFFFF,
        dp(1),
        dpF(16)
      )
      ButtonStyle.DANGER -> roundedBg(
        if (focused) 0xFF3A2424.toInt() else 0xFF2A1B1B.toInt(),
        if (focused) 0xFFFFFFFF.toInt() else 0x52FFFFFF,
        if (focused) dp(2) else dp(1),
        dpF(10)
      )
    }
    v.background = bg
  }

  /**
   * Renders text as a QR image on a transparent square bitmap. Dark modules are painted white, and
   * the three finder patterns are replaced by rounded accent squares. The matrix plus a 4-module
   * quiet zone on each side is scaled by the largest whole number of pixels per module that fits,
   * then centered. Example: a 25-module matrix in a 364px box gives 33 units and scale 364/33 =
   * 11, using 363px, so the offset is 0 + 44 = 44px. Any failure returns null.
   */
  private fun generateQr(text: String, size: Int): Bitmap? {
    return try {
      val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
      bitmap.eraseColor(Color.TRANSPARENT)

      val canvas = Canvas(bitmap)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
      }

      // Uses error correction level M; encoding throws for text that cannot fit, and the catch
      // turns that into null.
      val qrCode = Encoder.encode(text, ErrorCorrectionLevel.M)
      val byteMatrix = qrCode.matrix ?: return null
      val matrixWidth = byteMatrix.width
      val matrixHeight = byteMatrix.height

      val quietZone = 4
      val totalUnits = matrixWidth + quietZone * 2
      val totalUnitsY = matrixHeight + quietZone * 2
      // Integer division floors the scale, and the minimum of 1 keeps every module at least one
      // pixel even when the code then exceeds the box.
      val scale = min(size / totalUnits, size / totalUnitsY).coerceAtLeast(1)

      val qrPixelsWidth = totalUnits * scale
      val qrPixelsHeight = totalUnitsY * scale
      val offsetX = (size - qrPixelsWidth) / 2 + quietZone * scale
      val offsetY = (size - qrPixelsHeight) / 2 + quietZone * scale

      for (x in 0 until matrixWidth) {
        for (y in 0 until matrixHeight) {
          // Finder modules are skipped here because drawQrFinder draws them after this loop.
          if (byteMatrix.get(x, y).toInt() != 1) continue
          if (isQrFinderModule(byteMatrix, x, y)) continue

          val left = offsetX + x * scale
          val top = offsetY + y * scale

          paint.color = 0xFFFFFFFF.toInt()
          canvas.drawRect(
            left.toFloat(),
            top.toFloat(),
            (left + scale).toFloat(),
            (top + scale).toFloat(),
            paint
          )
        }
      }
      // These are the top-left, top-right and bottom-left corners, where QR finder patterns sit.
      // They are drawn last because drawQrFinder clears pixels inside its own 7x7 square.
      drawQrFinder(canvas, paint, offsetX, offsetY, scale, 0, 0)
      drawQrFinder(canvas, paint, offsetX, offsetY, scale, matrixWidth - 7, 0)
      drawQrFinder(canvas, paint, offsetX, offsetY, scale, 0, matrixHeight - 7)
      bitmap
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Draws a 7-module rounded square in the accent color, clears the inner 5-module square back to
   * transparent with PorterDuff CLEAR, then fills a 3-module core, leaving a 1-module outline
   * around a central block. The xfermode is reset before the core so the shared paint draws
   * normally afterwards.
   */
  private fun drawQrFinder(
    canvas: Canvas,
    paint: Paint,
    offsetX: Int,
    offsetY: Int,
    scale: Int,
    originX: Int,
    originY: Int
  ) {
    val size = 7f * scale
    val border = 1f * scale
    val inset = 2f * scale

    paint.color = accent
    val left = offsetX + originX * scale
    val top = offsetY + originY * scale
    val right = left + size
    val bottom = top + size

    val outerRect = RectF(left.toFloat(), top.toFloat(), right, bottom)
    canvas.drawRoundRect(outerRect, 2.4f * scale, 2.4f * scale, paint)

    paint.color = Color.TRANSPARENT
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    val innerRect = RectF(left + border, top + border, right - border, bottom - border)
    canvas.drawRoundRect(innerRect, 1.7f * scale, 1.7f * scale, paint)

    paint.xfermode = null
    paint.color = accent

    val coreRect = RectF(left + inset, top + inset, right - inset, bottom - inset)
    canvas.drawRoundRect(coreRect, 1.2f * scale, 1.2f * scale, paint)
  }

  /**
   * True for modules inside the 7x7 squares at top-left, top-right and bottom-left; QR codes have
   * no finder pattern in the bottom-right corner.
   */
  private fun isQrFinderModule(matrix: ByteMatrix, x: Int, y: Int): Boolean {
    val w = matrix.width
    val h = matrix.height

    fun inside(x0: Int, y0: Int): Boolean {
      return x in x0..(x0 + 6) && y in y0..(y0 + 6)
    }

    return inside(0, 0) || inside(w - 7, 0) || inside(0, h - 7)
  }

 /**
  * A strokePx of 0 draws no border, which the fill-only backgrounds rely on.
  */
 private fun roundedBg(fill: Int, stroke: Int, strokePx: Int, radius: Float): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = radius
      setColor(fill)
      setStroke(strokePx, stroke)
    }
  }

  private fun circleBg(color: Int): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(color)
    }
  }

  /**
   * One playset row: the header text and the options shown under it.
   */
  private data class PlaysetRow(
    val label: String,
    val options: List<PlaysetOptionRef>
  )

  /**
   * Colors for the message banner picked by resolveMessageStyle.
   */
  private data class MessageStyle(
    val bgColor: Int,
    val strokeColor: Int,
    val textColor: Int
  )

  /**
   * Truncates toward zero: dp(182) at density 1.5 is 273px, and dp(1) at density 0.75 is 0.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
  private fun dpF(v: Int): Float = v * resources.displayMetrics.density

  /**
   * Marks the view disposed, stops both QR loops and interrupts the worker with shutdownNow.
   * Queued tasks are dropped, and executeAsync calls return false until the view is attached again.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    disposed = true
    stopQrFlow()
    executor.shutdownNow()
  }
}
