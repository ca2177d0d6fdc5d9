/*
 * Tests and a demo run drive the device-info object under Robolectric through both its callback
 * form and its suspend form. Helpers make a Play Store referrer service look installed, turn a
 * callback call into a return value by idling the main Looper, and build the object from real
 * providers over one application context. Tests preset the static client fields and a local HTTP
 * attribution server. They then compare results with the preference files and expected values.
 */
package co.ab180.airbridge

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.*
import android.os.IBinder
import android.os.Looper
import co.ab180.airbridge.internal.AttributionProvider
import co.ab180.airbridge.internal.device.DeviceIdProvider
import co.ab180.airbridge.internal.device.InstallReferrerProvider
import co.ab180.airbridge.internal.storage.preference.PreferenceStore
import co.ab180.airbridge.server.AttributionServer
import com.android.vending.InstallReferrerService
import com.huawei.appgallery.referrer.AppGalleryReferrerClient
import com.onestore.referrer.OneStoreReferrerClient
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KFunction1
import com.google.android.gms.ads.identifier.AdvertisingIdClient as GoogleAdIdClient
import com.huawei.hms.ads.identifier.AdvertisingIdClient as HuaweiAdIdClient

/**
 * Makes the Play Store look installed. It registers the package, lets the referrer bind intent
 * resolve to its service, and makes binding to that component return referrerService.
 */
fun installPlayStore(application: Application, referrerService: IBinder) {
    val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    val packages = shadowOf(application.packageManager)
    packages.installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
    packages.addResolveInfoForIntent(
        Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = store.packageName; name = store.className } },
    )
    shadowOf(application).setComponentNameAndServiceForBindService(store, referrerService)
}

/** Calls a callback form and idles the main Looper until it completes. */
fun <T> await(call: (AirbridgeCallback<T>) -> Unit): T {
    // Collects every onSuccess value so that single() below can reject zero or several results.
    val results = mutableListOf<T>()
    var completed = false
    call(object : AirbridgeCallback<T> {
        override fun onSuccess(result: T) { results += result }
        override fun onComplete() { completed = true }
    })
    // Idling runs the main Looper's queued work. The loop stops at onComplete or after ten
    // seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!completed && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
    // Fails with IllegalStateException when onComplete never came.
    check(completed)
    // A single null result comes back as null, which the referrer tests need. No result at all
    // throws.
    return results.single()
}

/**
 * Builds the object from the real stores and providers. Builds over one context share the same
 * preference files.
 */
fun airbridgeDeviceInfo(context: Context, attributionUrl: String) = AirbridgeDeviceInfo(
    PreferenceStore(context),
    DeviceIdProvider(context),
    InstallReferrerProvider(context),
    AttributionProvider(attributionUrl),
)

@RunWith(RobolectricTestRunner::class)
class AirbridgeDeviceInfoTest {

    private val app = RuntimeEnvironment.getApplication()
    // An empty URL cannot be parsed, so attribution fetches through this instance return null. The
    // attribution tests build their own instance.
    private val info = airbridgeDeviceInfo(app, "")

    @Test
    fun aliases() {
        val aliases = app.getSharedPreferences("airbridge_alias", Context.MODE_PRIVATE)
        // Setting email twice leaves only the newer value.
        info.setAlias("email", "old")
        info.setAlias("email", "new")
        info.setAlias("phone", "010")
        // apply() updates the in-memory map at once, so the map returned by all already shows each
        // change.
        assertEquals(mapOf("email" to "new", "phone" to "010"), aliases.all)
        info.removeAlias("phone")
        assertEquals(mapOf("email" to "new"), aliases.all)
        info.clearAlias()
        assertEquals(0, aliases.all.size)
    }

    @Test
    fun advertisingIds() {
        // Google reports limited tracking and Huawei does not, so results from the wrong source
        // would fail the test.
        GoogleAdIdClient.deviceInfo = GoogleAdIdClient.Info("google", true)
        HuaweiAdIdClient.deviceInfo = HuaweiAdIdClient.Info("huawei", false)
        assertEquals(AdvertisingIdInfo("google", true), await(info::getGoogleAdvertisingIdInfo))
        assertEquals(AdvertisingIdInfo("huawei", false), runBlocking { info.getHuaweiAdvertisingIdInfo() })
        // With no Google info the client throws and the provider gives null. The object is then
        // expected to report an empty ID with tracking not limited.
        GoogleAdIdClient.deviceInfo = null
        assertEquals(AdvertisingIdInfo("", false), runBlocking { info.getGoogleAdvertisingIdInfo() })
    }

    @Test
    fun googleReferrer() {
        // No Play Store is installed yet, so no details are expected.
        assertNull(await(info::getGoogleInstallReferrerDetails))
        installPlayStore(app, InstallReferrerService("google", 1, 2))
        // The click and begin timestamps pass through unchanged.
        assertEquals(ReferrerDetails("google", 1, 2), await(info::getGoogleInstallReferrerDetails))
    }

    @Test
    fun huaweiAndOneStoreReferrers() {
        AppGalleryReferrerClient.deviceReferrer = AppGalleryReferrerClient.Referrer("appgallery", 1, 2)
        OneStoreReferrerClient.deviceReferrer = OneStoreReferrerClient.Referrer("onestore", 3, 4)
        assertEquals(ReferrerDetails("appgallery", 1, 2), runBlocking { info.getHuaweiInstallReferrerDetails() })
        assertEquals(ReferrerDetails("onestore", 3, 4), await(info::getOneStoreInstallReferrerDetails))
        // A missing AppGallery referrer is expected to come back as null, not as an exception.
        AppGalleryReferrerClient.deviceReferrer = null
        assertNull(runBlocking { info.getHuaweiInstallReferrerDetails() })
    }

    @Test
    fun uuidIsKept() {
        val uuid = await(info::getUUID)
        // fromString throws on a malformed ID, and a fresh object on the same application must
        // return the same stored UUID.
        assertEquals(UUID.fromString(uuid).toString(), runBlocking { airbridgeDeviceInfo(app, "").getUUID() })
    }

    @Test
    fun attribution() {
        AttributionServer(mapOf("channel" to "google", "campaign" to "winter")).use {
            val info = airbridgeDeviceInfo(app, it.url)
            assertEquals(mapOf("channel" to "google", "campaign" to "winter"), await(info::getAttributionResult))
            // The server now answers 404, so readText throws and the fetch gives null.
            it.attribution = null
            assertNull(runBlocking { info.getAttributionResult() })
        }
        // The port is read after the server stops, so nothing answers and the connection fails.
        val nothingListens = AttributionServer().apply { close() }.url
        assertNull(runBlocking { airbridgeDeviceInfo(app, nothingListens).getAttributionResult() })
    }
}

/** Runs every job as an app calls it: `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Prints the method's name with the value that await gets from it.
     */
    private fun <T> show(job: KFunction1<AirbridgeCallback<T>, Unit>) = println("${job.name}: ${await(job)}")

    @Test
    fun runEveryJob() {
        val app = RuntimeEnvironment.getApplication()
        GoogleAdIdClient.deviceInfo = GoogleAdIdClient.Info("38400000-8cf0-11bd", false)
        HuaweiAdIdClient.deviceInfo = HuaweiAdIdClient.Info("c7b1e0a4-1d5f-4f3c", true)
        // Presets every source so each job below has something to report.
        installPlayStore(app, InstallReferrerService("utm_source=google", 1766534400, 1766534460))
        AppGalleryReferrerClient.deviceReferrer = AppGalleryReferrerClient.Referrer("appgallery", 1766538000, 1766538030)
        OneStoreReferrerClient.deviceReferrer = OneStoreReferrerClient.Referrer("onestore", 1766541600, 1766541690)
        AttributionServer(mapOf("channel" to "google", "campaign" to "winter")).use { server ->
            val info = airbridgeDeviceInfo(app, server.url)
            val aliases = app.getSharedPreferences("airbridge_alias", Context.MODE_PRIVATE)
            info.setAlias("email", "user@example.com")
            info.setAlias("phone", "+82-10-1234-5678")
            println("setAlias email, phone: ${aliases.all}")
            info.removeAlias("phone")
            println("removeAlias phone: ${aliases.all}")
            // Removing a key that was never set leaves the file unchanged.
            info.removeAlias("nickname")
            println("removeAlias nickname, never set: ${aliases.all}")
            info.clearAlias()
            println("clearAlias: ${aliases.all}")
            show(info::getGoogleAdvertisingIdInfo)
            show(info::getHuaweiAdvertisingIdInfo)
            show(info::getGoogleInstallReferrerDetails)
            show(info::getHuaweiInstallReferrerDetails)
            show(info::getOneStoreInstallReferrerDetails)
            show(info::getUUID)
            show(info::getAttributionResult)
        }
    }
}
