/*
 * Text transformation that shows text in upper case using the locale read from the context's
 * configuration when the object is built. Focus changes are ignored.
 */
package texttransform;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.annotation.RestrictTo;

import java.util.Locale;

/**
 * Helper class to transform {@link CharSequence} to uppercase.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
public final class UppercaseTransformation implements TransformationMethod {
    private Locale locale;

    public UppercaseTransformation(Context context) {
        // The locale is read once, so later configuration changes do not affect existing
        // instances.
        locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // A null source gives null; toString drops any spans, so styled text comes back plain, and
        // the locale affects case rules, for example Turkish dotted I.
        return source == null ? null : source.toString().toUpperCase(locale);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
            Rect previouslyFocusedRect) {
    }
}
