package io.norrafen.sms.data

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
) {
    /**
     * A session needs both a device id and a token.
     */
    val isUsable: Boolean
        get() = deviceId.isNotBlank() && token.isNotBlank()
}
