// Stand-in for the system's feature provider: each feature is the JVM system property of the same
// name, which the run sets before the app starts (a device has its features before any app runs).
package appfeature;

import android.content.ContentResolver;

import java.util.List;

public final class FeatureProvider {
    public static String getString(ContentResolver resolver, String key, String def) {
        return System.getProperty(key, def);
    }

    public static boolean getBoolean(ContentResolver resolver, String key, boolean def) {
        String value = System.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static void prefetch(ContentResolver resolver, List<String> keys) {
        for (String key : keys) {
            System.getProperty(key);
        }
    }
}
