/*
 * Maps each font the app uses to its file, so code names a font by a constant instead of a path
 * string.
 */
package org.aldevan.taro.utilities;

/**
 * The app's fonts, each with its file under the assets folder.
 */
public enum RobotoFonts {
    ROBOTO_BOLD("fonts/Roboto-Bold.ttf"),
    ROBOTO_BOLD_CONDENSED("fonts/Roboto-BoldCondensed.ttf"),
    ROBOTO_MEDIUM("fonts/Roboto-Medium.ttf"),
    ROBOTO_MEDIUM_ITALIC("fonts/Roboto-MediumItalic.ttf"),
    ROBOTO_REGULAR("fonts/Roboto-Regular.ttf"),
    ROBOTO_ITALIC("fonts/Roboto-Italic.ttf");

    /**
     * The path is relative to the assets root, as Typeface.createFromAsset expects. A wrong path
     * fails only when the font is first loaded.
     */
    private final String mAssetPath;

    RobotoFonts(String assetPath) {
        mAssetPath = assetPath;
    }

    /**
     * @return the font file's path inside the assets folder
     */
    public String getAssetPath() {
        return mAssetPath;
    }
}
