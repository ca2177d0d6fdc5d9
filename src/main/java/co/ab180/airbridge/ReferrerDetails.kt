package co.ab180.airbridge

/** An install referrer, with its times in seconds. */
data class ReferrerDetails(
    val installReferrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
)
