package com.dalvefen.dataio.gamess;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds either key-value pairs or raw lines, in insertion order, under a name that includes the
 * leading $.
 */
public class GAMESSInputSection {
    public enum KnownSections {
        CONTRL,
        DATA,
        DATAPD,
        NEB,
        IMAGESX,
        FORCE;

        /**
         * NEB gives "$NEB", which is compared with parsed names ignoring case.
         */
        public String toTag() {
            return String.format("$%s", name());
        }
    }

    private boolean isKeyValuePairSection = false;
    private LinkedHashMap<String, String> content;
    private String name;

    public GAMESSInputSection(String name) {
        content = new LinkedHashMap<>();
        this.name = name;
    }

    public GAMESSInputSection(String name, boolean isKeyValuePairSection) {
        content = new LinkedHashMap<>();
        this.name = name;
        this.isKeyValuePairSection = isKeyValuePairSection;
    }

    public String getName() {
        return name;
    }

    public void setIsKeyValuePairSection(boolean iskeyValuePairSection) {
        this.isKeyValuePairSection = iskeyValuePairSection;
    }

    /**
     * Keys are case-sensitive here, so "Units" and "UNITS" become two entries, while get and
     * changeValue ignore case.
     */
    public void add(String key, String value) {
        content.put(key, value);
    }

    /**
     * Retrieves a value associated with a key (assuming valid key-value pair).
     * <b>NOTE</b>: If the key is not found the method returns null.
     * @param key The key for which value is sought.
     * @return The value or null if key not found.
     */
    public String get(String key) {
        String lcKey = key.toLowerCase();
        for (String contentKey : content.keySet()) {
            if (lcKey.equalsIgnoreCase(contentKey)) {
                return content.get(contentKey);
            }
        }
        return null;
    }

    /**
     * Retrieve all values in the lines.
     * @return All values in the lines.
     */
    public String[] getValues() {
        // Values come back in insertion order, which is file order for parsed raw lines.
        return content.values().toArray(new String[content.size()]);
    }

    /**
     * The key is the current size, so raw lines get keys "0", "1", … in order.
     */
    public void add(String line) {
        content.put(String.valueOf(content.size()), line);
    }

    /**
     * Change a value of an existing key-value pair in a key-value pair section.
     * Only succeeds for sections marked as key-value pair sections.
     * @param key The key of the pair.
     * @param newValue The new value to be used.
     * @return True if succeeded.
     */
    public boolean changeValue(String key, String newValue) {
        // Raw-line sections refuse, so their index keys are never treated as names.
        if (!isKeyValuePairSection) {
            return false;
        }

        Set<Map.Entry<String, String>> entries = content.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                // setValue keeps the entry's position, so the printed order is unchanged.
                entry.setValue(newValue);
                return true;
            }
        }
        return false;
    }

    public boolean deleteValuePair(String key) {
        if (!isKeyValuePairSection) {
            return false;
        }

        Set<Map.Entry<String, String>> entries = content.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                // Returning right after the removal avoids ConcurrentModificationException from
                // the ongoing iteration.
                content.remove(entry.getKey());
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs are printed one per line as "    KEY=VALUE", even if they shared a line in the source.
     * Raw lines are printed verbatim.
     */
    public void printContent(PrintWriter writer) {
        Set<Map.Entry<String, String>> entries = content.entrySet();
        writer.println(" " + name);
        if (isKeyValuePairSection) {
            for (Map.Entry<String, String> entry : entries) {
                writer.println("    " + entry.getKey()
                        + "=" + entry.getValue());
            }
        } else {
            for (Map.Entry<String, String> entry : entries) {
                writer.println(entry.getValue());
            }
        }
        writer.println(" $END");
    }
}
