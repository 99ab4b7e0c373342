/*
 * Immutable once built: the constructor sets value and title, and nothing changes them afterwards.
 * Being Serializable, both strings travel with it.
 */
package otv.zedtema.video.db.ormlite.model;

import java.io.Serializable;

/**
 * A titled value such as a season or episode number. Stored inside the serialized content
 * attributes.
 */
public class Attribute implements Serializable {

    private String value;

    private String title;

    public Attribute(String value, String title) {
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
