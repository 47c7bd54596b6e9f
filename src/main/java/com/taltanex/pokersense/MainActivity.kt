package com.taltanex.pokersense

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        var screenCaptureResultCode = 0
        var screenCaptureData: Intent? = null
    }
    private val SCREEN_CAPTURE_REQUEST = 1001
    private var pendingCaptureResult: MethodChannel.Result? = null
    private val CHANNEL_SCREEN = "com.taltanex.pokersense/screen_capture"
    private val CHANNEL_OVERLAY = "com.taltanex.pokersense/overlay"
    private val CHANNEL_PERMS = "com.taltanex.pokersense/permissions"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_SCREEN)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestCapture" -> requestScreenCapture(result)
                    "stopCapture" -> { stopScreenCapture(); result.success(true) }
                    "captureOnce" -> { captureScreenshot(); result.success(true) }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_OVERLAY)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "show" -> {
                        showOverlay(
                            action = call.argument<String>("action") ?: "",
                            equity = call.argument<String>("equity") ?: "",
                            reasoning = call.argument<String>("reasoning") ?: ""
                        )
                        result.success(true)
                    }
                    "update" -> {
                        updateOverlay(
                            action = call.argument<String>("action") ?: "",
                            equity = call.argument<String>("equity") ?: "",
                            reasoning = call.argument<String>("reasoning") ?: ""
                        )
                        result.success(true)
                    }
                    "hide" -> { hideOverlay(); result.success(true) }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_PERMS)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestOverlayPermission" -> { requestOverlayPermission(); result.success(true) }
                    "hasOverlayPermission" -> result.success(hasOverlayPermission())
                    "hasScreenCapturePermission" -> result.success(screenCaptureData != null)
                    else -> result.notImplemented()
                }
            }

        // Setup captured image callback
        ScreenCaptureService.onImageCaptured = { imageData ->
            val b64 = Base64.encodeToString(imageData, Base64.NO_WRAP)
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_SCREEN)
                .invokeMethod("onCaptured", b64)
        }
        OverlayService.onOverlayTap = {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_OVERLAY).invokeMethod("onTap", null)
        }
    }

    // ── Screen Capture ─────────────────────────────────────────────────────

    private fun requestScreenCapture(result: MethodChannel.Result) {
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        pendingCaptureResult = result
        startActivityForResult(mpm.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SCREEN_CAPTURE_REQUEST && resultCode == RESULT_OK && data != null) {
            screenCaptureResultCode = resultCode
            screenCaptureData = data
        }
        if (requestCode == SCREEN_CAPTURE_REQUEST) {
            pendingCaptureResult?.success(resultCode == RESULT_OK && data != null)
            pendingCaptureResult = null
        }
    }

    private fun captureScreenshot() {
        if (screenCaptureData == null) return
        val serviceIntent = Intent(this, ScreenCaptureService::class.java)
        startForegroundService(serviceIntent)
    }

    private fun stopScreenCapture() {
        stopService(Intent(this, ScreenCaptureService::class.java))
    }

    // ── Overlay ────────────────────────────────────────────────────────────

    private fun hasOverlayPermission(): Boolean = Settings.canDrawOverlays(this)

    private fun requestOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        }
    }

    private fun showOverlay(action: String, equity: String, reasoning: String) {
        if (!hasOverlayPermission()) return
        val intent = Intent(this, OverlayService::class.java).apply {
            putExtra("action", action)
            putExtra("equity", equity)
            putExtra("reasoning", reasoning)
        }
        startForegroundService(intent)
    }

    private fun updateOverlay(action: String, equity: String, reasoning: String) {
        if (!hasOverlayPermission()) return
        val intent = Intent(this, OverlayService::class.java).apply {
            putExtra("action", action)
            putExtra("equity", equity)
            putExtra("reasoning", reasoning)
        }
        startService(intent)
    }

    private fun hideOverlay() {
        stopService(Intent(this, OverlayService::class.java))
    }

    override fun onDestroy() {
        ScreenCaptureService.onImageCaptured = null
        OverlayService.onOverlayTap = null
        super.onDestroy()
    }
}
