/*
 * WorkManager job that initializes Gateway and, if a session exists, runs InboxRecovery.recover
 * and then Outbox.uploadPending in that order. Each step sends an unauthorized error to
 * Gateway.handleUnauthorized and ends as success, and turns an IOException into a retry. When
 * recovery fails either way, the upload does not run in that attempt.
 */
package io.norrafen.sms.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.norrafen.sms.api.GatewayUnauthorizedException
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.Outbox
import io.norrafen.sms.data.InboxRecovery
import java.io.IOException

class UploadInboundWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Gateway.initialize(applicationContext)
        if (Gateway.store.session() == null) return Result.success()

        try {
            InboxRecovery.recover(applicationContext)
        } catch (e: GatewayUnauthorizedException) {
            Gateway.handleUnauthorized(applicationContext)
            return Result.success()
        } catch (e: IOException) {
            return Result.retry()
        }

        // This step is reached only after recovery returns without throwing either handled
        // exception.
        try {
            Outbox.uploadPending(applicationContext)
        } catch (e: GatewayUnauthorizedException) {
            Gateway.handleUnauthorized(applicationContext)
            return Result.success()
        } catch (e: IOException) {
            return Result.retry()
        }

        // Both steps finished without a handled exception.
        return Result.success()
    }
}
