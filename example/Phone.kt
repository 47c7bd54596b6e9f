// Plays the Flutter side and the phone around the real MainActivity under Robolectric: the Flutter side's
// channel calls, and what Android and the user would do (start and stop the services that the app asks
// for, answer the system's dialogs, show a frame on the screen, touch the overlay window).
package com.taltanex.pokersense

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class Phone {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** What the app sent to the Flutter side: channel's last part/method, and the arguments. */
    val heard = mutableListOf<Pair<String, Any?>>()

    /** The services that Android runs for the app, as it asked. */
    val services = LinkedHashMap<Class<*>, ServiceController<Service>>()

    init {
        MainActivity.screenCaptureData = null // a new process holds no consent yet
        messenger.flutterSide = { channel, method, args -> heard += "${channel.substringAfter('/')}/$method" to args }
    }

    /** The app's reply to the last call, which may come later, as the user answers a dialog. */
    var reply: Any? = null

    /** The Flutter side calls [method] on the app's [channel] (its last part); returns the app's reply. */
    fun call(channel: String, method: String, args: Map<String, String>? = null): Any? {
        reply = "no reply"
        messenger.send("com.taltanex.pokersense/$channel", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        runServices()
        return reply
    }

    /** Android starts and stops the services that the app asked for. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedService }.forEach { intent ->
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        generateSequence { app.nextStoppedService }.forEach { services.remove(Class.forName(it.component!!.className))?.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The Flutter side reads an onCaptured message: a Base64 JPEG. */
    fun decode(message: Any?): Bitmap = Base64.decode(message as String, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    inline fun <reified T : Service> service(): T? = services[T::class.java]?.get() as T?

    fun allowOverlay() = ShadowSettings.setCanDrawOverlays(true)

    /** The user answers the screen-capture dialog that the app opened. */
    fun answerCapture(accept: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        val consent = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Consent())
        shadowOf(activity).receiveResult(request.intent, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, consent)
    }

    /** The screen shows a frame of [color]; the capture service's listener gets it on its thread. */
    fun showFrame(color: Int) {
        val service = service<ScreenCaptureService>() ?: return
        val reader = field<ImageReader>(service, "imageReader")
        val capture = shadowOf(field<HandlerThread>(service, "captureThread").looper).apply { pause() }
        reader.surface.lockHardwareCanvas().also { it.drawColor(color) }.let { reader.surface.unlockCanvasAndPost(it) }
        val held = reader.acquireNextImage()
        capture.unPause()
        capture.idle()
        shadowOf(Looper.getMainLooper()).idle()
        held?.close()
    }

    /** The windows that the app shows over other apps. */
    fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** A finger touches the overlay window and, when [to] is given, drags it there before lifting. */
    fun touch(to: Pair<Float, Float>? = null) {
        val view = overlays().firstOrNull() ?: return
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        to?.let { view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, it.first, it.second, 0)) }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to?.first ?: 10f, to?.second ?: 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T> field(owner: Any, name: String): T =
        @Suppress("UNCHECKED_CAST") (owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T)

    /** The system's side of a granted screen capture. */
    private class Consent : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie() = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }
}
