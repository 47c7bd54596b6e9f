// The start: Robolectric hosts the real MainActivity, and Phone plays the Flutter side and the phone, one step
// a line of a steps file (example/steps.txt unless -Dsteps=FILE). Run: mvn -q test -Dtest=Start
package com.taltanex.pokersense

import android.graphics.Color
import android.view.WindowManager
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make drawing on the capture surface and JPEG decoding yield real pixels, so
 * printed middle colours mean something.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun run() {
        val phone = Phone()
        var heard = 0
        // Lines are trimmed, and blank lines or lines starting with # are skipped.
        for (line in File(System.getProperty("steps") ?: "example/steps.txt").readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // The appended "" gives a two-word line an empty rest; "overlay show action=raise
            // equity=62%" gives who "overlay", what "show", rest "action=raise equity=62%".
            val (who, what, rest) = (line.split(Regex("\\s+"), 3) + "").let { Triple(it[0], it[1], it[2]) }
            when {
                // Any first word other than phone is a channel's last part; the printed reply is
                // "no reply" when the app answers only later.
                who != "phone" -> println("  reply: ${phone.call(who, what, arguments(rest))}")
                what == "allow-overlay" -> phone.allowOverlay()
                // Any rest other than "accept" declines.
                what == "capture" -> phone.answerCapture(rest == "accept").also { println("  reply: ${phone.reply}") }
                what == "frame" -> phone.showFrame(Color.parseColor(rest))
                what == "tap" -> phone.touch()
                // rest is "x,y", so "200,300" drags to (200f, 300f).
                what == "drag" -> phone.touch(rest.split(",").let { it[0].toFloat() to it[1].toFloat() })
                else -> println("  the phone has no step '$what'")
            }
            // heard holds how many messages were already printed, so only those this step caused
            // are shown.
            for ((message, args) in phone.heard.drop(heard)) {
                // An onCaptured message is printed as the decoded JPEG's size and middle colour
                // instead of the Base64 text.
                val jpeg = if (message.endsWith("onCaptured")) phone.decode(args) else null
                println("  to Flutter: $message " + (jpeg?.let { "JPEG ${it.width}x${it.height}, middle " +
                    colour(it.getPixel(it.width / 2, it.height / 2)) } ?: args ?: ""))
            }
            heard = phone.heard.size
            // Drains the activities the app started during this step.
            generateSequence { shadowOf(phone.activity).nextStartedActivity }
                .forEach { println("  opened: ${it.action ?: it.component?.className} ${it.data ?: ""}") }
            println("  overlay: " + (phone.overlays().firstOrNull()?.let { window ->
                val top = window.findViewById<TextView>(android.R.id.text1)
                val below = window.findViewById<TextView>(android.R.id.text2)
                val place = window.layoutParams as WindowManager.LayoutParams
                "\"${top.text}\" in ${colour(top.currentTextColor)} / \"${below.text}\" at ${place.x},${place.y}"
            } ?: "none"))
        }
    }

    /**
     * A value runs up to the next whitespace followed by word=, so values may hold spaces:
     * "action=raise reasoning=Top pair" gives {action=raise, reasoning=Top pair}. Text with no
     * pairs gives null, so the call carries no arguments.
     */
    private fun arguments(text: String) = Regex("(\\w+)=(.*?)(?=\\s+\\w+=|$)").findAll(text)
        .associate { it.groupValues[1] to it.groupValues[2] }.ifEmpty { null }

    /**
     * Alpha is dropped, so 0xFF4CAF50 prints as #4CAF50.
     */
    private fun colour(argb: Int) = String.format("#%06X", argb and 0xFFFFFF)
}
