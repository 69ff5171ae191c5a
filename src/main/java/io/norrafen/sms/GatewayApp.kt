/*
 * Initializes the shared gateway and creates notification channels once, when the application
 * process starts.
 */
package io.norrafen.sms

import android.app.Application
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.notifications.Notifications

class GatewayApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Gateway.initialize(this)
        Notifications.createChannels(this)
    }
}
