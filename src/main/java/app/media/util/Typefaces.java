/*
 * Creates the two condensed sans-serif typefaces lazily and caches each in a static field. The
 * getters are synchronized, so concurrent first calls create each typeface only once.
 */
package app.media.util;

import android.graphics.Typeface;

class Typefaces {
    private static Typeface condensed;
    private static Typeface condensedMedium;

    static synchronized Typeface getCondensed() {
        if (condensed == null) {
            condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        }
        return condensed;
    }

    static synchronized Typeface getCondensedMedium() {
        if (condensedMedium == null) {
            condensedMedium = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL);
        }
        return condensedMedium;
    }
}
