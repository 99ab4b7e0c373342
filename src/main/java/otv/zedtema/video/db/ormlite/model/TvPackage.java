/*
 * TV package row for ORMLite keyed by a caller-supplied id, holding texts, a price kept as a
 * string, a serialized Attr and a foreign reference to its TvPackageType. The constructor does not
 * set the type; callers assign it with setTvPackageType before saving if the row should carry it.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class TvPackage {

    @DatabaseField(id = true, generatedId = false)
    private String id;

    @DatabaseField
    private String description;

    @DatabaseField
    private String name;

    @DatabaseField
    private String shortDesc;

    @DatabaseField
    private String price;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Attr attr;

    /**
     * As a foreign field only the referenced type's id is written to this row, and a loaded
     * package's TvPackageType holds just that id until it is refreshed.
     */
    @DatabaseField(foreign = true)
    private TvPackageType tvPackageType;

    public TvPackage() {
        // ORMLite needs a no-arg constructor
    }

    public TvPackage(String id, String description, String name,
                     String shortDesc, String price, Attr attr) {
        this.id = id;
        this.description = description;
        this.name = name;
        this.shortDesc = shortDesc;
        this.price = price;
        this.attr = attr;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getPrice() {
        return price;
    }

    public Attr getAttr() {
        return attr;
    }

    public TvPackageType getTvPackageType() {
        return this.tvPackageType;
    }

    public void setTvPackageType(TvPackageType tvPackageType) {
        this.tvPackageType = tvPackageType;
    }


    /**
     * Serialized into the attr column. isFree treats a null flag as not free, so data that lacks
     * the flag reads as a paid package.
     */
    public static class Attr implements Serializable {

        private Boolean IS_FREE;

        public Attr(boolean isFree) {
            this.IS_FREE = isFree;
        }

        public boolean isFree() {
            return IS_FREE == null ? false : IS_FREE;
        }

    }

}
