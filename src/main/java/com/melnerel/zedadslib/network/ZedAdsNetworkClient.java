/*
 * Builds, signs and sends requests to the ad server. Each signed call first gets the server time
 * in seconds from a cached clock offset, fetched once from the unsigned "/timestamp" endpoint. It
 * then appends query parameters to a base URL made of baseUrl and apiPath, and signs the
 * timestamp, path and encoded query with the auth encoder. The result goes in an Authorization
 * header for NetworkTalker. Campaign JSON is parsed by Gson into a DataResponse, images come back
 * as bitmaps, and redirect data is returned signed but unsent. Builder fills defaults, including
 * the auth encoder, before construction.
 */
package com.melnerel.zedadslib.network;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melnerel.zedadslib.network.model.DataResponse;
import com.melnerel.zedadslib.network.model.ZedAdsCampaignItem;
import com.melnerel.zedadslib.network.model.ZedAdsServerTimestampResponse;
import com.melnerel.zedadslib.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ZedAdsNetworkClient {
    private final NetworkTalker talker;
    private final ZedAdsApiAuthEncoder authEncoder;
    private final Gson gson;
    private final String baseUrl;
    private final String clientId;
    private final Logger logger;

    /**
     * Local clock minus server clock, in seconds. It is null until the first successful time sync.
     * Once set, it is kept for the life of this client, so later timestamps need no network call.
     */
    private Long cachedTimeOffset;

    private ZedAdsNetworkClient(String baseUrl,
                                long connectTimeout,
                                long readTimeout,
                                String apiPath,
                                String clientId,
                                Gson gson,
                                ZedAdsApiAuthEncoder authEncoder,
                                Logger logger) {
        // encodedPath replaces any path already in baseUrl with apiPath. A base with no path and
        // the default api path gives the base followed by "/ads/v1", and every request path is
        // appended to this string.
        Uri uri = Uri.parse(baseUrl).buildUpon().encodedPath(apiPath).build();
        this.baseUrl = uri.toString();
        this.gson = gson;
        this.talker = new NetworkTalker(connectTimeout, readTimeout, logger);
        this.clientId = clientId;
        this.authEncoder = authEncoder;
        this.logger = logger;
    }


    /**
     * Fetches campaigns from server
     */
    public DataResponse<List<ZedAdsCampaignItem>> fetchCampaigns() {
        logMessage("Fetching campaigns");
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        // Null here means no server time or a failed request. The null then flows through as a
        // null response rather than an exception, so callers must check for null.
        JSONObject json = fetchSignedJson("/get", params);
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson can
        // build the list of campaign items inside the response.
        DataResponse<List<ZedAdsCampaignItem>> dataResponse = json != null ? parseDataResponse(json, new TypeToken<DataResponse<List<ZedAdsCampaignItem>>>() {
        }) : null;
        // Null and unsuccessful responses both log a failure but are returned unchanged. The
        // caller can tell them apart: null means transport or parse failure, and isSuccess false
        // means the server refused.
        if (dataResponse != null && dataResponse.isSuccess()) {
            logMessage("Campaigns fetched");
        } else {
            logMessage("Unable to fetch campaigns");
        }
        return dataResponse;
    }

    /**
     * Fetches response from server for the request and parse's it to json
     */
    private JSONObject fetchSignedJson(String path, Map<String, String> params) {
        // A timestamp is required for the signature. Without one, the endpoint is never contacted.
        Long timestamp = getServerTimestamp();
        if (timestamp == null) {
            return null;
        }
        String url = buildUrl(path, params);
        Map<String, String> headers = new HashMap<>();
        // The signature covers the query of this exact URL, so parameters must be complete before
        // signing. Any change to the URL afterwards would no longer match the signed query.
        headers.put("Authorization", signRequest(String.valueOf(timestamp), path, url));

        return talker.requestJson(url, headers);
    }

    /**
     * Generate url by given path and Query params
     */
    private String buildUrl(String path, Map<String, String> params) {
        // Parameters follow HashMap iteration order. The signature is computed from this same
        // built string, so the sent URL and the signed query always agree.
        Uri.Builder builder = Uri.parse(baseUrl + path).buildUpon();
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }
        return builder.build().toString();
    }

    /**
     * Get request hash
     *
     * @param timestamp server timestamp
     * @param path      api request path
     * @param url       full request url
     * @return hash string
     */
    private String signRequest(String timestamp, String path, String url) {
        // Parsing the built URL again gives the query exactly as it was encoded into the URL that
        // gets sent.
        Uri uri = Uri.parse(url);
        String signature = authEncoder.signRequest(
                timestamp, path, uri.getEncodedQuery());
        return authEncoder.authorizationHeader(
                timestamp, signature);
    }

    /**
     * Get server time
     *
     * @return server time in seconds, or null if it could not be fetched
     */
    public Long getServerTimestamp() {
        // The first call blocks on a "/timestamp" request. If that fails, the offset stays null
        // and the next call tries again.
        if (cachedTimeOffset == null) {
            syncServerTime();
        }
        if (cachedTimeOffset == null) {
            return null;
        }
        long now = currentTimeSeconds();
        // Example: local 1000 and server 990 give an offset of 10. A later local time of 1060 then
        // returns 1050.
        return now - cachedTimeOffset;
    }

    /**
     * Sync time with server
     */
    private void syncServerTime() {
        logMessage("Fetching timestamp");
        // This request carries no Authorization header, since a signature would itself need the
        // server time.
        String url = baseUrl + "/timestamp";
        JSONObject json = talker.requestJson(url);
        ZedAdsServerTimestampResponse response = json != null ? parseJson(json, ZedAdsServerTimestampResponse.class) : null;
        Long serverTime = response != null ? response.getTimestamp() : null;
        if (serverTime != null) {
            logMessage("Timestamp fetched");
            long now = currentTimeSeconds();
            // The offset is stored in whole seconds. Network delay during the request is not taken
            // into account.
            cachedTimeOffset = now - serverTime;
        } else {
            logMessage("Unable to fetch timestamp");
        }
    }

    private long currentTimeSeconds() {
        // Integer division drops the milliseconds, so the value is truncated to whole seconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Generate object of given class instance out string and class metainfo
     */
    private <T> T parseJson(JSONObject json, Class<? extends T> type) {
        // The JSONObject is serialized back to a string for Gson. Parse errors are logged and
        // turned into a null result.
        try {
            return gson.fromJson(json.toString(), type);
        } catch (JsonSyntaxException e) {
            logError(e);
        } catch (JsonParseException e) {
            logError(e);
        }
        return null;
    }

    private <T> DataResponse<List<T>> parseDataResponse(JSONObject json, TypeToken<DataResponse<List<T>>> typeToken) {
        try {
            return gson.fromJson(json.toString(), typeToken.getType());
        } catch (JsonSyntaxException e) {
            logError(e);
        } catch (JsonParseException e) {
            logError(e);
        }
        return null;
    }


    private void logMessage(String msg) {
        if (logger == null)
            return;
        logger.info(msg);
    }

    private void logError(Throwable e) {
        if (logger == null)
            return;
        logger.logError(e);
    }

    /**
     * Fetch banner image
     */
    public Bitmap fetchBannerImage(String bannerId, String campaignId, int width, int height, String orientation) {
        // Uses the same signing steps as fetchSignedJson. Null is returned when no server time is
        // available.
        Long timestamp = getServerTimestamp();
        if (timestamp == null)
            return null;
        Map<String, String> params = new HashMap<>();
        params.put("campaign_id", campaignId);
        params.put("banner_id", bannerId);
        params.put("orientation", orientation);
        // Width and height are sent as decimal strings and are part of the signed query.
        params.put("width", String.valueOf(width));
        params.put("height", String.valueOf(height));
        params.put("client_id", clientId);
        String path = "/image";
        String url = buildUrl(path, params);
        Map<String, String> headers = new HashMap<>();
        String authorization = signRequest(String.valueOf(timestamp), path, url);
        headers.put("Authorization", authorization);
        return talker.downloadBitmap(url, headers);
    }

    /**
     * Build signed redirect request data for banner
     */
    public RedirectData fetchRedirectData(String bannerId, String campaignId) {
        // Builds and signs a redirect request without sending it. The only network call here is a
        // possible time sync.
        Long timestamp = getServerTimestamp();
        if (timestamp == null)
            return null;
        Map<String, String> params = new HashMap<>();
        params.put("banner_id", bannerId);
        params.put("campaign_id", campaignId);
        params.put("client_id", clientId);
        String path = "/redirect";
        String url = buildUrl(path, params);
        String authorization = signRequest(String.valueOf(timestamp), path, url);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization);
        // RedirectData keeps the headers map it is given. getHeaders returns that same mutable
        // map.
        return new RedirectData(url, headers);
    }

    /**
     * Pairs a signed redirect URL with the headers needed to request it.
     */
    public static class RedirectData {
        private final String url;
        private final Map<String, String> headers;

        private RedirectData(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }

        public String getUrl() {
            return url;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    /**
     * Builder class for {@link ZedAdsNetworkClient}
     */
    public static class Builder {

        public static String defaultClientSecret = "";
        public static String defaultClientId = "";
        /**
         * The ad server's address: the stand-in ad server on this machine (stubs/server).
         */
        public static String defaultBaseUrl = "http://127.0.0.1:8089";
        public static final long defaultReadTimeout = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES); // 1 minute
        public static final long defaultConnectTimeout = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES); // 1 minute
        public String baseUrl;
        public long connectTimeout;
        public long readTimeout;
        private String apiPath;
        private String clientId;
        private String clientSecret;
        private Gson gson;
        private ZedAdsApiAuthEncoder authEncoder;
        private Logger logger;

        /**
         * Every setting starts out null or at its default, so a builder used without setters still
         * gets complete values in build.
         */
        public Builder() {
            setBaseUrl(null);
            setConnectTimeout(defaultConnectTimeout);
            setReadTimeout(defaultReadTimeout);
            setApiPath(null);
            setGson(null);
            setAuthEncoder(null);
            setClientId(null);
            setClientSecret(null);
            setLogger(null);
        }

        private Builder setGson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setApiPath(String apiPath) {
            this.apiPath = apiPath;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setAuthEncoder(ZedAdsApiAuthEncoder authEncoder) {
            this.authEncoder = authEncoder;
            return this;
        }

        public Builder setLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Defaults are written into this builder's own fields. A second build from the same
         * builder reuses those filled values.
         */
        public ZedAdsNetworkClient build() {
            applyDefaults();
            return new ZedAdsNetworkClient(baseUrl, connectTimeout, readTimeout, apiPath, clientId, gson, authEncoder, logger);
        }

        private void applyDefaults() {
            if (baseUrl == null) {
                baseUrl = defaultBaseUrl;
            }
            if (apiPath == null) {
                apiPath = "/ads/v1";
            }
            if (gson == null) {
                // Gson parses dates in this pattern, which has no time zone part.
                gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();
            }
            if (clientId == null) {
                clientId = defaultClientId;
            }
            if (clientSecret == null) {
                clientSecret = defaultClientSecret;
            }
            // A default encoder is made from the final id, secret and api path. An encoder set
            // through setAuthEncoder is used as given, and these values are not passed to it.
            if (authEncoder == null) {
                authEncoder = new ZedAdsApiAuthEncoder(clientId, clientSecret, apiPath);
            }
        }
    }
}
