// Stand-in for Huawei HMS Core's advertising-ID client, which is not served.
package com.huawei.hms.ads.identifier

import android.content.Context
import java.io.IOException

object AdvertisingIdClient {

    var deviceInfo: Info? = null

    fun getAdvertisingIdInfo(context: Context) = deviceInfo ?: throw IOException("no HMS Core")

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
