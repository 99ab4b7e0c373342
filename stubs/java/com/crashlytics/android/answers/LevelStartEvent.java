package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Answers level-start event: it holds the level name and custom attributes.
 */
public class LevelStartEvent {

    private String levelName;
    private final Map<String, String> customAttributes = new HashMap<>();

    public LevelStartEvent putLevelName(String levelName) {
        this.levelName = levelName;
        return this;
    }

    public LevelStartEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }
}
