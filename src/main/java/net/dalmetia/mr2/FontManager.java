/*
 * Loads typefaces by index into the fontAssets string-array resource and caches each one in a
 * static map keyed by that index, so each asset is created only once per process.
 */
package net.dalmetia.mr2;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {
    private static Map<Integer, Typeface> loadedTypefaces = new HashMap<>();

    public static Typeface getTypeFace(Context context, int nr) {
        if (!loadedTypefaces.containsKey(nr)) {
            String[] fontAssets = context.getResources().getStringArray(R.array.fontAssets);
            Typeface typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontAssets[nr]);
            loadedTypefaces.put(nr, typeface);
        }
        return loadedTypefaces.get(nr);
    }

    public static Typeface getTypeFace(Context context, Font font) {
        return getTypeFace(context, font.ordinal());
    }

    /**
     * The constant order must match the fontAssets array. For example, primary_big has ordinal 2
     * and so loads fontAssets[2].
     */
    public enum Font {
        primary_normal,
        primary_medium,
        primary_big
    }
}
