/*
 * Owns the SQLite cache database named "cache" at schema version 18 and hands out one lazily
 * created ORMLite DAO per table. Creating the database clears the data sync preferences and then
 * builds all fourteen tables; an upgrade drops every table and runs the create path again, so all
 * cached rows, history included, are discarded. OrmliteDatabaseManager reaches the tables through
 * the DAO getters and empties the channel, history and recommended tables through the clear
 * methods, which delete rows but keep the tables.
 */
package otv.zedtema.video.db.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.db.ormlite.model.CategoryContent;
import otv.zedtema.video.db.ormlite.model.CategoryType;
import otv.zedtema.video.db.ormlite.model.ContentType;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.FullTvProgramCategory;
import otv.zedtema.video.db.ormlite.model.FullTvProgramUpdateRange;
import otv.zedtema.video.db.ormlite.model.Genre;
import otv.zedtema.video.db.ormlite.model.HistoryContent;
import otv.zedtema.video.db.ormlite.model.RecommendedContent;
import otv.zedtema.video.db.ormlite.model.TemplateType;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.db.ormlite.model.TvPackage;
import otv.zedtema.video.db.ormlite.model.TvPackageType;
import otv.zedtema.video.util.Logger;
import otv.zedtema.video.util.prefs.DataSyncPreferencesManager;

public class OrmliteOpenHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Application context only, so the helper does not keep a shorter-lived context such as an
     * activity alive; used to reach the sync preferences in onCreate.
     */
    private final Context appContext;

    /**
     * DAO caches, each filled on first use by its getter and reused afterwards.
     */
    private Dao<TvChannel, Long> tvChannelDao;
    private Dao<Category, Long> categoryDao;
    private Dao<CategoryContent, Long> categoryContentDao;
    private Dao<CategoryType, Long> categoryTypeDao;
    private Dao<Genre, Long> genreDao;
    private Dao<TemplateType, Long> templateTypeDao;
    private Dao<ContentType, Long> contentTypeDao;
    private Dao<HistoryContent, Long> historyContentDao;
    private Dao<RecommendedContent, Long> recommendedContentDao;
    private Dao<TvPackage, Long> tvPackageDao;
    private Dao<TvPackageType, Long> tvPackageTypeDao;

    private Dao<FullTvProgram, Long> fullTvProgramDao;
    private Dao<FullTvProgramCategory, Long> fullTvProgramCategoryDao;
    private Dao<FullTvProgramUpdateRange, Long> fullTvProgramUpdateRangeDao;

    /**
     * Raising the version number makes SQLiteOpenHelper call onUpgrade, which rebuilds every
     * table. The null cursor factory means the default one is used.
     */
    public OrmliteOpenHelper(Context context) {
        super(context, "cache", null, 18);
        appContext = context.getApplicationContext();
    }

    /**
     * Sync preferences are cleared before the tables are built, so a new or rebuilt database never
     * starts with preferences left over from earlier data. A table that fails to be created aborts
     * the open with a RuntimeException rather than leaving a partial schema in use.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Logger.logMessage("Creating database");

            DataSyncPreferencesManager.getInstance(appContext).clearAll();

            TableUtils.createTable(connectionSource, TvChannel.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, CategoryContent.class);
            TableUtils.createTable(connectionSource, CategoryType.class);
            TableUtils.createTable(connectionSource, Genre.class);
            TableUtils.createTable(connectionSource, TemplateType.class);
            TableUtils.createTable(connectionSource, ContentType.class);
            TableUtils.createTable(connectionSource, HistoryContent.class);
            TableUtils.createTable(connectionSource, RecommendedContent.class);
            TableUtils.createTable(connectionSource, TvPackage.class);
            TableUtils.createTable(connectionSource, TvPackageType.class);

            TableUtils.createTable(connectionSource, FullTvProgram.class);
            TableUtils.createTable(connectionSource, FullTvProgramCategory.class);
            TableUtils.createTable(connectionSource, FullTvProgramUpdateRange.class);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops every table with errors ignored, so a table missing from the old schema doesn't stop
     * the rest, then recreates them through onCreate, which also clears the sync preferences. The
     * old and new version numbers are not consulted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Logger.logMessage("Updating database by recreating it");

            TableUtils.dropTable(connectionSource, TvChannel.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, CategoryContent.class, true);
            TableUtils.dropTable(connectionSource, CategoryType.class, true);
            TableUtils.dropTable(connectionSource, Genre.class, true);
            TableUtils.dropTable(connectionSource, TemplateType.class, true);
            TableUtils.dropTable(connectionSource, ContentType.class, true);
            TableUtils.dropTable(connectionSource, HistoryContent.class, true);
            TableUtils.dropTable(connectionSource, RecommendedContent.class, true);
            TableUtils.dropTable(connectionSource, TvPackage.class, true);
            TableUtils.dropTable(connectionSource, TvPackageType.class, true);
            TableUtils.dropTable(connectionSource, FullTvProgram.class, true);
            TableUtils.dropTable(connectionSource, FullTvProgramCategory.class, true);
            TableUtils.dropTable(connectionSource, FullTvProgramUpdateRange.class, true);

            onCreate(database, connectionSource);

        } catch (SQLException e) {
            Logger.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the channel DAO from ORMLite once and caches it; every other DAO getter below
     * follows the same pattern.
     */
    public Dao<TvChannel, Long> getTvChannelDao() throws SQLException {
        if (tvChannelDao == null) {
            tvChannelDao = getDao(TvChannel.class);
        }

        return tvChannelDao;
    }

    /**
     * Removes all channel rows but keeps the table; the manager calls this before refilling the
     * channels.
     */
    public void clearTvChannels() throws SQLException {
        TableUtils.clearTable(getConnectionSource(), TvChannel.class);
    }

    public Dao<Category, Long> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }

        return categoryDao;
    }

    public Dao<CategoryContent, Long> getCategoryContentDao() throws SQLException {
        if (categoryContentDao == null) {
            categoryContentDao = getDao(CategoryContent.class);
        }

        return categoryContentDao;
    }

    public Dao<CategoryType, Long> getCategoryTypeDao() throws SQLException {
        if (categoryTypeDao == null) {
            categoryTypeDao = getDao(CategoryType.class);
        }

        return categoryTypeDao;
    }

    public Dao<Genre, Long> getGenreDao() throws SQLException {
        if (genreDao == null) {
            genreDao = getDao(Genre.class);
        }

        return genreDao;
    }

    public Dao<TemplateType, Long> getTemplateTypeDao() throws SQLException {
        if (templateTypeDao == null) {
            templateTypeDao = getDao(TemplateType.class);
        }

        return templateTypeDao;
    }

    public Dao<ContentType, Long> getContentTypeDao() throws SQLException {
        if (contentTypeDao == null) {
            contentTypeDao = getDao(ContentType.class);
        }

        return contentTypeDao;
    }

    public Dao<RecommendedContent, Long> getRecommendedContentDao() throws SQLException {
        if (recommendedContentDao == null) {
            recommendedContentDao = getDao(RecommendedContent.class);
        }

        return recommendedContentDao;
    }

    public Dao<HistoryContent, Long> getHistoryContentDao() throws SQLException {
        if (historyContentDao == null) {
            historyContentDao = getDao(HistoryContent.class);
        }

        return historyContentDao;
    }

    /**
     * Empties the history table, rows only; the table stays and can be written again at once.
     */
    public void clearHistoryContents() throws SQLException {
        TableUtils.clearTable(getConnectionSource(), HistoryContent.class);
    }

    /**
     * Empties the recommended contents table the same way, keeping the table itself.
     */
    public void clearRecommendedContents() throws SQLException {
        TableUtils.clearTable(getConnectionSource(), RecommendedContent.class);
    }

    public Dao<TvPackage, Long> getTvPackageDao() throws SQLException {
        if (tvPackageDao == null) {
            tvPackageDao = getDao(TvPackage.class);
        }

        return tvPackageDao;
    }

    public Dao<TvPackageType, Long> getTvPackageTypeDao() throws SQLException {
        if (tvPackageTypeDao == null) {
            tvPackageTypeDao = getDao(TvPackageType.class);
        }

        return tvPackageTypeDao;
    }

    public Dao<FullTvProgram, Long> getFullTvProgramDao() throws SQLException {
        if (fullTvProgramDao == null) {
            fullTvProgramDao = getDao(FullTvProgram.class);
        }

        return fullTvProgramDao;
    }

    public Dao<FullTvProgramCategory, Long> getFullTvProgramCategoryDao() throws SQLException {
        if (fullTvProgramCategoryDao == null) {
            fullTvProgramCategoryDao = getDao(FullTvProgramCategory.class);
        }

        return fullTvProgramCategoryDao;
    }

    public Dao<FullTvProgramUpdateRange, Long> getFullTvProgramUpdateRangeDao() throws SQLException {
        if (fullTvProgramUpdateRangeDao == null) {
            fullTvProgramUpdateRangeDao = getDao(FullTvProgramUpdateRange.class);
        }

        return fullTvProgramUpdateRangeDao;
    }
}
