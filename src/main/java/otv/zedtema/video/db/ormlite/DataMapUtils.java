/*
 * Converts network-layer API models (TV channels and programs, categories, content items,
 * packages, genres) into ORMLite database model objects, copying fields one by one and turning
 * each nested API sub-object into its database counterpart. Most absent sub-objects map to null,
 * while content lists become arrays whose index doubles as a fallback episode number. Category and
 * content mapping return holder objects that keep the database entity together with its separately
 * mapped genres, type and template objects, so callers can store those related rows alongside it.
 * Full program mapping uses a per-call map so that programs whose category names are aliases of
 * one another share a single FullTvProgramCategory. The only shared state is the static alias
 * table, which is filled once and only read afterwards.
 */
package otv.zedtema.video.db.ormlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import otv.zedtema.video.db.ormlite.model.ApiDate;
import otv.zedtema.video.db.ormlite.model.ApiImage;
import otv.zedtema.video.db.ormlite.model.Attribute;
import otv.zedtema.video.db.ormlite.model.CategoryContent;
import otv.zedtema.video.db.ormlite.model.CategoryType;
import otv.zedtema.video.db.ormlite.model.ContentAttributes;
import otv.zedtema.video.db.ormlite.model.ContentType;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.FullTvProgramCategory;
import otv.zedtema.video.db.ormlite.model.Genre;
import otv.zedtema.video.db.ormlite.model.HistoryContent;
import otv.zedtema.video.db.ormlite.model.RecommendedContent;
import otv.zedtema.video.db.ormlite.model.TemplateType;
import otv.zedtema.video.db.ormlite.model.TvPackage;
import otv.zedtema.video.network.model.Category;
import otv.zedtema.video.network.model.Content;
import otv.zedtema.video.network.model.TvChannel;
import otv.zedtema.video.util.Logger;

public class DataMapUtils
{
	/**
	 * Keys are lower-case names and values are the names to store; the table is filled once in the
	 * static initializer and then only read, by canonicalName.
	 */
	private static final Map<String, String> genreAliases = new HashMap<String, String>();

	static
	{
		// Lower-case program category names mapped to canonical display names
		genreAliases.put("т/с", "Телесериал");
		// Several keys share one value, e.g. "д/с" and "д/ф" give the same name, so programs
		// tagged with either end up in one FullTvProgramCategory.
		genreAliases.put("х/ф", "Кино");
		genreAliases.put("м/с", "Мультсериал");
		genreAliases.put("м/ф", "Мультфильм");
		genreAliases.put("д/с", "Документальное кино");
		genreAliases.put("д/ф", "Документальное кино");
		genreAliases.put("тв-шоу", "ТВ-шоу");
		genreAliases.put("ток-шоу", "ТВ-шоу");
		genreAliases.put("реалити-шоу", "ТВ-шоу");
		genreAliases.put("скетч-шоу", "Юмор");
		genreAliases.put("юмор", "Юмор");
		genreAliases.put("познавательное", "Познавательное");
		genreAliases.put("досуг, хобби", "Познавательное");
	}

	public static List<otv.zedtema.video.db.ormlite.model.TvChannel> mapTvChannels(List<TvChannel> values)
	{
		// A null input list gives an empty result rather than null, unlike mapCategories; the
		// count also presizes the result list.
		int count = values != null ? values.size() : 0;
		List<otv.zedtema.video.db.ormlite.model.TvChannel> result = new ArrayList<otv.zedtema.video.db.ormlite.model.TvChannel>(count);
		if (count > 0)
		{
			for (TvChannel channel : values)
			{
				// Each channel's program list must be non-null, because mapTvPrograms iterates it
				// without a check.
				result.add(new otv.zedtema.video.db.ormlite.model.TvChannel(channel.getId(), channel.getName(), channel.getLogo(), mapTvPrograms(channel.getTvProgram()), true));
			}
		}
		return result;
	}

	/**
	 * Stop time is passed before start time, so this argument order must match the TvProgram
	 * constructor; each program's icon list must also be non-null for copyIcons.
	 */
	private static ArrayList<otv.zedtema.video.db.ormlite.model.TvProgram> mapTvPrograms(List<otv.zedtema.video.network.model.TvChannel.TvProgram> programs)
	{
		ArrayList<otv.zedtema.video.db.ormlite.model.TvProgram> result = new ArrayList<otv.zedtema.video.db.ormlite.model.TvProgram>();
		for (TvChannel.TvProgram program : programs)
		{
			result.add(new otv.zedtema.video.db.ormlite.model.TvProgram(program.getTitle(), program.getStopTime(), program.getStartTime(), copyIcons(program.getIcon())));
		}
		return result;
	}

	/**
	 * Returns a new list holding the same strings, so later changes to the API list do not alter
	 * the stored program's list.
	 */
	private static ArrayList<String> copyIcons(ArrayList<String> icons)
	{
		ArrayList<String> result = new ArrayList<String>();
		for (String icon : icons)
		{
			result.add(icon);
		}
		return result;
	}

	/**
	 * A null input gives null, not an empty list; mapContents is passed through unchanged to every
	 * category.
	 */
	public static List<MappedCategory> mapCategories(List<Category> values, boolean mapContents)
	{
		if (values == null)
		{
			return null;
		}
		List<MappedCategory> result = new ArrayList<MappedCategory>();
		for (Category value : values)
		{
			result.add(mapCategory(value, mapContents));
		}
		return result;
	}

	public static MappedCategory mapCategory(Category value, boolean mapContent)
	{
		// Genres are mapped once so that the ids stored in the entity and the Genre objects in the
		// holder come from the same array.
		Genre[] genres = mapGenres(value.getGenres());
		TemplateType templateType = mapTemplateType(value.getTemplate_type());
		CategoryType categoryType = mapCategoryType(value.getCategoryType());
		// The two "exist" flags arrive as ints and any non-zero value counts as true; template and
		// category types are stored by id, or null when the API gives none.
		otv.zedtema.video.db.ormlite.model.Category category = new otv.zedtema.video.db.ormlite.model.Category(value.getId(), genreIds(genres), value.getChildren_category_exist() != 0, value.getCountry(), value.getDescription(), value.getChildren_content_exist() != 0, templateType == null ? null : templateType.getId(), value.getTemplate_typename(), categoryType == null ? null : categoryType.getId(), mapApiImage(value.getIcon()), value.getName());
		// When mapContent is true, getContents() must be non-null because mapCategoryContents
		// calls size() on it; when false, the holder's contents stay null.
		MappedCategoryContent[] contents = mapContent ? mapCategoryContents(value.getContents()) : null;
		return new MappedCategory(category, genres, templateType, categoryType, contents);
	}

	public static TvPackage[] mapTvPackages(otv.zedtema.video.network.model.TvPackage[] values)
	{
		// values must be non-null; the result has the same length and order.
		TvPackage[] result = new TvPackage[values.length];
		for (int i = 0; i < values.length; i++)
		{
			otv.zedtema.video.network.model.TvPackage pkg = values[i];
			otv.zedtema.video.network.model.TvPackage.Attr attr = pkg.getAttr();
			// A missing attr counts as not free, and a fresh Attr is always built, so no stored
			// package has a null Attr.
			boolean free = attr != null && attr.isFree();
			result[i] = new TvPackage(pkg.getId(), pkg.getDescription(), pkg.getName(), pkg.getShortDesc(), pkg.getPrice(), new TvPackage.Attr(free));
		}
		return result;
	}

	private static MappedCategoryContent[] mapCategoryContents(List<Content> values)
	{
		// Each item's list index becomes its fallback episode, so with no episode attribute the
		// first item gets 0, the third gets 2.
		MappedCategoryContent[] result = new MappedCategoryContent[values.size()];
		for (int i = 0; i < values.size(); i++)
		{
			result[i] = mapCategoryContent(values.get(i), i);
		}
		return result;
	}

	public static MappedHistoryContent[] mapHistoryContents(List<Content> values)
	{
		// Same index-as-fallback-episode rule as mapCategoryContents, building history holders.
		MappedHistoryContent[] result = new MappedHistoryContent[values.size()];
		for (int i = 0; i < values.size(); i++)
		{
			result[i] = mapHistoryContent(values.get(i), i);
		}
		return result;
	}

	public static MappedRecommendedContent[] mapRecommendedContents(List<Content> values)
	{
		// Same index-as-fallback-episode rule as mapCategoryContents, building recommended
		// holders.
		MappedRecommendedContent[] result = new MappedRecommendedContent[values.size()];
		for (int i = 0; i < values.size(); i++)
		{
			result[i] = mapRecommendedContent(values.get(i), i);
		}
		return result;
	}

	/**
	 * Builds a CategoryContent whose season and episode are parsed from the attribute strings,
	 * with fallbacks when they are absent or not numeric.
	 */
	private static MappedCategoryContent mapCategoryContent(Content value, int fallbackEpisode)
	{
		Genre[] genres = mapGenres(value.getGenres());
		String[] genreIds = genreIds(genres);
		ContentAttributes attributes = mapContentAttributes(value.getAttr());
		ContentType contentType = mapContentType(value.getContentType());

		// Defaults of 1 remain whenever a parse below throws.
		int season = 1, episode = 1;
		try
		{
			// Missing attributes or season give 1; a value such as "3" gives 3, while one such as
			// "3a" is logged and season stays 1.
			season = attributes != null && attributes.getSeason() != null ? Integer.valueOf(attributes.getSeason().getValue()) : 1;
		}
		catch (NumberFormatException e)
		{
			Logger.logException(e);
		}
		
		try {
			// A missing episode gives fallbackEpisode, but an unparsable one is logged and leaves
			// episode at 1, not at the fallback.
			episode = attributes != null && attributes.getEpisode() != null ? Integer.valueOf(attributes.getEpisode().getValue()) : fallbackEpisode;
		} catch (NumberFormatException e) {
			Logger.logException(e);
		}
		
		// contentType must be non-null here, since mapContentType returns null for a missing type
		// and getId() is called on it.
		CategoryContent categoryContent = new CategoryContent(value.getId(), genreIds, value.getAgeCategory(), attributes, value.getTags(), value.getCountry(), value.getDescription(), mapApiImage(value.getThumbnail()), value.getLanguages(), value.getPackageId(), value.getProductionCompany(), contentType.getId(), value.getDuration(), value.getName(),
				season, episode);
		return new MappedCategoryContent(genres, categoryContent, contentType);
	}

	/**
	 * Same season and episode rules as mapCategoryContent, but the entity built is a
	 * HistoryContent.
	 */
	private static MappedHistoryContent mapHistoryContent(Content value, int fallbackEpisode)
	{
		Genre[] genres = mapGenres(value.getGenres());
		String[] genreIds = genreIds(genres);
		ContentAttributes attributes = mapContentAttributes(value.getAttr());
		ContentType contentType = mapContentType(value.getContentType());

		int season = 1, episode = 1;
		try
		{
			season = attributes != null && attributes.getSeason() != null ? Integer.valueOf(attributes.getSeason().getValue()) : 1;
		}
		catch (NumberFormatException e)
		{
			Logger.logException(e);
		}
		
		try {
			episode = attributes != null && attributes.getEpisode() != null ? Integer.valueOf(attributes.getEpisode().getValue()) : fallbackEpisode;
		} catch (NumberFormatException e) {
			Logger.logException(e);
		}
		
		HistoryContent historyContent = new HistoryContent(value.getId(), genreIds, value.getAgeCategory(), attributes, value.getTags(), value.getCountry(), value.getDescription(), mapApiImage(value.getThumbnail()), value.getLanguages(), value.getPackageId(), value.getProductionCompany(), contentType.getId(), value.getDuration(), value.getName(),
				season, episode);
		return new MappedHistoryContent(genres, historyContent, contentType);
	}

	/**
	 * Same season and episode rules as mapCategoryContent, but the entity built is a
	 * RecommendedContent.
	 */
	private static MappedRecommendedContent mapRecommendedContent(Content value, int fallbackEpisode)
	{
		Genre[] genres = mapGenres(value.getGenres());
		String[] genreIds = genreIds(genres);
		ContentAttributes attributes = mapContentAttributes(value.getAttr());
		ContentType contentType = mapContentType(value.getContentType());

		int season = 1, episode = 1;
		try
		{
			season = attributes != null && attributes.getSeason() != null ? Integer.valueOf(attributes.getSeason().getValue()) : 1;
		}
		catch (NumberFormatException e)
		{
			Logger.logException(e);
		}
		
		try {
			episode = attributes != null && attributes.getEpisode() != null ? Integer.valueOf(attributes.getEpisode().getValue()) : fallbackEpisode;
		} catch (NumberFormatException e) {
			Logger.logException(e);
		}
		
		RecommendedContent recommendedContent = new RecommendedContent(value.getId(), genreIds, value.getAgeCategory(), attributes, value.getTags(), value.getCountry(), value.getDescription(), mapApiImage(value.getThumbnail()), value.getLanguages(), value.getPackageId(), value.getProductionCompany(), contentType.getId(), value.getDuration(), value.getName(),
				season, episode);
		return new MappedRecommendedContent(genres, recommendedContent, contentType);
	}

	private static ContentType mapContentType(Content.ContentType contentType)
	{
		return contentType == null ? null : new ContentType(contentType.getId(), contentType.getName());
	}

	private static ContentAttributes mapContentAttributes(Content.Attr attr)
	{
		// A null result here makes every content mapper fall back to its default season and
		// episode.
		if (attr == null)
		{
			return null;
		}
		// Each nested part goes through its own helper, so any part may be null on its own without
		// the others being affected.
		return new ContentAttributes(mapApiDate(attr.getReleaseDate()), mapAttribute(attr.getPart()), mapAttribute(attr.getSeason()), mapAttribute(attr.getEpisode()));
	}

	private static Attribute mapAttribute(Content.Attribute attribute)
	{
		return attribute == null ? null : new Attribute(attribute.getValue(), attribute.getTitle());
	}

	private static ApiDate mapApiDate(otv.zedtema.video.network.model.ApiDate releaseDate)
	{
		return releaseDate == null ? null : new ApiDate(releaseDate.getTitle(), releaseDate.getValue());
	}

	private static ApiImage mapApiImage(otv.zedtema.video.network.model.ApiImage icon)
	{
		// Copies the raw pattern and original fields as given.
		return icon == null ? null : new ApiImage(icon.getPatternRaw(), icon.getOriginal());
	}

	private static CategoryType mapCategoryType(Category.CategoryType categoryType)
	{
		return categoryType == null ? null : new CategoryType(categoryType.getId(), categoryType.getName());
	}

	private static TemplateType mapTemplateType(Category.TemplateType templateType)
	{
		return templateType == null ? null : new TemplateType(templateType.getId(), templateType.getName());
	}

	/**
	 * Gives ids in the same order as the genres, or null when genres is null; every element must
	 * be non-null.
	 */
	private static String[] genreIds(Genre[] genres)
	{
		if (genres == null)
		{
			return null;
		}
		String[] genreIds = new String[genres.length];
		for (int i = 0; i < genres.length; i++)
		{
			genreIds[i] = genres[i].getId();
		}
		return genreIds;
	}

	/**
	 * Public so other callers can map genres alone; each element of a non-null array must itself
	 * be non-null.
	 */
	public static Genre[] mapGenres(otv.zedtema.video.network.model.Genre[] genres)
	{
		if (genres == null)
		{
			return null;
		}
		Genre[] result = new Genre[genres.length];
		for (int i = 0; i < genres.length; i++)
		{
			otv.zedtema.video.network.model.Genre genre = genres[i];
			result[i] = new Genre(genre.getId(), genre.getName());
		}
		return result;
	}

	public static List<FullTvProgram> mapFullTvPrograms(TvChannel apiChannel)
	{
		// Programs without both start and stop times are skipped, so the result may be shorter
		// than the source list.
		List<TvChannel.TvProgram> sourcePrograms = apiChannel.getTvProgram();
		int count = sourcePrograms != null ? sourcePrograms.size() : 0;
		List<FullTvProgram> result = new ArrayList<FullTvProgram>(count);

		// Local to this call, so category objects are shared among programs of one channel only,
		// not across channels.
		Map<String, FullTvProgramCategory> categories = new HashMap<String, FullTvProgramCategory>();

		if (count > 0)
		{
			for (TvChannel.TvProgram program : sourcePrograms)
			{
				Long startTime = program.getStartTime();
				Long stopTime = program.getStopTime();
				if (startTime != null && stopTime != null)
				{
					String shortDescription = program.getFullDescription();
					// The icon list is passed as is, without going through copyIcons as
					// mapTvPrograms does.
					FullTvProgram fullProg = new FullTvProgram(program.getTitle(), stopTime.longValue(), startTime.longValue(), shortDescription, program.getIcon());
					FullTvProgramCategory category = mapProgramCategory(program.getCategory(), categories);
					fullProg.setCategory(category);
					result.add(fullProg);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the cached category for the canonical name or creates and caches one, e.g. "Юмор"
	 * and "Скетч-шоу" both resolve to one shared object.
	 */
	private static FullTvProgramCategory mapProgramCategory(String sourceCategory, Map<String, FullTvProgramCategory> categories)
	{
		// A null category gives a null key, which HashMap accepts, so all programs without a
		// category share one category object with a null name.
		String canonicalName = canonicalName(sourceCategory);
		FullTvProgramCategory category = categories.get(canonicalName);
		if (category == null)
		{
			category = new FullTvProgramCategory(canonicalName);
			categories.put(canonicalName, category);
		}
		return category;
	}

	private static String canonicalName(String category)
	{
		if (category == null)
		{
			return null;
		}
		// Lookup lower-cases with the default locale; unknown names are returned unchanged in
		// their original case.
		String canonical = genreAliases.get(category.toLowerCase());
		return canonical != null ? canonical : category;
	}

	/**
	 * Pairs a content entity with the genres and type mapped beside it; no setters, so the
	 * references are fixed at construction.
	 */
	public static class MappedContent<T extends otv.zedtema.video.db.ormlite.model.Content>
	{
		private Genre[] genres;

		private T content;

		private ContentType type;

		public MappedContent(Genre[] genres, T content, ContentType type)
		{
			this.genres = genres;
			this.content = content;
			this.type = type;
		}

		public Genre[] getGenres()
		{
			return genres;
		}

		public T getContent()
		{
			return content;
		}

		public ContentType getType()
		{
			return type;
		}
	}

	/**
	 * Holds a category entity with its related objects; contents is null when the category was
	 * mapped without contents.
	 */
	public static class MappedCategory
	{
		private otv.zedtema.video.db.ormlite.model.Category category;

		private Genre[] genres;

		private TemplateType templateType;

		private CategoryType categoryType;

		private MappedCategoryContent[] contents;

		public MappedCategory(otv.zedtema.video.db.ormlite.model.Category category, Genre[] genres, TemplateType templateType, CategoryType categoryType, MappedCategoryContent[] contents)
		{
			this.category = category;
			this.genres = genres;
			this.templateType = templateType;
			this.categoryType = categoryType;
			this.contents = contents;
		}

		public otv.zedtema.video.db.ormlite.model.Category getCategory()
		{
			return category;
		}

		public Genre[] getGenres()
		{
			return genres;
		}

		public TemplateType getTemplateType()
		{
			return templateType;
		}

		public CategoryType getCategoryType()
		{
			return categoryType;
		}

		public MappedCategoryContent[] getContents()
		{
			return contents;
		}
	}

	/**
	 * Subclass only fixes the type parameter so callers get a typed CategoryContent; the history
	 * and recommended holders below do the same.
	 */
	public static class MappedCategoryContent extends MappedContent<CategoryContent>
	{
		public MappedCategoryContent(Genre[] genres, CategoryContent content, ContentType type)
		{
			super(genres, content, type);
		}
	}

	public static class MappedHistoryContent extends MappedContent<HistoryContent>
	{
		public MappedHistoryContent(Genre[] genres, HistoryContent content, ContentType type)
		{
			super(genres, content, type);
		}
	}

	public static class MappedRecommendedContent extends MappedContent<RecommendedContent>
	{
		public MappedRecommendedContent(Genre[] genres, RecommendedContent content, ContentType type)
		{
			super(genres, content, type);
		}
	}
}
