/*
 * ORMLite table of genres, keyed by a caller-supplied string id; name is persisted but only id is
 * read here.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.field.DatabaseField;

public class Genre {

    @DatabaseField(id = true, generatedId = false)
    private String id;

    @DatabaseField
    private String name;

    public Genre() {
        // ORMLite needs a no-arg constructor
    }

    public Genre(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }
}
