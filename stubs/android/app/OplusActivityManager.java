// Stand-in for the device's activity manager extension: background restriction requests are accepted and logged.
package android.app;

import android.util.Log;

import java.util.List;

public final class OplusActivityManager {
    public void addBackgroundRestrictedInfo(String packageName, List<String> packages) {
        Log.i("OplusActivityManager", "background restricted info: " + packageName + " " + packages);
    }
}
