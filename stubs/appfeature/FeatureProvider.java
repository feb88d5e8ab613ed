// Stand-in for the system's feature provider: each feature is the global setting of the same name.
package appfeature;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.List;

public final class FeatureProvider {
    public static String getString(ContentResolver resolver, String key, String def) {
        String value = Settings.Global.getString(resolver, key);
        return value == null ? def : value;
    }

    public static boolean getBoolean(ContentResolver resolver, String key, boolean def) {
        String value = Settings.Global.getString(resolver, key);
        return value == null ? def : "true".equals(value) || "1".equals(value);
    }

    public static void prefetch(ContentResolver resolver, List<String> keys) {
        for (String key : keys) {
            Settings.Global.getString(resolver, key);
        }
    }
}
