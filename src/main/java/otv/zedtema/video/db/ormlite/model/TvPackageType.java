/*
 * ORMLite entity keyed by a caller-supplied string id that groups the TvPackage rows belonging to
 * one type through a foreign collection.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

public class TvPackageType {

    public static final String COLUMN_ID = "id";

    /**
     * The id is the primary key and is never generated, so creating two types with the same id
     * conflicts.
     */
    @DatabaseField(columnName = COLUMN_ID, id = true, generatedId = false)
    private String id;

    private static final String COLUMN_PACKAGES = "packages";

    /**
     * ORMLite fills this when the type is loaded from the database; on an instance made with a
     * constructor it stays null.
     */
    @ForeignCollectionField(columnName = COLUMN_PACKAGES)
    private ForeignCollection<TvPackage> packages;

    public TvPackageType() {
        // ORMLite needs a no-arg constructor
    }

    public TvPackageType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ForeignCollection<TvPackage> getPackages() {
        return packages;
    }

}
