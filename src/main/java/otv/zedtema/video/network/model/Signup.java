/*
 * Holds the access token string returned by sign-up; there is no setter.
 */
package otv.zedtema.video.network.model;

public class Signup
{
    private String access_token;

    public String getAccessToken()
    {
        return access_token;
    }
}
