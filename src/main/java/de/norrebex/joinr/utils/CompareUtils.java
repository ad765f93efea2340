/*
 * Null-safe equality and overlap checks: two nulls are equal, a null and a non-null are not, and
 * otherwise the first argument's equals decides.
 */
package de.norrebex.joinr.utils;

import java.util.List;

public class CompareUtils {

    public static boolean stringEquals(String string1, String string2) {
        return (string1 == null ? string2 == null : string1.equals(string2));
    }

    public static boolean listEquals(List<?> list1, List<?> list2) {
        return (list1 == null ? list2 == null : list1.equals(list2));
    }

    public static boolean objectEquals(Object object1, Object object2) {
        return (object1 == null ? object2 == null : object1.equals(object2));
    }

    /**
     * Returns true at the first element of list1 that list2 contains, e.g. [a, b] and [c, b] gives
     * true; a null or empty list gives false.
     */
    public static boolean listContainsEither(List<?> list1, List<?> list2) {
        if (list1 != null && list2 != null) {
            for (int i = 0; i < list1.size(); i++) {
                if (list2.contains(list1.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

}
