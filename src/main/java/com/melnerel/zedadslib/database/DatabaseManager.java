/*
 * Caches ad campaigns and their banners in a local SQLite database and picks the banner to display
 * next. Public methods wrap their work in open() and close(). These share a reference count, so
 * the helper opens the writable database on the first open and closes it only when the last caller
 * closes. The private inserts nest inside the outer call in the same way. saveCampaigns replaces
 * the campaign set and links each campaign to its banners, and saveBanner writes one banner back
 * with its view count. findBanner and findBannerToShow read rows back through readBanner, and a
 * banner is only a candidate for showing while its campaign row exists.
 */
package com.melnerel.zedadslib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.melnerel.zedadslib.database.model.Banner;
import com.melnerel.zedadslib.database.model.BannerContract;
import com.melnerel.zedadslib.database.model.Campaign;
import com.melnerel.zedadslib.database.model.RelCampaignsBannersContract;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages banner database
 */
public class DatabaseManager {

    /**
     * Shared instance created on the first getInstance call. The public constructor can still make
     * further instances, each with its own helper and count.
     */
    private static DatabaseManager sInstance;
    private final DbOpenHelper dbHelper;

    /**
     * Handle set by the first open(); it is used only while openCount is above zero.
     */
    private SQLiteDatabase database;
    /**
     * Number of open() calls not yet matched by close(); 0 means the helper is closed. Calls must
     * always be paired.
     */
    private AtomicInteger openCount = new AtomicInteger(0);

    /**
     * @param context context
     */
    public DatabaseManager(Context context) {
        dbHelper = new DbOpenHelper(context);
    }

    /**
     * We keep only one instance of database in memory
     *
     * @param context context
     * @return instance
     */
    public static DatabaseManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseManager(context);
        }
        return sInstance;
    }

    /**
     * Opens connection with Database cache
     *
     * @throws android.database.SQLException if db creation or opening fails
     */
    public synchronized void open() throws SQLException {
        // Only the step from 0 to 1 opens the database. For example, saveCampaigns opens (0 to 1),
        // insertCampaign opens (1 to 2) and closes (2 to 1), and the final close (1 to 0) closes
        // the helper.
        if (openCount.getAndIncrement() == 0) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Closes connection with Database cache
     */
    public synchronized void close() {
        // Only the close that brings the count back to 0 closes the helper. Earlier closes leave
        // the shared handle usable by the outer caller.
        if (openCount.decrementAndGet() == 0) {
            dbHelper.close();
        }
    }

    /**
     * Saves new campaigns list to database. Drops old campaigns first, so if the list comes empty, no campaigns are left
     *
     * @param list list of campaigns
     */
    public void saveCampaigns(List<Campaign> list) {
        // Opening here keeps the database open across all the nested insert calls, which each open
        // and close again.
        open();
        // Only the campaigns table is cleared, and before the transaction starts. Stored banners
        // and links remain, but banners of campaigns missing from the new list drop out of
        // findBannerToShow, because its join needs a campaign row.
        deleteCampaigns();
        try {
            // All inserts share one transaction, so an exception in any of them rolls back every
            // campaign, banner and link written by this call.
            database.beginTransaction();
            for (Campaign campaign : list) {
                insertCampaign(campaign);
                for (Banner banner : campaign.getBanners()) {
                    insertBanner(banner);
                    insertCampaignBannerLink(campaign.getId(), banner.getBannerId());
                }
            }
            // Without this mark, endTransaction rolls back all the inserts.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Runs after the transaction ends and matches the open() at the start, even when an
            // insert throws.
            close();
        }
    }

    /**
     * Delete all campaigns
     */
    private void deleteCampaigns() {
        database.delete(DbOpenHelper.CAMPAIGNS_TABLE_NAME, null, null);
    }

    /**
     * Stores one campaign to database
     *
     * @param campaign campaign data
     */
    private void insertCampaign(Campaign campaign) {
        open();
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.CAMPAIGN_TABLE_FIELD_ID, campaign.getId());
        // CONFLICT_REPLACE makes a repeated campaign id in the list overwrite the earlier row
        // instead of failing.
        database.insertWithOnConflict(DbOpenHelper.CAMPAIGNS_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /**
     * Stores one banner to database, keeping the stored one if it already exists
     *
     * @param banner banner data
     */
    private void insertBanner(Banner banner) {
        open();
        ContentValues values = toContentValues(banner);
        // CONFLICT_IGNORE leaves an already stored banner untouched, so its viewsCount survives a
        // campaign refresh. A new row gets viewsCount 0 from the column default, because
        // toContentValues leaves that column out.
        database.insertWithOnConflict(DbOpenHelper.BANNERS_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        close();
    }

    /**
     * Maps every banner field except viewsCount to its column. The date is stored as epoch
     * milliseconds, so getDate() must not be null.
     */
    private ContentValues toContentValues(Banner banner) {
        ContentValues values = new ContentValues();
        values.put(BannerContract.BANNER_TABLE_FIELD_BANNER_ID, banner.getBannerId());
        values.put(BannerContract.BANNER_TABLE_FIELD_TIME_VIEWS, banner.getTimeViews());
        values.put(BannerContract.BANNER_TABLE_FIELD_TOTAL_CLICKS, banner.getTotalClicks());
        values.put(BannerContract.BANNER_TABLE_FIELD_NUMBER_VIEWS, banner.getNumberViews());
        values.put(BannerContract.BANNER_TABLE_FIELD_DATE, banner.getDate().getTime());
        values.put(BannerContract.BANNER_TABLE_FIELD_CAMPAIGN_ID, banner.getCampaignId());
        values.put(BannerContract.BANNER_TABLE_FIELD_IMAGE_PATH_VERTICAL, banner.getImagePathVertical());
        values.put(BannerContract.BANNER_TABLE_FIELD_IMAGE_PATH_HORIZONTAL, banner.getImagePathHorizontal());
        return values;
    }

    /**
     * Stores one banner to database or updates it if is already exists
     *
     * @param banner banner data
     */
    public void saveBanner(Banner banner) {
        open();
        ContentValues values = toContentValues(banner);
        // viewsCount is written only here, so saving stores the counter that findBannerToShow
        // compares with numberViews.
        values.put(BannerContract.BANNER_TABLE_FIELD_VIEWS_COUNT, banner.getViewsCount());
        // CONFLICT_REPLACE removes the row with the same bannerId and inserts this one, so every
        // column takes the given banner's values.
        database.insertWithOnConflict(DbOpenHelper.BANNERS_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /**
     * Creates link between Banner and Campaign
     *
     * @param campaignId campaign id
     * @param bannerId   banner id
     */
    private void insertCampaignBannerLink(String campaignId, String bannerId) {
        open();
        ContentValues values = new ContentValues();
        values.put(RelCampaignsBannersContract.COL_CAMPAIGN_ID, campaignId);
        values.put(RelCampaignsBannersContract.COL_BANNER_ID, bannerId);
        // The table's unique constraint on the pair, together with CONFLICT_REPLACE, means linking
        // the same campaign and banner twice leaves a single row.
        database.insertWithOnConflict(DbOpenHelper.CAMPAIGNS_BANNERS_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /**
     * Finds banner by id
     *
     * @param bannerId banner id
     * @return banner data
     */
    public Banner findBanner(String bannerId) {
        open();
        Cursor cursor = null;
        try {
            // The LIMIT is carried in the orderBy argument. Because bannerId is the primary key,
            // at most one row can match anyway.
            cursor = database.query(
                    BannerContract.BANNER_TABLE_NAME,
                    null,
                    BannerContract.BANNER_TABLE_FIELD_BANNER_ID + " = ?",
                    new String[]{bannerId},
                    null,
                    null,
                    BannerContract.BANNER_TABLE_FIELD_TIME_VIEWS + " ASC LIMIT 1"
            );
            // With no matching row the method returns null; the finally block still closes the
            // cursor and the connection.
            if (cursor.moveToFirst()) {
                return readBanner(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * Finds banner for showing: a banner of a stored campaign whose views count is still below its number of views.
     * Banner with smallest time views is the best for showing
     *
     * @return banner if has banner for show
     */
    public Banner findBannerToShow() {
        open();
        // Builds SELECT * FROM banners AS banners INNER JOIN campaigns AS campaigns ON
        // banners.campaignId = campaigns._id WHERE numberViews > viewsCount ORDER BY timeViews ASC
        // LIMIT 1. For example, a banner with numberViews 3 qualifies while viewsCount is 0, 1 or
        // 2, and drops out at 3.
        StringBuilder query = new StringBuilder("SELECT * FROM ")
                .append(BannerContract.BANNER_TABLE_NAME).append(" AS ").append("banners")
                .append(" INNER JOIN ").append(DbOpenHelper.CAMPAIGNS_TABLE_NAME).append(" AS ").append("campaigns")
                .append(" ON banners.").append(BannerContract.BANNER_TABLE_FIELD_CAMPAIGN_ID)
                .append(" =").append(" campaigns.").append(DbOpenHelper.CAMPAIGN_TABLE_FIELD_ID)
                .append(" WHERE ").append(BannerContract.BANNER_TABLE_FIELD_NUMBER_VIEWS)
                .append(" > ").append(BannerContract.BANNER_TABLE_FIELD_VIEWS_COUNT)
                .append(" ORDER BY ").append(BannerContract.BANNER_TABLE_FIELD_TIME_VIEWS)
                .append(" ASC LIMIT 1");
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
                return readBanner(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * Looks columns up by name, so it also works on the joined SELECT *, where campaigns adds only
     * its _id column. The stored milliseconds become a new Date.
     */
    private Banner readBanner(Cursor cursor) {
        return new Banner(
                cursor.getString(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_BANNER_ID)),
                cursor.getLong(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_TIME_VIEWS)),
                cursor.getInt(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_TOTAL_CLICKS)),
                cursor.getInt(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_NUMBER_VIEWS)),
                new Date(cursor.getLong(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_DATE))),
                cursor.getInt(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_VIEWS_COUNT)),
                cursor.getString(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_CAMPAIGN_ID)),
                cursor.getString(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_IMAGE_PATH_VERTICAL)),
                cursor.getString(cursor.getColumnIndex(BannerContract.BANNER_TABLE_FIELD_IMAGE_PATH_HORIZONTAL))
        );
    }

}
