/*
 * Runs the gateway as a foreground service that keeps a status notification up. On creation it
 * schedules periodic background work and launches three coroutines on one shared scope: a one-off
 * priming step, an outbox sync loop and a heartbeat loop. The priming step and the sync loop
 * reread the stored session and stop the service once it is gone. The heartbeat loop simply ends
 * when the session is gone. The companion object starts, checks or stops the service from
 * elsewhere, and falls back to a scheduled check when the foreground start throws.
 */
package io.norrafen.sms.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.text.format.DateFormat
import android.util.Log
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.GatewayScheduler
import io.norrafen.sms.core.Heartbeat
import io.norrafen.sms.core.Outbox
import io.norrafen.sms.data.InboxRecovery
import io.norrafen.sms.notifications.Notifications
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The gateway foreground service.
 *
 * Owns the live work while it runs: syncing the outbox on the session's poll interval, and
 * sending a heartbeat every 5 minutes (plus once at startup). The service stops itself once
 * there is no device session any more.
 */
class GatewayService : Service() {

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling its siblings. The
     * whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the last posted status line. It starts empty, so the first real line always differs
     * and gets posted.
     */
    private var lastStatusText: String = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Gateway.initialize(this)
        Notifications.createChannels(this)
        running = true
        // startForeground is called before any coroutine is launched, so the foreground
        // notification is up as soon as the service is created.
        startForegroundCompat(notification("Подготовка шлюза…"))
        GatewayScheduler.schedulePeriodic(this)
        scope.launch { prime() }
        scope.launch { outboundLoop() }
        scope.launch { heartbeatLoop() }
    }

    /**
     * Every start request checks the session again. Without a session, START_NOT_STICKY asks the
     * system not to recreate the service after it stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Gateway.initialize(this)
        if (Gateway.store.session() == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Only ACTION_CHECK_NOW adds an extra sync cycle. A plain start relies on the running
        // loop.
        if (intent?.action == ACTION_CHECK_NOW) {
            scope.launch { runCycle() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Cancelling the scope ends all three loops, because their delay calls throw on
        // cancellation.
        scope.cancel()
        super.onDestroy()
    }

    /** Recover the inbox, then refresh the config and run the first heartbeat. */
    private suspend fun prime() {
        if (Gateway.store.session() == null) {
            stopSelf()
            return
        }
        // Inbox recovery runs before the config refresh and the first heartbeat. A failed
        // heartbeat is only logged here.
        InboxRecovery.recover(this)
        try {
            Heartbeat.refreshConfig(this)
            Heartbeat.send(this)
        } catch (e: IOException) {
            Log.w(TAG, "initial heartbeat failed, retrying on the next tick")
        }
    }

    /**
     * Run a sync cycle, then repeat it on the session's poll interval (clamped to 30–300 s)
     * until the coroutine is cancelled or the session is gone.
     */
    private suspend fun outboundLoop() {
        if (!coroutineContext.isActive) {
            stopSelf()
            return
        }
        var current = Gateway.store.session() ?: run {
            stopSelf()
            return
        }
        runCycle()
        while (true) {
            // The wait is clamped to the 30–300 s range. For example, a poll interval of 10 gives
            // 30 000 ms, 600 gives 300 000 ms and 60 gives 60 000 ms. The interval comes from the
            // session read on the previous pass, so a changed value takes effect one wait later.
            delay(current.pollIntervalSeconds.coerceIn(30, 300) * 1000L)
            if (!coroutineContext.isActive) {
                stopSelf()
                return
            }
            current = Gateway.store.session() ?: run {
                stopSelf()
                return
            }
            runCycle()
        }
    }

    private suspend fun heartbeatLoop() {
        // The first send happens before the first delay, so a heartbeat goes out right away.
        while (coroutineContext.isActive && Gateway.store.session() != null) {
            try {
                Heartbeat.send(this)
            } catch (e: IOException) {
                Log.w(TAG, "heartbeat failed, retrying on the next tick")
            }
            delay(HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * The notification is refreshed even when the sync throws an IOException, so the queue counts
     * still update.
     */
    private suspend fun runCycle() {
        try {
            Outbox.sync(this)
        } catch (e: IOException) {
            Log.w(TAG, "sync cycle failed, retrying on the next tick")
        }
        updateNotification()
    }

    private suspend fun updateNotification() {
        val inbox = Gateway.dao.countInboundQueued()
        val out = Gateway.dao.countOutboundPending()
        val lastSync = Gateway.store.lastSyncAt
        val line = buildString {
            append("Очередь: ")
            append(inbox)
            append(" вх. · ")
            append(out)
            append(" исх.")
            // A lastSyncAt of 0 or less leaves the sync time out of the line.
            if (lastSync > 0) {
                append(" · синхр. ")
                append(DateFormat.format("HH:mm", lastSync))
            }
        }
        // Unchanged text skips the repost, so notify is not called on every cycle.
        if (line == lastStatusText) return
        lastStatusText = line
        getSystemService(NotificationManager::class.java)
            ?.notify(Notifications.SERVICE_NOTIFICATION_ID, notification(line))
    }

    private fun notification(text: String): Notification =
        Notifications.statusNotification(this, text)

    private fun startForegroundCompat(notification: Notification) {
        // On Android 14 and above, the foreground service type is passed explicitly as remote
        // messaging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                Notifications.SERVICE_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            startForeground(Notifications.SERVICE_NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val TAG = "GatewayService"
        const val ACTION_CHECK_NOW = "io.norrafen.sms.action.CHECK_NOW"

        /** 5-minute heartbeat cadence. */
        private const val HEARTBEAT_INTERVAL_MS = 5 * 60 * 1000L

        /**
         * Volatile so that reads from other threads see the value written in onCreate or
         * onDestroy. Only this class can set it.
         */
        @Volatile
        var running = false
            private set

        /**
         * Start (or keep) the service. No-op without a device session; falls back to a
         * scheduled check when the foreground start is refused.
         */
        fun start(context: Context) {
            Gateway.initialize(context)
            if (Gateway.store.session() == null) return
            try {
                context.startForegroundService(
                    Intent(context, GatewayService::class.java),
                )
            } catch (e: RuntimeException) {
                // A refused start, for example when the app is in the background, falls back to a
                // scheduled check.
                Log.w(TAG, "foreground service start is not allowed right now")
                GatewayScheduler.checkNow(context)
            }
        }

        /** Start (if needed) and ask for an immediate check. */
        fun requestCheck(context: Context) {
            Gateway.initialize(context)
            if (Gateway.store.session() == null) return
            try {
                context.startForegroundService(
                    Intent(context, GatewayService::class.java).setAction(ACTION_CHECK_NOW),
                )
            } catch (e: RuntimeException) {
                Log.w(TAG, "foreground service start is not allowed right now")
                GatewayScheduler.checkNow(context)
            }
            // A scheduled check is requested after a successful start too, and again after a
            // refused one.
            GatewayScheduler.checkNow(context)
        }

        fun stop(context: Context) {
            // Stopping the service leads to onDestroy, which clears running and cancels the loops.
            context.stopService(Intent(context, GatewayService::class.java))
        }
    }
}
