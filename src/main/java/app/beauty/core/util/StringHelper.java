/*
 * Treats null and the zero-length string alike as empty.
 */
package app.beauty.core.util;

public class StringHelper {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
