/*
 * Creates and versions the SQLite file behind DatabaseManager, which holds the banners, campaigns
 * and campaign–banner link tables.
 */
package com.melnerel.zedadslib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnerel.zedadslib.database.model.BannerContract;
import com.melnerel.zedadslib.database.model.RelCampaignsBannersContract;

/**
 * Database
 */
public class DbOpenHelper extends SQLiteOpenHelper {
    /**
     * These names are used by DatabaseManager and must match the literal table and column names in
     * the SQL below.
     */
    static final String BANNERS_TABLE_NAME = "banners";
    static final String CAMPAIGNS_TABLE_NAME = "campaigns";
    static final String CAMPAIGN_TABLE_FIELD_ID = "_id";
    static final String CAMPAIGNS_BANNERS_TABLE_NAME = "rel_campaigns_banners";
    private static final String DATABASE_NAME = "zed_ads_cache";
    private static final int DATABASE_VERSION = 1;

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three tables are created in one transaction, so a failure leaves none of them
        // behind. viewsCount defaults to 0, so banners inserted without it start unviewed.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE banners (bannerId TEXT PRIMARY KEY,timeViews INTEGER,totalClicks INTEGER,numberViews INTEGER,date INTEGER,viewsCount INTEGER DEFAULT 0,campaignId TEXT,imagePathVertical TEXT,imagePathHorizontal TEXT )");
            db.execSQL("CREATE TABLE campaigns (_id TEXT PRIMARY KEY )");
            db.execSQL(RelCampaignsBannersContract.createRelCampaignsBannersSql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops all cached tables, and onCreate then recreates them empty. Stored
        // banners and their view counts are lost when the version is raised.
        db.beginTransaction();
        try {
            db.execSQL(BannerContract.dropBannersTableSql);
            db.execSQL("DROP TABLE IF EXISTS campaigns");
            db.execSQL("DROP TABLE IF EXISTS rel_campaigns_banners");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onCreate(db);
    }
}
