/*
 * Holds the reply envelope as Gson fills it from JSON: the status decides success, and code and
 * message describe a failure.
 */
package otv.zedtema.video.network.model;

/**
 * The envelope of every API reply: a status string, an error code and message when the request
 * failed, and the typed payload.
 */
public class DataResponse<T>
{
    private String status;

    private Integer code;

    private String message;

    private T data;

    /**
     * True only when status is exactly "success".
     */
    public boolean isSuccess()
    {
        // A missing status counts as failure.
        return "success".equals(status);
    }

    public Integer getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public T getData()
    {
        return data;
    }
}
