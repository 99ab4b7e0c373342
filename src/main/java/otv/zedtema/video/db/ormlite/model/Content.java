/*
 * Content row for ORMLite with a caller-supplied string id, holding item metadata plus season and
 * episode numbers. attr, tags, genre ids and thumbnail go into serialized columns.
 * getContentDescriptionSeason and getContentDescription build a readable label from the season and
 * episode attributes inside attr, not from season_number and episode_number. toString joins that
 * label to the name.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

@SuppressWarnings("unused")
public class Content {

    @DatabaseField(id = true, generatedId = false)
    private String id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] genresId;

    @DatabaseField
    private String age_category;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentAttributes attr;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] tags;

    @DatabaseField
    private String country;

    @DatabaseField
    private String description;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ApiImage thumbnail;

    @DatabaseField
    private String languages;

    @DatabaseField
    private String package_id;

    @DatabaseField
    private String production_company;

    @DatabaseField
    private String content_type_id;

    @DatabaseField
    private int duration;

    @DatabaseField
    private String name;

    @DatabaseField
    private int season_number;

    @DatabaseField
    private int episode_number;


    /**
     * ORMLite creates instances through this and then fills the annotated fields by reflection.
     */
    public Content() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * Sets all sixteen stored fields; arguments follow the field declaration order.
     */
    public Content(String id, String[] genresId, String age_category, ContentAttributes attr,
                   String[] tags, String country, String description, ApiImage thumbnail,
                   String languages, String package_id, String production_company,
                   String content_type_id, int duration, String name, int season_number,
                   int episode_number) {
        this.id = id;
        this.genresId = genresId;
        this.age_category = age_category;
        this.attr = attr;
        this.tags = tags;
        this.country = country;
        this.description = description;
        this.thumbnail = thumbnail;
        this.languages = languages;
        this.package_id = package_id;
        this.production_company = production_company;
        this.content_type_id = content_type_id;
        this.duration = duration;
        this.name = name;
        this.season_number = season_number;
        this.episode_number = episode_number;
    }

    public String getId() {
        return id;
    }

    public String[] getGenresId() {
        return genresId;
    }

    public String getAge_category() {
        return age_category;
    }

    public ContentAttributes getAttr() {
        return attr;
    }

    public String[] getTags() {
        return tags;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public ApiImage getThumbnail() {
        return thumbnail;
    }

    public String getLanguages() {
        return languages;
    }

    public String getPackage_id() {
        return package_id;
    }

    public String getProduction_company() {
        return production_company;
    }

    public String getContent_type_id() {
        return content_type_id;
    }

    public int getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    public int getSeason_number() {
        return season_number;
    }

    public int getEpisode_number() {
        return episode_number;
    }

    /**
     * Joins the season attribute's title and value with one space, e.g. title Season and value 2
     * give "Season 2". Returns null when attr is missing or holds no season.
     */
    public String getContentDescriptionSeason() {
        ContentAttributes attr = getAttr();
        if (attr == null) return null;

        Attribute season = attr.getSeason();
        if (season == null) return null;

        return season.getTitle() + " " + season.getValue();
    }

    /**
     * Traces: season Season 2 and episode Episode 5 give "Season 2, Episode 5"; episode alone
     * gives "Episode 5"; season alone gives "Season 2"; attr present but with neither gives an
     * empty string; attr null gives null.
     */
    public String getContentDescription() {
        ContentAttributes attr = getAttr();
        if (attr == null) return null;

        Attribute part = attr.getEpisode();
        boolean isPart = part != null;

        StringBuilder builder = new StringBuilder();

        String contentDescriptionSeason = getContentDescriptionSeason();
        if (contentDescriptionSeason != null) {
            builder.append(contentDescriptionSeason);

            // The separator is written only when an episode follows, so a season-only label ends
            // without a trailing comma.
            if (isPart) {
                builder.append(", ");
            }
        }

        if (isPart) {
            builder.append(part.getTitle());
            builder.append(" ");
            builder.append(part.getValue());
        }

        return builder.toString();
    }

    /**
     * String concatenation turns a null description into the word null after the name.
     */
    @Override
    public String toString() {
        return getName() + " " + getContentDescription();
    }

}
