package otv.zedtema.video.db.ormlite.model;

import java.io.Serializable;

/**
 * "pattern" is an image address where "%s" stands for width x height,
 * "original" is the address of the full-size image.
 */
public class ApiImage implements Serializable {
    private String pattern;
    private String original;

    public ApiImage(String pattern, String original) {
        this.pattern = pattern;
        this.original = original;
    }

    public String getPattern() {
        // Asks for a 500x500 image.
        return getPattern(500,500);
    }

    /**
     * Every "%s" is replaced, so a pattern with two placeholders gets the size twice. Example:
     * getPattern(320, 180) turns "img_%s.jpg" into "img_320x180.jpg". A null pattern returns null,
     * and a pattern with no placeholder is returned unchanged.
     */
    public String getPattern(int width, int height) {
        if (pattern == null) {
            return null;
        }

        if (pattern.contains("%s")) {
            return pattern.replace("%s", (width + "x" + height));
        }

        return pattern;
    }

    public String getOriginal() {
        return original;
    }

}
