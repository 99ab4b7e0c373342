/*
 * Category row stored by ORMLite, keyed by a caller-supplied string id rather than a generated
 * one. Array and ApiImage fields are written as serialized values, so those classes must stay
 * Serializable and readable against data already stored. The two booleans say whether the category
 * has subcategories and whether it has content. contents is a foreign collection that ORMLite
 * fills when the row is read through a DAO.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

@SuppressWarnings("unused")
public class Category {

    @DatabaseField(id = true, generatedId = false)
    private String id;

    /**
     * Stored as one serialized value, not as rows of its own, so single genre ids cannot be
     * matched in an SQL query.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] genresId;

    @DatabaseField
    private boolean children_category_exist;  // Имеет ли подкатегорию

    @DatabaseField
    private String country;

    @DatabaseField
    private String description;

    @DatabaseField
    private boolean children_content_exist;  // Имеет ли контент

    @DatabaseField
    private String template_type_id;

    @DatabaseField
    private String template_typename;

    @DatabaseField
    private String category_type_id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ApiImage icon;

    @DatabaseField
    private String name;

    /**
     * Neither constructor assigns this, so it is null on objects built in code and is only
     * populated on categories loaded by ORMLite.
     */
    @ForeignCollectionField
    private ForeignCollection<CategoryContent> contents;

    /**
     * ORMLite creates instances through this and then sets the fields by reflection; without that,
     * every field stays at its default.
     */
    public Category() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * Sets every stored field except contents, in the same order as the field declarations.
     */
    public Category(String id, String[] genresId, boolean children_category_exist,
                    String country, String description, boolean children_content_exist,
                    String template_type_id, String template_typename, String category_type_id,
                    ApiImage icon, String name) {
        this.id = id;
        this.genresId = genresId;
        this.children_category_exist = children_category_exist;
        this.country = country;
        this.description = description;
        this.children_content_exist = children_content_exist;
        this.template_type_id = template_type_id;
        this.template_typename = template_typename;
        this.category_type_id = category_type_id;
        this.icon = icon;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String[] getGenresId() {
        return genresId;
    }

    public boolean isChildren_category_exist() {
        return children_category_exist;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public boolean isChildren_content_exist() {
        return children_content_exist;
    }

    public String getTemplate_type_id() {
        return template_type_id;
    }

    public String getTemplate_typename() {
        return template_typename;
    }

    public String getCategory_type_id() {
        return category_type_id;
    }

    public ApiImage getIcon() {
        return icon;
    }

    public ForeignCollection<CategoryContent> getContents() {
        return contents;
    }

    public String getName() {
        return name;
    }

}
