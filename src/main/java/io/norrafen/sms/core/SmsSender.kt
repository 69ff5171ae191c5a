/*
 * Sends outbound SMS jobs through the platform SmsManager. It picks a manager for the job's
 * subscription, sends the text parts, and attaches one sent and one delivered broadcast
 * PendingIntent to each part. Each PendingIntent targets SmsStatusReceiver and carries the job id,
 * part index and part count as extras. Request codes come from a counter kept in shared
 * preferences, so every PendingIntent gets a new code. Callers split text with divide and pass the
 * returned parts to send, using the same subId.
 */
package io.norrafen.sms.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import io.norrafen.sms.data.OutboundJob
import io.norrafen.sms.receiver.SmsStatusReceiver

object SmsSender {

    const val ACTION_SENT = "io.norrafen.sms.action.SMS_SENT"
    const val ACTION_DELIVERED = "io.norrafen.sms.action.SMS_DELIVERED"
    const val EXTRA_JOB_ID = "job_id"
    const val EXTRA_PART_INDEX = "part_index"
    const val EXTRA_PART_COUNT = "part_count"

    /**
     * A negative subId means no subscription was chosen, so the default manager is used. If
     * resolving a subscription manager throws a RuntimeException, it also falls back to the
     * default.
     */
    fun manager(context: Context, subId: Int): SmsManager {
        if (subId < 0) return SmsManager.getDefault()
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault())
                    .createForSubscriptionId(subId)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(subId)
            }
        } catch (_: RuntimeException) {
            SmsManager.getDefault()
        }
    }

    /**
     * Resolves the manager the same way send does, so the parts match what send will transmit when
     * given the same subId.
     */
    fun divide(context: Context, text: String, subId: Int): ArrayList<String> {
        val manager = manager(context, subId)
        return manager.divideMessage(text)
    }

    /**
     * Attaches one sent and one delivered PendingIntent per part so the
     * status receiver gets a result for every part.
     */
    fun send(context: Context, job: OutboundJob, parts: ArrayList<String>) {
        val manager = manager(context, job.subId)
        val destination = e164(job.recipient)
        val sentIntents = ArrayList<PendingIntent>(parts.size)
        val deliveredIntents = ArrayList<PendingIntent>(parts.size)
        for (index in parts.indices) {
            sentIntents.add(statusIntent(context, ACTION_SENT, job.jobId, index, parts.size))
            deliveredIntents.add(statusIntent(context, ACTION_DELIVERED, job.jobId, index, parts.size))
        }
        // Parts must not be empty, because index 0 is read for the single-part case.
        if (parts.size == 1) {
            manager.sendTextMessage(
                destination,
                null,
                parts[0],
                sentIntents[0],
                deliveredIntents[0],
            )
        } else {
            manager.sendMultipartTextMessage(
                destination,
                null,
                parts,
                sentIntents,
                deliveredIntents,
            )
        }
    }

    /**
     * A leading plus keeps the trimmed input as it is, including inner spaces; "+46 70 123" is
     * returned unchanged.
     */
    private fun e164(number: String): String {
        val trimmed = number.trim()
        if (trimmed.startsWith("+")) return trimmed
        val digits = trimmed.filter { it.isDigit() }
        // "(555) 123-4567" has 10 digits, so it becomes "5551234567" and is dialled as a national
        // number. Numbers with fewer than 7 or more than 15 digits are left as trimmed.
        return if (digits.length in 7..15) digits else trimmed
    }

    private fun statusIntent(
        context: Context,
        action: String,
        jobId: String,
        partIndex: Int,
        partCount: Int,
    ): PendingIntent {
        val intent = Intent(context, SmsStatusReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_JOB_ID, jobId)
            .putExtra(EXTRA_PART_INDEX, partIndex)
            .putExtra(EXTRA_PART_COUNT, partCount)
        // The system matches PendingIntents by action, component and request code, not by extras.
        // A fresh request code for each part and kind keeps one part's status intent from
        // replacing another's.
        return PendingIntent.getBroadcast(
            context,
            RequestCodes.next(context),
            intent,
            PendingIntent.FLAG_MUTABLE,
        )
    }

    private object RequestCodes {
        private const val PREFS = "gateway_counters"
        private const val KEY = "pending_intent_request_code"
        private const val LIMIT = 1_500_000_000

        /**
         * Synchronized so concurrent senders do not read the same stored value. apply updates the
         * in-memory preferences at once, so the next call sees the new value. With nothing stored,
         * the first code is 1001. The modulo wraps the code to 0 once it reaches LIMIT.
         */
        @Synchronized
        fun next(context: Context): Int {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val value = (prefs.getInt(KEY, 1_000) + 1) % LIMIT
            prefs.edit().putInt(KEY, value).apply()
            return value
        }
    }
}
