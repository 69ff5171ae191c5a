/*
 * Carries the HTTP status, 0 when no reply arrived, plus the raw response body.
 */
package io.norrafen.sms.api

import java.io.IOException

class GatewayApiException(
    val status: Int,
    message: String,
    val body: String = "",
) : IOException(message)
