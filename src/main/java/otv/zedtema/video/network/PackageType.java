/*
 * Maps the app's package types to the ids the server uses in request paths and in the stored
 * package types.
 */
package otv.zedtema.video.network;

/**
 * Type of a TV package. The value is the type's id on the server.
 */
public enum PackageType
{
    VOD("vod");

    private final String value;

    PackageType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Returns null for an unknown value.
     */
    public static PackageType fromValue(String value)
    {
        for (PackageType type : values())
        {
            // A null argument matches no type, so fromValue returns null for it.
            if (type.value.equals(value))
            {
                return type;
            }
        }
        return null;
    }
}
