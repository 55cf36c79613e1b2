/*
 * Loads each typeface from the asset file "<fontName>.ttf" once and reuses it afterwards. Lookup
 * and creation are synchronized on the shared map, so concurrent first calls for a name create it
 * only once.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    public static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(Context context, String fontName) {
        synchronized (cache) {
            if (!cache.containsKey(fontName)) {
                String fontFileName = String.format("%s.ttf", fontName);
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
                cache.put(fontName, typeface);
            }
            return cache.get(fontName);
        }
    }
}
