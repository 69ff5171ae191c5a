package io.norrafen.sms.core

import android.app.NotificationManager
import io.norrafen.sms.GatewayTest
import io.norrafen.sms.api.GatewayApiException
import io.norrafen.sms.api.GatewayUnauthorizedException
import io.norrafen.sms.data.DeviceSession
import io.norrafen.sms.data.InboundSms
import io.norrafen.sms.data.OutboundJob
import io.norrafen.sms.json
import io.norrafen.sms.notifications.GatewayMessagingService
import io.norrafen.sms.notifications.Notifications
import io.norrafen.sms.service.GatewayService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HeartbeatAndApiTest : GatewayTest() {

    @Test
    fun heartbeatPostsStateAndAppliesTheConfigReply() = runBlocking {
        pair(DeviceSession("dev-1", "tok-1", channelName = "Старый", maxInboundBatch = 50))
        Robolectric.buildService(GatewayMessagingService::class.java).create().get().onNewToken("fcm-1")
        Gateway.dao.insertInbound(InboundSms(fingerprint = "f", smsId = "", subId = 1, sender = "+79991234567", body = "т", receivedAt = 1, queuedAt = 1))
        Gateway.dao.putJob(OutboundJob("j1", "+79990001122", "т", 1, -1, "claimed", 1, createdAt = 1))
        backend.on("device/heartbeat/", json("""{"channel_name": "Новый", "poll_interval_seconds": 10,
            "max_inbound_batch": 500, "phone_only": false, "blocked_senders": ["spam", "+7 999 000-00-00"]}"""))
        assertTrue(Heartbeat.send(app))
        val posted = backend.posted("device/heartbeat/").single()
        assertEquals(listOf(1, 1), listOf(posted.getInt("queue_inbound"), posted.getInt("queue_outbound")))
        assertEquals("fcm-1", posted.getString("fcm_token"))
        assertTrue(posted.getJSONObject("permissions").has("send_sms"))
        val session = Gateway.store.session()!!
        assertEquals(listOf("Новый", 30, 100), listOf(session.channelName, session.pollIntervalSeconds, session.maxInboundBatch))
        assertEquals(InboundFilterRules.Config(false, false, listOf("spam", "+7 999 000-00-00")), session.filter)
        assertTrue(Gateway.store.lastSyncAt > 0)

        backend.on("device/config/", json("""{"poll_interval_seconds": 900}"""))
        assertTrue(Heartbeat.refreshConfig(app))
        assertEquals(session.copy(pollIntervalSeconds = 300), Gateway.store.session())
    }

    @Test
    fun revokedDeviceIsWipedEverywhere() = runBlocking {
        pair()
        GatewayScheduler.schedulePeriodic(app)
        backend.on("device/heartbeat/", json("{}", 401))
        assertEquals(false, Heartbeat.send(app))
        assertNull(Gateway.store.session())
        assertEquals(0L, Gateway.store.lastSyncAt)
        val work = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("norrafen-sms-heartbeat").get()
        assertTrue(work.all { it.state == androidx.work.WorkInfo.State.CANCELLED })
        assertEquals(GatewayService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component!!.className)
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifications.ALERT_NOTIFICATION_ID)
        assertEquals("Устройство отвязано", alert.extras.getString("android.title"))
    }

    @Test
    fun apiErrorsCarryTheServerMessageOrOneOfTheStatus() = runBlocking {
        suspend fun failure(): Throwable = runCatching { Gateway.api.config("tok") }.exceptionOrNull()!!
        val expected = mapOf(
            400 to "Проверьте введённые данные.",
            403 to "Нет доступа к каналу.",
            404 to "Запрос больше не актуален.",
            409 to "Состояние изменилось. Обновите данные.",
            429 to "Слишком много запросов. Повторите позже.",
            502 to "Ошибка сервера (502). Повторите позже.",
        )
        for ((status, message) in expected) {
            backend.on("device/config/", json("<html>", status))
            val error = failure() as GatewayApiException
            assertEquals(status to message, error.status to error.message)
        }
        backend.on("device/config/", json("""{"error": {"message": "Канал закрыт."}}""", 403))
        assertEquals("Канал закрыт.", failure().message)
        backend.on("device/config/", json("{}", 401))
        assertTrue(failure() is GatewayUnauthorizedException)
        backend.on("device/config/", json("", 200))
        assertEquals(0, Gateway.api.config("tok").length())
        assertEquals("Gateway tok", backend.lastAuthorization)

        backend.close()
        val error = failure() as GatewayApiException
        assertEquals(0 to "Нет связи с сервером. Проверьте интернет.", error.status to error.message)
    }
}
