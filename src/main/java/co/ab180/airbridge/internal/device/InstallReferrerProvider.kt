/*
 * Reads install referrers from Google Play, Huawei AppGallery and ONE Store into one Referrer
 * shape. The Google read turns the referrer client's connection callbacks into a suspend call. The
 * other two call their clients on Dispatchers.IO.
 */
package co.ab180.airbridge.internal.device

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.huawei.appgallery.referrer.AppGalleryReferrerClient
import com.onestore.referrer.OneStoreReferrerClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** Reads the install referrer of each store; null when the store gives none. */
class InstallReferrerProvider(private val context: Context) {

    class Referrer(private val referrer: String, private val click: Long, private val begin: Long) {
        fun installReferrer() = referrer
        fun referrerClickTimestamp() = click
        fun installBeginTimestamp() = begin
    }

    /**
     * Suspends until the client's listener resumes the continuation with a Referrer or null.
     */
    suspend fun fetchGoogleReferrer(): Referrer? = suspendCancellableCoroutine { continuation ->
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // A non-OK response code gives null without reading. A failed read is caught and
                // also gives null.
                val details = if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) null
                    else runCatching { client.installReferrer }.getOrNull()
                // The connection is ended on both paths before resuming, because the details have
                // already been read.
                client.endConnection()
                continuation.resume(details?.run {
                    Referrer(installReferrer, referrerClickTimestampSeconds, installBeginTimestampSeconds)
                })
            }

            override fun onInstallReferrerServiceDisconnected() {
                // The guard stops a disconnect that arrives after the setup result has resumed
                // from resuming a second time, which would throw.
                if (continuation.isActive) continuation.resume(null)
            }
        })
    }

    /**
     * A null referrer from AppGallery gives null. Exceptions from the client are not caught here.
     */
    suspend fun fetchHuaweiReferrer() = withContext(Dispatchers.IO) {
        AppGalleryReferrerClient.getReferrer()?.run { Referrer(installReferrer, clickTimestamp, installBeginTimestamp) }
    }

    suspend fun fetchOneStoreReferrer() = withContext(Dispatchers.IO) {
        OneStoreReferrerClient.getReferrer()?.run { Referrer(installReferrer, clickTimestamp, installBeginTimestamp) }
    }
}
