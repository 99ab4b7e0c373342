/*
 * Keeps program reminders in a single SQLite table on the device. Rows are added when a reminder
 * is set and read back while their start is still ahead. They are deleted by id, or once their
 * start has passed. The row id doubles as the alarm and notification id elsewhere.
 */
package otv.zedtema.video.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;

import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.util.Logger;

public class HelperDb extends SQLiteOpenHelper {

  private static HelperDb _instance;

  public static HelperDb getInstance(Context context) {
    if (_instance == null) {
      _instance = new HelperDb(context);
    }
    return _instance;
  }

  public HelperDb(Context context) {
    super(context, "records.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    try {
      // Times are epoch milliseconds, taken from FullTvProgram and compared with Calendar time in
      // the queries below.
      sqLiteDatabase.execSQL("CREATE TABLE reminder " +
          "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "start_time INTEGER," +
          "stop_time INTEGER," +
          "title TEXT," +
          "channel_id INTEGER )");
    } catch (Exception ex) {
      Logger.logException(ex);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

  }

  /**
   * Returns the new row id, or -1 if the insert fails; callers use this value as the reminder id.
   */
  public long insertReminder(FullTvProgram program, String channelId) {
    ContentValues values = new ContentValues();
    values.put("start_time", program.getStartTime());
    values.put("stop_time", program.getStopTime());
    values.put("title", program.getTitle());
    values.put("channel_id", channelId);
    return _instance.getWritableDatabase().insert("reminder", null, values);
  }

  public ArrayList<Reminder> getReminders() {
    ArrayList<Reminder> list = new ArrayList<>();
    // The bound text is compared as a number because start_time has integer affinity.
    String timeNow = String.valueOf(java.util.Calendar.getInstance().getTimeInMillis());
    String[] whereArgs = {timeNow};
    // Reminders starting at or after now are returned, in whatever order SQLite yields them.
    Cursor cursor = getReadableDatabase().query("reminder", new String[]{"start_time", "channel_id", "stop_time", "title", "_id"},
        "start_time >= ?", whereArgs, null, null, null, null);
    int startTimeIdx = cursor.getColumnIndex("start_time");
    int endTimeIdx = cursor.getColumnIndex("stop_time");
    int titleIdx = cursor.getColumnIndex("title");
    int idIdx = cursor.getColumnIndex("_id");
    int channelIdIdx = cursor.getColumnIndex("channel_id");
    while (cursor.moveToNext()) {
      Reminder rem = new Reminder();
      rem.startTime = cursor.getLong(startTimeIdx);
      rem.stopTime = cursor.getLong(endTimeIdx);
      rem.title = cursor.getString(titleIdx);
      rem.channelId = cursor.getInt(channelIdIdx);
      rem.id = cursor.getInt(idIdx);
      list.add(rem);
    }
    cursor.close();
    return list;
  }

  /**
   * Removes rows whose start is at or before now, so a row starting exactly now is both removed
   * here and returned by getReminders.
   */
  public void deleteExpiredReminders() {
    String timeNow = String.valueOf(java.util.Calendar.getInstance().getTimeInMillis());
    String[] whereArgs = {timeNow};
    _instance.getWritableDatabase().delete("reminder", "start_time <= ?", whereArgs);
  }

  /**
   * A duplicate is found only by an exact match of both start time and channel id.
   */
  public boolean hasReminder(long startTime, String channelId) {
    return DatabaseUtils.queryNumEntries(getReadableDatabase(), "reminder",
        "start_time == ? AND channel_id == ?", new String[]{String.valueOf(startTime), channelId}) > 0;
  }

  /**
   * Only the row is removed; an alarm set for it stays until AlarmHelper.cancelReminder is called
   * with the same id.
   */
  public void deleteReminder(int id) {
    String[] whereArgs = {String.valueOf(id)};
    _instance.getWritableDatabase().delete("reminder", "_id == ?", whereArgs);
  }

}
