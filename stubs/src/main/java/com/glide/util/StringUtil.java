// Stand-in for the platform's StringUtil: the string helpers the project calls.
package com.glide.util;

import com.glide.collections.StringList;

import java.util.Collection;

public class StringUtil {
    public static boolean nil(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean notNil(String s) {
        return !nil(s);
    }

    /** A comma-separated list, each item trimmed. */
    public static StringList split(String s) {
        StringList list = new StringList();
        for (String item : s.split(",")) {
            list.add(item.trim());
        }
        return list;
    }

    /** The items as a comma-separated list. */
    public static String join(Collection<String> items) {
        return String.join(",", items);
    }
}
