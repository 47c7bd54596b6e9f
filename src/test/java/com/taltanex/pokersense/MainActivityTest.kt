/*
 * Checks that a freshly created MainActivity has handlers on the screen_capture, overlay and
 * permissions channels, each answering an unknown method with notImplemented.
 */
package com.taltanex.pokersense

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersTheThreeChannelsWhichRefuseUnknownMethods() {
        val phone = Phone()
        for (channel in listOf("screen_capture", "overlay", "permissions")) {
            assertEquals(channel, "notImplemented", phone.call(channel, "blink"))
        }
    }
}
