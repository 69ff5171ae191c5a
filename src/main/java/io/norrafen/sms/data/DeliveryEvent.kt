/*
 * One sent or delivered status report for a single part of an outbound job, with its result code
 * and receive time.
 */
package io.norrafen.sms.data

data class DeliveryEvent(
    val id: Long = 0,
    val jobId: String,
    val partIndex: Int,
    val partCount: Int,
    val kind: String,
    val ok: Boolean,
    val resultCode: Int,
    val receivedAt: Long,
) {
    companion object {
        const val KIND_SENT = "sent"
        const val KIND_DELIVERED = "delivered"
    }
}
