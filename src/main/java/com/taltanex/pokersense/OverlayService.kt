package com.taltanex.pokersense

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

class OverlayService : Service() {

    private var windowManager: WindowManager? = null
    private var overlayView: View? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground(this, 1)
        val action = intent?.getStringExtra("action") ?: "..."
        val equity = intent?.getStringExtra("equity") ?: ""
        val reasoning = intent?.getStringExtra("reasoning") ?: ""
        showOverlay(action, equity, reasoning)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private var isDragging = false

    private fun showOverlay(action: String, equity: String, reasoning: String) {
        // An already visible overlay only gets its text refreshed
        if (overlayView != null) {
            updateContent(action, equity, reasoning)
            return
        }

        overlayView = LayoutInflater.from(this)
            .inflate(android.R.layout.simple_list_item_2, null)

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).also {
            it.gravity = Gravity.TOP or Gravity.START
            it.x = 50
            it.y = 200
        }

        overlayView!!.findViewById<TextView>(android.R.id.text1)
            .let { tv ->
                tv.text = "$action  |  $equity"
                tv.setTextColor(getActionColor(action))
                tv.textSize = 22f
                tv.setPadding(24, 16, 24, 4)
            }
        overlayView!!.findViewById<TextView>(android.R.id.text2)
            .let { tv ->
                tv.text = reasoning
                tv.setTextColor(Color.parseColor("#B0BEC5"))
                tv.textSize = 12f
                tv.maxLines = 3
                tv.setPadding(24, 0, 24, 16)
            }

        overlayView?.setBackgroundResource(android.R.color.black)
        overlayView?.alpha = 0.85f
        overlayView?.elevation = 12f

        // Tap-to-expand + drag-to-move gesture
        overlayView?.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    isDragging = true
                    params.x = (event.rawX - overlayView!!.width / 2).toInt()
                    params.y = (event.rawY - overlayView!!.height / 2).toInt()
                    windowManager?.updateViewLayout(overlayView, params)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (!isDragging) {
                        Handler(mainLooper).post { onOverlayTap?.invoke() }
                    }
                    true
                }
                else -> false
            }
        }

        windowManager?.addView(overlayView, params)
    }

    fun updateContent(action: String, equity: String, reasoning: String) {
        if (overlayView == null) return
        overlayView!!.findViewById<TextView>(android.R.id.text1)
            .let { it.text = "$action  |  $equity"; it.setTextColor(getActionColor(action)) }
        overlayView!!.findViewById<TextView>(android.R.id.text2)
            .text = reasoning
    }

    private fun getActionColor(action: String): Int = when (action.lowercase()) {
        "raise" -> Color.parseColor("#4CAF50")
        "call_or_raise" -> Color.parseColor("#FF9800")
        "check" -> Color.parseColor("#2196F3")
        "fold" -> Color.parseColor("#F44336")
        else -> Color.WHITE
    }

    override fun onDestroy() {
        if (overlayView != null) { windowManager?.removeView(overlayView); overlayView = null }
        super.onDestroy()
    }

    companion object { var onOverlayTap: (() -> Unit)? = null }
}
