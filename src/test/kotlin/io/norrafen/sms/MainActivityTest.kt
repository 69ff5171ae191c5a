package io.norrafen.sms

import android.Manifest
import android.widget.Button
import android.widget.EditText
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.data.DeviceSession
import io.norrafen.sms.data.OutboundJob
import io.norrafen.sms.service.GatewayService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : GatewayTest() {

    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun views() = views(activity.window.decorView)

    private fun click(label: String) = views().filterIsInstance<Button>().single { it.text == label }.performClick()

    private fun pairWith(code: String) {
        views().filterIsInstance<EditText>().single().setText(code)
        click("Привязать")
    }

    @Test
    fun pairingSavesTheSessionAndStartsTheService() {
        backend.on("pairing/claim/", json("""{"device_id": "d-7", "token": "t-7", "channel_name": "Продажи",
            "phone_number": "79990001122", "poll_interval_seconds": 45, "max_inbound_batch": 20, "block_otp": true}"""))
        pairWith(" 123-456 ")
        eventually { text(activity).contains("Канал: Продажи") }
        val claim = backend.posted("pairing/claim/").single()
        assertEquals("123-456" to BuildConfig.VERSION_NAME, claim.getString("code") to claim.getString("app_version"))
        val session = Gateway.store.session()!!
        assertEquals(listOf("d-7", "t-7", "79990001122"), listOf(session.deviceId, session.token, session.phoneNumber))
        assertEquals(Triple(45, 20, true), Triple(session.pollIntervalSeconds, session.maxInboundBatch, session.filter.blockOtp))
        assertTrue(session.pairedAtMillis > 0)
        assertEquals(GatewayService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
        assertTrue(text(activity).contains("Телефон привязан."))
    }

    @Test
    fun emptyOrRefusedCodeShowsTheMessageAndSavesNothing() {
        pairWith("  ")
        assertTrue(text(activity).contains("Введите код привязки."))
        assertEquals(emptyList<Any>(), backend.posted("pairing/claim/"))

        backend.on("pairing/claim/", json("""{"error": {"message": "Код устарел."}}""", 400))
        pairWith("999")
        eventually { text(activity).contains("Код устарел.") }
        assertNull(Gateway.store.session())
    }

    @Test
    fun unpairWipesSessionQueuesAndWork() {
        pair(DeviceSession("dev-1", "tok-1", channelName = "Продажи"))
        runBlocking { Gateway.dao.putJob(OutboundJob("j1", "+79990001122", "т", 1, -1, "claimed", 1, createdAt = 1)) }
        eventually { text(activity).contains("Исходящие в очереди: 1") }
        click("Проверить сейчас")
        assertEquals(GatewayService.ACTION_CHECK_NOW, shadowOf(activity.application).nextStartedService.action)
        click("Отвязать")
        eventually { text(activity).contains("Устройство отвязано.") }
        assertEquals(1, backend.posted("device/unpair/").size)
        assertNull(Gateway.store.session())
        assertEquals(0, runBlocking { Gateway.dao.countOutboundPending() })
        assertEquals(GatewayService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    }

    @Test
    fun permissionsButtonRequestsWhatTheGatewayLacks() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_SMS)
        click("Выдать разрешения")
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(
            listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS),
            requested,
        )
        shadowOf(activity.application).grantPermissions(*requested.toTypedArray())
        click("Выдать разрешения")
        assertTrue(text(activity).contains("Все разрешения выданы."))
    }
}
