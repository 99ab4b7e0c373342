/*
 * Content item as received by the network layer, with nested type, attribute and image records; no
 * code here assigns its fields. getContentDescription turns the season and episode attributes into
 * a label, and toString appends that label to the name. The class and its nested classes are
 * Serializable, so Genre must be Serializable too for a whole object to serialize.
 */
package otv.zedtema.video.network.model;

import java.io.Serializable;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class Content implements Serializable
{
    private String id, name, country, production_company, description;
    private ContentType content_type;
    private ApiImage thumbnail;
    private int duration;
    private String age_category;
    private String[] tags;
    private Genre[] genres;
    private String languages, package_id;
    private Attr attr;

    public String getAgeCategory()
    {
        return age_category;
    }

    public Genre[] getGenres()
    {
        return genres;
    }

    public Attr getAttr()
    {
        return attr;
    }

    public String[] getTags()
    {
        return tags;
    }

    public String getCountry()
    {
        return country;
    }

    public String getDescription()
    {
        return description;
    }

    public ApiImage getThumbnail()
    {
        return thumbnail;
    }

    public String getLanguages()
    {
        return languages;
    }

    public String getPackageId() { return package_id; }

    public String getProductionCompany()
    {
        return production_company;
    }

    public ContentType getContentType()
    {
        return content_type;
    }

    public int getDuration()
    {
        return duration;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    // Season part first, a comma and space only when an episode follows, then the episode. Season
    // 2 and Episode 5 give "Season 2, Episode 5"; the episode alone gives "Episode 5"; neither
    // gives an empty string; no attr gives null.
    public String getContentDescription()
    {
        Attr attr = getAttr();
        if (attr == null) {
            return null;
        }
        Attribute episode = attr.getEpisode();
        Attribute season = attr.getSeason();
        boolean hasEpisode = episode != null;
        StringBuilder builder = new StringBuilder();
        if (season != null) {
            builder.append(season.getTitle())
                   .append(" ")
                   .append(season.getValue());
            if (hasEpisode) {
                builder.append(", ");
            }
        }
        if (hasEpisode) {
            builder.append(episode.getTitle())
                   .append(" ")
                   .append(episode.getValue());
        }
        return builder.toString();
    }

    // A null description appears as the word null after the name.
    @Override public String toString()
    {
        return getName() + " " + getContentDescription();
    }

    public static class ContentType implements Serializable
    {
        private String id, name;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
    }

    // The part attribute and the release date are held here but not read by getContentDescription.
    public static class Attr implements Serializable
    {
        private ApiDate release_date;
        private Attribute part, season, episode;

        public ApiDate getReleaseDate()
        {
            return release_date;
        }

        public Attribute getPart()
        {
            return part;
        }

        public Attribute getSeason()
        {
            return season;
        }

        public Attribute getEpisode()
        {
            return episode;
        }
    }

    // Title and value are both plain strings, so labels are built from them without formatting.
    public static class Attribute implements Serializable
    {
        private String title;
        private String value;

        public String getValue()
        {
            return value;
        }

        public String getTitle()
        {
            return title;
        }
    }
}
