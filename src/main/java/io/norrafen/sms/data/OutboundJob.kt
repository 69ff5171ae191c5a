package io.norrafen.sms.data

/**
 * Одна исходящая SMS-задача в локальном трекере доставки.
 *
 *  - [state] — где мы в жизненном цикле задачи;
 *  - [sentAcked] / [deliveredAcked] — сервер подтвердил этап;
 *  - [localAttempts] — число локальных попыток отправки;
 *  - [nextRetryAt] — когда можно повторить.
 */
data class OutboundJob(
    val jobId: String,
    val recipient: String,
    val text: String,
    val segments: Int,
    val subId: Int,
    val state: String,
    val attempt: Int,            // серверный номер попытки
    val errorCode: String = "",
    val errorMessage: String = "",
    val sentAcked: Boolean = false,
    val deliveredAcked: Boolean = false,
    val sendStartedAt: Long = 0L, // ms; 0 = ещё не начали
    val createdAt: Long,
    val sentAt: Long = 0L,
    val deliveredAt: Long = 0L,
    val nextRetryAt: Long = 0L,
    val localAttempts: Int = 0,
) {
    /**
     * Jobs in STATE_CLAIMED or STATE_RETRY are not in TERMINAL_STATES. Any new state that ends a
     * job must also be added to that set.
     */
    companion object {
        /**
         * States are stored and compared as plain strings, so these values must match exactly
         * wherever they are read.
         */
        const val STATE_CLAIMED = "claimed"
        const val STATE_RETRY = "retry"
        const val STATE_SENT = "sent"
        const val STATE_DELIVERED = "delivered"
        const val STATE_FAILED = "failed"
        const val STATE_UNKNOWN = "unknown"

        /** Терминальные состояния. */
        val TERMINAL_STATES = setOf(STATE_SENT, STATE_DELIVERED, STATE_FAILED, STATE_UNKNOWN)

        /** Порог, после которого начатая отправка считается подвисшей. */
        const val STALE_SEND_MS = 5 * 60 * 1000L
    }
}
