/*
 * Names the banners table and its columns for queries and row mapping, and provides the statement
 * that drops the table.
 */
package com.melnerel.zedadslib.database.model;

/**
 * Contract for work with database
 */
public class BannerContract extends BaseContract {

    /**
     * These strings must equal the names in DbOpenHelper's CREATE TABLE statement, or the lookups
     * by column name fail.
     */
    static public final String BANNER_TABLE_NAME = "banners";
    static public final String BANNER_TABLE_FIELD_BANNER_ID = "bannerId";
    static public final String BANNER_TABLE_FIELD_TIME_VIEWS = "timeViews";
    static public final String BANNER_TABLE_FIELD_TOTAL_CLICKS = "totalClicks";
    static public final String BANNER_TABLE_FIELD_DATE = "date";
    static public final String BANNER_TABLE_FIELD_NUMBER_VIEWS = "numberViews";
    static public final String BANNER_TABLE_FIELD_VIEWS_COUNT = "viewsCount";
    static public final String BANNER_TABLE_FIELD_CAMPAIGN_ID = "campaignId";
    static public final String BANNER_TABLE_FIELD_IMAGE_PATH_VERTICAL = "imagePathVertical";
    static public final String BANNER_TABLE_FIELD_IMAGE_PATH_HORIZONTAL = "imagePathHorizontal";
    /**
     * Evaluates to DROP TABLE IF EXISTS banners, so it does nothing when the table is absent.
     */
    static public final String dropBannersTableSql = dropTableSql(BANNER_TABLE_NAME);
}
