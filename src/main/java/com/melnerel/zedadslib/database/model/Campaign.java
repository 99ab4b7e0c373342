/*
 * Pairs a campaign id with its banners. DatabaseManager.saveCampaigns iterates the list, so it
 * must not be null.
 */
package com.melnerel.zedadslib.database.model;

import java.util.List;

public class Campaign {
    private final String id;
    private final List<Banner> banners;

    public Campaign(String id, List<Banner> banners) {
        this.id = id;
        this.banners = banners;
    }

    public String getId() {
        return id;
    }

    public List<Banner> getBanners() {
        return banners;
    }
}
