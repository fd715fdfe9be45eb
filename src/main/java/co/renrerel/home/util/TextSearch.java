/*
 * Finds where a pattern first occurs in a text, but reports -1 when that first occurrence starts
 * after the given limit, so later matches are never considered.
 */
package co.renrerel.home.util;

/**
 * Substring search for the app filter.
 */
public class TextSearch {

    /**
     * Index of the first occurrence of pattern in text that starts at or before lastStart, or -1.
     * For example "camera" with "era" and lastStart 3 gives 3.
     */
    public static int indexOf(String text, String pattern, int lastStart) {
        int index = text.indexOf(pattern);
        return index <= lastStart ? index : -1;
    }
}
