package logconfig;

import com.valberen.romupdate.utils.PatchUtils;

/**
 * The log flag at process start, read from the device's persist.sys.assert.panic property.
 */
public final class LogConfig {
    public static final boolean enabled = PatchUtils.isAssertPanic();
}
