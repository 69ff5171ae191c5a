/*
 * Robolectric tests of the gateway's background machinery. They cover the GatewayService lifecycle
 * and its check-now action, and the unique work names that GatewayScheduler enqueues and cancels.
 * They also check how the three CoroutineWorkers answer a missing session, a 503 and a 401, and
 * which pushes GatewayMessagingService acts on. Results are observed through WorkManager
 * unique-work states, the shadow application and notification manager, and the requests the fake
 * backend records.
 */
package io.norrafen.sms.service

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import io.norrafen.sms.GatewayTest
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.GatewayScheduler
import io.norrafen.sms.data.InboundSms
import io.norrafen.sms.json
import io.norrafen.sms.notifications.GatewayMessagingService
import io.norrafen.sms.worker.HeartbeatWorker
import io.norrafen.sms.worker.SendOutboundWorker
import io.norrafen.sms.worker.UploadInboundWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServiceAndWorkTest : GatewayTest() {

    /**
     * The shadow application records which services were started, which the push test reads.
     */
    private val host get() = shadowOf(app as Application)

    /**
     * Returns the state of every work item under the unique name; an empty list means nothing was
     * ever enqueued.
     */
    private fun states(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun serviceGoesForegroundPrimesAndRunsTheOutboundLoop() {
        pair()
        // Zeroing the sync time lets the later wait prove that the service itself completed a
        // sync.
        Gateway.store.lastSyncAt = 0
        val controller = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(GatewayService.running)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("norrafen-sms-send-outbound"))
        eventually { backend.posted("device/heartbeat/").isNotEmpty() && backend.posted("device/outbound/claim/").isNotEmpty() }
        assertTrue(backend.posted("device/config/").isEmpty().not())
        eventually { Gateway.store.lastSyncAt > 0 }

        // Sending ACTION_CHECK_NOW to the running service must cause a second outbound claim.
        controller.withIntent(Intent(app, GatewayService::class.java).setAction(GatewayService.ACTION_CHECK_NOW)).startCommand(0, 2)
        eventually { backend.posted("device/outbound/claim/").size >= 2 }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The foreground notification with id 1001 is rewritten after a sync, and its text then
        // includes the queue counts.
        eventually { notifications.getNotification(1001)?.extras?.getString("android.text")?.contains("синхр.") == true }
        assertTrue(notifications.getNotification(1001).extras.getString("android.text")!!.startsWith("Очередь: 0 вх. · 0 исх."))
        controller.destroy()
        // Destroying the service clears the running flag.
        assertEquals(false, GatewayService.running)
    }

    @Test
    fun serviceWithoutSessionStopsItself() {
        val controller = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        // With no paired session, the service stops itself on the first start command.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun schedulerEnqueuesAndCancelsAllWork() {
        GatewayScheduler.schedulePeriodic(app)
        GatewayScheduler.checkNow(app)
        GatewayScheduler.enqueueUpload(app)
        // Six work names share the "norrafen-sms-" prefix, and each must go from ENQUEUED to
        // CANCELLED.
        val names = listOf("upload-inbound", "send-outbound", "heartbeat", "check-send", "check-heartbeat", "check-upload")
            .map { "norrafen-sms-$it" }
        names.forEach { assertEquals(it, listOf(WorkInfo.State.ENQUEUED), states(it)) }
        GatewayScheduler.cancelAll(app)
        names.forEach { assertEquals(it, listOf(WorkInfo.State.CANCELLED), states(it)) }
    }

    @Test
    fun workersSucceedWithoutSessionRetryOnErrorsAndUnpairOn401() = runBlocking {
        val workers = listOf(HeartbeatWorker::class.java, SendOutboundWorker::class.java, UploadInboundWorker::class.java)
        // Calls doWork directly on a built worker, bypassing WorkManager scheduling and
        // constraints.
        suspend fun run(worker: Class<out CoroutineWorker>) = (TestListenableWorkerBuilder.from(app, worker).build() as CoroutineWorker).doWork()
        for (worker in workers) {
            // With no session, every worker returns success without calling the backend.
            assertEquals(worker.simpleName, Result.success(), run(worker))
            val session = pair()
            // A queued row gives the upload worker something to post, so it actually reaches the
            // failing route.
            Gateway.dao.insertInbound(InboundSms(fingerprint = "f", smsId = "", subId = 1, sender = "+79991234567", body = "т", receivedAt = 1, queuedAt = 1))
            for (route in listOf("device/heartbeat/", "device/outbound/claim/", "device/inbound/")) backend.on(route, json("{}", 503))
            // A 503 yields retry and keeps the session.
            assertEquals(worker.simpleName, Result.retry(), run(worker))
            assertEquals(session, Gateway.store.session())
            for (route in listOf("device/heartbeat/", "device/outbound/claim/", "device/inbound/")) backend.on(route, json("{}", 401))
            // A 401 yields success and clears the stored session, so the worker unpairs instead of
            // retrying.
            assertEquals(worker.simpleName, Result.success(), run(worker))
            assertNull(Gateway.store.session())
        }
    }

    @Test
    fun pushAsksForACheckOnlyForAJobMessageWithASession() {
        val messaging = Robolectric.buildService(GatewayMessagingService::class.java).create().get()
        fun push(type: String) = messaging.onMessageReceived(RemoteMessage.Builder("gateway").addData("type", type).build())
        // A job push before pairing starts nothing.
        push("sms_gateway_job")
        pair()
        push("other")
        // Neither the unpaired job push nor a push of another type started a service.
        assertNull(host.nextStartedService)
        push("sms_gateway_job")
        assertEquals(GatewayService.ACTION_CHECK_NOW, host.nextStartedService.action)
        // A job push with a session both starts the service with ACTION_CHECK_NOW and enqueues the
        // check-send work.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("norrafen-sms-check-send"))
    }
}
