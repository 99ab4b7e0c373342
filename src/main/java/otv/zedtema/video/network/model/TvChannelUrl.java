/*
 * Serializable holder of a single channel URL that Gson maps from the "url" key; no setter exists.
 */
package otv.zedtema.video.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TvChannelUrl implements Serializable
{
    @SerializedName(value = "url")
    @Expose
    private String url;

    public String getUrl()
    {
        return url;
    }
}
