/*
 * Reads and writes the app's cached data through a single OrmliteOpenHelper, whose lazily built
 * DAOs back every method here. Writes come from mapped server data: channels replace the whole
 * channel table, a mapped category is stored with its type, template, genres and optionally a
 * rebuilt set of contents, and TV programs are inserted in batches next to update ranges that
 * record which channel time spans are cached. Reads are id lookups, inner joins of contents to
 * their category, and time-window queries over programs. Database errors are caught here and
 * logged (printed in getFullTvProgram), so callers get null, 0 or a skipped row instead of an
 * exception.
 */
package otv.zedtema.video.db.ormlite;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.db.ormlite.model.CategoryContent;
import otv.zedtema.video.db.ormlite.model.CategoryType;
import otv.zedtema.video.db.ormlite.model.Content;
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

/**
 * Manager which uses cache database (created by Ormlite) for returning app relevant data
 */
public class OrmliteDatabaseManager {

    /**
     * Shared instance handed out by getInstance; set on the first call and kept in this static
     * field afterwards.
     */
    private static OrmliteDatabaseManager instance;
    /**
     * Single helper owning the SQLite connection and the DAO caches; every query in this class
     * goes through it.
     */
    private final OrmliteOpenHelper openHelper;

    /**
     * Lazily creates the shared manager from the first context passed in; contexts given on later
     * calls are ignored. The helper keeps only that context's application context.
     */
    public static OrmliteDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrmliteDatabaseManager(context);
        }

        return instance;
    }

    /**
     * Public, so a caller can also build a separate manager, which gets its own helper and its own
     * DAO cache.
     */
    public OrmliteDatabaseManager(Context context) {
        openHelper = new OrmliteOpenHelper(context);
    }

    /**
     * Replaces the cached channel list: the table is emptied first, then each channel is inserted
     * inside one batch. A channel whose insert fails is logged and skipped so the rest still land.
     * If clearing fails, the error is only logged and the inserts still run on top of the old
     * rows. An empty list leaves the table empty.
     */
    public void insertChannels(final List<TvChannel> channels) {
        //clearing table before inserting all values
        clearChannelTable();

        try {
            final Dao dao = openHelper.getTvChannelDao();

            // callBatchTasks lets ORMLite run all the inserts as one batch instead of handling
            // each row on its own.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (TvChannel channel : channels) {
                        try {
                            dao.create(channel);
                        } catch (SQLException sqe) {
                            Logger.logException(sqe);
                        }
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Deletes every row but keeps the table; a failure is logged, not thrown, so insertChannels
     * carries on.
     */
    private void clearChannelTable() {
        try {
            openHelper.clearTvChannels();
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    /**
     * All cached channels in no set order; an empty table gives an empty list, a failed query
     * gives null.
     */
    public List<TvChannel> getChannels() {
        try {
            Dao<TvChannel, Long> dao = openHelper.getTvChannelDao();

            return dao.queryForAll();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Loads only the COLUMN_ID column, the same column getChannelByRemoteId matches remote ids
     * against, so the other fields of the returned channels stay unset and only getRemoteId is
     * read. The array has one entry per row, is empty for an empty table, and is null on failure.
     */
    public String[] getChannelRemoteIds() {
        try {
            QueryBuilder<TvChannel, Long> queryBuilder = openHelper.getTvChannelDao().queryBuilder();
            queryBuilder.selectColumns(TvChannel.COLUMN_ID);
            List<TvChannel> tvChannels = queryBuilder.query();

            String[] remoteIds = new String[tvChannels.size()];

            for (int i = 0; i < tvChannels.size(); i++) {
                remoteIds[i] = tvChannels.get(i).getRemoteId();
            }

            return remoteIds;
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * A failed query also returns 0, so callers can't tell it apart from an empty table.
     */
    public long countChannels() {
        try {
            return openHelper.getTvChannelDao().countOf();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return 0;
    }

    /**
     * First channel whose COLUMN_ID equals remoteId, or null when none matches or the query fails.
     */
    public TvChannel getChannelByRemoteId(String remoteId) {
        try {
            return openHelper.getTvChannelDao().queryBuilder().where().eq(TvChannel.COLUMN_ID, remoteId).queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Stores one mapped top-level category. The category row is inserted or updated, while its
     * category type, template type and genres go through plain inserts whose failures are only
     * logged. When dropRelations is true the category's stored contents are deleted and replaced
     * with the mapped ones; when false the mapped contents are ignored and existing content rows
     * stay as they were.
     */
    public void saveMappedCategory(DataMapUtils.MappedCategory mappedCategory, boolean dropRelations) {
        Category category = mappedCategory.getCategory();

        //handle top category
        saveCategory(category);
        saveCategoryType(mappedCategory.getCategoryType());
        saveTemplateType(mappedCategory.getTemplateType());

        //handle top category's genres
        insertGenres(mappedCategory.getGenres());

        //handle children category contents
        if (dropRelations) {
            // Re-read from the database so the category carries a ForeignCollection bound to its
            // DAO; clearing that collection deletes the content rows from the table, not just from
            // memory.
            Category cat = getCategory(category.getId());
            ForeignCollection<CategoryContent> categoryContents = cat.getContents();

            if (categoryContents != null) {
                categoryContents.clear();
            }

            // The new contents are linked to the reloaded category object, so their category
            // foreign key points at the row saved above.
            saveCategoryContents(mappedCategory.getContents(), cat);
        }
    }

    /**
     * For each mapped content: sets its category, inserts its genres and content type, then
     * inserts the content row. Each step logs its own failure, so one bad content doesn't stop the
     * others.
     */
    private void saveCategoryContents(DataMapUtils.MappedCategoryContent[] mappedCategoryContents, Category category) {
        for (DataMapUtils.MappedCategoryContent mappedCategoryContent : mappedCategoryContents) {
            CategoryContent content = mappedCategoryContent.getContent();
            content.setCategory(category);

            //save genres
            insertGenres(mappedCategoryContent.getGenres());

            //save content type
            saveContentType(mappedCategoryContent.getType());

            saveCategoryContent(content);
        }
    }

    /**
     * createOrUpdate inserts when no row has this category's id and updates that row otherwise, so
     * saving the same category twice keeps one row.
     */
    public void saveCategory(Category category) {
        try {
            Dao<Category, Long> dao = openHelper.getCategoryDao();
            dao.createOrUpdate(category);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    /**
     * Plain insert; if the row can't be created the SQLException is logged and nothing is thrown
     * to the caller.
     */
    public void saveCategoryType(CategoryType categoryType) {
        try {
            Dao<CategoryType, Long> dao = openHelper.getCategoryTypeDao();
            dao.create(categoryType);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    public void saveTemplateType(TemplateType templateType) {
        try {
            Dao<TemplateType, Long> dao = openHelper.getTemplateTypeDao();
            dao.create(templateType);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    /**
     * Inserts the genres inside one batch; each failed insert is logged and skipped while the loop
     * moves on to the next genre.
     */
    public void insertGenres(final Genre[] genres) {
        try {
            final Dao dao = openHelper.getGenreDao();

            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Genre genre : genres) {
                        try {
                            dao.create(genre);
                        } catch (SQLException sqe) {
                            Logger.logException(sqe);
                        }
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void saveContentType(ContentType contentType) {
        try {
            Dao<ContentType, Long> dao = openHelper.getContentTypeDao();
            dao.create(contentType);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    public void saveCategoryContent(CategoryContent categoryContent) {
        try {
            Dao<CategoryContent, Long> dao = openHelper.getCategoryContentDao();
            dao.create(categoryContent);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    /**
     * All stored categories, or null when the query fails.
     */
    public List<Category> getCategories() {
        try {
            return openHelper.getCategoryDao().queryForAll();
        } catch (Exception e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * The subscription screen shows its category slideshow only while categories are stored.
     */
    public boolean shouldShowPreviews() {
        List<Category> categories = getCategories();
        // A failed query (null) counts the same as no stored categories.
        return categories != null && !categories.isEmpty();
    }

    /**
     * Matches the "id" column against the given string; null when no row has it or the query
     * fails. saveMappedCategory relies on this to reload a category it has just saved.
     */
    public Category getCategory(String id) {
        try {
            return openHelper.getCategoryDao().queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    public CategoryContent getCategoryContent(String id) {
        try {
            return openHelper.getCategoryContentDao().queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Plain insert of one history entry; a failure is logged.
     */
    public void saveHistoryContent(HistoryContent historyContent) {
        try {
            openHelper.getHistoryContentDao().create(historyContent);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    public List<HistoryContent> getHistoryContents() {
        try {
            return openHelper.getHistoryContentDao().queryForAll();
        } catch (Exception e) {
            Logger.logException(e);
        }

        return null;
    }

    public HistoryContent getHistoryContent(String id) {
        try {
            return openHelper.getHistoryContentDao().queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    public void saveRecommendedContent(RecommendedContent recommendedContent) {
        try {
            openHelper.getRecommendedContentDao().create(recommendedContent);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    public List<RecommendedContent> getRecommendedContents() {
        try {
            return openHelper.getRecommendedContentDao().queryForAll();
        } catch (Exception e) {
            Logger.logException(e);
        }

        return null;
    }

    public RecommendedContent getRecommendedContent(String id) {
        try {
            return openHelper.getRecommendedContentDao().queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Public entry point that empties the history table; the helper removes the rows and keeps the
     * table.
     */
    public void clearHistory() {
        clearHistoryTable();
    }

    private void clearHistoryTable() {
        try {
            openHelper.clearHistoryContents();

        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    //contents of the given category with the given episode number, ordered by season
    public List<CategoryContent> getCategoryContentsSortedBySeason(int episode, String categoryId) {
        // Inner-joins contents with the category whose id is categoryId, so only that category's
        // rows remain. Example: episode 1 of a category holding S2E1, S1E1 and S1E2 gives S1E1
        // then S2E1. Null on failure.
        try {
            //prepare cat contents query
            QueryBuilder<CategoryContent, Long> contentsQb = openHelper.getCategoryContentDao().queryBuilder();
            contentsQb.orderBy("season_number", true);
            contentsQb.where().eq("episode_number", episode);

            //prepare categories query
            QueryBuilder<Category, Long> categoriesQb = openHelper.getCategoryDao().queryBuilder();
            categoriesQb.where().eq("id", categoryId);

            //join queries
            contentsQb.join(categoriesQb);

            return contentsQb.query();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    //contents of the given category with the given season number, ordered by episode
    public List<CategoryContent> getCategoryContentsSortedByEpisode(int season, String categoryId) {
        // Same join as above with the filter and sort swapped. Example: season 1 of a category
        // holding S1E2, S2E1 and S1E1 gives S1E1 then S1E2. Null on failure.
        try {
            //prepare cat contents query
            QueryBuilder<CategoryContent, Long> contentsQb = openHelper.getCategoryContentDao().queryBuilder();
            contentsQb.orderBy("episode_number", true);
            contentsQb.where().eq("season_number", season);

            //prepare categories query
            QueryBuilder<Category, Long> categoriesQb = openHelper.getCategoryDao().queryBuilder();
            categoriesQb.where().eq("id", categoryId);

            //join queries
            contentsQb.join(categoriesQb);

            return contentsQb.query();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * All contents of one category via the same inner join as the two methods above, with no
     * episode or season filter; null on failure.
     */
    public List<CategoryContent> getCategoryContentsSortedByEpisodeAndSeason(String categoryId) {
        try {
            //prepare cat contents query
            QueryBuilder<CategoryContent, Long> contentsQb = openHelper.getCategoryContentDao().queryBuilder();
            // Episode number is the primary sort key and season only breaks ties, so S1E2, S2E1,
            // S1E1 come back as S1E1, S2E1, S1E2.
            contentsQb.orderBy("episode_number", true);
            contentsQb.orderBy("season_number", true);

            //prepare categories query
            QueryBuilder<Category, Long> categoriesQb = openHelper.getCategoryDao().queryBuilder();
            categoriesQb.where().eq("id", categoryId);

            //join queries
            contentsQb.join(categoriesQb);

            return contentsQb.query();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    public void clearRecommendedContents() {
        try {
            openHelper.clearRecommendedContents();
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    /**
     * Joins the category table to contents whose category_id equals categoryId and returns the
     * first matching category. As the join is inner, a category without any stored contents yields
     * null, as does a failed query.
     */
    public Category getCategoryWithContents(String categoryId) {
        try {
            QueryBuilder<Category, Long> catQb = openHelper.getCategoryDao().queryBuilder();
            QueryBuilder<CategoryContent, Long> contentsQb = openHelper.getCategoryContentDao().queryBuilder();

            contentsQb.where().eq("category_id", categoryId);
            catQb.join(contentsQb);

            return catQb.queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Looks the id up in category contents, then history, then recommended contents, and returns
     * the first hit. If the same id exists in several tables the category content wins; each
     * lookup turns its own failure into null, so a failing table just passes the search on.
     */
    public Content getContent(String contentId) {
        Content content;

        //searching among category contents
        content = getCategoryContent(contentId);

        //searching among history contents
        if (content == null) {
            content = getHistoryContent(contentId);
        }

        //searching among recommended contents
        if (content == null) {
            content = getRecommendedContent(contentId);
        }

        return content;
    }

    /**
     * 0 both for an empty genre table and when the count fails.
     */
    public long countGenres() {
        try {
            return openHelper.getGenreDao().countOf();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return 0;
    }

    /**
     * Inserts or updates, so repeated saves of the same package type keep one row.
     */
    public void saveTvPackageType(TvPackageType tvPackageType) {
        try {
            openHelper.getTvPackageTypeDao().createOrUpdate(tvPackageType);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    public TvPackageType getTvPackageType(String id) {
        try {
            return openHelper.getTvPackageTypeDao().queryBuilder().where().eq(TvPackageType.COLUMN_ID, id).queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    public List<TvPackageType> getTvPackageTypes() {
        try {
            return openHelper.getTvPackageTypeDao().queryForAll();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Attaches every package to the given type before createOrUpdate, so after the call all of
     * them reference tvPackageType, including packages that already existed and are updated in
     * place. A failure for one package is logged and the batch continues with the next.
     */
    public void saveTvPackages(final TvPackage[] tvPackages, final TvPackageType tvPackageType) {
        try {
            final Dao dao = openHelper.getTvPackageDao();

            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (TvPackage tvPackage : tvPackages) {
                        try {
                            tvPackage.setTvPackageType(tvPackageType);
                            dao.createOrUpdate(tvPackage);
                        } catch (SQLException sqe) {
                            Logger.logException(sqe);
                        }
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public long countTvPackageTypes() {
        try {
            return openHelper.getTvPackageTypeDao().countOf();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return 0;
    }

    public List<TvPackage> getTvPackages() {
        try {
            return openHelper.getTvPackageDao().queryForAll();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    public TvPackage getTvPackage(String tvPackageId) {
        try {
            return openHelper.getTvPackageDao().queryBuilder().where().eq("id", tvPackageId).queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Appends programs without deleting anything first; deleteFullTvPrograms is the method here
     * that removes programs. Failed inserts are logged and skipped.
     */
    public void insertFullTvPrograms(final List<FullTvProgram> fullTvPrograms) {
        try {
            final Dao dao = openHelper.getFullTvProgramDao();

            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (FullTvProgram tvProgram : fullTvPrograms) {
                        try {
                            dao.create(tvProgram);
                        } catch (SQLException sqe) {
                            Logger.logException(sqe);
                        }
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Batch insert of program categories; a failed row is logged and skipped.
     */
    public void insertFullTvProgramCategories(final List<FullTvProgramCategory> fullTvProgramCategories) {
        try {
            final Dao dao = openHelper.getFullTvProgramCategoryDao();

            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (FullTvProgramCategory fullTvProgramCategory : fullTvProgramCategories) {
                        try {
                            dao.create(fullTvProgramCategory);
                        } catch (SQLException sqe) {
                            Logger.logException(sqe);
                        }
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Null is returned when no row has the id or the query fails.
     */
    public FullTvProgram getFullTvProgram(long id) {
        try {
            return openHelper.getFullTvProgramDao().queryBuilder().where().eq(FullTvProgram.COLUMN_ID, id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Programs of one channel, ascending by start time, whose category id is not in excludes. With
     * useStopTime false a program must lie wholly in the window: start >= timeStampFrom and stop <
     * timeStampTo. With useStopTime true it only has to overlap it: stop >= timeStampFrom and
     * start < timeStampTo. Example with window 100..200: a program 50..150 is dropped in the first
     * mode but returned in the second. Null on failure.
     */
    public List<FullTvProgram> getFullTvPrograms(long timeStampFrom, long timeStampTo, String tvChannel, boolean useStopTime, String... excludes) {
        try {
            //creating query
            QueryBuilder<FullTvProgram, Long> ftpQb = openHelper.getFullTvProgramDao().queryBuilder();
            ftpQb.orderBy(FullTvProgram.COLUMN_START_TIME, true);

            //add boundaries
            Where<FullTvProgram, Long> where = ftpQb.where();

            if (!useStopTime) {
                where.ge(FullTvProgram.COLUMN_START_TIME, timeStampFrom).and().lt(FullTvProgram.COLUMN_STOP_TIME, timeStampTo);
            } else {
                where.ge(FullTvProgram.COLUMN_STOP_TIME, timeStampFrom).and().lt(FullTvProgram.COLUMN_START_TIME, timeStampTo);
            }

            //add exclusions
            where.and().notIn(FullTvProgram.COLUMN_CATEGORY_ID, (Object[]) excludes);

            //add channel
            where.and().eq(FullTvProgram.COLUMN_CHANNEL_ID, tvChannel);

            //execute and return query
            return ftpQb.query();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * With no arguments the where clause is skipped and every program category is returned;
     * otherwise rows whose title is in excludes are left out. Null on failure.
     */
    public List<FullTvProgramCategory> getFullTvProgramCategories(String... excludes) {
        try {
            //creating query
            QueryBuilder<FullTvProgramCategory, Long> ftpcQb = openHelper.getFullTvProgramCategoryDao().queryBuilder();

            if (excludes.length > 0) {
                //add exclusions
                Where<FullTvProgramCategory, Long> where = ftpcQb.where();
                where.notIn(FullTvProgramCategory.COLUMN_TITLE, (Object[]) excludes);
                ftpcQb.setWhere(where);
            }

            return ftpcQb.query();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Inserts or updates the range, so saving the same range again keeps one row.
     */
    public void saveUpdateRange(final FullTvProgramUpdateRange updateRange) {
        try {
            openHelper.getFullTvProgramUpdateRangeDao().createOrUpdate(updateRange);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    /**
     * First stored range for the channel that fully covers the requested window, i.e. starts at or
     * before timeStampFrom and ends at or after timeStampTo. Example: a stored 0..1000 range
     * covers a request for 100..200, while 150..1000 does not. Null when none covers it or on
     * failure.
     */
    public FullTvProgramUpdateRange getUpdateRange(String channelRemoteId, long timeStampFrom, long timeStampTo) {
        try {
            QueryBuilder<FullTvProgramUpdateRange, Long> ftpurQb = openHelper.getFullTvProgramUpdateRangeDao().queryBuilder();
            applyUpdateRangeFilter(ftpurQb, channelRemoteId, timeStampFrom, timeStampTo);

            return ftpurQb.queryForFirst();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Counts covering ranges with the same filter as getUpdateRange; returns 0 both when none
     * cover the window and on failure.
     */
    public long countUpdateRanges(String channelRemoteId, long timeStampFrom, long timeStampTo) {
        try {
            QueryBuilder<FullTvProgramUpdateRange, Long> ftpurQb = openHelper.getFullTvProgramUpdateRangeDao().queryBuilder();
            applyUpdateRangeFilter(ftpurQb, channelRemoteId, timeStampFrom, timeStampTo);

            return ftpurQb.countOf();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return 0;
    }

    /**
     * Shared by getUpdateRange and countUpdateRanges so both apply the identical covering
     * condition; it throws instead of logging so each caller handles the failure.
     */
    private void applyUpdateRangeFilter(QueryBuilder<FullTvProgramUpdateRange, Long> queryBuilder, String channelRemoteId, long timeStampFrom, long timeStampTo) throws SQLException {
        queryBuilder.where().eq(FullTvProgramUpdateRange.COLUMN_CHANNEL_ID, channelRemoteId).and().le(FullTvProgramUpdateRange.COLUMN_CHANNEL_INTERVAL_START, timeStampFrom).and().ge(FullTvProgramUpdateRange.COLUMN_CHANNEL_INTERVAL_END, timeStampTo);
    }

    /**
     * Returns the ranges of the same channel that lie inside the reference range: start >=
     * reference start and end <= reference end. Example: for reference 100..500, a stored 200..300
     * is returned but 50..300 is not. The reference itself matches if it is already stored. Null
     * on failure.
     */
    public List<FullTvProgramUpdateRange> getOverlappingUpdateRanges(FullTvProgramUpdateRange referenceUpdateRange) {
        String channelId = referenceUpdateRange.getTvChannel().getRemoteId();
        long start = referenceUpdateRange.getTimeIntervalStart();
        long end = referenceUpdateRange.getTimeIntervalEnd();

        try {
            QueryBuilder<FullTvProgramUpdateRange, Long> ftpurQb = openHelper.getFullTvProgramUpdateRangeDao().queryBuilder();
            ftpurQb.where().eq(FullTvProgramUpdateRange.COLUMN_CHANNEL_ID, channelId).and().ge(FullTvProgramUpdateRange.COLUMN_CHANNEL_INTERVAL_START, start).and().le(FullTvProgramUpdateRange.COLUMN_CHANNEL_INTERVAL_END, end);

            return ftpurQb.query();
        } catch (SQLException e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * For each range, deletes that channel's programs that start at or after the range start and
     * stop at or before its end, all inside one batch. Programs only partly inside a range are
     * kept: range 100..200 removes 120..180 but not 150..250. Null or empty input returns at once;
     * a failed delete for one range is logged and the remaining ranges still run.
     */
    public void deleteFullTvPrograms(final List<FullTvProgramUpdateRange> ranges) {
        if (ranges == null || ranges.size() == 0) return;

        try {
            final Dao dao = openHelper.getFullTvProgramDao();

            // The inner try catches failures of the batch itself; the outer one covers getting the
            // DAO.
            try {
                dao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (FullTvProgramUpdateRange range : ranges) {
                            try {
                                DeleteBuilder db = dao.deleteBuilder();

                                db.where()
                                        .eq(FullTvProgram.COLUMN_CHANNEL_ID, range.getTvChannel().getRemoteId())
                                        .and().ge(FullTvProgram.COLUMN_START_TIME, range.getTimeIntervalStart())
                                        .and().le(FullTvProgram.COLUMN_STOP_TIME, range.getTimeIntervalEnd());

                                db.delete();
                            } catch (SQLException sqe) {
                                Logger.logException(sqe);
                            }
                        }

                        return null;
                    }
                });
            } catch (Exception e) {
                Logger.logException(e);
            }
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }
}
