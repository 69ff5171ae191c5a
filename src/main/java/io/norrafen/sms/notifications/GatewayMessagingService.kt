package io.norrafen.sms.notifications

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.norrafen.sms.core.Gateway
import io.norrafen.sms.service.GatewayService

/**
 * Принимает FCM-сигнал о новом задании и просит GatewayService выполнить
 * проверку через requestCheck.
 */
class GatewayMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Other FCM message types are ignored.
        if (message.data["type"] != TYPE_NEW_JOB) return
        // Gateway.store is only read after initialize. FCM can start this service when no other
        // app component has run.
        Gateway.initialize(applicationContext)
        if (Gateway.store.session() == null) return // не привязаны — нечего опрашивать
        GatewayService.requestCheck(applicationContext)
    }

    override fun onNewToken(token: String) {
        // Кэшируем токен, его можно получить через cachedToken.
        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply() writes asynchronously. The token is only cached here and nothing is sent.
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    companion object {
        const val TYPE_NEW_JOB = "sms_gateway_job"
        const val PREFS = "gateway_fcm"
        const val KEY_TOKEN = "token"

        /** Последний сохранённый FCM-токен. */
        fun cachedToken(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)
    }
}
