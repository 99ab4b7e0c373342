/*
 * Gives the rest of the app one back-end client. The singleton builds a Retrofit service over an
 * OkHttp client that carries a single RequestsInterceptor, and passes itself to that interceptor
 * as its ServiceClient. Each fetch method hands the service a path, the {user_token} placeholder
 * and a callback. The asynchronous fetches leave storing and announcing results to their callback
 * classes, except TV packages, which the anonymous callback here maps and saves. refreshSession
 * and fetchChannelProgram are synchronous and block the calling thread.
 */
package otv.zedtema.video.network;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;
import com.jakewharton.retrofit.Ok3Client;

import java.util.List;

import okhttp3.OkHttpClient;
import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.TvPackageType;
import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.callback.CancellableCallback;
import otv.zedtema.video.network.callback.CategoriesListFetchCallback;
import otv.zedtema.video.network.callback.CategoryListFetchCallback;
import otv.zedtema.video.network.callback.ChannelsFetchCallback;
import otv.zedtema.video.network.callback.ContentUrlFetchCallback;
import otv.zedtema.video.network.callback.NetworkCallback;
import otv.zedtema.video.network.model.Category;
import otv.zedtema.video.network.model.ContentUrl;
import otv.zedtema.video.network.model.DataResponse;
import otv.zedtema.video.network.model.ObjectDataResponse;
import otv.zedtema.video.network.model.Signup;
import otv.zedtema.video.network.model.SignupRequest;
import otv.zedtema.video.network.model.TvChannel;
import otv.zedtema.video.network.model.TvChannelUrl;
import otv.zedtema.video.network.model.TvPackage;
import otv.zedtema.video.util.GoogleAuthHelper;
import otv.zedtema.video.util.Logger;
import otv.zedtema.video.util.prefs.CachedDataPreferencesManager;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Client of the app's back-end API: Retrofit 1 over OkHttp 3, with RequestsInterceptor signing
 * every request. Requests carry the {user_token} placeholder, which the interceptor fills in, and
 * a reply saying the token is unknown makes it sign up again through refreshSession.
 * The base URL is the string resource api_base_url; a value stored under the same key in the
 * default shared preferences is used instead (tests point the app at their own server that way).
 */
public class ApiManager implements RequestsInterceptor.ServiceClient
{
	/**
	 * Read only once, in the constructor, so changing the preference after the singleton exists
	 * does not move the endpoint.
	 */
	public static final String BASE_URL_KEY = "api_base_url";
	/**
	 * Passed literally as the access_token query value of every call except signup, so the URLs
	 * built here never hold the token itself and the service needs no rebuild when the stored
	 * token changes.
	 */
	private static final String USER_TOKEN = "{user_token}";

	/**
	 * Created lazily under the class lock; the first caller's context fixes the application
	 * context, base URL and device id for the whole process.
	 */
	private static ApiManager instance;

	private final Context context;
	private final String baseUrl;
	private final RequestsInterceptor interceptor;
	private final Service service;
	private final Gson gson = new Gson();

	/**
	 * Synchronized so two threads cannot build two clients with two interceptors; once the
	 * instance exists, the context argument is ignored.
	 */
	public static synchronized ApiManager getInstance( Context context )
	{
		if ( instance == null )
		{
			instance = new ApiManager( context );
		}
		return instance;
	}

	private ApiManager( Context context )
	{
		// The application context is kept, so the singleton does not hold on to the activity or
		// service that first asked for it.
		this.context = context.getApplicationContext();
		baseUrl = getPreferences().getDefaultString( BASE_URL_KEY, this.context.getString( R.string.api_base_url ) );
		// ANDROID_ID may come back null, and then an empty string is handed to the interceptor
		// instead.
		String deviceId = Settings.Secure.getString( this.context.getContentResolver(), Settings.Secure.ANDROID_ID );
		interceptor = new RequestsInterceptor( this, deviceId != null ? deviceId : "" );
		// The interceptor sits on the OkHttp client, so it sees every call made through the
		// service below, synchronous or asynchronous.
		OkHttpClient client = new OkHttpClient.Builder().addInterceptor( interceptor ).build();
		service = new RestAdapter.Builder()
				.setEndpoint( baseUrl )
				.setClient( new Ok3Client( client ) )
				.build()
				.create( Service.class );
	}

	/**
	 * Forwarded to the one interceptor, so the listener applies to every request of the
	 * process-wide client.
	 */
	public void setRequestsListener( RequestsInterceptor.RequestsListener listener )
	{
		interceptor.setListener( listener );
	}

	/**
	 * The channel list, each channel with its current program; stored and announced by
	 * ChannelsFetchCallback.
	 */
	public void fetchChannels()
	{
		// The callback gets the token as it is stored at this moment, separately from the
		// placeholder that the request carries.
		service.channels( USER_TOKEN, new ChannelsFetchCallback( context, getUserToken() ) );
	}

	/**
	 * The categories of the package type, with their contents stored only when includeContents is
	 * set, and the type's TV packages.
	 */
	public void fetchCategories( PackageType type, boolean includeContents )
	{
		// The categories and packages requests go out together and may finish in either order;
		// getPackageId returns an empty string until the packages reply has been saved.
		service.categories( type.getValue(), USER_TOKEN, new CategoriesListFetchCallback( context, includeContents, type.getValue() ) );
		fetchTvPackages( type );
	}

	public void requestCategory( String categoryId, boolean includeContents )
	{
		// Whether the category's contents are kept is left to the callback, which also receives
		// the id it was asked for.
		service.category( categoryId, USER_TOKEN, new CategoryListFetchCallback( context, categoryId, includeContents ) );
	}

	public void fetchContentUrls( String contentId )
	{
		// The content id goes to the callback; ContentVideoActivity compares the id on the event
		// it receives with its current episode.
		service.contentUrls( contentId, USER_TOKEN, new ContentUrlFetchCallback( context, contentId ) );
	}

	public void fetchChannelUrl( String channelRemoteId, CancellableCallback<DataResponse<TvChannelUrl>> callback )
	{
		// Unlike the fetches above, the caller supplies the callback and so decides what becomes
		// of the reply.
		service.channelUrl( channelRemoteId, USER_TOKEN, callback );
	}

	/**
	 * The channel with its current program only.
	 */
	public void fetchChannelCurrentProgram( String channelRemoteId, NetworkCallback<List<TvChannel>> callback )
	{
		service.channel( channelRemoteId, USER_TOKEN, callback );
	}

	/**
	 * Synchronous. The guide of the channel for the interval from millisFrom to millisTo.
	 */
	public DataResponse<List<TvChannel>> fetchChannelProgram( String channelRemoteId, long millisFrom, long millisTo ) throws RetrofitError
	{
		// The server takes Unix seconds: 1,500,000,000,500 ms becomes 1,500,000,000, with the
		// fraction dropped by integer division.
		return service.channelProgram( channelRemoteId, millisFrom / 1000L, millisTo / 1000L, USER_TOKEN );
	}

	/**
	 * The id of the stored TV package of the type, or an empty string before the packages are
	 * fetched.
	 */
	public String getPackageId( PackageType type )
	{
		// The stored packages are read on every call; a null list is treated like an empty one.
		List<otv.zedtema.video.db.ormlite.model.TvPackage> packages = getDatabaseManager().getTvPackages();
		if ( packages != null )
		{
			for ( otv.zedtema.video.db.ormlite.model.TvPackage tvPackage : packages )
			{
				TvPackageType packageType = tvPackage.getTvPackageType();
				// The package type's id is compared with the enum's server value; if several
				// packages share a type, the first in the list wins.
				if ( packageType != null && type.getValue().equals( packageType.getId() ) )
				{
					return tvPackage.getId();
				}
			}
		}
		return "";
	}

	/**
	 * Writes straight to the database and posts no event, so no listener is told when the packages
	 * arrive.
	 */
	private void fetchTvPackages( final PackageType type )
	{
		service.packages( type.getValue(), USER_TOKEN, new Callback<DataResponse<TvPackage[]>>()
		{
			@Override
			public void success( DataResponse<TvPackage[]> response, Response rawResponse )
			{
				// A reply whose status is not success, or that has no data, leaves the stored
				// packages as they were.
				if ( response.isSuccess() && response.getData() != null )
				{
					// The type row is saved first and then passed to saveTvPackages along with the
					// mapped packages.
					TvPackageType packageType = new TvPackageType( type.getValue() );
					getDatabaseManager().saveTvPackageType( packageType );
					getDatabaseManager().saveTvPackages( DataMapUtils.mapTvPackages( response.getData() ), packageType );
				}
			}

			@Override
			public void failure( RetrofitError error )
			{
				// Failures are only logged; getPackageId keeps returning an empty string for a
				// type that was never saved.
				Logger.logException( error );
			}
		} );
	}

	@Override
	public ObjectDataResponse parseDataResponse( String json )
	{
		// Parses a raw body into the untyped envelope, for code that reads replies outside
		// Retrofit's typed callbacks.
		return gson.fromJson( json, ObjectDataResponse.class );
	}

	/**
	 * Signs up with the Google id token (null where the device has no Google account) and stores
	 * the access token the server issues.
	 */
	@Override
	public void refreshSession()
	{
		SignupRequest request = new SignupRequest();
		request.id_token = GoogleAuthHelper.getInstance( context ).getAuthToken();
		try
		{
			// Synchronous signup; it has no access_token query, so no placeholder goes out with
			// it.
			DataResponse<Signup> response = service.signup( request );
			if ( response.isSuccess() && response.getData() != null )
			{
				// Only a successful reply with data replaces the stored token; otherwise the
				// previous token stays.
				getPreferences().setAuthToken( response.getData().getAccessToken() );
			}
			// Posted for success and server-side failure alike; listeners tell them apart from the
			// response.
			EventHelper.postEvent( new DataResponseEvent.LoginResponseEvent( response ) );
		}
		catch ( RetrofitError e )
		{
			// Network and parse errors post an event built from the error instead, so a login
			// listener hears back in every case.
			Logger.logException( e );
			EventHelper.postEvent( new DataResponseEvent.LoginResponseEvent( e ) );
		}
	}

	@Override
	public String getUserToken()
	{
		// Read from preferences on each call, so a token stored by refreshSession is seen by the
		// next caller.
		return getPreferences().getAuthToken();
	}

	@Override
	public String getBaseUrl()
	{
		return baseUrl;
	}

	private CachedDataPreferencesManager getPreferences()
	{
		return CachedDataPreferencesManager.getInstance( context );
	}

	private OrmliteDatabaseManager getDatabaseManager()
	{
		return OrmliteDatabaseManager.getInstance( context );
	}

	/**
	 * The back-end's paths, relative to the base URL.
	 */
	interface Service
	{
		/**
		 * The only POST and the only path without an access_token query.
		 */
		@POST("/signup")
		DataResponse<Signup> signup( @Body SignupRequest request );

		@GET("/channels")
		void channels( @Query("access_token") String token, Callback<DataResponse<List<TvChannel>>> callback );

		@GET("/channels/{id}")
		void channel( @Path("id") String channelId, @Query("access_token") String token, Callback<DataResponse<List<TvChannel>>> callback );

		@GET("/channels/{id}/url")
		void channelUrl( @Path("id") String channelId, @Query("access_token") String token, Callback<DataResponse<TvChannelUrl>> callback );

		/**
		 * from and to are Unix seconds, not milliseconds.
		 */
		@GET("/channels/{id}/program")
		DataResponse<List<TvChannel>> channelProgram( @Path("id") String channelId, @Query("from") long from, @Query("to") long to, @Query("access_token") String token );

		@GET("/packages/{type}/categories")
		void categories( @Path("type") String type, @Query("access_token") String token, Callback<DataResponse<List<Category>>> callback );

		@GET("/categories/{id}")
		void category( @Path("id") String categoryId, @Query("access_token") String token, Callback<DataResponse<Category>> callback );

		@GET("/contents/{id}/urls")
		void contentUrls( @Path("id") String contentId, @Query("access_token") String token, Callback<DataResponse<List<ContentUrl>>> callback );

		@GET("/packages/{type}")
		void packages( @Path("type") String type, @Query("access_token") String token, Callback<DataResponse<TvPackage[]>> callback );
	}
}
