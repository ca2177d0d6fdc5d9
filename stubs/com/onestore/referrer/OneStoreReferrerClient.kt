// Stand-in for ONE Store's install-referrer client, which is not served.
package com.onestore.referrer

object OneStoreReferrerClient {

    var deviceReferrer: Referrer? = null

    fun getReferrer() = deviceReferrer

    class Referrer(val installReferrer: String, val clickTimestamp: Long, val installBeginTimestamp: Long)
}
