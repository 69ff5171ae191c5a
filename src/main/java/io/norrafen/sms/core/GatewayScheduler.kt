/*
 * Keeps the gateway's background jobs registered with WorkManager under fixed unique names, so
 * repeated calls keep or replace one job per name instead of adding duplicates. Three periodic
 * jobs run the upload, send and heartbeat workers, and three separate one-off names let callers
 * trigger the same workers right away. Every request carries a connected-network constraint, so
 * jobs wait while the device is offline. cancelAll stops all six names, so any new name added here
 * must also go into its list for unpairing to stop it.
 */
package io.norrafen.sms.core

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.norrafen.sms.worker.HeartbeatWorker
import io.norrafen.sms.worker.SendOutboundWorker
import io.norrafen.sms.worker.UploadInboundWorker
import java.util.concurrent.TimeUnit

/**
 * Schedules the gateway's WorkManager jobs: periodic upload, send and heartbeat,
 * plus one-off checks. All work requires a network connection.
 */
object GatewayScheduler {

    /**
     * Fifteen minutes is WorkManager's minimum periodic interval, so a shorter value would not run
     * more often.
     */
    private const val PERIOD_MINUTES = 15L

    /**
     * The unique name identifies a job across process restarts; renaming one leaves the old
     * schedule running under the old name until it is cancelled.
     */
    private const val WORK_UPLOAD = "norrafen-sms-upload-inbound"
    private const val WORK_SEND = "norrafen-sms-send-outbound"
    private const val WORK_HEARTBEAT = "norrafen-sms-heartbeat"

    /**
     * One-off names differ from the periodic ones, so a manual check never replaces or cancels the
     * periodic schedule.
     */
    private const val WORK_CHECK_SEND = "norrafen-sms-check-send"
    private const val WORK_CHECK_HEARTBEAT = "norrafen-sms-check-heartbeat"
    private const val WORK_CHECK_UPLOAD = "norrafen-sms-check-upload"

    /** Schedules upload, send and heartbeat every [PERIOD_MINUTES] minutes; existing schedules are kept. */
    fun schedulePeriodic(context: Context) {
        val wm = WorkManager.getInstance(context)
        val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // KEEP leaves an existing schedule and its timing untouched, so a changed period or
        // constraint takes effect only after the job is cancelled and scheduled again.
        wm.enqueueUniquePeriodicWork(
            WORK_UPLOAD,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<UploadInboundWorker>(PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(network)
                .build(),
        )
        wm.enqueueUniquePeriodicWork(
            WORK_SEND,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SendOutboundWorker>(PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(network)
                .build(),
        )
        wm.enqueueUniquePeriodicWork(
            WORK_HEARTBEAT,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<HeartbeatWorker>(PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(network)
                .build(),
        )
    }

    /** Runs an inbound upload as soon as the network allows. REPLACE coalesces repeated requests. */
    fun enqueueUpload(context: Context) {
        val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // REPLACE cancels any pending or running upload under this name and enqueues a fresh one,
        // so bursts of calls leave one job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_CHECK_UPLOAD,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<UploadInboundWorker>()
                .setConstraints(network)
                .build(),
        )
    }

    /**
     * Checks the outbound queue and sends a heartbeat right away, without
     * waiting for the periodic work. REPLACE makes repeated calls coalesce.
     */
    fun checkNow(context: Context) {
        val wm = WorkManager.getInstance(context)
        val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Send and heartbeat are independent requests with no ordering between them; either may
        // run first.
        wm.enqueueUniqueWork(
            WORK_CHECK_SEND,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SendOutboundWorker>()
                .setConstraints(network)
                .build(),
        )
        wm.enqueueUniqueWork(
            WORK_CHECK_HEARTBEAT,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<HeartbeatWorker>()
                .setConstraints(network)
                .build(),
        )
    }

    fun cancelAll(context: Context) {
        val wm = WorkManager.getInstance(context)
        // Covers both the periodic and the one-off names; Gateway.handleUnauthorized calls this
        // when the token is rejected.
        listOf(
            WORK_UPLOAD, WORK_SEND, WORK_HEARTBEAT,
            WORK_CHECK_SEND, WORK_CHECK_HEARTBEAT, WORK_CHECK_UPLOAD,
        ).forEach { wm.cancelUniqueWork(it) }
    }
}
