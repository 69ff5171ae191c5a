package io.norrafen.sms

import io.norrafen.sms.data.DeviceSession

/**
 * Hands the session to store as given; nothing is validated here.
 */
fun MainActivity.saveSession(session: DeviceSession) {
    store.save(session)
}
