/*
 * Small checks on view helpers: accessibility property wrappers reading a View's state,
 * ScrollFlags keeping one flag set per type, a locale-aware uppercase transformation,
 * AccessibleClickableSpan passing its span ID, and DataAdapter refusing an observer it never
 * registered.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;

import adapter.DataAdapter;
import app.accessibility.AccessibleClickableSpan;

import com.valberen.romupdate.AppHost;

import org.junit.Test;

import texttransform.UppercaseTransformation;

public class ViewPartsTest extends AppHost {
    @Test
    public void propertiesReadTheViewsAccessibilityState() {
        View view = new View(app);
        view.setAccessibilityHeading(true);
        view.setAccessibilityPaneTitle("pane");
        view.setScreenReaderFocusable(true);
        assertEquals(true, new AccessibilityHeadingProperty().getValue(view));
        assertEquals("pane", new AccessibilityPaneTitleProperty(CharSequence.class).getValue(view).toString());
        assertEquals(true, new ScreenReaderFocusableProperty().getValue(view));
    }

    @Test
    public void scrollFlagsKeepTouchAndNonTouchApart() {
        ScrollFlags flags = new ScrollFlags();
        // Type 0 holds 1 and type 1 holds 4, so the combined flags are 1 | 4 = 5. Resetting type 1
        // leaves 1, and resetting type 0 leaves 0.
        flags.setFlags(1, 0);
        flags.setFlags(4, 1);
        assertEquals(5, flags.getFlags());
        flags.resetFlags(1);
        assertEquals(1, flags.getFlags());
        flags.resetFlags(0);
        assertEquals(0, flags.getFlags());
    }

    @Test
    public void uppercaseTransformationFollowsTheLocale() {
        UppercaseTransformation transformation = new UppercaseTransformation(app);
        // "ß" uppercases to "SS", so the result is longer than the source. A null source gives
        // null.
        assertEquals("STRASSE", transformation.getTransformation("straße", null).toString());
        assertNull(transformation.getTransformation(null, null));
    }

    @Test
    public void clickableSpanPerformsItsActionWithItsId() {
        // One-element arrays let the lambda hand back the action ID and arguments it receives.
        Bundle[] received = new Bundle[1];
        int[] action = new int[1];
        new AccessibleClickableSpan(7, (id, arguments) -> {
            action[0] = id;
            received[0] = arguments;
            return true;
        }, 16).onClick(new View(app));
        // onClick calls the action with ID 16 and a Bundle that holds the span ID 7 under
        // ACCESSIBILITY_CLICKABLE_SPAN_ID.
        assertEquals(16, action[0]);
        assertEquals(7, received[0].getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }

    @Test
    public void adapterRefusesAnObserverItNeverHad() {
        try {
            // Unregistering an observer that was never registered throws IllegalStateException.
            new DataAdapter().unregister(new DataSetObserver() { });
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
