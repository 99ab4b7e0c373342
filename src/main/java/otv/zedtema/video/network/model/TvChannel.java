/*
 * Channel as received by the network layer, with a logo map and a list of programmes. getLogo
 * fills a 100x100 size into the logo's "pattern" entry, so logo must be non-null and hold that
 * key. TvProgram is an inner class, so each programme instance is tied to a channel instance.
 */
package otv.zedtema.video.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TvChannel implements Serializable
{
    private String id, name;
    private Map<String, String> logo;
    private List<TvProgram> tvprogram;

    public String getName()
    {
        return name;
    }

    public String getId()
    {
        return id;
    }

    public List<TvProgram> getTvProgram()
    {
        return tvprogram;
    }

    /**
     * Example: pattern "logo/%s.png" becomes "logo/100x100.png". A missing map or key throws
     * NullPointerException.
     */
    public String getLogo()
    {
        return logo.get("pattern").replace("%s", "100x100");
    }

    public class TvProgram implements Serializable
    {
        private String title, full_description;
        private List<String> icon;
        private String[] genre;
        private Long start_time_ts, stop_time_ts;
        private String category;

        public String getTitle()
        {
            return title;
        }

        /**
         * Converts seconds to milliseconds, e.g. 1500 becomes 1500000. A missing time stays null.
         */
        public Long getStartTime()
        {
            return start_time_ts != null ? start_time_ts * 1000L : null;
        }

        /**
         * Same seconds-to-milliseconds conversion as the start time, with null kept as null.
         */
        public Long getStopTime()
        {
            return stop_time_ts != null ? stop_time_ts * 1000L : null;
        }

        /**
         * Returns a fresh copy, so callers may change it without touching the stored list; a null
         * icon list throws NullPointerException.
         */
        public ArrayList<String> getIcon()
        {
            return new ArrayList<>(icon);
        }

        public String getFullDescription()
        {
            return full_description;
        }

        public String getCategory()
        {
            return category;
        }

        public String[] getGenre()
        {
            return genre;
        }
    }
}
