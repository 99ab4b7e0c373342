/*
 * Turns durations and program or reminder start-stop pairs into clock text. The shared instance
 * keeps the application context and one "HH:mm" formatter built once. That formatter uses the
 * locale current at construction, so a later locale change doesn't reach it.
 */
package otv.zedtema.video.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.db.Reminder;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;

public class TimeFormatUtils {
    private static TimeFormatUtils instance;

    private final Context context;
    private final SimpleDateFormat timeFormat;

    public static TimeFormatUtils getInstance(Context context) {
        if (instance == null) {
            instance = new TimeFormatUtils(context);
        }

        return instance;
    }

    public TimeFormatUtils(Context context) {
        this.context = context.getApplicationContext();
        timeFormat = new SimpleDateFormat("HH:mm", this.context.getResources().getConfiguration().locale);
    }

    public String formatDuration(long durationInMillis) {

        // Whole hours, used only to decide whether the hours part is shown.
        long hours = (durationInMillis/ (60 * 60 * 1000));
        StringBuilder sb = new StringBuilder();

        if (hours > 0) {
            sb.append(String.format("%02d:", TimeUnit.MILLISECONDS.toHours(durationInMillis)));
        }

        // For example, 3,725,000 ms is 1 h 2 min 5 s and gives "01:02:05", while 65,000 ms gives
        // "01:05" with no hours part. Hours are not wrapped at 24, so 25 hours gives "25:00:00".
        return sb.append(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(durationInMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMillis)),
                TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis)))
        ).toString();
    }

    public String formatProgramTime(FullTvProgram fullTvProgram) {
        // Joins start and stop with a dash, for example "18:30-19:15", in the formatter's time
        // zone, which is the device default.
        return timeFormat.format(fullTvProgram.getStartTime()) + "-" + timeFormat.format(fullTvProgram.getStopTime());
    }

    public String formatReminderTime(Reminder reminder) {
        return timeFormat.format(reminder.startTime) + "-" + timeFormat.format(reminder.stopTime);
    }
}
