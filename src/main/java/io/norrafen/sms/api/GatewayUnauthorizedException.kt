/*
 * Signals a 401 reply as its own IOException type, with no status or body.
 */
package io.norrafen.sms.api

import java.io.IOException

class GatewayUnauthorizedException(message: String) : IOException(message)
