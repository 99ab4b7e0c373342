package otv.zedtema.video.fragment;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.activity.MainActivity;

import static org.junit.Assert.assertEquals;

/**
 * Video on demand in the phone home screen, against the stand-in back-end's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class VodTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private MainActivity activity;

    /** "title|description" of each row of the list on screen, once it has loaded. */
    private List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.previews_list);
        List<String> rows = new ArrayList<>();
        if (list == null || list.getAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView description = (TextView) row.findViewById(R.id.previewListItemDescriptionTv);
            rows.add(((TextView) row.findViewById(R.id.previewListItemTitleIv)).getText()
                    + (description.getVisibility() == View.VISIBLE ? "|" + description.getText() : ""));
        }
        return rows;
    }

    private void awaitRows(final String... expected) throws Exception {
        StandInBackend.await(() -> rows().equals(Arrays.asList(expected)));
    }

    private void clickRow(int position, int viewId) {
        ListView list = (ListView) activity.findViewById(R.id.previews_list);
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
    }

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void categoryOpensItsSeasonsAndASeasonItsEpisodes() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_button).performClick();
        awaitRows("Фильмы", "Сериалы");
        assertEquals(activity.getString(R.string.all_videos), activity.getTitle().toString());
        clickRow(1, R.id.previewListItemInformationIb);
        assertEquals("Сериалы по сезонам.", dialogMessage());

        clickRow(1, R.id.previewListItemPreviewIv);
        awaitRows("Следствие|Сезон 1", "Следствие|Сезон 2");
        assertEquals("Сериалы", activity.getTitle().toString());

        clickRow(0, R.id.previewListItemPreviewIv);
        awaitRows("Следствие|Сезон 1, Серия 1", "Следствие|Сезон 1, Серия 2");
        assertEquals("Сериалы", activity.getTitle().toString());
        clickRow(1, R.id.previewListItemInformationIb);
        assertEquals("Вторая серия.", dialogMessage());
    }
}
