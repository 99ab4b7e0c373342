/*
 * Campaign as received from the network: a name with its list of banner items, which the sync
 * service turns into database models.
 */
package com.melnerel.zedadslib.network.model;

import java.util.List;

public class ZedAdsCampaignItem {

    private String name;

    private List<ZedAdsBannerItem> banners;

    public String getName() {
        return name;
    }

    public List<ZedAdsBannerItem> getBanners() {
        return banners;
    }
}
