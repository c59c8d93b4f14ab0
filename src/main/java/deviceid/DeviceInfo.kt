package deviceid

import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.deviceId.DeviceInfo as DeviceInfoProvider
import com.zalsabex.sdk.deviceId.DrmDeviceId
import com.google.gson.annotations.SerializedName

/**
 * Container for device information and identifiers.
 *
 * The collected information is serialized to JSON and sent to the device ID
 * generation and refresh services.
 *
 * @property randomUUID Random UUID of this device
 * @property fingerprint Build fingerprint
 * @property androidReleaseVersion Android release version string
 * @property androidSdkVersion Android SDK level as string
 * @property model Device model name
 * @property brand Device manufacturer/brand
 * @property productName Product name of the device build
 * @property buildDate Build time as string
 * @property buildId Build ID
 * @property buildDisplay Build display version
 * @property cpuABIs Supported CPU ABIs
 * @property socManufacturer SOC (System on Chip) manufacturer
 * @property socModel SOC model identifier
 * @property hardware Hardware identifier string
 * @property androidId Android ID
 * @property gcboosterUUID GC Booster UUID
 * @property mqsUUID MQS UUID
 * @property adAAID Advertising ID
 * @property imei IMEI number
 * @property drmID DRM unique identifier
 * @property drmVendor DRM vendor
 */
internal class DeviceInfo(
    @SerializedName("random_uuid")
    private val randomUUID: String = DeviceInfoProvider.getOrCreateUuid(),

    @SerializedName("fingerprint")
    private val fingerprint: String = DeviceInfoProvider.getFingerprint(),

    @SerializedName("android_version_release")
    private val androidReleaseVersion: String = DeviceInfoProvider.getOsVersion(),

    @SerializedName("android_version_sdk")
    private val androidSdkVersion: String = DeviceInfoProvider.getSdkInt().toString(),

    @SerializedName("model")
    private val model: String = DeviceInfoProvider.getModel(),

    @SerializedName("brand")
    private val brand: String = DeviceInfoProvider.getManufacturer(),

    @SerializedName("product_name")
    private val productName: String = DeviceInfoProvider.getProduct(),

    @SerializedName("build_date")
    private val buildDate: String = DeviceInfoProvider.getBuildTime().toString(),

    @SerializedName("build_id")
    private val buildId: String = DeviceInfoProvider.getBuildId(),

    @SerializedName("build_display")
    private val buildDisplay: String = DeviceInfoProvider.getBuildDisplay(),

    @SerializedName("cpu_abis")
    private val cpuABIs: String = DeviceInfoProvider.getSupportedAbis(),

    @SerializedName("soc_manufacturer")
    private val socManufacturer: String = DeviceInfoProvider.getSocManufacturer(),

    @SerializedName("soc_model")
    private val socModel: String = DeviceInfoProvider.getSocModel(),

    @SerializedName("hardware")
    private val hardware: String = DeviceInfoProvider.getHardware()
) {
    // The JSON key comes from the annotation, not the property name, so renaming the property
    // leaves the payload unchanged while editing the key changes it.
    @SerializedName("android_id")
    private val androidId: String

    @SerializedName("gcbooster_uuid")
    private val gcboosterUUID: String

    @SerializedName("key_mqs_uuid")
    private val mqsUUID: String


    @SerializedName("ad_aaid")
    private val adAAID: String

    @SerializedName("imei")
    private val imei: String


    @SerializedName("drm_id")
    private val drmID: String

    @SerializedName("drm_vendor")
    private val drmVendor: String


    // These values need the application context or a closeable resource, so they are read here
    // rather than as constructor defaults. Like the defaults, they are read again each time a
    // DeviceInfo is built.
    init {
        // Every read below uses this context, so it must be available before any DeviceInfo is
        // built.
        val context = SdkFacade.getAppContext()
        androidId = DeviceInfoProvider.getAndroidId(context)
        gcboosterUUID = DeviceInfoProvider.getGcboosterUuid(context)
        mqsUUID = DeviceInfoProvider.getMqsUuid(context)
        adAAID = DeviceInfoProvider.getAdvertisingId(context)
        imei = DeviceInfoProvider.getImei(context)

        // use closes the DRM handle even if a getter throws. The exception still propagates, so
        // the object is never built with partial DRM fields.
        DrmDeviceId().use { drmDeviceId ->
            drmID = drmDeviceId.getUniqueId()
            // Read from the same handle as drmID, so both values come from one DRM session.
            drmVendor = drmDeviceId.getVendor()
        }
    }
}
