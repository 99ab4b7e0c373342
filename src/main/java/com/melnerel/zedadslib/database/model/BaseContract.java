/*
 * Builds SQL text for creating tables, dropping them and declaring unique constraints, for use by
 * the contract classes.
 */
package com.melnerel.zedadslib.database.model;

import android.text.TextUtils;

public class BaseContract {

    /**
     * For example, ("REPLACE", "a", "b") gives UNIQUE(a, b) ON CONFLICT REPLACE.
     */
    protected static String uniqueConstraint(String onConflict, String... colList) {
        return String.format("UNIQUE(%s) ON CONFLICT %s", TextUtils.join(", ", colList), onConflict);
    }

    protected static String dropTableSql(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    protected static String createTableSql(String tableName, String... colList) {
        return String.format("CREATE TABLE %s (%s);", tableName, TextUtils.join(", ", colList));
    }
}
