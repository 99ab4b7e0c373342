/*
 * Opens a URL by parsing the string as given into a VIEW intent and starting it on the given
 * context; startActivity throws if no app handles the intent.
 */
package otv.zedtema.video.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
    public static void openUrl(String urlString, Context context) {
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
        openUrlIntent.setData(Uri.parse(urlString));
        context.startActivity(openUrlIntent);
    }
}
