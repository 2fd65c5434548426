package ca.pelvirex.java.util;

public class TextUtil {

    /**
     * The comma-separated items of csv, each trimmed.
     */
    public static String[] csvToArray(String csv) {
        String[] items = csv.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }
}
