package io.norrafen.sms.data

/**
 * A received SMS waiting to be uploaded. [fingerprint] is unique, so the same message is queued
 * once; [state] is 'queued' until the backend answers, 'rejected' when it refused the message.
 */
data class InboundSms(
    val id: Long = 0,
    val fingerprint: String,
    val smsId: String,
    val subId: Int,
    val sender: String,
    val body: String,
    val receivedAt: Long,
    val queuedAt: Long,
    val state: String = STATE_QUEUED,
) {
    companion object {
        const val STATE_QUEUED = "queued"
    }
}
