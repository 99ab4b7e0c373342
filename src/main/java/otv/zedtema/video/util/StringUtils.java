/*
 * Concatenates strings through one StringBuilder; with no arguments it returns an empty string.
 */
package otv.zedtema.video.util;

public class StringUtils {

    /**
     * Joins the parts with no separator; a null part is appended as "null".
     */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
