// Stand-in for the device's package manager extension: the last system update comes from global settings.
package android.content.pm;

import android.content.Context;

import com.oplus.ota.OplusSystemUpdateInfo;

public final class OplusPackageManager {
    private final Context context;

    private OplusPackageManager(Context context) {
        this.context = context;
    }

    public static OplusPackageManager getOplusPackageManager(Context context) {
        return new OplusPackageManager(context);
    }

    public OplusSystemUpdateInfo getSystemUpdateInfo() {
        return new OplusSystemUpdateInfo(context.getContentResolver());
    }
}
