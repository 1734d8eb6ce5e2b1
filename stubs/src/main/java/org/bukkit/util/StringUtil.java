package org.bukkit.util;

import java.util.Collection;

/** Stand-in for the Paper server's API: prefix matching for tab completion. */
public final class StringUtil {
    private StringUtil() {
    }

    /** Adds each original that starts with token, ignoring case, and returns the collection. */
    public static <T extends Collection<? super String>> T copyPartialMatches(
            String token, Iterable<String> originals, T collection) {
        for (String original : originals) {
            if (original.regionMatches(true, 0, token, 0, token.length())) {
                collection.add(original);
            }
        }
        return collection;
    }
}
