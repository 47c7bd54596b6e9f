package com.taltanex.pokersense

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service

private const val CHANNEL_ID = "pokersense"

/** Puts a service that was started with startForegroundService in the foreground, as Android requires. */
fun startInForeground(service: Service, notificationId: Int) {
    service.getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "PokerSense", NotificationManager.IMPORTANCE_LOW)
    )
    service.startForeground(
        notificationId,
        Notification.Builder(service, CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).build()
    )
}
