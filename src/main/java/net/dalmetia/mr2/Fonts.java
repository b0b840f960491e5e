/*
 * Serves three fixed font asset paths through one lazy cache keyed by path. Each Typeface is
 * created from assets on its first request, and the stored instance is returned on later requests.
 */
package net.dalmetia.mr2;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Fonts {
    private static final String gothamLightFontPath = "fonts/GothamRnd-Light.otf";
    private static final String gothamRoundFontPath = "fonts/GothamRnd-Medium.otf";
    private static final String tifannyHeavyFontPath = "fonts/tiffanyheavyregular.ttf";
    private static HashMap<String, Typeface> fontMap = new HashMap<String, Typeface>();

    private static Typeface getTypeface(Context context, String typeFacePath) {
        Typeface typeface = fontMap.get(typeFacePath);
        // A null lookup means the path has not been loaded yet. The typeface is then built from
        // the caller's asset manager and stored, so later calls with any context reuse it.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), typeFacePath);
            fontMap.put(typeFacePath, typeface);
        }

        return typeface;
    }

    public static Typeface gothamLight(Context context) {
        return getTypeface(context, gothamLightFontPath);
    }

    public static Typeface gothamRound(Context context) {
        return getTypeface(context, gothamRoundFontPath);
    }

    public static Typeface tifannyHeavy(Context context) {
        return getTypeface(context, tifannyHeavyFontPath);
    }


}
