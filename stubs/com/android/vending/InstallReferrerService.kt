// Stand-in for the Play Store's install-referrer service: answers the referrer it was given.
package com.android.vending

import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService

class InstallReferrerService(private val referrer: String, private val click: Long, private val begin: Long) :
    IGetInstallReferrerService.Stub() {

    override fun c(request: Bundle) = Bundle().apply {
        putString("install_referrer", referrer)
        putLong("referrer_click_timestamp_seconds", click)
        putLong("install_begin_timestamp_seconds", begin)
    }
}
