/*
 * WorkManager job that initializes Gateway and then sends one heartbeat, but only if a session
 * exists; it asks WorkManager to retry when the send throws IOException.
 */
package io.norrafen.sms.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.Heartbeat
import java.io.IOException

class HeartbeatWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Gateway.initialize(applicationContext)
        // Without a session the job ends as success, so WorkManager does not reschedule it.
        if (Gateway.store.session() == null) return Result.success()

        return try {
            Heartbeat.send(applicationContext)
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
