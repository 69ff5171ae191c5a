package io.norrafen.sms.core

import android.content.Context
import android.util.Log
import androidx.room.Room
import io.norrafen.sms.BuildConfig
import io.norrafen.sms.api.GatewayApi
import io.norrafen.sms.data.DeviceStore
import io.norrafen.sms.data.GatewayDao
import io.norrafen.sms.data.GatewayDatabase
import io.norrafen.sms.notifications.Notifications
import io.norrafen.sms.service.GatewayService

/**
 * Process-wide wiring: the device store, the database and the API client,
 * created once by [initialize].
 */
object Gateway {

    lateinit var store: DeviceStore
        private set

    lateinit var dao: GatewayDao
        private set

    lateinit var api: GatewayApi
        private set

    @Volatile
    private var initialized = false

    fun initialize(context: Context) {
        // Double-checked init: the unlocked check skips the lock after the first call. The
        // volatile flag is written last, so a reader that sees true also sees store, dao and api
        // assigned.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // The application context is kept so these process-wide objects never hold an
            // Activity.
            val app = context.applicationContext
            store = DeviceStore(app)
            val db = Room.databaseBuilder(app, GatewayDatabase::class.java, "norrafen-sms.db").build()
            dao = db.dao()
            api = GatewayApi(BuildConfig.API_BASE_URL)
            initialized = true
        }
    }

    /**
     * The backend rejected the device token. Wipe the local session, cancel
     * scheduled work, stop the service and tell the user the device is unpaired.
     */
    suspend fun handleUnauthorized(context: Context) {
        // Needs initialize to have run, because store is lateinit.
        Log.w(TAG, "device token rejected, wiping the local session")
        store.clear()
        GatewayScheduler.cancelAll(context)
        GatewayService.stop(context)
        Notifications.alertUnpaired(context)
    }

    private const val TAG = "Gateway"
}
