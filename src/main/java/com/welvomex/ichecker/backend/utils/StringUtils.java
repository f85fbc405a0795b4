/*
 * Static string helpers: blank checks that treat null and whitespace-only text alike, and a label
 * lookup that prefers strings supplied at runtime through DataHolder over packaged resources.
 */
package com.welvomex.ichecker.backend.utils;

import android.content.Context;

import com.welvomex.ichecker.DataHolder;

import java.util.Map;

public final class StringUtils {
    public static final String EMPTY = "";
    public static final String SPACE = " ";
    public static final String NO_DATA = "-";
    public static final String SEP = " | ";
    public static final String COMMA = ",";

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        // null is tested first so trim() is never called on it; "   " trims to "" and counts as
        // empty.
        return str == null || str.trim().equals("");
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String getResourceString(Context context, int resource) {
        Map<String, String> labels = DataHolder.getInstance().getAppStrings();
        // The key is the resource's entry name, e.g. R.string.about_text gives "about_text"; a
        // missing map or key falls back to the packaged string.
        String labelName = context.getResources().getResourceEntryName(resource);
        if ((labels != null) && (labels.containsKey(labelName)))
            return labels.get(labelName);
        else
            return context.getResources().getString(resource);
    }
}
