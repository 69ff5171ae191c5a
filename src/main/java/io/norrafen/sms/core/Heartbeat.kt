/*
 * Reports device status to the gateway backend and applies the configuration it sends back to the
 * stored device session. Both send and refreshConfig first read the session and return false when
 * none is stored. An unauthorized reply is passed to Gateway.handleUnauthorized and also yields
 * false. Server replies go through configured, which overlays the keys present on the session and
 * clamps numeric values; the result is saved only when it differs.
 */
package io.norrafen.sms.core

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import io.norrafen.sms.api.GatewayUnauthorizedException
import io.norrafen.sms.data.DeviceSession
import io.norrafen.sms.notifications.GatewayMessagingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object Heartbeat {

    suspend fun send(context: Context): Boolean {
        val session = Gateway.store.session() ?: return false
        val payload = DeviceStatus.heartbeatPayload(
            context,
            Gateway.dao.countInboundQueued(),
            Gateway.dao.countOutboundPending(),
        )
        // The token is attached only when one is obtained, fresh or cached; otherwise the payload
        // goes out without fcm_token.
        currentFcmToken(context)?.let { payload.put("fcm_token", it) }
        // Only GatewayUnauthorizedException is caught here; any other failure from the API call
        // propagates to the caller.
        return try {
            val server = Gateway.api.heartbeat(session.token, payload)
            applyConfig(session, server)
            // lastSyncAt is stamped only after the config is applied, so a failed heartbeat keeps
            // the previous sync time.
            Gateway.store.lastSyncAt = System.currentTimeMillis()
            true
        } catch (_: GatewayUnauthorizedException) {
            Gateway.handleUnauthorized(context)
            false
        }
    }

    /** Актуальный FCM-токен: заново с Firebase, а если не вышло — сохранённый в кэше. */
    private suspend fun currentFcmToken(context: Context): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                // Waits at most 8 seconds; a timeout or error becomes null through runCatching and
                // falls back to the cached token.
                Tasks.await(FirebaseMessaging.getInstance().token, 8, TimeUnit.SECONDS)
            }.getOrNull() ?: GatewayMessagingService.cachedToken(context)
        }

    /** Только актуальные настройки с сервера. */
    suspend fun refreshConfig(context: Context): Boolean {
        val session = Gateway.store.session() ?: return false
        return try {
            applyConfig(session, Gateway.api.config(session.token))
            true
        } catch (_: GatewayUnauthorizedException) {
            Gateway.handleUnauthorized(context)
            false
        }
    }

    /**
     * Missing keys keep the session's values; for example, a poll_interval_seconds of 10 becomes
     * 30, and 600 becomes 300.
     */
    private fun applyConfig(session: DeviceSession, payload: JSONObject) {
        val updated = configured(session, payload)
        // Data class equality skips the write when the reply changes nothing.
        if (updated != session) Gateway.store.save(updated)
    }

    /** The session with the backend's config keys (pairing reply, config, heartbeat) applied. */
    fun configured(session: DeviceSession, payload: JSONObject): DeviceSession =
        session.copy(
            channelName = payload.optString("channel_name", session.channelName),
            phoneNumber = payload.optString("phone_number", session.phoneNumber),
            pollIntervalSeconds = payload.optInt(
                "poll_interval_seconds", session.pollIntervalSeconds
            ).coerceIn(30, 300),
            maxInboundBatch = payload.optInt(
                "max_inbound_batch", session.maxInboundBatch
            ).coerceIn(1, 100),
            filter = InboundFilterRules.Config(
                phoneOnly = payload.optBoolean("phone_only", session.filter.phoneOnly),
                blockOtp = payload.optBoolean("block_otp", session.filter.blockOtp),
                blockedSenders = payload.optJSONArray("blocked_senders")
                    ?.let { rules -> List(rules.length()) { rules.optString(it) } }
                    ?: session.filter.blockedSenders,
            ),
        )
}
