/* Stand-in for the host program's conversions: loose values to Integer, int and String. */
package it.tnx.commons;

public class cu {

    /** The value as an Integer, or null when it is not a whole number. */
    public static Integer i(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.valueOf(s(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value as an int, 0 when it is not a whole number. */
    public static int i0(Object o) {
        Integer i = i(o);
        return i == null ? 0 : i;
    }

    /** The value as a String, "" for null. */
    public static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
