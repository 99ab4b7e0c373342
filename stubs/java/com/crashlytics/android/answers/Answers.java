package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers analytics kit, which no registry here serves. It accepts the app's
 * events and sends nothing.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLevelStart(LevelStartEvent event) {
    }
}
