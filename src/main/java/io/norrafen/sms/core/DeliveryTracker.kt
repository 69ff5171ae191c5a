/*
 * Records the outcome of each sent or delivered SMS part for a job as an event, then derives the
 * job's state from counts of successful events. record is the entry point and runs its read,
 * insert, count and update steps as one unit. errorCode, errorMessage and isRetryable turn
 * SmsManager result codes into a stored code, a user-facing message and a retry decision.
 */
package io.norrafen.sms.core

import io.norrafen.sms.data.DeliveryEvent
import io.norrafen.sms.data.GatewayDao
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Применяет исходы SEND_SMS / DELIVER_SMS PendingIntent к заданию и пересчитывает
 * его состояние. Все обновления выполняются под общим мьютексом, поэтому результаты
 * отправки и доставки, приходящие в произвольном порядке, обрабатываются по одному.
 */
object DeliveryTracker {

    /**
     * The job's localAttempts is compared against this value, so attempts 0 and 1 get a retry and
     * attempt 2 or more fails the job.
     */
    private const val MAX_LOCAL_RETRIES = 2
    /**
     * A retry is scheduled one minute after the failed send callback is processed.
     */
    private const val RETRY_DELAY_MS = 60_000L

    private val mutex = Mutex()

    suspend fun record(
        dao: GatewayDao,
        jobId: String,
        partIndex: Int,
        partCount: Int,
        kind: String,
        ok: Boolean,
        resultCode: Int,
    ) {
        mutex.withLock {
            // Callbacks for a job that no longer exists are dropped without storing an event.
            val job = dao.job(jobId) ?: return
            val inserted = dao.insertEvent(
                DeliveryEvent(
                    jobId = jobId,
                    partIndex = partIndex,
                    partCount = partCount,
                    kind = kind,
                    ok = ok,
                    resultCode = resultCode,
                    receivedAt = System.currentTimeMillis(),
                )
            )
            if (inserted < 0) return // дубликат — идемпотентно

            // Takes the larger of the callback's part count and the stored one, falling back to 1
            // when none is stored: a callback saying 3 with 2 stored gives 3.
            val parts = maxOf(partCount, dao.partCount(jobId) ?: 1)
            when (kind) {
                "sent" -> {
                    if (!ok) {
                        // Временный отказ отправки (радио выключено, нет сети) переигрывается
                        // локально, пока не исчерпан лимит попыток; иначе задание проваливается.
                        val code = errorCode(resultCode)
                        val msg = errorMessage(resultCode)
                        // Only radio-off and no-service failures are retried; every other failed
                        // send fails the job at once.
                        if (
                            isRetryable(resultCode) &&
                            job.localAttempts < MAX_LOCAL_RETRIES
                        ) {
                            dao.scheduleRetry(
                                jobId,
                                System.currentTimeMillis() + RETRY_DELAY_MS,
                                code,
                                msg,
                            )
                        } else {
                            dao.setJobState(jobId, "failed", code, msg)
                        }
                    } else if (dao.countSentOk(jobId) >= parts) {
                        // Все части приняты сетью — задание отправлено. Если отчёты о
                        // доставке всех частей пришли раньше, сразу отмечаем доставку.
                        dao.markSent(jobId, System.currentTimeMillis())
                        if (dao.countDeliveredOk(jobId) >= parts) {
                            dao.markDelivered(jobId, System.currentTimeMillis())
                        }
                    }
                }
                else -> {
                    // A delivery report completes the job only once it is already in state "sent",
                    // as read before this event was stored; earlier reports are counted later by
                    // the sent branch.
                    if (ok && dao.countDeliveredOk(jobId) >= parts && job.state == "sent") {
                        dao.markDelivered(jobId, System.currentTimeMillis())
                    }
                }
            }
        }
    }

    /**
     * Unknown codes keep their number in the text, so 7 becomes "send_failed_7".
     */
    fun errorCode(resultCode: Int): String = when (resultCode) {
        android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic_failure"
        android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF -> "radio_off"
        android.telephony.SmsManager.RESULT_ERROR_NULL_PDU -> "null_pdu"
        android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE -> "no_service"
        else -> "send_failed_$resultCode"
    }

    /**
     * Generic failure shares the fallback message with every unlisted code.
     */
    private fun errorMessage(resultCode: Int): String = when (resultCode) {
        android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF -> "Радиомодуль выключен."
        android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE -> "Нет сети оператора."
        android.telephony.SmsManager.RESULT_ERROR_NULL_PDU -> "Оператор отклонил SMS."
        else -> "Телефон не смог отправить SMS."
    }

    private fun isRetryable(resultCode: Int): Boolean = resultCode ==
        android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF ||
        resultCode == android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE
}
