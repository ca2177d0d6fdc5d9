// Stand-in for Google Play services' advertising-ID client, which needs Google's signed Play services.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

object AdvertisingIdClient {

    var deviceInfo: Info? = null

    fun getAdvertisingIdInfo(context: Context) = deviceInfo ?: throw IOException("no Google Play services")

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
