/*
 * Builds the gateway's notifications on two channels: a low-importance status channel for the
 * ongoing service notice and a high-importance alerts channel for the unpaired warning. Both
 * builders refer to these channel IDs, so createChannels has to run first or the channel-based
 * platform API will not show them. Both notifications open MainActivity through the same
 * PendingIntent.
 */
package io.norrafen.sms.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import io.norrafen.sms.MainActivity
import io.norrafen.sms.R

/** Два канала: постоянный статус шлюза (низкая важность) и важные события. */
object Notifications {
    /**
     * The status notice and the alert use different IDs, so posting one never replaces the other.
     */
    const val SERVICE_NOTIFICATION_ID = 1001
    const val ALERT_NOTIFICATION_ID = 1002

    private const val CHANNEL_STATUS = "gateway_status"
    private const val CHANNEL_ALERTS = "gateway_alerts"

    fun createChannels(context: Context) {
        // If no NotificationManager is returned, channel creation is skipped with no error.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_STATUS,
                "Состояние шлюза",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Постоянное уведомление о работе SMS-шлюза"
                setShowBadge(false)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                "Важные события",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Отвязка устройства и другие ошибки шлюза"
            },
        )
    }

    /**
     * Ongoing plus only-alert-once means reposting this under one ID with new text updates it in
     * place without alerting again.
     */
    fun statusNotification(context: Context, text: String): Notification = Notification.Builder(
        context,
        CHANNEL_STATUS,
    )
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Norrafen SMS")
        .setContentText(text)
        .setContentIntent(openAppIntent(context))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(Notification.CATEGORY_SERVICE)
        .build()

    fun alertUnpaired(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // A repeated unpaired alert reuses ALERT_NOTIFICATION_ID and replaces the earlier one
        // instead of stacking; auto-cancel clears it on tap.
        manager.notify(
            ALERT_NOTIFICATION_ID,
            Notification.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Устройство отвязано")
                .setContentText("Привяжите телефон заново в приложении Norrafen SMS.")
                .setContentIntent(openAppIntent(context))
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every caller share one PendingIntent, which is
     * updated rather than duplicated.
     */
    private fun openAppIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
