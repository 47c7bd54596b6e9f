/*
 * Checks the screen_capture channel through Phone: the consent dialog, the capture service turning
 * drawn frames into JPEG messages, what happens without consent, a repeated capture, and stopping.
 * consent returns the reply that comes only when the user answers the dialog. Native graphics let
 * frame colours be compared pixel by pixel.
 */
package com.taltanex.pokersense

import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.HandlerThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenCaptureTest {

    private val phone = Phone()

    /** Returns the app's reply to requestCapture, which comes only with the user's answer. */
    private fun consent(accept: Boolean): Any? {
        // The call alone leaves "no reply", since the app answers only once the dialog returns.
        assertEquals("no reply", phone.call("screen_capture", "requestCapture"))
        phone.answerCapture(accept)
        return phone.reply
    }

    /**
     * Counts displays, so a virtual display added for mirroring the screen shows up as one more.
     */
    private fun displays() = phone.activity.getSystemService(DisplayManager::class.java).displays.size

    @Test
    fun consentIsKeptOnlyWhenAccepted() {
        // Declining replies false and grants no permission; accepting replies true and the
        // permission then holds.
        assertEquals(false, consent(false))
        assertEquals(false, phone.call("permissions", "hasScreenCapturePermission"))
        assertEquals(true, consent(true))
        assertEquals(true, phone.call("permissions", "hasScreenCapturePermission"))
    }

    @Test
    fun eachFrameReachesFlutterAsAJpegOfTheScreen() {
        consent(true)
        val colours = listOf(Color.BLUE, Color.RED)
        for (colour in colours) {
            phone.call("screen_capture", "captureOnce")
            phone.showFrame(colour)
        }
        assertNotNull(shadowOf(phone.service<ScreenCaptureService>()).lastForegroundNotification)
        // Each captureOnce followed by a frame yields one message.
        assertEquals(colours.size, phone.heard.size)
        val screen = phone.activity.resources.displayMetrics
        for ((colour, message) in colours.zip(phone.heard)) {
            assertEquals("screen_capture/onCaptured", message.first)
            val jpeg = phone.decode(message.second)
            assertEquals(screen.widthPixels to screen.heightPixels, jpeg.width to jpeg.height)
            val middle = jpeg.getPixel(jpeg.width / 2, jpeg.height / 2)
            // The blue, green and red bytes (shifts 0, 8 and 16) must each be within 7 of the
            // drawn colour, leaving room for JPEG loss; alpha is not compared.
            for (shift in listOf(0, 8, 16)) assertTrue(abs((middle shr shift and 255) - (colour shr shift and 255)) < 8)
        }
    }

    @Test
    fun captureWithoutConsentStartsNoCapture() {
        // Without consent, captureOnce still replies true but no capture service is started.
        assertEquals(true, phone.call("screen_capture", "captureOnce"))
        assertNull(phone.service<ScreenCaptureService>())
        // Android restarts the sticky service in a new process, which holds no consent
        val restarted = Robolectric.buildService(ScreenCaptureService::class.java).create().startCommand(0, 1).get()
        // Finding no consent, the restarted service stops itself.
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun aSecondCaptureKeepsTheOneDisplayAndTheScreenMayTurn() {
        consent(true)
        phone.call("screen_capture", "captureOnce")
        val mirrored = displays()
        phone.call("screen_capture", "captureOnce")
        // A second captureOnce must not add another virtual display.
        assertEquals(mirrored, displays())
        RuntimeEnvironment.setQualifiers("+land")
        // After the turn to landscape, a frame is still delivered as the single message of the
        // single captureOnce here.
        phone.showFrame(Color.RED)
        assertEquals(1, phone.heard.size)
    }

    @Test
    fun stopEndsTheServiceAndItsThread() {
        consent(true)
        val before = displays()
        phone.call("screen_capture", "captureOnce")
        val thread = phone.field<HandlerThread>(phone.service<ScreenCaptureService>()!!, "captureThread")
        assertEquals(true, phone.call("screen_capture", "stopCapture"))
        // Stopping releases the virtual display, so the count returns to what it was before
        // capture.
        assertEquals(before, displays())
        // Waits up to five seconds for the capture thread to end.
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
