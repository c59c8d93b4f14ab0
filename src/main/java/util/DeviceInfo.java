/*
 * Static getters over Build and the runtime, read fresh on every call; none caches a value or
 * needs a Context.
 */
package util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/** Facts about the device that the voice login sends for server-side filtering. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getSystemVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getCpuArch() {
        // The first supported ABI is the preferred one; "unknown" covers an empty list.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
    }

    public static String getCpuChip() {
        return Build.HARDWARE;
    }

    public static String getPhoneCompany() {
        return Build.MANUFACTURER;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /** A stable id built from the build's identity, the same on every run of this device. */
    public static String getDeviceId() {
        // Each int hash is widened to a long with its sign kept and fills one half of the UUID, so
        // two devices with the same build values get the same id.
        return new UUID(Build.FINGERPRINT.hashCode(),
                (Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MODEL).hashCode()).toString();
    }

    public static String getSdkPlatform() {
        return "Android";
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Total RAM in whole GB, rounded up; 0 when /proc/meminfo can't be read. */
    public static long getMemoryCapacity() {
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit from a line such as "MemTotal: 3891212 kB", leaving
                    // the count in kilobytes.
                    long kb = Long.parseLong(line.replaceAll("\\D", ""));
                    // Adding 2^20 - 1 and then shifting right by 20 divides by 1048576 kB per GB,
                    // rounding up: 3891212 kB gives 4.
                    return (kb + (1 << 20) - 1) >> 20;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return 0;
    }
}
