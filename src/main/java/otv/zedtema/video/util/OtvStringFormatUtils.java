/*
 * Gives a channel's display name: a null name becomes an empty string, the name "1" is replaced by
 * a fixed word, and any other name is returned unchanged.
 */
package otv.zedtema.video.util;

import otv.zedtema.video.db.ormlite.model.TvChannel;

public class OtvStringFormatUtils {
    public static String getDisplayName(TvChannel tvChannel) {
        String name = tvChannel.getName();
        if (name == null) {
            name = "";
        } else if (name.equals("1")) {
            name = "Первый";
        }

        return name;
    }
}
