// Stand-in for Huawei AppGallery's install-referrer client, which is not served.
package com.huawei.appgallery.referrer

object AppGalleryReferrerClient {

    var deviceReferrer: Referrer? = null

    fun getReferrer() = deviceReferrer

    class Referrer(val installReferrer: String, val clickTimestamp: Long, val installBeginTimestamp: Long)
}
