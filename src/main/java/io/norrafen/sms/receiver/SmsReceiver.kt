package io.norrafen.sms.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.core.GatewayScheduler
import io.norrafen.sms.data.InboxRecovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives SMS_RECEIVED, joins the parts of the message, queues it through
 * InboxRecovery.queue and asks for an upload.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        Gateway.initialize(context)
        val session = Gateway.store.session() ?: return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        if (parts.isEmpty()) return
        val sender = parts[0].originatingAddress.orEmpty()
        val body = parts.joinToString("") { it.messageBody.orEmpty() }
        // The message's own (service centre) time, the inbox's date_sent: recovery finds the same.
        val receivedAt = parts[0].timestampMillis
        val subId = intent.getIntExtra(
            SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
            intent.getIntExtra("subscription", -1),
        )
        val app = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (InboxRecovery.queue(session, "", subId, sender, body, receivedAt)) {
                    GatewayScheduler.enqueueUpload(app)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
