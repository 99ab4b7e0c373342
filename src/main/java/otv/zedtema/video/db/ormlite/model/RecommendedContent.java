/*
 * Same shape as HistoryContent but a separate type for recommended items; it declares nothing of
 * its own, so all stored data and accessors come from Content.
 */
package otv.zedtema.video.db.ormlite.model;

@SuppressWarnings("unused")
public class RecommendedContent extends Content {

    public RecommendedContent() {
        // ORMLite needs a no-arg constructor
    }

    public RecommendedContent(String id, String[] genresId, String age_category,
                              ContentAttributes attr, String[] tags, String country,
                              String description, ApiImage thumbnail, String languages,
                              String package_id, String production_company, String content_type_id,
                              int duration, String name, int season_number, int episode_number) {
        // Hands every argument to Content unchanged, keeping season_number before episode_number.
        super(id, genresId, age_category, attr, tags, country, description, thumbnail,
                languages, package_id, production_company, content_type_id,
                duration, name, season_number, episode_number);
    }

}
