/*
 * Holds a genre's id and name; it is Serializable, so it can be put in a Bundle or Intent.
 */
package otv.zedtema.video.network.model;

import java.io.Serializable;

public class Genre implements Serializable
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
