/*
 * Hosts PurchaseFragment in a small activity and works it with remote keys against the test
 * backend's plans and billing. Each test waits until a plan card holds focus and then reads text
 * from the view tree. The tests check the card contents and right-to-left navigation, and what
 * choosing a plan does. Signed out, it only calls openAccount. Signed in, it shows a QR dialog
 * whose pay link creates an unpaid order on the backend.
 */
package com.daldeno.nativescreen.purchase

import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import com.daldeno.ScreenHost
import com.norsatix.tv.TestBackend
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The purchase screen as the user works it with the remote, on the backend stand-in's plans and billing. */
@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {
    /**
     * Counts openAccount calls, so tests can assert exactly once or never.
     */
    class HostActivity : FragmentActivity(), PurchaseFragment.Callback {
        var accountOpened = 0
        override fun openAccount() { accountOpened++ }
    }

    @Before
    fun pointAtTheStandIn() { TestBackend.base }

    @After
    fun signOut() = ScreenHost.signOut()

    /** Opens the screen and waits until the first plan card holds focus. */
    private fun open(): HostActivity {
        val activity = ScreenHost.host(PurchaseFragment.newInstance(), HostActivity::class.java).get()
        // Plan cards carry a content description, so a focused view that has one means the plans
        // have loaded.
        ScreenHost.waitUntil(what = "the plans") { ScreenHost.focused(activity)?.contentDescription != null }
        return activity
    }

    /**
     * Collects leaf TextView texts depth-first in child order, which is the order the assertions
     * list them in.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) view.children.flatMap { texts(it) }.toList() else listOfNotNull((view as? TextView)?.text?.toString())

    /**
     * Returns the first match depth-first, testing a view before its children.
     */
    private fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean): T? =
        if (type.isInstance(view) && test(type.cast(view)!!)) type.cast(view) else (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it, type, test) }

    @Test
    fun thePlansShowWithTheirPriceAndDiscount() {
        val activity = open()
        val first = ScreenHost.focused(activity)!!
        // The card reads: discount badge, plan name, length in days, original price, then final
        // price.
        assertEquals(listOf("20٪ تخفیف", "اشتراک یک ماهه", "30 روز", "150,000 تومان", "120,000 تومان"), texts(first))
        val original = find(first, TextView::class.java) { it.text == "150,000 تومان" }!!
        // The original price is drawn struck through.
        assertTrue(original.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // RTL: the next card is to the left.
        ScreenHost.press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        // The second card is the three-month plan with its own discount.
        assertEquals(listOf("21٪ تخفیف", "اشتراک سه ماهه", "90 روز", "420,000 تومان", "330,000 تومان"), texts(ScreenHost.focused(activity)!!))
        // The heading is searched in the whole window, not only in the card.
        assertTrue("با خرید اشتراک همه‌ی فیلم‌ها و سریال‌ها را ببینید" in texts(activity.window.decorView))
    }

    @Test
    fun signedOutChoosingAPlanOpensTheAccountScreen() {
        val activity = open()
        ScreenHost.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // Signed out, choosing a plan calls openAccount once and shows nothing else.
        assertEquals(1, activity.accountOpened)
        // Focus stays on the first card.
        assertEquals("اشتراک یک ماهه", ScreenHost.focused(activity)!!.contentDescription)
    }

    @Test
    fun signedInChoosingAPlanShowsItsPayLinkQrAndBackClosesIt() {
        ScreenHost.signIn("ali", "ali-1234")
        val activity = open()
        // Moves to the three-month plan before choosing it.
        ScreenHost.press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        val card = ScreenHost.focused(activity)!!
        ScreenHost.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // The QR is ready once focus lands on the close button.
        ScreenHost.waitUntil(what = "the QR") { (ScreenHost.focused(activity) as? TextView)?.text == "بستن" }
        val root = activity.window.decorView
        assertTrue("برای خرید اشتراک سه ماهه، بارکد زیر را اسکن کنید" in texts(root))
        val qr = find(root, ImageView::class.java) { it.isShown && it.drawable is BitmapDrawable }!!
        // The QR bitmap is 260 pixels wide.
        assertEquals(260, (qr.drawable as BitmapDrawable).bitmap.width)
        // The link is the stand-in's pay page of a new order for this plan, and that order stays unpaid.
        val orders = generateSequence(1) { it + 1 }.map { id ->
            runCatching { JSONObject(URL("${TestBackend.base}/tamasha/v1/subscription/pay?order=$id").readText()).getJSONObject("data") }.getOrNull()
        }.takeWhile { it != null }.toList()
        // The sequence above tries order ids 1, 2, 3 and so on until a pay page fails to parse.
        // The last order that parses is the newest one: plan 2, user ali, still unpaid.
        assertEquals("2 ali unpaid", orders.last()!!.let { "${it.getLong("plan")} ${it.getString("user")} ${it.getString("status")}" })
        assertEquals(0, activity.accountOpened)

        // While the QR is open the arrows stay on its close button; BACK closes it and focus goes back to the card.
        ScreenHost.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("بستن", (ScreenHost.focused(activity) as TextView).text)
        ScreenHost.press(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(qr.isShown)
        // The very same card view regains focus, not a rebuilt one.
        assertSame(card, ScreenHost.focused(activity))
        assertFalse(activity.isFinishing)
        // Showing the pay link does not activate the subscription.
        assertFalse(TestBackend.server.user("ali").getJSONObject("subscription").optBoolean("active"))
    }
}
