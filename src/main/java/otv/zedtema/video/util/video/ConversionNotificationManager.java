package otv.zedtema.video.util.video;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import com.devbrackets.android.exomedia.util.TimeFormatUtil;

import java.io.File;
import java.util.HashMap;

import otv.zedtema.video.R;

/**
 * Класс для отображения нотификации о конвертации
 *
 * Параметры:
 * - контекст приложения
 * - идентификатор, который будет добавлен в интент отмены
 * - задача, для которой выполняется отмена
 *
 */
public class ConversionNotificationManager {

    // Действие для отмены конвертации
    public static final String CANCEL_CONVERSION_ACTION = "otv.zedtema.video.util.video.ConversionNotificationManager.CANCEL_CONVERSION";
    // Ключ в интенте отмены, в котором передается идентификатор
    private static final String EXTRA_MANAGER_ID = "ManagerId";

    // Контекст
    private final Context context;
    // Менеджер нотификаций
    private final NotificationManager notificationManager;
    private final CancelConversionReceiver cancelReceiver;
    private final String managerId;
    private CancellableTask task;
    private int[] notificationIds;
    private HashMap<Integer, NotificationCompat.Builder> builders;

    private long duration;

    public ConversionNotificationManager(Context context, String managerId, CancellableTask task) {
        this.context = context.getApplicationContext();
        this.managerId = managerId;
        this.task = task;
        this.cancelReceiver = new CancelConversionReceiver();

        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        initNotifications();
    }

    // Инициализация билдеров

    private void initNotifications() {
        builders = new HashMap<Integer, NotificationCompat.Builder>();

        // Three consecutive ids derived from the clock, truncated to int, one per notification
        // kind. For example, a truncated value of 100 gives 101, 102 and 103. Index 0 is progress,
        // 1 is the result and 2 is cancelled, and cancelOthers relies on that order.
        int id = (int) System.currentTimeMillis();
        notificationIds = new int[3];
        notificationIds[0] = ++id;
        notificationIds[1] = ++id;
        notificationIds[2] = ++id;
        builders.put(notificationIds[0], createCancelBuilder());
        builders.put(notificationIds[1], createResultBuilder());
        builders.put(notificationIds[2], createCancelledBuilder());
    }

    /* Базовая сборка нотификации для отмены */
    private NotificationCompat.Builder createCancelBuilder() {
        NotificationCompat.Builder cancelBuilder = createBaseBuilder();

        // Создание PendingIntent для отмены конвертации
        Intent cancelIntent = new Intent(
                CANCEL_CONVERSION_ACTION);
        // The broadcast carries this manager's id. Every manager listens on the same action, so
        // the receiver ignores broadcasts whose id does not match its own.
        cancelIntent.putExtra(EXTRA_MANAGER_ID, managerId);

        // The same PendingIntent serves the cancel button and the delete intent, so swiping the
        // progress notification away also requests cancellation. The request code comes from the
        // manager id, so each conversion keeps its own PendingIntent and its own id extra.
        PendingIntent cancelPI =
                PendingIntent.getBroadcast(context, managerId.hashCode(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Добавляем нотификации кнопку отмены
        cancelBuilder.addAction(R.drawable.ic_close_black_24dp, context.getString(android.R.string.cancel), cancelPI);
        // Добавляем событие на удаление - отмена конвертации
        cancelBuilder.setDeleteIntent(cancelPI);

        return cancelBuilder;
    }


    /* Базовая сборка нотификации для показа результата - Успех или Неудача */
    private NotificationCompat.Builder createResultBuilder() {
        return createBaseBuilder();
    }


    /* Сборка нотификации для показа результата - Отменено*/
    private NotificationCompat.Builder createCancelledBuilder() {
        NotificationCompat.Builder cancelledBuilder = createBaseBuilder();
        cancelledBuilder.setContentTitle(context.getString(R.string.conversion_notification_finished_cancelled_title));
        cancelledBuilder.setContentText(context.getString(R.string.conversion_notification_finished_cancelled_message));

        return cancelledBuilder;
    }

    /* Базовая сборка нотификации */
    private NotificationCompat.Builder createBaseBuilder() {
        return new NotificationCompat.Builder(this.context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true);
    }

    // ======= Методы подготовки, запуска и передачи информации ========
    /* Подготовленный для конвертации, но не начатый */
    public void start() {
        // The receiver is registered before the first notification appears, so a cancel tapped
        // right away is not lost.
        registerCancelReceiver();
        showProgress(0);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /* Обновляет прогресс в нотификации, с заданной позицией, относительно длительности */
    public void updateProgress(long position, long duration) {
        this.duration = duration;
        showProgress(position);
    }

    /* Финализирует отображение успеха или неудачи конвертации */
    public void finish(boolean success, File result) {
        // The result is shown first and then the receiver is removed. Only one of finish and
        // finishCancelled may follow a start, because unregistering a receiver that is not
        // registered throws.
        this.showResult(success, result);
        unregisterCancelReceiver();
    }

    /* Финализирует отображение отмены конвертации */
    public void finishCancelled(File result) {
        this.showCancelled(result);
        unregisterCancelReceiver();
    }

    // ========= Методы отлавливания события закрытия нотификации ========
    // Зарегистрировать обработчик события отмены
    private void registerCancelReceiver() {
        IntentFilter filter = new IntentFilter(CANCEL_CONVERSION_ACTION);
        context.registerReceiver(cancelReceiver, filter);
    }

    // Закрыть обработчик события отмены
    private void unregisterCancelReceiver() {
        context.unregisterReceiver(cancelReceiver);
    }


    // ========= Методы, отображающие нотификацию с первого до последнего шага ======
    /* Показываем результат: успешно, нет, в зависимости от результата */
    private void showResult(boolean success, File result) {
        // Removes the progress and cancelled notifications and keeps only the one at index 1.
        cancelOthers(1);

        final int id = notificationIds[1];
        int title = success ? R.string.conversion_notification_finished_success_title : R.string.conversion_notification_finished_error_title;
        int msg = success ? R.string.conversion_notification_finished_success_message : R.string.conversion_notification_finished_error_message;

        NotificationCompat.Builder builder = builders.get(id);
        builder.setContentTitle(context.getString(title))
                .setContentText(context.getString(msg));

        configureBuilder(builder, result);

        // Показываем нотификацию
        notificationManager.notify(id, builder.build());
    }

    /* Показываем, что операция была отменена */
    private void showCancelled(File result) {
        cancelOthers(2);

        final int id = notificationIds[2];
        final NotificationCompat.Builder builder = builders.get(id);

        configureBuilder(builder, result);

        // Показываем нотификацию
        notificationManager.notify(id, builder.build());
    }

    private void configureBuilder(NotificationCompat.Builder builder, File result) {
        // Without a result file no content intent is set, so tapping the notification only
        // dismisses it.
        if (result == null) {
            return;
        }

        // Нотификация закрывается по нажатию
        builder.setAutoCancel(true);

        // Устанавливаем Intent
        Intent resultIntent = new Intent();

        PendingIntent resultPI =
                PendingIntent.getActivity(context, 0, resultIntent, 0);

        builder.setContentIntent(resultPI);
    }

    /* Прогресс проведения операции */
    private void showProgress(long value) {
        cancelOthers(0);

        final int id = notificationIds[0];
        // A position of zero or less shows the preparing text with no progress bar.
        final boolean isPreparing = value <= 0;

        final int title = isPreparing ? R.string.conversion_notification_preparing_title : R.string.conversion_notification_in_progress_title;
        final String msg = isPreparing ? context.getString(R.string.conversion_notification_preparing_message) :
                context.getString(R.string.conversion_notification_in_progress_message,
                        TimeFormatUtil.formatMs(value / 1000), TimeFormatUtil.formatMs(duration / 1000));

        final NotificationCompat.Builder builder = builders.get(id);
        builder.setContentTitle(context.getString(title))
                .setContentText(msg);
        // Если шаг текущий больше 0, то - прогресс
        if (!isPreparing) {
            // Both values are truncated to int. For example, duration 90000 and position 45000
            // draw the bar half full.
            builder.setProgress((int) duration, (int) value, false);
        }

        // Показываем нотификацию
        notificationManager.notify(id, builder.build());
    }

    /**
     * Cancels every notification except the one at saveIndex, so only one state of a conversion is
     * visible at a time.
     */
    private void cancelOthers(int saveIndex) {
        for (int i = 0; i < notificationIds.length; i++) {
            if (i == saveIndex) {
                continue;
            }
            notificationManager.cancel(notificationIds[i]);
        }
    }

    /**
     * Класс для получения сообщения об отмене процесса конвертации
     */
    private class CancelConversionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra id is the only thing that tells this manager's cancel apart from another
            // manager's.
            if (!CANCEL_CONVERSION_ACTION.equals(intent.getAction())) {
                return;
            }

            String fileName = intent.getStringExtra(EXTRA_MANAGER_ID);
            if (!managerId.equals(fileName)) {
                return;
            }

            // This only asks the task to stop. This receiver shows no notification here.
            task.requestCancel();
        }
    }

    /* Задача для отмены */
    public interface CancellableTask {
        void requestCancel();
    }
}
