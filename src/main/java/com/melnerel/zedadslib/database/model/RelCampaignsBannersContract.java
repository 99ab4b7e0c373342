/*
 * Defines the table that links campaigns to banners.
 */
package com.melnerel.zedadslib.database.model;

public class RelCampaignsBannersContract extends BaseContract {

    static public final String COL_CAMPAIGN_ID = "campaignId";
    static public final String COL_BANNER_ID = "bannerId";

    /**
     * Yields CREATE TABLE rel_campaigns_banners (campaignId TEXT, bannerId TEXT,
     * UNIQUE(campaignId, bannerId) ON CONFLICT REPLACE); so a repeated pair replaces its row.
     */
    static public final String createRelCampaignsBannersSql = createTableSql("rel_campaigns_banners"
            , COL_CAMPAIGN_ID + " TEXT",
            COL_BANNER_ID + " TEXT",
            uniqueConstraint("REPLACE", COL_CAMPAIGN_ID, COL_BANNER_ID));

}
