/*
 * Checks that AppodealAdapterWrapper mixes two native ads into seven wrapped rows. The first ad
 * lands at the ad offset and later ones every ad interval positions after it, while every wrapped
 * row keeps its order in both getView and getItem.
 */
package otv.zedtema.video.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import otv.zedtema.video.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppodealAdapterWrapperTest {

    @Test
    public void everyWrappedRowIsShownAndGivenAroundTheAds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            rows.add("row " + i);
        }
        List<NativeAd> ads = Arrays.asList(new NativeAd("ad 0", "", "", null, null),
                new NativeAd("ad 1", "", "", null, null));
        AppodealAdapterWrapper wrapper = new AppodealAdapterWrapper(activity, ads);
        wrapper.setWrappedAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        wrapper.setAdOffset(3);
        wrapper.setAdInterval(4);

        // Seven rows plus two ads give nine positions; the ads sit at the offset, 3, and at 3 + 4
        // = 7.
        assertEquals(9, wrapper.getCount());
        FrameLayout parent = new FrameLayout(activity);
        String[] expected = {"row 0", "row 1", "row 2", "ad 0", "row 3", "row 4", "row 5", "ad 1", "row 6"};
        for (int i = 0; i < expected.length; i++) {
            View row = wrapper.getView(i, null, parent);
            // Ad rows come from the native ad layout and carry their title in
            // nativeAdListItemTitleTv, while wrapped rows are the plain TextView of
            // simple_list_item_1.
            TextView title = expected[i].startsWith("ad")
                    ? (TextView) row.findViewById(R.id.nativeAdListItemTitleTv) : (TextView) row;
            assertEquals(expected[i], title.getText().toString());
            Object item = wrapper.getItem(i);
            // getItem must return the NativeAd at ad positions and the wrapped string elsewhere,
            // so a row after k ads is read from index position minus k; position 8, for example,
            // is row 6.
            assertEquals(expected[i], item instanceof NativeAd ? ((NativeAd) item).getTitle() : item);
        }
    }
}
