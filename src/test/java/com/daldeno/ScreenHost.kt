package com.daldeno

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
import com.daldeno.nativescreen.account.AccountParser
import com.daldeno.nativescreen.net.FkApiClient
import com.norsatix.tv.TestBackend
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Works the app as its user does: [start] launches MainActivity, [host] puts one screen's fragment in a plain activity;
 * both with window focus and out of touch mode, D-pad keys through the window's input pipeline, and the fake clock run on
 * while the screen's background loads from the backend stand-in finish.
 */
object ScreenHost {
    fun host(fragment: Fragment): ActivityController<FragmentActivity> = host(fragment, FragmentActivity::class.java)

    /** As [host], in the test's own activity class (one that implements the fragment's Callback). */
    fun <A : FragmentActivity> host(fragment: Fragment, activityClass: Class<A>): ActivityController<A> {
        awaitEarlierWork()
        AppState.apiBase = TestBackend.base
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(activityClass).setup()
        controller.windowFocusChanged(true)
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return controller
    }

    /** Launches MainActivity (the backend already resolved, as after the splash screen) and lets home load. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        awaitEarlierWork()
        AppState.apiBase = TestBackend.base
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // As on a device, no backend answer reaches the activity before its window is up (see TvDevice.start).
        val controller = synchronized(TestBackend.server) { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
        controller.windowFocusChanged(true)
        trackFocus(controller.get())
        idle()
        return controller
    }

    /**
     * Waits until no other thread runs the app's code. Robolectric doesn't destroy a test's activities, so a
     * background load still running when its test ended (home's TV channel sync, a player's save) would
     * otherwise write into the next test's providers and backend.
     */
    fun awaitEarlierWork() {
        val self = Thread.currentThread()
        val end = System.currentTimeMillis() + 20000
        while (true) {
            val busy = Thread.getAllStackTraces().keys.firstOrNull { thread -> thread != self &&
                thread.stackTrace.any { it.className.startsWith("com.daldeno.") || it.className.startsWith("com.norsatix.tv.") } } ?: return
            if (System.currentTimeMillis() > end) fail("${busy.name} still runs an earlier test's work")
            Thread.sleep(5)
        }
    }

    /** Robolectric's ShadowActivity answers getCurrentFocus() from a field; keep it on the window's focus, as a device does. */
    fun trackFocus(activity: Activity) {
        activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(activity).setCurrentFocus(now) }
    }

    fun press(activity: Activity, vararg keyCodes: Int) = press(activity.window, *keyCodes)

    fun press(window: Window, vararg keyCodes: Int) {
        for (code in keyCodes) {
            val now = SystemClock.uptimeMillis()
            val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD)
            window.decorView.viewRootImpl.dispatchInputEvent(down)
            idle()
            window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
            idle()
        }
    }

    /** Runs the fake clock on [ms] in 20 ms steps, with short real pauses for background work (animations, loads). */
    fun settle(ms: Long = 800) = repeat((ms / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }

    /** The first visible TextView under [root] showing [text]. */
    fun findText(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text && root.isShown -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    fun focused(activity: FragmentActivity): View? = activity.window.decorView.findFocus()

    /** Runs the main looper on in 20 ms steps of the fake clock until [done], failing after [timeoutMs] of real time. */
    fun waitUntil(timeoutMs: Long = 8000, what: String = "the screen", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("$what did not get there in time")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs in on the stand-in with a password, as the account screen does, and keeps the session. */
    fun signIn(user: String, password: String): Session {
        val body = JSONObject().put("username", user).put("password", password).toString()
        val session = AccountParser.parseLogin(FkApiClient.signedRequest(TestBackend.base, "/login", "POST", body = body)).session!!
        SessionStore.save(RuntimeEnvironment.getApplication(), session)
        AppState.session = session
        return session
    }

    fun signOut() {
        SessionStore.clear(RuntimeEnvironment.getApplication())
        AppState.session = null
    }
}
