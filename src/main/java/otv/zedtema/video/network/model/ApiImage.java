/*
 * Image address template plus the full-size address. getPattern fills every "%s" with width x
 * height, e.g. 300 and 200 turn "img/%s.jpg" into "img/300x200.jpg". The no-argument form uses
 * 500x500, getPatternRaw returns the template untouched, and a null template gives null.
 */
package otv.zedtema.video.network.model;

import java.io.Serializable;

public class ApiImage implements Serializable
{
    private String original;
    private String pattern;

    public String getPatternRaw()
    {
        return pattern;
    }

    public String getPattern()
    {
        final int DEFAULT_WIDTH = 500, DEFAULT_HEIGHT = 500;
        return getPattern(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public String getPattern(int width, int height)
    {
        if (pattern == null) {
            return null;
        }
        return pattern.contains("%s")
                ? pattern.replace("%s", width + "x" + height)
                : pattern;
    }

    public String getOriginal()
    {
        return original;
    }
}
