/*
 * Runnable that dispatches on a numeric kind to one of two actions on its target; SceneCipher
 * posts kind 0 as its timeout clear.
 */
package crypto;

import android.content.Context;

import com.valberen.romupdate.utils.TimeUtils;

public final class DispatchRunnable implements Runnable {
    /**
     * The target must match the type that kind expects, or run throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 disables a SceneCipher, 1 sets the alarms via TimeUtils; other kinds do nothing.
        switch (this.kind) {
            case 0:
                SceneCipher.disable((SceneCipher) this.target);
                return;
            case 1:
                TimeUtils.initAlarms((Context) this.target);
                return;
            default:
                return;
        }
    }
}
