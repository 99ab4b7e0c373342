/*
 * Holds one ad banner as stored in the banners table. It carries the banner's id, timing and click
 * figures, the number of views it may get, a date, how often it has been shown, its campaign and
 * two image paths.
 */
package com.melnerel.zedadslib.database.model;

import java.util.Date;

public class Banner {
    /**
     * Only viewsCount and the image paths can change after construction; the other fields stay
     * fixed.
     */
    private final String bannerId;
    private final long timeViews;
    private final int totalClicks;
    private final int numberViews;
    private final Date date;
    /**
     * findBannerToShow compares this against numberViews. Once it is raised to numberViews and
     * saved, the banner is no longer chosen.
     */
    private int viewsCount;
    private String campaignId;
    private String imagePathVertical;
    private String imagePathHorizontal;

    /**
     * Leaves both image paths null.
     */
    public Banner(String bannerId, long timeViews, int totalClicks,
                  int numberViews, Date date, int viewsCount, String campaignId) {
        this(bannerId, timeViews, totalClicks, numberViews, date, viewsCount, campaignId, null, null);
    }

    public Banner(String bannerId, long timeViews, int totalClicks,
                  int numberViews, Date date, int viewsCount, String campaignId, String imagePathVertical, String imagePathHorizontal) {
        this.bannerId = bannerId;
        this.timeViews = timeViews;
        this.totalClicks = totalClicks;
        this.numberViews = numberViews;
        this.date = date;
        this.viewsCount = viewsCount;
        this.campaignId = campaignId;
        this.imagePathVertical = imagePathVertical;
        this.imagePathHorizontal = imagePathHorizontal;
    }

    public String getBannerId() {
        return bannerId;
    }

    public long getTimeViews() {
        return timeViews;
    }

    public int getTotalClicks() {
        return totalClicks;
    }

    public int getNumberViews() {
        return numberViews;
    }

    public Date getDate() {
        return date;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    /**
     * Changes only this object. The stored row changes when the banner is passed to
     * DatabaseManager.saveBanner.
     */
    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getImagePathVertical() {
        return imagePathVertical;
    }

    /**
     * Image paths are persisted with the banner; readBanner fills them back from their columns.
     */
    public void setImagePathVertical(String imagePathVertical) {
        this.imagePathVertical = imagePathVertical;
    }

    public String getImagePathHorizontal() {
        return imagePathHorizontal;
    }

    public void setImagePathHorizontal(String imagePathHorizontal) {
        this.imagePathHorizontal = imagePathHorizontal;
    }
}
