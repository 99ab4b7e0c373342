package otv.zedtema.video.util;

import java.util.TimeZone;

/**
 * Contains static values which are known to be the same on O-tv server.
 */
public class OtvServerValues {

    /**
     * Timezone of O-tv back-end servers.
     */
    public static final TimeZone serverTimeZone = TimeZone.getTimeZone("GMT+3");

}
