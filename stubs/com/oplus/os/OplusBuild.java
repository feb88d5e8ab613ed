// Stand-in for the device's OS build info: the OS release comes from the property ro.build.version.os_release.
package com.oplus.os;

public final class OplusBuild {
    public static final class VERSION {
        public static String RELEASE = android.os.SystemProperties.get("ro.build.version.os_release", null);
    }
}
