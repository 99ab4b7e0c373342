/*
 * Read-only holder of one campaign banner as it comes from the server. No code here sets a field,
 * and every getter returns its field unchanged, so any conversion of the values happens in whoever
 * reads them.
 */
package com.melnerel.zedadslib.network.model;

import java.util.Date;

/**
 * A server banner of a campaign. ZedAdsCampaignsSyncService builds a Banner from it: title is read
 * as timeViews (seconds), url as totalClicks (actions), startTime as numberViews (shows) and
 * endTime as date.
 */
public class ZedAdsBannerItem {

    private String id;

    private long title;

    private int url;

    private int startTime;

    private Date endTime;

    public String getId() {
        return id;
    }

    public long getTitle() {
        return title;
    }

    public int getUrl() {
        return url;
    }

    public int getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
