/*
 * Turns a string list into a sorted TreeSet, either as is, lower-cased, or compared without regard
 * to case. Duplicates collapse, and a null list gives null.
 */
package cz.drabevex.libs.util;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Sets made of string lists; a null list gives null.
 */
public class StringList {

    private StringList() {
    }

    public static Set<String> toSet(List<String> list) {
        return list == null ? null : new TreeSet<>(list);
    }

    public static Set<String> toLowercaseSet(List<String> list) {
        if (list == null) {
            return null;
        }
        Set<String> ret = new TreeSet<>();
        for (String s : list) {
            // toLowerCase uses the default locale.
            ret.add(s.toLowerCase());
        }
        return ret;
    }

    public static Set<String> toCaseInsensitiveSet(List<String> list) {
        if (list == null) {
            return null;
        }
        // Entries that are equal ignoring case collapse to the first spelling: ["Admin", "admin"]
        // keeps "Admin", and contains("ADMIN") is true.
        Set<String> ret = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ret.addAll(list);
        return ret;
    }
}
