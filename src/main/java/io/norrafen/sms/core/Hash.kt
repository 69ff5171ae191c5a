/*
 * Computes lowercase SHA-256 hex digests; inboundFingerprint hashes the inbound message fields
 * joined by "|" into a repeatable key.
 */
package io.norrafen.sms.core

import java.security.MessageDigest
import kotlin.text.Charsets

object Hash {
    /** Lowercase hex SHA-256 of the UTF-8 bytes. */
    fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return buildString(digest.size * 2) {
            // Masking with 0xFF turns negative bytes into two digits, so byte -1 gives "ff" rather
            // than "ffffffff".
            for (b in digest) append("%02x".format(b.toInt() and 0xFF))
        }
    }

    /**
     * sha256(deviceId + "|" + subId + "|" + sender + "|" + receivedAt + "|" + body).
     */
    fun inboundFingerprint(
        deviceId: String,
        subId: Int,
        sender: String,
        receivedAt: Long,
        body: String,
    ): String = sha256Hex("$deviceId|$subId|$sender|$receivedAt|$body")
}
