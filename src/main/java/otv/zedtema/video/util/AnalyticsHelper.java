/*
 * Reports app events to AppMetrica through the static YandexMetrica API. Each event name is a
 * category string and an action string joined into one. Every public track method picks a category
 * constant and an action constant, and may build a parameter map with one of the private build
 * helpers. It then passes them to trackEventWithParams, which is the only method that calls the
 * SDK. The class holds no state and each call builds a fresh map, so calls can come in any order
 * and no map is shared between two events.
 */
package otv.zedtema.video.util;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AnalyticsHelper {
    /**
     * Category strings form the part of the event name before the colon. The public ones can be
     * passed by other classes straight to trackEvent.
     */
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_LIFECYCLE = "Жизненный цикл приложения";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_ERROR_DIALOG = "Диалог ошибки воспроизведения видео";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_VIDEO = "Видео канала";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_CONTENT = "Список контента";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_SUBSCRIPTION_DIALOG = "Диалог подписки";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_SUBSCRIPTION = "Подписка";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_REMINDER = "Приложение";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_NOTIFICATION = "Оповещение";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_MAIN = "Главный экран";
    public static final String OTV_ANALYTICS_GENERIC_CATEGORY_RATE_DIALOG = "Rate диалог";
    public static final String OTV_ANALYTICS_GENERIC_CATEGORY_TEST_CHANNEL_RATING_DIALOG = "Диалог оценки тестового канала";
    private static final String OTV_ANALYTICS_GENERIC_CATEGORY_AD = "Полноэкранная реклама";

    /**
     * Action strings form the part after the colon. Several actions use the same text, such as the
     * show and cancel actions of both dialogs. Their event names still differ only because each
     * one is always paired with a different category.
     */
    private static final String OTV_ANALYTICS_EVENT_VIDEO_LIFECYCLE_OPENED = "Открыто/Развернуто";
    private static final String OTV_ANALYTICS_EVENT_VIDEO_LIFECYCLE_CLOSED = "Свернуто";

    private static final String OTV_ANALYTICS_EVENT_VIDEO_ERROR_DIALOG_SHOWED = "Показ";
    private static final String OTV_ANALYTICS_EVENT_VIDEO_ERROR_DIALOG_OK_BUTTON_CLICKED = "Нажатие кнопки OK";
    private static final String OTV_ANALYTICS_EVENT_VIDEO_ERROR_DIALOG_CANCELLED = "Отмена";

    private static final String OTV_ANALYTICS_EVENT_PLAY_BUTTON_CLICKED = "Нажатие кнопки воспроизведения";

    private static final String OTV_ANALYTICS_EVENT_SUBSCRIPTION_DIALOG_SHOWED = "Показ";
    private static final String OTV_ANALYTICS_EVENT_SUBSCRIPTION_DIALOG_PURCHASE_STARTED = "Начало покупки";
    private static final String OTV_ANALYTICS_EVENT_SUBSCRIPTION_DIALOG_CANCELLED = "Отмена";

    private static final String OTV_ANALYTICS_EVENT_SUBSCRIPTION_PURCHASED = "Покупка";
    private static final String OTV_ANALYTICS_EVENT_SUBSCRIPTION_PURCHASE_CANCELLED = "Отмена покупки";

    private static final String OTV_ANALYTICS_EVENT_INSTALL_NOTIFICATION_TRIGGERED = "Установка";

    private static final String OTV_ANALYTICS_EVENT_VIDEO_PLAYBACK = "Воспроизведение канала";
    private static final String OTV_ANALYTICS_EVENT_REMINDER_VIEW_STARTED = "Показ экрана напоминаний";

    private static final String OTV_ANALYTICS_RATE_DIALOG_CLOSING = "Закрытие";
    private static final String OTV_ANALYTICS_TEST_CHANNEL_RATING_DIALOG_SHOWING = "Показ";
    private static final String OTV_ANALYTICS_TEST_CHANNEL_RATING_DIALOG_RATING_SUBMITTING = "Оценка";

    private static final String OTV_ANALYTICS_GENERIC_VIDEOQUALITY_CHANGED = "Смена качества";
    private static final String OTV_ANALYTICS_GENERIC_VIDEOWATCHTIME_PASSED = "Окончание просмотра канала";
    public static final String OTV_ANALYTICS_GENERIC_CHANNEL_CHANGED = "Смена канала через плейлист";

    private static final String OTV_ANALYTICS_SHOWN = "Показ рекламы";

    private static final String OTV_ANALYTICS_RECORD_BUTTON_CLICKED = "Начало записи видео";

    /**
     * Keys used inside the parameter maps. Some keys in the build helpers below are written inline
     * instead, so renaming a key can't be done in this block alone.
     */
    private static final String OTV_ANALYTICS_PARAM_CHANNEL = "Канал";
    private static final String OTV_ANALYTICS_PARAM_PROGRAM = "Программа";
    private static final String OTV_ANALYTICS_PARAM_QUALITY = "Качество";
    private static final String OTV_ANALYTICS_PARAM_WATCH_TIME_IN_SECONDS = "Время просмотра(секунд)";
    private static final String OTV_ANALYTICS_PARAM_SELECTED_RATE = "Выбранный пункт";
    private static final String OTV_ANALYTICS_PARAM_ADVERTISEMENT_ID = "Реклама";
    private static final String OTV_ANALYTICS_PARAM_RECORD_BUTTON_TAPS = "Счетчик нажатий на кнопку записи";

    /**
     * Generics
     */
    public static void trackEvent(String eventCategory, String eventAction) {
        // Passes a null map, which trackEventWithParams turns into the report call without
        // attributes.
        trackEventWithParams(eventCategory, eventAction, null);
    }

    /**
     * Every event goes through here, so changing the name format here changes every event name at
     * once and splits new reports from old ones.
     */
    public static void trackEventWithParams(String eventCategory, String eventAction, Map<String, Object> eventParams) {
        // For example, OTV_ANALYTICS_GENERIC_CATEGORY_SUBSCRIPTION with
        // OTV_ANALYTICS_EVENT_SUBSCRIPTION_PURCHASED gives the category text, a colon and a space,
        // then the action text. A null category or action is joined as the text "null".
        String eventName = eventCategory + ": " + eventAction;
        // Only null picks the overload without attributes; an empty map is still sent through the
        // overload that takes attributes.
        if (eventParams != null) {
            YandexMetrica.reportEvent(eventName, eventParams);
        } else {
            YandexMetrica.reportEvent(eventName);
        }
    }

    /**
     * Life cycle
     */

    public static void trackAppOpened() {
        // Forms a pair with trackAppLifecycleState, which reports the closing action under the
        // same lifecycle category.
        trackEvent(OTV_ANALYTICS_GENERIC_CATEGORY_LIFECYCLE, OTV_ANALYTICS_EVENT_VIDEO_LIFECYCLE_OPENED);
    }

    public static void trackAppLifecycleState(boolean isSessionSuccessful) {
        // The closing event carries whether the session succeeded, as a single entry built by
        // buildSuccessParams.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_LIFECYCLE, OTV_ANALYTICS_EVENT_VIDEO_LIFECYCLE_CLOSED, buildSuccessParams(isSessionSuccessful));
    }

    public static Map<String, Object> buildSuccessParams(boolean isSessionSuccessful) {
        // Sized for the one entry it holds. The flag is stored as the string "true" or "false",
        // not as a Boolean.
        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("Успешный запрос выполнен", String.valueOf(isSessionSuccessful));
        return params;
    }

    /**
     * Error dialog
     */
    public static void trackVideoErrorDialogShown(int errorNumber) {
        // All three error-dialog methods share one category and the same dialog-type map and
        // differ only in the action. This lets reports about one dialog be grouped by the error
        // number.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_ERROR_DIALOG, OTV_ANALYTICS_EVENT_VIDEO_ERROR_DIALOG_SHOWED, buildDialogTypeParams(errorNumber));
    }

    public static void trackVideoErrorOkClicked(int errorNumber) {
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_ERROR_DIALOG, OTV_ANALYTICS_EVENT_VIDEO_ERROR_DIALOG_OK_BUTTON_CLICKED, buildDialogTypeParams(errorNumber));
    }

    public static void trackVideoErrorCancelled(int errorNumber) {
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_ERROR_DIALOG, OTV_ANALYTICS_EVENT_VIDEO_ERROR_DIALOG_CANCELLED, buildDialogTypeParams(errorNumber));
    }

    /**
     * The number of the error in a row is sent as its decimal string; it tells which dialog was
     * shown (1 the first, 2 the repeat).
     */
    public static Map<String, Object> buildDialogTypeParams(int errorNumber) {
        Map<String, Object> params = new HashMap<String, Object>(1);
        // For example, errorNumber 2 is stored as the string "2".
        params.put("Тип диалога", String.valueOf(errorNumber));
        return params;
    }

    /**
     * Content list item
     */
    public static void trackContentPlayClicked(String fileName) {
        // The file name is sent unchanged as the content id value, and a null name is kept as a
        // null value.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_CONTENT, OTV_ANALYTICS_EVENT_PLAY_BUTTON_CLICKED, buildContentIdParams(fileName));
    }

    private static Map<String, Object> buildContentIdParams(String fileName) {
        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("ID контента", fileName);
        return params;
    }

    /**
     * Subscription dialog
     */
    public static void trackSubscriptionDialogShown(int dialogType, String itemSku) {
        // Dialog events carry both the subscription id and the dialog type. trackPurchase and
        // trackPurchaseCancelled carry only the id.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_SUBSCRIPTION_DIALOG, OTV_ANALYTICS_EVENT_SUBSCRIPTION_DIALOG_SHOWED, buildSubscriptionDialogParams(dialogType, itemSku));
    }

    private static Map<String, Object> buildSubscriptionDialogParams(int dialogType, String itemSku) {
        // Starts from the id map and adds the dialog type, so the result holds two entries even
        // though that map was sized for one; HashMap grows as needed.
        Map<String, Object> params = buildSubscriptionIdParams(itemSku);
        params.put("Тип дилога", String.valueOf(dialogType));
        return params;
    }

    public static void trackPurchaseStarted(int dialogType, String itemSku) {
        // Uses the same two-entry map as the show and cancel events, so the start of a purchase
        // can be matched to the dialog type that was shown.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_SUBSCRIPTION_DIALOG, OTV_ANALYTICS_EVENT_SUBSCRIPTION_DIALOG_PURCHASE_STARTED, buildSubscriptionDialogParams(dialogType, itemSku));
    }

    public static void trackSubscriptionCancelled(int dialogType, String itemSku) {
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_SUBSCRIPTION_DIALOG, OTV_ANALYTICS_EVENT_SUBSCRIPTION_DIALOG_CANCELLED, buildSubscriptionDialogParams(dialogType, itemSku));
    }

    /**
     * Subscription purchase
     */
    public static void trackPurchase(String itemSku) {
        // Purchase outcomes are reported under their own category, apart from the dialog, and
        // keyed only by the SKU.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_SUBSCRIPTION, OTV_ANALYTICS_EVENT_SUBSCRIPTION_PURCHASED, buildSubscriptionIdParams(itemSku));
    }

    public static void trackPurchaseCancelled(String itemSku) {
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_SUBSCRIPTION, OTV_ANALYTICS_EVENT_SUBSCRIPTION_PURCHASE_CANCELLED, buildSubscriptionIdParams(itemSku));
    }

    private static Map<String, Object> buildSubscriptionIdParams(String itemSku) {
        // Returns a new mutable map, so callers such as buildSubscriptionDialogParams can add more
        // keys to it.
        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("ID подписки", itemSku);
        return params;
    }

    /**
     * Program
     */
    public static void trackInstallNotification(String channelName, String fullTvProgramName) {
        // The notification event carries the channel name and the full program name as two
        // entries.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_NOTIFICATION, OTV_ANALYTICS_EVENT_INSTALL_NOTIFICATION_TRIGGERED, buildProgramParams(channelName, fullTvProgramName));
    }

    private static Map<String, Object> buildProgramParams(String channelName, String fullTvProgramName) {
        // Extends the channel map with the program key, so the channel key is set the same way as
        // in every other channel event.
        Map<String, Object> params = buildChannelParams(channelName);
        params.put(OTV_ANALYTICS_PARAM_PROGRAM, fullTvProgramName);
        return params;
    }

    /**
     * The channel is given by name or by remote id, as each caller has it. HashMap accepts null,
     * so a missing channel is stored as a null value rather than skipped.
     */
    private static Map<String, Object> buildChannelParams(String channel) {
        Map<String, Object> params = new HashMap<>();
        params.put(OTV_ANALYTICS_PARAM_CHANNEL, channel);
        return params;
    }

    /**
     * Playback start
     */
    public static void trackChannelPlaybackFromMain(String channelName) {
        // Uses the main-screen category with the playback action and the channel map only.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_MAIN, OTV_ANALYTICS_EVENT_VIDEO_PLAYBACK, buildChannelParams(channelName));
    }

    /**
     * Show reminder screen
     */
    public static void trackReminderScreenShown() {
        // Sent with no parameters, through the report call without attributes.
        trackEvent(OTV_ANALYTICS_GENERIC_CATEGORY_REMINDER, OTV_ANALYTICS_EVENT_REMINDER_VIEW_STARTED);
    }

    /**
     * Rate dialog for app
     */
    public static void trackRateDialogClosed() {
        trackEvent(OTV_ANALYTICS_GENERIC_CATEGORY_RATE_DIALOG, OTV_ANALYTICS_RATE_DIALOG_CLOSING);
    }

    public static void trackRateDialogMarket() {
        // The market action text is written inline here rather than kept as a constant, but it
        // sits in the same public rate-dialog category as the closing event.
        trackEvent(OTV_ANALYTICS_GENERIC_CATEGORY_RATE_DIALOG, "Переход в маркет");
    }

    /**
     * Channel properties and other
     */
    public static void trackChannelQualityChanged(String qualityString) {
        // The quality string is sent exactly as the caller gives it.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_VIDEO, OTV_ANALYTICS_GENERIC_VIDEOQUALITY_CHANGED, buildQualityParams(qualityString));
    }

    private static Map<String, Object> buildQualityParams(String qualityString) {
        Map<String, Object> params = new HashMap<>();
        params.put(OTV_ANALYTICS_PARAM_QUALITY, qualityString);
        return params;
    }

    public static void trackChannelWatchEnded(String channelName, long millisecondsWatched) {
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_VIDEO, OTV_ANALYTICS_GENERIC_VIDEOWATCHTIME_PASSED, buildWatchTimeParams(channelName, millisecondsWatched));
    }

    private static Map<String, Object> buildWatchTimeParams(String channelName, long millisecondsWatched) {
        Map<String, Object> params = buildChannelParams(channelName);
        // Seconds are truncated toward zero and sent as a string: 90,500 ms becomes "90", and 999
        // ms becomes "0".
        params.put(OTV_ANALYTICS_PARAM_WATCH_TIME_IN_SECONDS, String.valueOf(TimeUnit.SECONDS.convert(millisecondsWatched, TimeUnit.MILLISECONDS)));
        return params;
    }

    public static void trackChannelSwitchedViaPlaylist(String channelName) {
        // Sends the same channel map as the other channel events, under the video category with
        // the public playlist action.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_VIDEO, OTV_ANALYTICS_GENERIC_CHANNEL_CHANGED, buildChannelParams(channelName));
    }

    public static void trackTestChannelRatingShown(String testChannelRemoteId) {
        // The channel key holds the test channel's remote id here, while trackTestChannelRated
        // puts the channel name under the same key.
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_TEST_CHANNEL_RATING_DIALOG, OTV_ANALYTICS_TEST_CHANNEL_RATING_DIALOG_SHOWING, buildChannelParams(testChannelRemoteId));
    }

    /**
     * The answer is sent as given, next to the test channel's name.
     */
    public static void trackTestChannelRated(String testChannelName, String ratingQuestionAnswer) {
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_TEST_CHANNEL_RATING_DIALOG, OTV_ANALYTICS_TEST_CHANNEL_RATING_DIALOG_RATING_SUBMITTING, buildRatingParams(testChannelName, ratingQuestionAnswer));
    }

    private static Map<String, Object> buildRatingParams(String testChannelName, String ratingQuestionAnswer) {
        // Two entries: the channel key and the selected answer.
        Map<String, Object> params = buildChannelParams(testChannelName);
        params.put(OTV_ANALYTICS_PARAM_SELECTED_RATE, ratingQuestionAnswer);
        return params;
    }

    public static void trackAdShown(String adId) {
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_AD, OTV_ANALYTICS_SHOWN, buildAdParams(adId));
    }

    private static Map<String, Object> buildAdParams(String adId) {
        Map<String, Object> params = new HashMap<>();
        // The ad id is stored unchanged under the advertisement key.
        params.put(OTV_ANALYTICS_PARAM_ADVERTISEMENT_ID, adId);
        return params;
    }

    public static void trackRecordingStarted(int recordButtonTapsTotal) {
        trackEventWithParams(OTV_ANALYTICS_GENERIC_CATEGORY_VIDEO, OTV_ANALYTICS_RECORD_BUTTON_CLICKED, buildRecordButtonParams(recordButtonTapsTotal));
    }

    private static Map<String, Object> buildRecordButtonParams(int recordButtonTapsTotal) {
        Map<String, Object> params = new HashMap<>();
        // The count is stored as an Integer object, unlike the other numbers in this class, which
        // are turned into strings first. For example, 3 taps is sent as the number 3.
        params.put(OTV_ANALYTICS_PARAM_RECORD_BUTTON_TAPS, recordButtonTapsTotal);
        return params;
    }
}
