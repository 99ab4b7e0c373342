/*
 * Request body with a single public id_token field that callers set directly.
 */
package otv.zedtema.video.network.model;

public class SignupRequest
{
    public SignupRequest()
    {
    }

    public String id_token;
}
