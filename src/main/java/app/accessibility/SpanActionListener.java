package app.accessibility;

import android.os.Bundle;

/**
 * Performs an accessibility action for a clicked span.
 */
public interface SpanActionListener {
    boolean performAction(int action, Bundle arguments);
}
