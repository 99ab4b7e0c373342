/*
 * Groups a release date with part, season and episode attributes, and each Content subclass
 * constructor here takes one as its attr argument. Values are fixed by the constructor, since the
 * class has getters but no setters.
 */
package otv.zedtema.video.db.ormlite.model;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ContentAttributes implements Serializable {

    private ApiDate release_date;

    private Attribute part;

    private Attribute season;

    private Attribute episode;


    public ContentAttributes(ApiDate release_date, Attribute part, Attribute season, Attribute episode) {
        this.release_date = release_date;
        this.part = part;
        this.season = season;
        this.episode = episode;
    }

    public ApiDate getReleaseDate() {
        return release_date;
    }

    public Attribute getPart() {
        return part;
    }

    public Attribute getSeason() {
        return season;
    }

    public Attribute getEpisode() {
        return episode;
    }

}
