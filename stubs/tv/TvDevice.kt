/*
 * A TV stand-in, not part of the app: it plays the Android TV device under Robolectric so the app can be run from a
 * terminal. It starts the backend stand-in (or uses the one named by -Dnorsatix.backend), launches the app's
 * LEANBACK_LAUNCHER activity as the TV's launcher does, launches each activity the app starts, and reads remote-control
 * keys from standard input, one a line: up, down, left, right, ok, back, and "type <text>" (to the focused text field as
 * an input method commits it, or key by key on the app's own on-screen keyboard). After each line it lets the main
 * looper and the background work run until the screen settles, then prints the visible texts and the focused view, and
 * on x86_64 saves a PNG of the screen under target/tv/ (NATIVE graphics; the native runtime has no Linux Arm build, so
 * on Arm it only prints). As the system does, it hands an intent for a running singleTask (or CLEAR_TOP|SINGLE_TOP)
 * activity to its onNewIntent, completes the app's downloads (TvDownloads), and lets "install unknown apps" be switched
 * on in its settings screen; other screens outside the app are only printed. "open <uri>" sends a VIEW intent, as the
 * TV home screen does for a channel's program; a uri given as the run's argument starts the app with it instead of the
 * launcher. "wait <seconds>" lets that much time pass. "home" prints what the TV's home screen would show: the app's
 * preview channels with their programs and the Watch Next row, read from the TV provider's stand-in (TvHomeProvider),
 * which it registers before it launches the app. The run ends when the app's last activity finishes, or at the end of
 * the input.
 * Run: see README ("Run the app"). Not a test: surefire skips it (no *Test name).
 */
package tv

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.tv.TvContract
import android.media.tv.TvContract.PreviewPrograms as Programs
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.norsatix.tv.TestBackend
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [TvDownloads::class])
class TvDevice {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val screens = File("target/tv")
    private var shots = 0
    private var lastToast: Any? = null
    private val backend = if (System.getProperty("norsatix.backend") == null) TestBackend.server else null

    @Test
    fun run() {
        val base = backend?.url ?: System.getProperty("norsatix.backend")
        println("Backend: $base")
        val app = RuntimeEnvironment.getApplication()
        val launch = System.getProperty("tv.link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
            ?: error("The manifest has no LEANBACK_LAUNCHER activity")
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        Robolectric.setupContentProvider(TvHomeProvider::class.java, TvContract.AUTHORITY)
        start(launch)
        if (settle()) return
        println("Keys: up, down, left, right, ok, back, type <text>, open <uri>, wait <seconds>, home (one a line)")
        val input = System.`in`.bufferedReader(Charsets.UTF_8)
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            when {
                line.startsWith("type ") -> type(line.removePrefix("type "))
                line.startsWith("open ") -> start(Intent(Intent.ACTION_VIEW, Uri.parse(line.removePrefix("open ").trim())))
                line.startsWith("wait ") -> repeat((line.removePrefix("wait ").trim().toIntOrNull() ?: 0) * 50) { if (step()) return }
                line == "home" -> { home(); continue }
                KEYS.containsKey(line) -> press(KEYS.getValue(line))
                else -> { println("Unknown key: $line"); continue }
            }
            if (settle()) return
        }
        println("End of input.")
    }

    /** The TV's home screen as its provider holds it: each preview channel with its programs (by weight), then Watch Next. */
    private fun home() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        fun rows(uri: Uri): List<Map<String, String?>> = resolver.query(uri, null, null, null, null)?.use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
        }.orEmpty()
        fun programs(list: List<Map<String, String?>>) = list.ifEmpty { listOf(mapOf(Programs.COLUMN_TITLE to "(empty)")) }.forEach {
            println("    " + listOf(Programs.COLUMN_TITLE, Programs.COLUMN_SHORT_DESCRIPTION, Programs.COLUMN_INTENT_URI).mapNotNull { k -> it[k] }.joinToString(" · "))
        }
        println("== TV home ==")
        val channels = rows(TvContract.Channels.CONTENT_URI)
        if (channels.isEmpty()) println("  (no channel)")
        for (channel in channels) {
            val id = channel.getValue(TvContract.Channels._ID)!!.toLong()
            val logo = runCatching { resolver.openInputStream(TvContract.buildChannelLogoUri(id))?.use { it.readBytes().size } }.getOrNull()
            val shown = if (channel[TvContract.Channels.COLUMN_BROWSABLE] == "1") "shown" else "hidden until the user allows it"
            println("  ${channel[TvContract.Channels.COLUMN_DISPLAY_NAME]} ($shown; logo ${logo?.let { "$it bytes" } ?: "none"})")
            programs(rows(TvContract.buildPreviewProgramsUriForChannel(id)).sortedByDescending { it[Programs.COLUMN_WEIGHT]?.toInt() })
        }
        println("  Watch Next")
        programs(rows(TvContract.WatchNextPrograms.CONTENT_URI).sortedByDescending { it[TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS]?.toLong() })
    }

    /**
     * Launches the activity an intent names, as the system does, on top of the current one; a running singleTask activity,
     * or one a CLEAR_TOP|SINGLE_TOP intent names, comes to the top instead and gets the intent in onNewIntent.
     */
    private fun start(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)
            ?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
        if (component == null) { outside(intent); return }
        val running = stack.lastOrNull { it.get().componentName == component && !it.get().isFinishing }
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 &&
            (running === stack.lastOrNull() || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        if (running != null && (singleTop || app.packageManager.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)) {
            while (stack.last() !== running) stack.removeAt(stack.size - 1).pause().stop().destroy()
            running.pause().newIntent(intent).resume()
            running.windowFocusChanged(true)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<Activity>
        stack.lastOrNull()?.pause()
        // On a device a launch is one step of the main thread, so no answer of the backend reaches the activity before its
        // window is up; Robolectric's setup() runs the looper between the steps, so the in-process stand-in holds its
        // answers until the launch is done.
        val controller = synchronized(backend ?: this) { Robolectric.buildActivity(cls, Intent(intent).setComponent(component)).setup() }
        stack.lastOrNull()?.let { below -> if (below.get().isFinishing) { below.stop().destroy(); stack.remove(below) } else below.stop() }
        stack += controller
        controller.windowFocusChanged(true)
        // A device answers getCurrentFocus() from the window's focus; Robolectric's activity keeps a field that only this sets.
        controller.get().window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(controller.get()).setCurrentFocus(now) }
    }

    /** A screen of the system: "install unknown apps" is switched on for the app, and the app comes back; others are printed. */
    private fun outside(intent: Intent) {
        println("(outside the app: $intent)")
        if (intent.action != Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) return
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        println("(install unknown apps: allowed for ${intent.data?.schemeSpecificPart})")
        stack.last().pause().resume()
    }

    /** 20 ms of the clock, with the activities and downloads followed; true once the app has finished. */
    private fun step(): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (TvDownloads.completeAll(RuntimeEnvironment.getApplication())) shadowOf(Looper.getMainLooper()).idle()
        return follow()
    }

    /** Follows started and finished activities; true once the app's last activity has finished. */
    private fun follow(): Boolean {
        val top = stack.lastOrNull() ?: return true
        shadowOf(top.get()).nextStartedActivity?.let { start(it); return false }
        if (!top.get().isFinishing) return false
        top.pause().stop().destroy()
        stack.remove(top)
        val below = stack.lastOrNull() ?: return true
        below.restart().resume().topActivityResumed(true)
        below.windowFocusChanged(true)
        return false
    }

    /** Runs the clock on in 20 ms steps until the screen has stayed the same a while; prints it. True when the app ended. */
    private fun settle(): Boolean {
        val end = System.currentTimeMillis() + 6000
        var last = ""
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            if (step()) { println("The app has finished."); return true }
            Thread.sleep(10)
            val now = describe()
            if (now != last) { last = now; since = System.currentTimeMillis() }
            else if (System.currentTimeMillis() - since > 700) break
        }
        print(last)
        screenshot()
        return false
    }

    /** The windows of the app, bottom first (the activity, then dialogs over it). */
    private fun windows(): List<View> =
        WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }

    private fun topWindow(): View = windows().lastOrNull() ?: stack.last().get().window.decorView

    private fun describe(): String {
        val out = StringBuilder("== ${stack.last().get().javaClass.simpleName}")
        if (windows().size > 1) out.append(" + dialog")
        out.append(" ==\n")
        windows().forEach { texts(it).forEach { t -> out.append("  ").append(t).append('\n') } }
        ShadowToast.getLatestToast()?.let { if (it !== lastToast) out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n') }
        out.append("focused: ").append(topWindow().findFocus()?.let { name(it) } ?: "nothing").append('\n')
        return out.toString()
    }

    /** Visible texts, one line a group: the texts side by side in one parent (a card, a key row) share a line. */
    private fun texts(view: View): List<String> {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
        if (view !is ViewGroup) return listOfNotNull((view as? TextView)?.text?.toString()?.trim()?.replace('\n', ' ')?.ifEmpty { null })
        val lines = ArrayList<String>()
        val row = ArrayList<String>()
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is ViewGroup) { if (row.isNotEmpty()) { lines += row.joinToString(" · "); row.clear() }; lines += texts(child) } else row += texts(child)
        }
        if (row.isNotEmpty()) lines += row.joinToString(" · ")
        return lines
    }

    private fun name(view: View): String {
        val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val label = texts(view).take(3).joinToString(" / ").ifEmpty { view.contentDescription?.toString().orEmpty() }
        return view.javaClass.simpleName + id + if (label.isEmpty()) "" else " \"$label\""
    }

    /** A remote key: down and up through the focused window's input pipeline. */
    private fun press(code: Int) {
        val window = topWindow()
        val root = window.viewRootImpl
        if (!window.hasWindowFocus()) { root.windowFocusChanged(true); shadowOf(Looper.getMainLooper()).idle() }
        val now = SystemClock.uptimeMillis()
        val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD)
        root.dispatchInputEvent(down)
        shadowOf(Looper.getMainLooper()).idle()
        root.dispatchInputEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Text to a focused field, as an input method commits it; otherwise each character on the app's on-screen keys. */
    private fun type(text: String) {
        val focused = topWindow().findFocus()
        if (focused is EditText) {
            focused.onCreateInputConnection(EditorInfo())?.commitText(text, 1) ?: println("(the field takes no input)")
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
        for (c in text) {
            val label = if (c == ' ') setOf("SPACE", "فاصله") else setOf(c.toString().uppercase())
            val key = keys(topWindow()).firstOrNull { it.text.toString().uppercase() in label }
            if (key == null) { println("(no key '$c' on the screen)"); continue }
            key.requestFocus()
            press(KeyEvent.KEYCODE_DPAD_CENTER)
        }
    }

    private fun keys(view: View): List<TextView> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { keys(view.getChildAt(it)) }
        view is TextView && view.isFocusable && view.hasOnClickListeners() -> listOf(view)
        else -> emptyList()
    }

    private fun screenshot() {
        lastToast = ShadowToast.getLatestToast()
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val decor = stack.last().get().window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (w in windows()) {
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
        }
        screens.mkdirs()
        val file = File(screens, "screen-%03d.png".format(++shots))
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }

    companion object {
        private val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        )

        /** Sets up Robolectric as the build's tests have it (offline, the resolved android-all), then runs the device. */
        @JvmStatic
        fun main(args: Array<String>) {
            // The run's argument, a uri the app starts with; a property, since the test runs in Robolectric's class loader.
            args.firstOrNull()?.let { System.setProperty("tv.link", it) }
            val arch = System.getProperty("os.arch")
            if (arch == "amd64" || arch == "x86_64") System.setProperty("robolectric.graphicsMode", "NATIVE")
            System.setProperty("robolectric.offline", "true")
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            if (System.getProperty("robolectric.dependency.dir") == null) {
                val androidAll = File(Activity::class.java.protectionDomain.codeSource.location.toURI())
                System.setProperty("robolectric.dependency.dir", androidAll.parent)
            }
            val result = JUnitCore().run(TvDevice::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
