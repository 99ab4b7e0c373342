/*
 * Wraps a single server timestamp value, held as a nullable boxed Long.
 */
package com.melnerel.zedadslib.network.model;

public class ZedAdsServerTimestampResponse {

    private Long timestamp;

    public Long getTimestamp() {
        return timestamp;
    }
}
