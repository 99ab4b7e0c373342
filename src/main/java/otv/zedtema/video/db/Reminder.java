/*
 * One reminder row, Serializable so it can ride in an intent extra; equality compares only the row
 * id.
 */
package otv.zedtema.video.db;

import java.io.Serializable;

public class Reminder implements Serializable {
  public long startTime;
  public long stopTime;
  public String title;
  public int channelId;
  public int id;

  @Override
  public boolean equals(Object o) {
    if (o instanceof Reminder) {
      return ((Reminder) o).id == id;
    }
    return false;
  }
}
