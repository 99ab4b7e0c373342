/*
 * ORMLite table of content types, whose primary key is the string id given to the constructor, not
 * one the database generates.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.field.DatabaseField;

public class ContentType {

    @DatabaseField(id = true, generatedId = false)
    private String id;

    @DatabaseField
    private String name;

    public ContentType() {
        // ORMLite needs a no-arg constructor
    }

    public ContentType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }
}
