/*
 * Title and date pair with no constructor or setters; both fields stay null unless filled
 * reflectively.
 */
package otv.zedtema.video.network.model;

import java.io.Serializable;
import java.util.Date;

public class ApiDate implements Serializable
{
    private String title;
    private Date value;

    public String getTitle()
    {
        return title;
    }

    public Date getValue()
    {
        return value;
    }
}
