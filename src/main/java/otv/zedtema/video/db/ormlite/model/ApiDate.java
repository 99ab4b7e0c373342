/*
 * Title and date pair, fixed at construction and Serializable so it can sit inside a serialized
 * column. getValue hands back the held Date object itself.
 */
package otv.zedtema.video.db.ormlite.model;

import java.io.Serializable;
import java.util.Date;

public class ApiDate implements Serializable {
    private String title;
    private Date value;

    public ApiDate(String title, Date value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public Date getValue() {
        return value;
    }

}
