/*
 * Holds the paired device's credentials and gateway settings: the SIM subscription and slot,
 * polling interval, inbound batch size and inbound filter rules. A subId of -1 makes SmsSender use
 * the default SmsManager.
 */
package io.norrafen.sms.data

import io.norrafen.sms.core.InboundFilterRules

data class DeviceSession(
    val deviceId: String,
    val token: String,
    val channelName: String = "",
    val phoneNumber: String = "",
    val subId: Int = -1,
    val simSlot: Int = -1,
    val pollIntervalSeconds: Int = 60,
    val maxInboundBatch: Int = 100,
    val pairedAtMillis: Long = 0,
    /** The backend's inbound filter settings (phone_only, block_otp, blocked_senders). */
    val filter: InboundFilterRules.Config = InboundFilterRules.Config(),
) {
    /**
     * True only when both deviceId and token contain a non-whitespace character. All other fields
     * may remain at their defaults.
     */
    val isUsable: Boolean
        get() = deviceId.isNotBlank() && token.isNotBlank()
}
