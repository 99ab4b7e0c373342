/*
 * Category as received by the network layer, with nested type and template records, genres,
 * contents and an icon. No code here assigns any field, so everything is read-only and defaults to
 * null or 0. Unlike the database Category, the two child flags are ints, and the category and
 * template types are nested objects rather than id strings.
 */
package otv.zedtema.video.network.model;

import java.util.List;

public class Category
{
    private String id;
    private String name;
    private String country;
    private int children_category_exist;
    private int children_content_exist;
    private CategoryType category_type;
    private List<Content> contents;
    /**
     * Typed as Object, so callers must check its runtime type before using it.
     */
    private Object attr;
    private ApiImage icon;
    private String template_typename;
    private TemplateType template_type;
    private String description;
    private Genre[] genres;

    public Genre[] getGenres()
    {
        return genres;
    }

    public int getChildren_category_exist()
    {
        return children_category_exist;
    }

    public Object getAttr()
    {
        return attr;
    }

    public String getCountry()
    {
        return country;
    }

    public String getDescription()
    {
        return description;
    }

    public int getChildren_content_exist()
    {
        return children_content_exist;
    }

    public TemplateType getTemplate_type()
    {
        return template_type;
    }

    public String getTemplate_typename()
    {
        return template_typename;
    }

    public CategoryType getCategoryType()
    {
        return category_type;
    }

    public ApiImage getIcon()
    {
        return icon;
    }

    public String getId()
    {
        return id;
    }

    public List<Content> getContents()
    {
        return contents;
    }

    public String getName()
    {
        return name;
    }

    public static class CategoryType
    {
        private String id;
        private String name;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Two types are equal when both id and name match, where null matches only null. hashCode
         * combines the same two fields, so equal types hash alike.
         */
        @Override public boolean equals(Object o)
        {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CategoryType)) {
                return false;
            }
            CategoryType that = (CategoryType) o;
            if (id != null ? !id.equals(that.id) : that.id != null) {
                return false;
            }
            return name != null ? name.equals(that.name) : that.name == null;
        }

        @Override public int hashCode()
        {
            // Example: null id and null name give 0; a null id with name n gives 31 * 0 +
            // n.hashCode().
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }

    /**
     * Has no equals or hashCode, so two instances compare by identity.
     */
    public static class TemplateType
    {
        private String id;
        private String name;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
    }
}
