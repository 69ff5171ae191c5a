package io.norrafen.sms.core

import android.app.Activity
import android.telephony.SmsManager
import io.norrafen.sms.GatewayTest
import io.norrafen.sms.data.DeliveryEvent.Companion.KIND_DELIVERED
import io.norrafen.sms.data.DeliveryEvent.Companion.KIND_SENT
import io.norrafen.sms.data.OutboundJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryTrackerTest : GatewayTest() {

    private fun put(jobId: String) = runBlocking {
        Gateway.dao.putJob(OutboundJob(jobId, "+79990001122", "Привет", 1, -1, "claimed", 1, createdAt = 1))
    }

    private fun record(jobId: String, kind: String, code: Int = Activity.RESULT_OK) = runBlocking {
        DeliveryTracker.record(Gateway.dao, jobId, 0, 1, kind, code == Activity.RESULT_OK, code)
    }

    private fun job(jobId: String) = runBlocking { Gateway.dao.job(jobId)!! }

    @Test
    fun sentThenDeliveredInEitherOrder() {
        put("a")
        record("a", KIND_SENT)
        assertEquals("sent", job("a").state)
        record("a", KIND_DELIVERED)
        assertEquals("delivered", job("a").state)

        put("b")
        record("b", KIND_DELIVERED)
        assertEquals("claimed", job("b").state)
        record("b", KIND_SENT)
        assertEquals("delivered", job("b").state)
    }

    @Test
    fun radioOffIsRetriedUntilTheLimitGenericFailureFailsAtOnce() {
        put("r")
        repeat(2) { attempt ->
            record("r", KIND_SENT, SmsManager.RESULT_ERROR_RADIO_OFF)
            assertEquals("retry", job("r").state)
            assertEquals(attempt + 1, job("r").localAttempts)
            assertTrue(job("r").nextRetryAt > System.currentTimeMillis())
        }
        record("r", KIND_SENT, SmsManager.RESULT_ERROR_RADIO_OFF)
        assertEquals("failed" to "radio_off", job("r").let { it.state to it.errorCode })

        put("g")
        record("g", KIND_SENT, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals("failed" to "generic_failure", job("g").let { it.state to it.errorCode })
    }

    @Test
    fun eventForAnUnknownJobChangesNothing() = runBlocking {
        DeliveryTracker.record(Gateway.dao, "ghost", 0, 1, KIND_SENT, true, Activity.RESULT_OK)
        assertEquals(0, Gateway.dao.countSentOk("ghost"))
        assertNull(Gateway.dao.job("ghost"))
    }
}
