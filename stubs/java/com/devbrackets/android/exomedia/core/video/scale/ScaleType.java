package com.devbrackets.android.exomedia.core.video.scale;

/**
 * Stand-in for ExoMedia 3.1's ScaleType, which no registry here serves: the ways of fitting the
 * video that the app asks for.
 */
public enum ScaleType {
    /**
     * Only two values here; ExoMedia's enum also has CENTER, CENTER_CROP, CENTER_INSIDE and
     * FIT_XY.
     */
    NONE,
    FIT_CENTER
}
