/*
 * Caches Typeface objects by name in a static map shared by all callers, so each font is built
 * only once.
 */
package com.melrolio.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class MelrolioFont {

    private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    /**
     * The typeface of that name: a font file in the app's assets, else a system family such as
     * "monospace". Each name is created once and cached.
     */
    public static Typeface get(Context context, String name) {
        synchronized (fonts) {
            Typeface typeface = fonts.get(name);
            // createFromAsset throws a RuntimeException when no asset has that name, and
            // Typeface.create then gives that family or the default. Either result is cached, so a
            // missing asset is looked up only once. Locking the map means concurrent first calls
            // build a single typeface.
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), name);
                } catch (RuntimeException e) {
                    typeface = Typeface.create(name, Typeface.NORMAL);
                }
                fonts.put(name, typeface);
            }
            return typeface;
        }
    }
}
