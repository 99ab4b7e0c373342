/*
 * Shows a full-screen banner, found in the local database by the "banner_id" intent extra, using
 * the image file that matches the current orientation. Tapping the image starts a background fetch
 * of redirect data for the banner and its campaign. If the fetch returns data and the task was not
 * cancelled, the URL opens in a view activity with the returned headers attached as a browser
 * extra. The close text finishes the activity. onDestroy cancels any pending fetch and reports the
 * banner as displayed only when the activity is really ending.
 */
package com.melnerel.zedadslib.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnerel.zedadslib.R;
import com.melnerel.zedadslib.database.DatabaseManager;
import com.melnerel.zedadslib.database.model.Banner;
import com.melnerel.zedadslib.network.ZedAdsManager;
import com.melnerel.zedadslib.network.ZedAdsNetworkClient;

import java.util.Map;
import java.util.Set;

public class ZedAdsBannerActivity extends AppCompatActivity {
    private ImageView bannerImage;

    /**
     * Looked up once in onCreate and used later with no null checks, so the intent's id must match
     * a stored banner.
     */
    private Banner banner;

    /**
     * Stays non-null from the first tap until the activity is destroyed and is never reset after
     * the fetch ends, so only the first tap starts a fetch and later taps do nothing.
     */
    private LoadRedirectTask redirectTask;

    private TextView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectTask = null;
        String bannerId = getIntent().getStringExtra("banner_id");
        banner = DatabaseManager.getInstance(this).findBanner(bannerId);
        // Lock the orientation when only one image variant is available
        if (banner.getImagePathVertical() == null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (banner.getImagePathHorizontal() == null) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.zed_ads_activity_banner);
        bannerImage = (ImageView) findViewById(R.id.zedAdsActivityBannerIv);
        loadBannerImage();
        bannerImage.setOnClickListener(new BannerImageClickListener());
        closeButton = (TextView) findViewById(R.id.zedAdsActivityCloseTv);
        setupCloseButton();
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(new CloseButtonClickListener());
        closeButton.setText(Html.fromHtml(getString(R.string.zed_ads_activity_close_button_text)));
    }
    @Override
    protected void onDestroy() {
        if (redirectTask != null) {
            redirectTask.cancel(true);
        }
        // A configuration change destroys and recreates the activity, so skipping the report here
        // keeps one display event per real close instead of one per rotation.
        if (!isChangingConfigurations()) {
            ZedAdsManager.getInstance().onBannerDisplayed(banner.getBannerId());
        }
        super.onDestroy();
    }

    private void loadBannerImage() {
        // Landscape selects the horizontal image and any other value, portrait or undefined,
        // selects the vertical one; onCreate already asked for the orientation whose image path is
        // present.
        int orientation = getResources().getConfiguration().orientation;
        String imagePath;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imagePath = banner.getImagePathHorizontal();
        } else {
            imagePath = banner.getImagePathVertical();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // ImageView empty.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        bannerImage.setImageBitmap(bitmap);
    }

    private void startRedirectTask() {
        if (redirectTask != null) {
            return;
        }
        redirectTask = new LoadRedirectTask();
        redirectTask.execute();
    }

    private class LoadRedirectTask extends AsyncTask<Void, Void, ZedAdsNetworkClient.RedirectData> {

        @Override
        protected ZedAdsNetworkClient.RedirectData doInBackground(Void... params) {
            return ZedAdsManager.getInstance().getNetworkClient()
                    .fetchRedirectData(banner.getBannerId(), banner.getCampaignId());
        }

        @Override
        protected void onPostExecute(ZedAdsNetworkClient.RedirectData redirectData) {
            super.onPostExecute(redirectData);
            // onDestroy may cancel the task while the fetch is still running, and this check keeps
            // a closed activity from launching the viewer.
            if (!isCancelled()) {
                openRedirect(redirectData);
            }
        }
    }

    private void openRedirect(ZedAdsNetworkClient.RedirectData redirectData) {
        // A null result opens nothing, and because redirectTask stays set, further taps will not
        // retry.
        if (redirectData == null) {
            return;
        }
        String redirectUrl = redirectData.getUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        Map<String, String> headers = redirectData.getHeaders();
        // Copies each header into a string Bundle, which is the form the browser headers extra
        // takes.
        for (String header : headers.keySet()) {
            bundle.putString(header, headers.get(header));
        }
        logReport("Open redirect", redirectUrl, bundle);
        // Hand the redirect headers to the browser
        intent.putExtra("com.android.browser.headers", bundle);
        startActivity(intent);
    }

    private void logReport(String text, String redirectUrl, Bundle headers) {
        // Builds the redirect URL, a newline, the text, then one "key:value" line per header, for
        // example a URL line followed by "Open redirect" and "Accept:text/html".
        StringBuilder sb = new StringBuilder(redirectUrl);
        sb.append("\n");
        sb.append(text);
        if (headers != null) {
            Set<String> headerKeys = headers.keySet();
            for (String key : headerKeys) {
                Object value = headers.get(key);
                sb.append("\n");
                sb.append(key);
                sb.append(":");
                sb.append(value);
            }
        }
        ZedAdsManager.getInstance().getLogger().info(sb.toString());
    }

    private class CloseButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Finishing leads to onDestroy, which records the banner as displayed.
            ZedAdsBannerActivity.this.finish();
        }
    }

    private class BannerImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBannerClicked();
        }
    }

    private void onBannerClicked() {
        startRedirectTask();
    }
}
