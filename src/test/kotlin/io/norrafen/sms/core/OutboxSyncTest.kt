package io.norrafen.sms.core

import android.app.Activity
import android.app.PendingIntent
import android.telephony.SmsManager
import io.norrafen.sms.GatewayTest
import io.norrafen.sms.api.GatewayApiException
import io.norrafen.sms.data.DeliveryEvent
import io.norrafen.sms.data.OutboundJob
import io.norrafen.sms.json
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OutboxSyncTest : GatewayTest() {

    private val sms get() = shadowOf(SmsManager.getDefault())

    private fun job(jobId: String) = runBlocking { Gateway.dao.job(jobId)!! }

    private fun sync() = runBlocking { Outbox.sync(app) }

    private fun acks() = backend.posted("device/outbound/ack/").map { it.getString("job_id") to it.getString("status") }

    /** What the phone does with a status intent: sends it with the result code. */
    private fun report(intent: PendingIntent) = intent.send(app, Activity.RESULT_OK, null)

    @Test
    fun claimedJobsAreSentTrackedAndAcked() {
        pair()
        val long = "Длинное сообщение шлюза. ".repeat(12)
        backend.on(
            "device/outbound/claim/",
            json("""{"jobs": [{"job_id": "j1", "recipient": "+79990001122", "text": "Код 1234", "attempt": 1},
                {"job_id": "j2", "recipient": "89990001122", "text": "$long", "attempt": 2}]}"""),
            json("""{"jobs": []}"""),
        )
        sync()
        assertEquals(10, backend.posted("device/outbound/claim/")[0].getInt("limit"))
        val single = sms.lastSentTextMessageParams
        assertEquals("+79990001122" to "Код 1234", single.destinationAddress to single.text)
        val multi = sms.lastSentMultipartTextMessageParams
        assertEquals("89990001122" to long, multi.destinationAddress to multi.parts.joinToString(""))
        assertTrue(multi.parts.size > 1)
        assertEquals(multi.parts.size, job("j2").segments)
        assertEquals(multi.parts.size, multi.deliveryIntents.size)

        report(single.sentIntent)
        report(single.deliveryIntent)
        multi.sentIntents.forEach(::report)
        eventually { job("j1").state == "delivered" && job("j2").state == "sent" }

        sync()
        assertEquals(listOf("j1" to "sent", "j1" to "delivered", "j2" to "sent"), acks())
        assertEquals(2, backend.posted("device/outbound/ack/")[2].getInt("attempt"))
        assertEquals(0, runBlocking { Gateway.dao.countOutboundPending() })
        sync()
        assertEquals(3, acks().size)
    }

    @Test
    fun staleSendEndsUnknownOrFailedWithItsFirstFailure() = runBlocking {
        pair()
        val started = System.currentTimeMillis() - OutboundJob.STALE_SEND_MS - 1_000
        for (jobId in listOf("quiet", "radio")) {
            Gateway.dao.putJob(OutboundJob(jobId, "+79990001122", "т", 1, -1, "claimed", 1, sendStartedAt = started, createdAt = started))
        }
        Gateway.dao.insertEvent(DeliveryEvent(jobId = "radio", partIndex = 0, partCount = 1, kind = "sent", ok = false, resultCode = SmsManager.RESULT_ERROR_RADIO_OFF, receivedAt = started))
        Outbox.sync(app)
        assertEquals("unknown", job("quiet").state)
        assertEquals("failed" to "radio_off", job("radio").let { it.state to it.errorCode })
        assertEquals(setOf("quiet" to "unknown", "radio" to "failed"), acks().toSet())
    }

    @Test
    fun dueRetryIsSentAgain() = runBlocking {
        pair()
        Gateway.dao.putJob(OutboundJob("r", "+79990001122", "Повтор", 1, -1, "retry", 1, "radio_off", "Радиомодуль выключен.", nextRetryAt = 1, localAttempts = 1, createdAt = System.currentTimeMillis()))
        Outbox.sync(app)
        assertEquals("Повтор", sms.lastSentTextMessageParams.text)
        assertEquals("claimed" to 1, job("r").let { it.state to it.localAttempts })
        assertTrue(job("r").sendStartedAt > 0)
    }

    @Test
    fun heldJobIsNotResetByASecondClaim() = runBlocking {
        pair()
        sms.clearLastSentTextMessageParams()
        val held = OutboundJob("j1", "+79990001122", "т", 1, -1, "sent", 1, sentAcked = true, createdAt = System.currentTimeMillis())
        Gateway.dao.putJob(held)
        backend.on("device/outbound/claim/", json("""{"jobs": [{"job_id": "j1", "recipient": "+79990001122", "text": "т", "attempt": 1}]}"""))
        Outbox.sync(app)
        assertEquals(held, job("j1"))
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test
    fun ackRefusedAs409IsDoneOtherErrorsPropagate() = runBlocking {
        pair()
        Gateway.dao.putJob(OutboundJob("j1", "+79990001122", "т", 1, -1, "sent", 1, createdAt = System.currentTimeMillis()))
        backend.on("device/outbound/ack/", json("""{"error": {"message": "down"}}""", 500))
        val error = runCatching { Outbox.sync(app) }.exceptionOrNull()
        assertEquals(500, (error as GatewayApiException).status)
        assertEquals(false, job("j1").sentAcked)

        backend.on("device/outbound/ack/", json("{}", 409))
        Outbox.sync(app)
        assertEquals(true, job("j1").sentAcked)
    }

    @Test
    fun syncsStartedTogetherPostEachAckOnce() = runBlocking {
        pair()
        Gateway.dao.putJob(OutboundJob("j1", "+79990001122", "т", 1, -1, "delivered", 1, createdAt = 1, sentAt = 2, deliveredAt = 3))
        backend.on("device/outbound/ack/", json("{}").setHeadersDelay(300, TimeUnit.MILLISECONDS))
        List(2) { launch(Dispatchers.IO) { Outbox.sync(app) } }.joinAll()
        assertEquals(listOf("j1" to "sent", "j1" to "delivered"), acks())
    }

    @Test
    fun jobHandedOutAgainWithANewAttemptIsSentAgain() {
        pair()
        val claim = """{"jobs": [{"job_id": "j1", "recipient": "+79990001122", "text": "т", "attempt": %d}]}"""
        backend.on("device/outbound/claim/", json(claim.format(1)), json(claim.format(2)), json("""{"jobs": []}"""))
        backend.on("device/outbound/ack/", json("{}", 409), json("{}", 409), json("{}"))
        sync()
        sms.lastSentTextMessageParams.let { report(it.sentIntent); report(it.deliveryIntent) }
        eventually { job("j1").state == "delivered" }
        sms.clearLastSentTextMessageParams()

        sync()
        assertEquals(2 to "claimed", job("j1").let { it.attempt to it.state })
        val again = sms.lastSentTextMessageParams
        report(again.sentIntent)
        eventually { job("j1").state != "claimed" }
        assertEquals("sent", job("j1").state)
        sync()
        report(again.deliveryIntent)
        eventually { job("j1").state == "delivered" }
        sync()
        val attempts = backend.posted("device/outbound/ack/").map { it.getInt("attempt") to it.getString("status") }
        assertEquals(listOf(1 to "sent", 1 to "delivered", 2 to "sent", 2 to "delivered"), attempts)
        assertEquals(0, runBlocking { Gateway.dao.countOutboundPending() })
    }
}
