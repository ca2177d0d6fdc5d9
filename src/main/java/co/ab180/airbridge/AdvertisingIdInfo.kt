/*
 * Holds one advertising ID and whether ad tracking is limited.
 */
package co.ab180.airbridge

data class AdvertisingIdInfo(val advertisingIdentifier: String, val isLimitAdTrackingEnabled: Boolean)
