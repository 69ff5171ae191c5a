/*
 * WorkManager job that initializes Gateway and then runs Outbox.sync, but only when a session
 * exists.
 */
package io.norrafen.sms.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.norrafen.sms.api.GatewayUnauthorizedException
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.Outbox
import java.io.IOException

class SendOutboundWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Gateway.initialize(applicationContext)
        if (Gateway.store.session() == null) return Result.success()

        return try {
            Outbox.sync(applicationContext)
            Result.success()
        } catch (e: GatewayUnauthorizedException) {
            // An unauthorized error goes to Gateway.handleUnauthorized and ends as success, so
            // WorkManager does not retry with the rejected session.
            Gateway.handleUnauthorized(applicationContext)
            Result.success()
        } catch (e: IOException) {
            // Only IOException counts as transient and leads to a retry.
            Result.retry()
        }
    }
}
