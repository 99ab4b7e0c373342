package com.appodeal.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Appodeal SDK's NativeAd, which no registry here serves. The stand-in SDK loads
 * no ads; a test can make one with its texts and image URLs. A click on the view it is registered
 * for is reported to the NativeCallbacks set on Appodeal. It holds no bitmaps and no provider view.
 */
public class NativeAd {

    private final String title;
    private final String description;
    private final String callToAction;
    private final String iconUrl;
    private final String mainImageUrl;
    private View registeredView;

    public NativeAd(String title, String description, String callToAction, String iconUrl, String mainImageUrl) {
        this.title = title;
        this.description = description;
        this.callToAction = callToAction;
        this.iconUrl = iconUrl;
        this.mainImageUrl = mainImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public Bitmap getIcon() {
        return null;
    }

    public Bitmap getImage() {
        return null;
    }

    public View getProviderView(Context context) {
        return null;
    }

    public void registerViewForInteraction(ViewGroup view) {
        unregisterViewForInteraction();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                Appodeal.onNativeClicked(NativeAd.this);
            }
        });
    }

    public void unregisterViewForInteraction() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }
}
