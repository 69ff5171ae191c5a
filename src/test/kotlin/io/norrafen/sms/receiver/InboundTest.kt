/*
 * Robolectric tests of the inbound SMS path. Hand-built PDUs are broadcast to the receiver, which
 * filters, de-duplicates and queues rows in Gateway.dao. The unique "norrafen-sms-check-upload"
 * job then posts those rows to the fake backend and drops the ones it accepts. Other tests drive
 * Outbox.uploadPending directly to check batching, and InboxRecovery.recover against the stub
 * Inbox provider. The tests share the base class's app, backend, pair and eventually.
 */
package io.norrafen.sms.receiver

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SubscriptionManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.norrafen.sms.GatewayTest
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.Hash
import io.norrafen.sms.core.InboundFilterRules
import io.norrafen.sms.core.Outbox
import io.norrafen.sms.data.DeviceSession
import io.norrafen.sms.data.InboundSms
import io.norrafen.sms.data.InboxRecovery
import io.norrafen.sms.json
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class InboundTest : GatewayTest() {

    /**
     * Every expected fingerprint here is hashed from this value, so the time carried in the PDU
     * header must resolve to exactly this instant for the assertions to match.
     */
    private val sent = Instant.parse("2026-12-16T10:20:30Z").toEpochMilli()

    /** A GSM SMS-DELIVER PDU in UCS-2 from +79991234567, sent at [sent], part [seq] of [total]. */
    private fun pdu(text: String, seq: Int, total: Int): ByteArray {
        // User data is a six-byte prefix carrying total and seq, followed by the text as UTF-16BE,
        // two bytes per character.
        val ud = byteArrayOf(5, 0, 3, 42, total.toByte(), seq.toByte()) + text.toByteArray(Charsets.UTF_16BE)
        // The last element is the user-data length taken from ud.size, so it stays correct for any
        // text: "Реклама" gives 6 + 7 × 2 = 20.
        val header = intArrayOf(0x00, 0x44, 11, 0x91, 0x97, 0x99, 0x21, 0x43, 0x65, 0xF7, 0x00, 0x08,
            0x62, 0x21, 0x61, 0x01, 0x02, 0x03, 0x00, ud.size)
        return header.map { it.toByte() }.toByteArray() + ud
    }

    private fun receive(vararg parts: String) {
        // Parts are numbered from 1, so receive("a", "b") sends part 1 of 2 and part 2 of 2. The
        // array is typed Any because the "pdus" extra is read back as an Object array.
        val pdus = parts.mapIndexed { i, text -> pdu(text, i + 1, parts.size) }.toTypedArray<Any>()
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus)
                .putExtra("format", "3gpp")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 1),
        )
        // Running the main looper until idle delivers the broadcast, so the receiver has run
        // before receive returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads at most 100 queued rows, which is more than any test here creates.
     */
    private fun queued() = runBlocking { Gateway.dao.queuedInbound(100) }

    @Test
    fun receivedSmsIsQueuedAndUploadedByTheWorker() {
        val session = pair()
        // The fingerprint is over the joined body of both parts, so the receiver has to reassemble
        // the parts before hashing and queueing.
        val fingerprint = Hash.inboundFingerprint(session.deviceId, 1, "+79991234567", sent, "Привет, это первая часть и вторая")
        backend.on("device/inbound/", json("""{"accepted": ["$fingerprint"], "rejected": []}"""))
        receive("Привет, это первая часть", " и вторая")
        val wm = WorkManager.getInstance(app)
        // Receiving a message must schedule the unique check-upload work; the test waits for it
        // before touching the queue.
        eventually { wm.getWorkInfosForUniqueWork("norrafen-sms-check-upload").get().isNotEmpty() }
        assertEquals(fingerprint, queued().single().fingerprint)
        val upload = wm.getWorkInfosForUniqueWork("norrafen-sms-check-upload").get().single()
        // The work has constraints, so it only runs once the test driver marks them met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(upload.id)
        eventually { wm.getWorkInfoById(upload.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        val message = backend.posted("device/inbound/").single().getJSONArray("messages").getJSONObject(0)
        assertEquals("Привет, это первая часть и вторая", message.getString("body"))
        assertEquals(fingerprint to 1, message.getString("fingerprint") to message.getInt("sub_id"))
        // An accepted fingerprint removes its row from the queue.
        assertEquals(emptyList<InboundSms>(), queued())
    }

    @Test
    fun receiverAppliesTheFilterAndQueuesAMessageOnce() {
        // The blocked sender is written with spaces and dashes, yet still blocks the incoming
        // number, so the filter compares normalised numbers.
        pair(DeviceSession("dev-1", "tok-1", filter = InboundFilterRules.Config(blockedSenders = listOf("+7 999 123-45-67"))))
        receive("Реклама")
        // Pairing again with no filter lets the next messages through.
        pair()
        receive("Здравствуйте")
        // The identical second message must not produce a second row.
        receive("Здравствуйте")
        eventually { queued().isNotEmpty() }
        // Gives a late duplicate insert time to land before the single-row assertion.
        Thread.sleep(200)
        assertEquals(listOf("Здравствуйте"), queued().map { it.body })
    }

    @Test
    fun uploadGoesInBatchesAndKeepsRejectedRows() = runBlocking {
        // maxInboundBatch = 1 forces each of the two rows into its own post.
        val session = pair(DeviceSession("dev-1", "tok-1", maxInboundBatch = 1))
        for (body in listOf("один", "два")) InboxRecovery.queue(session, "", 1, "+79991234567", body, sent)
        val (one, two) = queued().map { it.fingerprint }
        // The responses are served in order: the first post accepts "один", the second rejects
        // "два".
        backend.on(
            "device/inbound/",
            json("""{"accepted": ["$one"], "rejected": []}"""),
            json("""{"accepted": [], "rejected": ["$two"]}"""),
        )
        Outbox.uploadPending(app)
        assertEquals(listOf(1, 1), backend.posted("device/inbound/").map { it.getJSONArray("messages").length() })
        assertEquals(0, Gateway.dao.countInboundQueued())
        // Accepted rows are deleted, while rejected rows stay stored but no longer count as
        // queued.
        assertEquals(0, Gateway.dao.countSimilarInbound("+79991234567", "один", 0, Long.MAX_VALUE))
        assertEquals(1, Gateway.dao.countSimilarInbound("+79991234567", "два", 0, Long.MAX_VALUE))
    }

    @Test
    fun recoveryQueuesOnlyWhatIsNotHeld() = runBlocking {
        val session = pair()
        InboxRecovery.queue(session, "", 1, "+79991234567", "уже есть", sent)
        // The held message appears with its time 500 ms later, so recovery must still treat it as
        // already held.
        Inbox.rows = listOf(
            arrayOf(1, "+79991234567", "уже есть", sent + 500, 1),
            arrayOf(2, "+79991234567", "пропущено", sent, 1),
        )
        // Registers the stub under the "sms" authority so that recovery's query reaches it.
        Robolectric.setupContentProvider(Inbox::class.java, "sms")
        // Without READ_SMS, recovery queues nothing.
        InboxRecovery.recover(app)
        assertEquals(listOf("уже есть"), queued().map { it.body })

        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_SMS)
        InboxRecovery.recover(app)
        assertEquals(listOf("уже есть", "пропущено"), queued().map { it.body })
        assertEquals(Hash.inboundFingerprint(session.deviceId, 1, "+79991234567", sent, "пропущено"), queued()[1].fingerprint)
        // The first selection argument is the pairing time, so recovery only reads messages
        // received since pairing.
        assertEquals(Inbox.since, session.pairedAtMillis.toString())
    }

    /** The phone's SMS inbox. */
    class Inbox : ContentProvider() {
        companion object {
            /**
             * These are static because Robolectric creates the provider instance itself; the test
             * seeds rows and reads since through the class.
             */
            var rows = emptyList<Array<Any>>()
            var since: String? = null
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(projection).apply {
                // Records the first selection argument of each query, which the recovery test
                // compares with pairedAtMillis.
                since = args?.firstOrNull()
                rows.forEach(::addRow)
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
