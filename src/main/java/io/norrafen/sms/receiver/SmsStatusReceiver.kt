package io.norrafen.sms.receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.norrafen.sms.core.DeliveryTracker
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.SmsSender
import io.norrafen.sms.data.DeliveryEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the sent and delivered PendingIntents that SmsSender attaches to every part and
 * records each result with DeliveryTracker.
 */
class SmsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val kind = when (intent.action) {
            SmsSender.ACTION_SENT -> DeliveryEvent.KIND_SENT
            SmsSender.ACTION_DELIVERED -> DeliveryEvent.KIND_DELIVERED
            else -> return
        }
        val jobId = intent.getStringExtra(SmsSender.EXTRA_JOB_ID) ?: return
        val partIndex = intent.getIntExtra(SmsSender.EXTRA_PART_INDEX, 0)
        val partCount = intent.getIntExtra(SmsSender.EXTRA_PART_COUNT, 1)
        val code = resultCode
        Gateway.initialize(context)
        // The database is not touched on the main thread; goAsync keeps the broadcast alive.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                DeliveryTracker.record(
                    Gateway.dao,
                    jobId,
                    partIndex,
                    partCount,
                    kind,
                    code == Activity.RESULT_OK,
                    code,
                )
            } finally {
                pending.finish()
            }
        }
    }
}
