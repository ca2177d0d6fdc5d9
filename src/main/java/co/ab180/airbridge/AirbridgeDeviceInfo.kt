/*
 * Exposes device identifiers, install referrer details, user aliases and attribution results to
 * app code by handing each request to one of four injected providers. Alias calls go straight to
 * PreferenceStore. Every read comes as a pair: a suspend function that calls a provider and maps
 * its result into a public type, and a callback overload that runs that suspend function in
 * GlobalScope on the main dispatcher and reports the result. The class keeps no state beyond the
 * four providers, so its methods can be called in any order.
 */
package co.ab180.airbridge

import co.ab180.airbridge.internal.AttributionProvider
import co.ab180.airbridge.internal.device.DeviceIdProvider
import co.ab180.airbridge.internal.device.InstallReferrerProvider
import co.ab180.airbridge.internal.storage.preference.PreferenceStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The caller supplies all four dependencies, and they are kept only as private references.
 */
class AirbridgeDeviceInfo(
    private val preferences: PreferenceStore,
    private val uuidProvider: DeviceIdProvider,
    private val referrerInfo: InstallReferrerProvider,
    private val attribution: AttributionProvider,
) {

    /**
     * Sets a string defined by user that can represent this device or user at application's context.
     *
     * @param key may be email address, phone number or any string that can represent user of device.
     * @param value arbitrary string (Ex: Google Play Store)
     * @see [clearAlias]
     */
    fun setAlias(key: String, value: String) {
        // How a repeated key is treated is decided by PreferenceStore, not here.
        preferences.setAlias(key, value)
    }

    /**
     * Removes set user alias by given [key].
     *
     * @see [setAlias]
     */
    fun removeAlias(key: String) {
        preferences.removeAlias(key)
    }

    /**
     * Clears user alias that is previously set by [setAlias].
     *
     * @see [setAlias]
     */
    fun clearAlias() {
        preferences.clearAliases()
    }

    /**
     * Returns "advertising identifier" from Google Play Services library.
     *
     * @see [AdvertisingIdInfo]
     * @see [AdvertisingIdInfo.advertisingIdentifier]
     */
    suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdInfo {
        // A null result from the provider means no ad ID information was obtained, and it is not
        // treated as an error here.
        val adInfo = uuidProvider.fetchGoogleAdvertisingId()
        // The null-safe calls turn a missing result into an empty identifier with
        // isLimitAdTrackingEnabled set to false, so callers always get a non-null
        // AdvertisingIdInfo. A null advertisingId() also becomes an empty string.
        return AdvertisingIdInfo(
            advertisingIdentifier = adInfo?.advertisingId().orEmpty(),
            isLimitAdTrackingEnabled = adInfo?.isLimitAdTrackingEnabled() ?: false,
        )
    }

    /**
     * Returns asynchronously "advertising identifier" from Google Play Services library.
     * This method is not main thread blocking.
     *
     * @see [AdvertisingIdInfo]
     * @see [AdvertisingIdInfo.advertisingIdentifier]
     */
    fun getGoogleAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo>) {
        // Because the coroutine runs on the main dispatcher, the callback is invoked on the main
        // thread. Whether the provider's work leaves the main thread depends on that provider's
        // own suspend implementation.
        GlobalScope.launch(Dispatchers.Main) {
            // If the suspend overload throws, neither onSuccess nor onComplete is called. The
            // coroutine is not tied to any lifecycle, so it is not cancelled when the caller goes
            // away.
            callback.onSuccess(getGoogleAdvertisingIdInfo())
            // Runs only after onSuccess returns normally, so onComplete always comes second.
            callback.onComplete()
        }
    }

    /**
     * Returns ReferrerDetails from Google Play Referrer API
     */
    suspend fun getGoogleInstallReferrerDetails(): ReferrerDetails? {
        // Returns null at once when the provider reports no referrer. Otherwise the referrer
        // string, click timestamp and install-begin timestamp are passed to ReferrerDetails in
        // that order.
        val referrer = referrerInfo.fetchGoogleReferrer() ?: return null
        return ReferrerDetails(referrer.installReferrer(), referrer.referrerClickTimestamp(), referrer.installBeginTimestamp())
    }

    /**
     * Returns asynchronously ReferrerDetails from Google Play Referrer API
     * This method is not main thread blocking.
     */
    fun getGoogleInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getGoogleInstallReferrerDetails())
            callback.onComplete()
        }
    }

    /**
     * Returns "advertising identifier" from Huawei AppGallery Connect library.
     *
     * @see [AdvertisingIdInfo]
     * @see [AdvertisingIdInfo.advertisingIdentifier]
     */
    suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdInfo {
        // Uses the same fallback as the Google variant: a null Huawei result gives an empty
        // identifier and false.
        val adInfo = uuidProvider.fetchHuaweiAdvertisingId()
        return AdvertisingIdInfo(
            advertisingIdentifier = adInfo?.advertisingId().orEmpty(),
            isLimitAdTrackingEnabled = adInfo?.isLimitAdTrackingEnabled() ?: false,
        )
    }

    /**
     * Returns asynchronously "advertising identifier" from Huawei AppGallery Connect library.
     * This method is not main thread blocking.
     *
     * @see [AdvertisingIdInfo]
     * @see [AdvertisingIdInfo.advertisingIdentifier]
     */
    fun getHuaweiAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo>) {
        // Follows the same main-dispatcher launch and onSuccess-then-onComplete order as the
        // Google callback overload.
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getHuaweiAdvertisingIdInfo())
            callback.onComplete()
        }
    }

    /**
     * Returns ReferrerDetails from Huawei AppGallery Referrer API.
     */
    suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails? {
        // Null from the Huawei referrer provider is returned directly as null.
        val referrer = referrerInfo.fetchHuaweiReferrer() ?: return null
        return ReferrerDetails(referrer.installReferrer(), referrer.referrerClickTimestamp(), referrer.installBeginTimestamp())
    }

    /**
     * Returns asynchronously ReferrerDetails from Huawei AppGallery Referrer API.
     * This method is not main thread blocking.
     */
    fun getHuaweiInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getHuaweiInstallReferrerDetails())
            callback.onComplete()
        }
    }

    /**
     * Returns ReferrerDetails from ONE Store Referrer API.
     */
    suspend fun getOneStoreInstallReferrerDetails(): ReferrerDetails? {
        // Null from the ONE Store provider is returned as null, and any other result is mapped
        // field by field as in the Google variant.
        val referrer = referrerInfo.fetchOneStoreReferrer() ?: return null
        return ReferrerDetails(referrer.installReferrer(), referrer.referrerClickTimestamp(), referrer.installBeginTimestamp())
    }

    /**
     * Returns asynchronously ReferrerDetails from ONE Store Referrer API.
     * This method is not main thread blocking.
     */
    fun getOneStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getOneStoreInstallReferrerDetails())
            callback.onComplete()
        }
    }

    /**
     * Returns unique identifier string corresponded to current device,
     * generated by Airbridge SDK.
     */
    suspend fun getUUID(): String {
        // The value is passed through from the device ID provider, and this class does not cache
        // it.
        return uuidProvider.getUUID()
    }

    /**
     * Returns asynchronously unique identifier string corresponded to current device,
     * generated by Airbridge SDK.
     * This method is not main thread blocking.
     */
    fun getUUID(callback: AirbridgeCallback<String>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getUUID())
            callback.onComplete()
        }
    }

    /**
     * Retrieves attribution result information.
     */
    suspend fun getAttributionResult(): Map<String, String>? {
        // A null result is passed to the caller unchanged, and the map's keys are whatever the
        // attribution provider returns.
        return attribution.fetchAttributionResult()
    }

    /**
     * Retrieves asynchronously attribution result information.
     * This method is not main thread blocking.
     */
    fun getAttributionResult(callback: AirbridgeCallback<Map<String, String>?>) {
        // The callback may receive null, matching the nullable type argument.
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getAttributionResult())
            callback.onComplete()
        }
    }
}
