/*
 * Keeps a device UUID in its own preferences file and reads the Google and Huawei advertising IDs
 * off the main thread, turning any client failure into null.
 */
package co.ab180.airbridge.internal.device

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID
import com.google.android.gms.ads.identifier.AdvertisingIdClient as GoogleAdIdClient
import com.huawei.hms.ads.identifier.AdvertisingIdClient as HuaweiAdIdClient

/** The device's UUID, made once and kept, and its advertising IDs, null when the client fails. */
class DeviceIdProvider(private val context: Context) {

    class AdvertisingId(private val id: String?, private val limitAdTracking: Boolean) {
        fun advertisingId() = id
        fun isLimitAdTrackingEnabled() = limitAdTracking
    }

    /**
     * This file is separate from the alias file, so clearing aliases keeps the UUID.
     */
    private val device = context.getSharedPreferences("airbridge_device", Context.MODE_PRIVATE)

    /**
     * The first call makes and stores a random UUID. Later calls, and new providers on the same
     * context, read it back.
     */
    fun getUUID(): String = device.getString("uuid", null)
        ?: UUID.randomUUID().toString().also { device.edit().putString("uuid", it).apply() }

    /**
     * Runs the blocking client on Dispatchers.IO. Any exception it throws yields null instead of
     * failing the caller.
     */
    suspend fun fetchGoogleAdvertisingId() = withContext(Dispatchers.IO) {
        runCatching { GoogleAdIdClient.getAdvertisingIdInfo(context).run { AdvertisingId(id, isLimitAdTrackingEnabled) } }.getOrNull()
    }

    suspend fun fetchHuaweiAdvertisingId() = withContext(Dispatchers.IO) {
        runCatching { HuaweiAdIdClient.getAdvertisingIdInfo(context).run { AdvertisingId(id, isLimitAdTrackingEnabled) } }.getOrNull()
    }
}
