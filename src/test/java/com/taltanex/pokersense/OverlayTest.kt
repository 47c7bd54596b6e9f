/*
 * Drives the overlay and permissions channels through Phone to check the floating advice window.
 * It covers the permission check and the settings request, show, update and hide, the text colour
 * chosen by action, and dragging versus tapping. shownWindow grants the overlay permission before
 * showing, so exactly one window exists for the tests that need one. Each test gets its own Phone
 * and therefore its own activity.
 */
package com.taltanex.pokersense

import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayTest {

    private val phone = Phone()

    /**
     * Every call carries reasoning "Top pair"; method chooses between show and update.
     */
    private fun show(action: String, equity: String, method: String = "show") =
        phone.call("overlay", method, mapOf("action" to action, "equity" to equity, "reasoning" to "Top pair"))

    private fun text(window: View, id: Int) = window.findViewById<TextView>(id)

    private fun shownWindow(): View {
        phone.allowOverlay()
        show("raise", "62%")
        // single() fails if the show produced no window or more than one.
        return phone.overlays().single()
    }

    @Test
    fun overlayPermissionIsAskedForOnlyUntilAllowed() {
        assertEquals(false, phone.call("permissions", "hasOverlayPermission"))
        // Without the permission, the request opens the system overlay-permission settings for
        // this package; once it is allowed, the same request opens nothing.
        phone.call("permissions", "requestOverlayPermission")
        val opened = shadowOf(phone.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals("package:com.taltanex.pokersense", opened.dataString)

        phone.allowOverlay()
        assertEquals(true, phone.call("permissions", "hasOverlayPermission"))
        phone.call("permissions", "requestOverlayPermission")
        assertNull(shadowOf(phone.activity).nextStartedActivity)
    }

    @Test
    fun showPutsTheAdviceOverOtherAppsOnlyWithPermission() {
        // Both show and update reply true even without the permission, yet no window appears.
        assertEquals(true, show("raise", "62%"))
        assertEquals(true, show("raise", "62%", "update"))
        assertTrue(phone.overlays().isEmpty())

        val window = shownWindow()
        assertEquals("raise  |  62%", text(window, android.R.id.text1).text.toString())
        // raise is drawn in green.
        assertEquals(Color.parseColor("#4CAF50"), text(window, android.R.id.text1).currentTextColor)
        assertEquals("Top pair", text(window, android.R.id.text2).text.toString())
        assertNotNull(shadowOf(phone.service<OverlayService>()).lastForegroundNotification)
    }

    @Test
    fun updateRecoloursTheSameWindowByAction() {
        val window = shownWindow()
        // Each action maps to the colour expected for it: "call_or_raise" gets orange rather than
        // raise's green, upper-case "CHECK" gets blue, and an unlisted action such as "limp" gets
        // white.
        val colours = mapOf("call_or_raise" to "#FF9800", "CHECK" to "#2196F3", "fold" to "#F44336", "limp" to "#FFFFFF")
        for ((action, colour) in colours) {
            show(action, "18%", "update")
            // Update must reuse the same window object instead of adding a second one.
            assertEquals(window, phone.overlays().single())
            assertEquals("$action  |  18%", text(window, android.R.id.text1).text.toString())
            assertEquals(action, Color.parseColor(colour), text(window, android.R.id.text1).currentTextColor)
        }
    }

    @Test
    fun hideRemovesTheWindow() {
        shownWindow()
        assertEquals(true, phone.call("overlay", "hide"))
        assertTrue(phone.overlays().isEmpty())
    }

    @Test
    fun dragMovesTheWindowAndOnlyATapReachesFlutter() {
        val window = shownWindow()
        // The drag to (200, 300) centres the window on the finger, so x becomes 200 minus half the
        // window's width, and y is worked out the same way.
        phone.touch(200f to 300f)
        val params = window.layoutParams as WindowManager.LayoutParams
        assertEquals(200 - window.width / 2, params.x)
        assertEquals(300 - window.height / 2, params.y)
        // A drag sends nothing to Flutter; a plain touch with no move sends overlay/onTap with
        // null arguments.
        assertTrue(phone.heard.isEmpty())

        phone.touch()
        assertEquals(listOf("overlay/onTap" to null), phone.heard)
    }
}
