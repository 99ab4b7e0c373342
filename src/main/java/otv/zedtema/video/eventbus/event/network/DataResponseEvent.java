/*
 * Turns the outcome of a Retrofit call into an immutable event with three outcome fields: a
 * success flag, an optional status code and an optional RetrofitError kind. A parsed DataResponse
 * supplies success and code. A RetrofitError always means failure and supplies its kind, plus the
 * HTTP status for HTTP errors. The third constructor lets a caller set all three directly. Each
 * nested subclass only changes the event type, so a subscriber picks the request it answers by the
 * class it listens for, and two of them add request details.
 */
package otv.zedtema.video.eventbus.event.network;

import java.util.List;

import otv.zedtema.video.network.model.ContentUrl;
import otv.zedtema.video.network.model.DataResponse;

import retrofit.RetrofitError;
import retrofit.RetrofitError.Kind;

public class DataResponseEvent {

    /**
     * Always false on the error and null-data paths; only a non-null DataResponse can make it
     * true.
     */
    private final boolean success;
    /**
     * Non-null only when built from a RetrofitError or passed in directly; a DataResponse never
     * sets it.
     */
    private final Kind kind;
    /**
     * Boxed so it can be null: it is null when data is null or when the error is not an HTTP
     * error.
     */
    private final Integer code;

    public DataResponseEvent(DataResponse data) {
        if (data != null) {
            this.success = data.isSuccess();
            code = data.getCode();
            kind = null;
        } else {
            this.success = false;
            code = null;
            kind = null;
        }
    }

    public DataResponseEvent(RetrofitError e) {
        this.success = false;
        this.kind = e.getKind();
        // Only HTTP errors carry a server response, so the status is read just here; network,
        // conversion and unexpected errors leave code null. For example a 404 reply gives kind
        // HTTP and code 404.
        if (e.getKind().equals(Kind.HTTP)) {
            this.code = e.getResponse().getStatus();
        } else {
            this.code = null;
        }
    }

    /**
     * Sets all three fields exactly as given, with no check that they agree with each other.
     */
    public DataResponseEvent(boolean success, Integer code, Kind kind) {
        this.success = success;
        this.code = code;
        this.kind = kind;
    }

    public boolean isSuccess() {
        return success;
    }

    public static class LoginResponseEvent extends DataResponseEvent {

        public LoginResponseEvent(DataResponse data) {
            super(data);
        }

        public LoginResponseEvent(RetrofitError e) {
            super(e);
        }

    }

    public static class ChannelsResponseEvent extends DataResponseEvent {

        public ChannelsResponseEvent(DataResponse data) {
            super(data);
        }

        public ChannelsResponseEvent(RetrofitError e) {
            super(e);
        }

        public ChannelsResponseEvent(boolean success, Integer code, Kind kind) {
            super(success, code, kind);
        }
    }

    public static class RecommendedContentResponseEvent extends DataResponseEvent {

        public RecommendedContentResponseEvent(DataResponse data) {
            super(data);
        }

        public RecommendedContentResponseEvent(RetrofitError e) {
            super(e);
        }

        public RecommendedContentResponseEvent(boolean success, Integer code, Kind kind) {
            super(success, code, kind);
        }

    }

    public static class HistoryContentResponseEvent extends DataResponseEvent {

        public HistoryContentResponseEvent(DataResponse data) {
            super(data);
        }

        public HistoryContentResponseEvent(RetrofitError e) {
            super(e);
        }
    }

    public static class HistoryClearResponseEvent extends DataResponseEvent {

        public HistoryClearResponseEvent(DataResponse data) {
            super(data);
        }

        public HistoryClearResponseEvent(RetrofitError e) {
            super(e);
        }
    }

    /**
     * The fields depend on the path. A response sets contentUrls and leaves errorMessage null. An
     * error sets errorMessage and leaves contentUrls null. contentId is set on both paths.
     */
    public static class ContentUrlResponseEvent extends DataResponseEvent {

        private final DataResponse<List<ContentUrl>> contentUrls;
        private final String contentId;
        private final String errorMessage;

        /**
         * data alone decides success and code; contentUrls is stored untouched as the payload.
         */
        public ContentUrlResponseEvent(DataResponse data, String contentId,
                DataResponse<List<ContentUrl>> contentUrls) {
            super(data);
            this.contentId = contentId;
            this.contentUrls = contentUrls;
            this.errorMessage = null;
        }

        /**
         * The argument order differs from the response constructor: errorMessage comes before
         * contentId here.
         */
        public ContentUrlResponseEvent(RetrofitError e, String errorMessage, String contentId) {
            super(e);
            this.contentId = contentId;
            this.contentUrls = null;
            this.errorMessage = errorMessage;
        }


        public String getContentId() {
            return contentId;
        }

        public DataResponse<List<ContentUrl>> getContentUrls() {
            return contentUrls;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Carries the requested categoryId and the includeContents flag unchanged on every path, so the
     * subscriber can match the result to its request.
     */
    public static class CategoryResponseEvent extends DataResponseEvent {

        private final String categoryId;
        private final boolean includeContents;

        public CategoryResponseEvent(DataResponse data, String categoryId, boolean includeContents) {
            super(data);
            this.categoryId = categoryId;
            this.includeContents = includeContents;
        }

        public CategoryResponseEvent(RetrofitError e, String categoryId, boolean includeContents) {
            super(e);
            this.categoryId = categoryId;
            this.includeContents = includeContents;
        }

        /**
         * Lets a caller report an outcome without a DataResponse or RetrofitError while still
         * tagging it with the category request.
         */
        public CategoryResponseEvent(boolean success, Integer code, RetrofitError.Kind kind,
                String categoryId, boolean includeContents) {
            super(success, code, kind);
            this.categoryId = categoryId;
            this.includeContents = includeContents;
        }
    }

    public static class CategoriesResponseEvent extends DataResponseEvent {

        public CategoriesResponseEvent(DataResponse data) {
            super(data);
        }

        public CategoriesResponseEvent(RetrofitError e) {
            super(e);
        }

        public CategoriesResponseEvent(boolean success, Integer code, RetrofitError.Kind kind) {
            super(success, code, kind);
        }
    }
}
