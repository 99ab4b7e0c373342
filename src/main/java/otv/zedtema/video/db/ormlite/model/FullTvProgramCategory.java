/*
 * ORMLite table of guide categories with a single column, the title, which is also the primary
 * key.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Category of a guide entry. The title is the id, so programs reference their category by title
 * and the category filters pass titles.
 */
public class FullTvProgramCategory {

    /**
     * Column name for queries that filter or look up categories by title.
     */
    public static final String COLUMN_TITLE = "title";

    @DatabaseField(id = true, generatedId = false, columnName = COLUMN_TITLE)
    private String title;

    public FullTvProgramCategory() {
        // ORMLite needs a no-arg constructor
    }

    public FullTvProgramCategory(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Yields the bare title, so anything that prints a category, such as a default list adapter,
     * shows just the title.
     */
    @Override
    public String toString() {
        return title;
    }
}
