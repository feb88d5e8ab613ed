package actionmode;

import android.content.Context;
import android.view.MenuInflater;

/**
 * The menu inflater of an action mode, on the action bar's context.
 */
final class DeviceInfo extends MenuInflater {
    DeviceInfo(Context context) {
        super(context);
    }
}
