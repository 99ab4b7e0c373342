/*
 * Swipe side and reach.
 */
package com.wdullaer.swipeactionadapter;

/**
 * Stand-in for SwipeActionAdapter's SwipeDirection, which no registry here serves: how far a row
 * was swiped, and to which side.
 */
public enum SwipeDirection {
    DIRECTION_FAR_LEFT,
    DIRECTION_NORMAL_LEFT,
    DIRECTION_FAR_RIGHT,
    DIRECTION_NORMAL_RIGHT
}
