/*
 * Holds a TV package with its price, descriptions and a nested attribute object, all Serializable
 * so the package can be serialized whole. Nothing in this class sets the fields; it only reads
 * them.
 */
package otv.zedtema.video.network.model;

import java.io.Serializable;

public class TvPackage implements Serializable
{
    private String id, name, shortDesc,description, price;
    private Attr attr;

    public String getDescription()
    {
        return description;
    }

    public String getShortDesc()
    {
        return shortDesc;
    }

    public String getName()
    {
        return name;
    }

    public String getId()
    {
        return id;
    }

    public String getPrice()
    {
        return price;
    }

    public Attr getAttr()
    {
        return attr;
    }

    public static class Attr implements Serializable
    {
        /**
         * Kept as text, so isFree parses it again on every call.
         */
        private String IS_FREE;

        /**
         * Free only when IS_FREE parses to a non-zero integer. Null means not free. Non-numeric
         * text throws NumberFormatException.
         */
        public boolean isFree()
        {
            if(IS_FREE == null)
                return false;
            // For example, "1" gives true, while "0" and "-0" give false.
            return Integer.parseInt(IS_FREE) != 0;
        }
    }

}
