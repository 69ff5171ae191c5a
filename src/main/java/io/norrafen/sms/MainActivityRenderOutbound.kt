package io.norrafen.sms

/**
 * Suspending, so callers need a coroutine; returns the DAO count unchanged.
 */
suspend fun MainActivity.countOutboundPending(): Int = dao.countOutboundPending()
