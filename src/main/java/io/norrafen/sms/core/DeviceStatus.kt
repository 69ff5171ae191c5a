/*
 * Reads phone state on demand from Android system services and turns it into plain values and JSON
 * for reporting, with nothing cached between calls. Every permission check goes through granted,
 * which the SMS, notification and permission-map helpers reuse. heartbeatPayload combines battery,
 * charging, network, app version, the permission map and the caller's queue sizes into one
 * JSONObject, adding signal level only when it can be read. SIM discovery lists active
 * subscriptions, turns SecurityException into empty values instead of failing, and fills in
 * missing numbers from the default line.
 */
package io.norrafen.sms.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import io.norrafen.sms.BuildConfig
import org.json.JSONObject

/**
 * Read-only views over the phone's state: permissions, SIMs, battery, network.
 */
object DeviceStatus {

    /**
     * Used by every permission check in this object, so a permission counts as present only when
     * it is currently PERMISSION_GRANTED for this app.
     */
    fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Both receive and send are required; READ_SMS is reported in permissions but not needed here.
     */
    fun hasSmsPermissions(context: Context): Boolean =
        granted(context, Manifest.permission.RECEIVE_SMS) &&
            granted(context, Manifest.permission.SEND_SMS)

    /** Notifications are a runtime permission only on Android 13+. */
    fun notificationsGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * A missing PowerManager counts as not exempt, so the permission map reports false.
     */
    fun ignoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) ?: false

    /**
     * slot is the raw simSlotIndex and may be negative; number holds normalized digits or is
     * empty.
     */
    data class SimInfo(
        val subId: Int,
        val slot: Int,
        val carrier: String,
        val number: String,
    ) {
        /** Short human label: carrier (or "SIM"), 1-based slot and number when known. */
        val label: String
            get() = buildString {
                // ifBlank also replaces a carrier name made only of whitespace.
                append(carrier.ifBlank { "SIM" })
                // The slot is shown 1-based, so slot 0 appears as 1; a negative slot is left out.
                if (slot >= 0) append(" · слот ").append(slot + 1)
                if (number.isNotBlank()) append(" · ").append(number)
            }
    }

    /** Active SIM subscriptions. Empty when READ_PHONE_STATE is not granted. */
    fun simInfos(context: Context): List<SimInfo> {
        // A missing service, a SecurityException from the list, or a null list all give an empty
        // result rather than an error.
        val manager = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        val subs = try {
            manager.activeSubscriptionInfoList
        } catch (e: SecurityException) {
            return emptyList()
        } ?: return emptyList()
        // mapNotNull drops subscriptions whose id is negative.
        return subs.mapNotNull { sub ->
            if (sub.subscriptionId < 0) return@mapNotNull null
            // Carrier and number are read in separate try blocks, so a denied read of one field
            // does not lose the other.
            val carrier = try {
                sub.carrierName?.toString().orEmpty()
            } catch (e: SecurityException) {
                ""
            }
            val number = try {
                normalizeNumber(sub.number)
            } catch (e: SecurityException) {
                ""
            }
            // When the subscription's own number is unknown, the default line number is used, so
            // on a multi-SIM phone every SIM without a number gets that same value.
            SimInfo(
                subId = sub.subscriptionId,
                slot = sub.simSlotIndex,
                carrier = carrier,
                number = number.ifBlank { lineNumber(context) },
            )
        }
    }

    /** Phone number from the default subscription (may be empty). */
    fun lineNumber(context: Context): String {
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return ""
        return try {
            // A denied read of the deprecated line1Number getter returns an empty string.
            @Suppress("DEPRECATION")
            normalizeNumber(tm.line1Number)
        } catch (e: SecurityException) {
            ""
        }
    }

    /** Keeps only the digits; anything outside 7..15 digits counts as unknown. */
    fun normalizeNumber(value: String?): String {
        // Null becomes empty and every non-digit is removed, so "+1 555-0100" becomes "15550100"
        // (8 digits, kept), while "12345" has 5 digits and returns "".
        val digits = value.orEmpty().filter { it.isDigit() }
        return if (digits.length in 7..15) digits else ""
    }

    /** State snapshot for the heartbeat payload. */
    fun heartbeatPayload(context: Context, inboundQueue: Int, outboundQueue: Int): JSONObject =
        JSONObject()
            .put("battery_level", batteryLevel(context))
            .put("charging", isCharging(context))
            .put("network", networkKind(context))
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("permissions", permissions(context))
            .put("queue_inbound", inboundQueue)
            .put("queue_outbound", outboundQueue)
            .apply { signalLevel(context)?.let { put("signal_level", it) } }

    /** Structured permission map. */
    fun permissions(context: Context): JSONObject =
        JSONObject()
            .put("receive_sms", granted(context, Manifest.permission.RECEIVE_SMS))
            .put("send_sms", granted(context, Manifest.permission.SEND_SMS))
            .put("read_sms", granted(context, Manifest.permission.READ_SMS))
            .put("phone_state", granted(context, Manifest.permission.READ_PHONE_STATE))
            .put("notifications", notificationsGranted(context))
            .put("battery_optimization", ignoringBatteryOptimizations(context))

    fun batteryLevel(context: Context): Int {
        val bm = context.getSystemService(BatteryManager::class.java) ?: return 0
        // A missing service reports 0; the clamp holds the value in 0..100, so a negative result
        // from an unsupported property becomes 0.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).coerceIn(0, 100)
    }

    fun isCharging(context: Context): Boolean {
        // A missing BatteryManager reports not charging.
        val bm = context.getSystemService(BatteryManager::class.java) ?: return false
        return bm.isCharging
    }

    fun networkKind(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "none"
        // No active network, or no capabilities for it, reports "none".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
            // "wifi".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /** 0..4, or null below Android 9 or when telephony is absent/denied. */
    fun signalLevel(context: Context): Int? {
        // signalStrength exists only from API 28, so older versions return null and the payload
        // omits signal_level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
        return try {
            // A null signalStrength gives null here as well.
            tm.signalStrength?.level
        } catch (e: SecurityException) {
            null
        } catch (e: UnsupportedOperationException) {
            null
        }
    }
}
