package io.norrafen.sms.data

import android.Manifest
import android.content.Context
import android.provider.Telephony
import io.norrafen.sms.core.DeviceStatus
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.Hash
import io.norrafen.sms.core.InboundFilterRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queues the inbox messages that arrived while nothing was listening (the app was stopped or
 * the broadcast was missed), and the one rule by which any received SMS is queued.
 */
object InboxRecovery {

    /** A message already held within this distance of the same time is the same message. */
    private const val SIMILAR_WINDOW_MS = 2_000L

    /**
     * Reads the inbox from the later of the pairing time and the last recovery point and queues
     * what is not held yet. Does nothing without a session or without READ_SMS.
     */
    suspend fun recover(context: Context) {
        val session = Gateway.store.session() ?: return
        if (!DeviceStatus.granted(context, Manifest.permission.READ_SMS)) return
        val since = maxOf(session.pairedAtMillis, Gateway.store.recoveredUntil)
        val now = System.currentTimeMillis()
        withContext(Dispatchers.IO) {
            context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(
                    Telephony.Sms._ID,
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.BODY,
                    Telephony.Sms.DATE_SENT,
                    Telephony.Sms.SUBSCRIPTION_ID,
                ),
                "${Telephony.Sms.DATE} >= ?",
                arrayOf(since.toString()),
                "${Telephony.Sms.DATE} ASC",
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val sender = cursor.getString(1).orEmpty()
                    val body = cursor.getString(2).orEmpty()
                    val receivedAt = cursor.getLong(3)
                    val held = Gateway.dao.countSimilarInbound(
                        sender,
                        body,
                        receivedAt - SIMILAR_WINDOW_MS,
                        receivedAt + SIMILAR_WINDOW_MS,
                    )
                    if (held == 0) {
                        queue(session, cursor.getString(0).orEmpty(), cursor.getInt(4), sender, body, receivedAt)
                    }
                }
            }
        }
        Gateway.store.recoveredUntil = now
    }

    /**
     * Queues one received SMS unless the session's filter drops it. Returns true when a new row
     * was queued; false when it was filtered out or the same message is already held.
     */
    suspend fun queue(
        session: DeviceSession,
        smsId: String,
        subId: Int,
        sender: String,
        body: String,
        receivedAt: Long,
    ): Boolean {
        if (!InboundFilterRules.shouldAccept(sender, body, session.filter)) return false
        val row = InboundSms(
            fingerprint = Hash.inboundFingerprint(session.deviceId, subId, sender, receivedAt, body),
            smsId = smsId,
            subId = subId,
            sender = sender,
            body = body,
            receivedAt = receivedAt,
            queuedAt = System.currentTimeMillis(),
        )
        return Gateway.dao.insertInbound(row) >= 0
    }
}
