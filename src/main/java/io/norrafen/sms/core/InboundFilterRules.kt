package io.norrafen.sms.core

/**
 * Правила отсечения входящих SMS на устройстве:
 *  - phoneOnly: пропускать только «телефонные» номера (10–15 цифр);
 *  - blocked senders: подстрока в нижнем регистре — имя отправителя
 *    или цифры номера;
 *  - block OTP: сообщения с числом из 3+ цифр и маркером кодов
 *    подтверждения, паролей, банков или карт.
 */
object InboundFilterRules {

    private val OTP_MARKERS = listOf(
        "код", "code", "пароль", "password", "подтвержд",
        "verification", "verify", "otp", "one-time", "банк", "bank",
        "карт", "card", "sms-code", "смс-код",
    )

    /** Только цифры из адреса. */
    fun digits(address: String): String = address.filter { it.isDigit() }

    /** true — адрес похож на обычный телефонный номер (10–15 цифр). */
    fun looksLikePhone(address: String): Boolean {
        val digits = digits(address)
        // "+7 (999) 123-45-67" has 11 digits and passes; a short code like "900" fails.
        return digits.length in 10..15
    }

    fun isBlocked(address: String, blockedSenders: List<String>): Boolean {
        val sender = address.trim().lowercase()
        if (sender.isEmpty()) return false
        val senderDigits = digits(sender)
        // Blank rules are dropped, because an empty substring would match every sender.
        return blockedSenders
            .mapNotNull { it.trim().lowercase().takeIf(String::isNotEmpty) }
            .any { blocked ->
                val blockedDigits = digits(blocked)
                // Правила с 9+ цифрами сравниваем по цифрам номера, иначе — подстрокой.
                val byDigits = blockedDigits.isNotEmpty() && blockedDigits.length >= 9
                // A rule "+7 999 123-45-67" reduces to "79991234567" and matches "+79991234567"
                // however either is formatted.
                if (byDigits) senderDigits.contains(blockedDigits)
                else sender.contains(blocked)
            }
    }

    fun looksLikeOtp(body: String): Boolean {
        val text = body.trim().lowercase()
        if (text.isEmpty()) return false
        val hasCode = Regex("\\d{3,}").containsMatchIn(text)
        if (!hasCode) return false
        // Markers match as substrings, so "код" also covers "кода" or "кодом".
        return OTP_MARKERS.any { it in text }
    }

    data class Config(
        val phoneOnly: Boolean = true,
        val blockOtp: Boolean = false,
        val blockedSenders: List<String> = emptyList(),
    )

    /** Итоговое решение: принимать ли сообщение. */
    fun shouldAccept(address: String, body: String, config: Config): Boolean {
        /**
         * With the default config, alphanumeric senders are rejected here before any other rule is
         * checked.
         */
        if (config.phoneOnly && !looksLikePhone(address)) return false
        if (isBlocked(address, config.blockedSenders)) return false
        if (config.blockOtp && looksLikeOtp(body)) return false
        return true
    }
}
