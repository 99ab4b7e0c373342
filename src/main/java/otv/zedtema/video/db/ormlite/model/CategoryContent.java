/*
 * ORMLite entity that adds a foreign link to a Category on top of the fields it inherits from
 * Content. The long constructor only forwards its values to the superclass and leaves the category
 * null, so setCategory has to be called before the row is saved if it should point at a category.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.field.DatabaseField;

@SuppressWarnings("unused")
public class CategoryContent extends Content {
    /**
     * Persisted as the Category's id column only; with ORMLite's default foreign settings a loaded
     * row holds a Category with just its id filled in until that object is refreshed.
     */
    @DatabaseField(foreign = true)
    private Category category;

    public CategoryContent() {
        // ORMLite needs a no-arg constructor
    }

    public CategoryContent(String id, String[] genresId, String age_category,
                           ContentAttributes attr, String[] tags, String country,
                           String description, ApiImage thumbnail, String languages,
                           String package_id, String production_company, String content_type_id,
                           int duration, String name, int season_number, int episode_number) {
        super(id, genresId, age_category, attr, tags, country, description, thumbnail,
                languages, package_id, production_company, content_type_id,
                duration, name, season_number, episode_number);
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }
}
