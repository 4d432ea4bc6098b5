/*
 * Applies RobotoFonts to views, loading each font file only on its first request and caching it in
 * an EnumMap for the life of the process.
 */
package org.aldevan.taro.utilities;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

import org.aldevan.taro.application.Taro;

/**
 * Sets the app's fonts on text views. Each font is loaded from the assets once and kept.
 */
public final class RobotoFontsUtil {

    private static final Map<RobotoFonts, Typeface> TYPEFACES = new EnumMap<RobotoFonts, Typeface>(RobotoFonts.class);

    private RobotoFontsUtil() {
    }

    /**
     * Views that are not TextViews (buttons and check boxes are) are left as they are.
     */
    public static void setRobotoFont(View view, RobotoFonts font) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(getTypeface(font));
        }
    }

    /**
     * synchronized so that two threads asking for a font not yet cached do not both load it and
     * race on the EnumMap, which is not thread-safe.
     */
    private static synchronized Typeface getTypeface(RobotoFonts font) {
        Typeface typeface = TYPEFACES.get(font);
        if (typeface == null) {
            // Loaded through the application's assets, so the cache holds no activity context.
            typeface = Typeface.createFromAsset(Taro.getInstance().getAssets(), font.getAssetPath());
            TYPEFACES.put(font, typeface);
        }
        return typeface;
    }
}
