package com.dalvefen.dataio.gamess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Sections are kept in insertion order, and print writes them in that order.
 */
public class GAMESSInput {

    /**
     * Values supported for the UNITS key of the $CONTRL group.
     */
    public enum Units {
        ANGS,
        BOHR;

        public static Units getDefault() {
            return ANGS;
        }

        public static String getKey() {
            return "UNITS";
        }
    }

    /**
     * Values supported for the COORD key of the $CONTRL group.
     */
    public enum Coord {
        UNIQUE,
        HINT,
        PRINAXIS,
        ZMT,
        ZMTMPC,
        FRAGONLY;

        public static Coord getDefault() {
            return UNIQUE;
        }

        public static String getKey() {
            return "COORD";
        }
    }

    private ArrayList<GAMESSInputSection> sections;
    private File inputFile;

    public GAMESSInput(File inputFile) {
        sections = new ArrayList<>();
        this.inputFile = inputFile;
    }

    public void addSection(GAMESSInputSection section) {
        sections.add(section);
    }

    /**
     * Returns the first section whose name matches the tag, ignoring case, or null if there is
     * none.
     */
    public GAMESSInputSection getSection(GAMESSInputSection.KnownSections section) {
        for (GAMESSInputSection gamessInputSection : sections) {
            if (gamessInputSection.getName().equalsIgnoreCase(section.toTag())) {
                return gamessInputSection;
            }
        }
        return null;
    }

    /**
     * Removes a section with the specified name from the input file.
     * @param section The section to be removed.
     * @return True if a section was found and removed.
     */
    public boolean deleteSection(GAMESSInputSection.KnownSections section) {
        // Only the first matching section is removed. Returning right after remove is required:
        // continuing the for-each after a structural change throws
        // ConcurrentModificationException.
        for (GAMESSInputSection gamessInputSection : sections) {
            if (gamessInputSection.getName().equalsIgnoreCase(section.toTag())) {
                sections.remove(gamessInputSection);
                return true;
            }
        }
        return false;
    }

    /**
     * Change the value of an existing entry in the key-value pair section.
     * @param section The section holding the entry.
     * @param key The key of the entry.
     * @param newValue The new value.
     * @return true if the value was found and changed.
     */
    public boolean changeValue(GAMESSInputSection.KnownSections section, String key, String newValue) {
        // Unlike deleteSection, this applies the change to every section with the tag. Sections
        // that are not key-value sections refuse the change.
        boolean changed = false;
        for (GAMESSInputSection gamessInputSection : sections) {
            if (gamessInputSection.getName().equalsIgnoreCase(section.toTag())) {
                changed |= gamessInputSection.changeValue(key, newValue);
            }
        }
        return changed;
    }

    /**
     * Get the value of an existing entry in the key-value pair section.
     * @param section The section holding the entry.
     * @param key The key value pair of which the value is retrieved.
     * @return The retrieved value.
     */
    public String getValue(GAMESSInputSection.KnownSections section, String key) {
        // Later sections with the same tag are searched only if earlier ones lack the key.
        String value = null;
        for (GAMESSInputSection gamessInputSection : sections) {
            if (gamessInputSection.getName().equalsIgnoreCase(section.toTag())
                && (value = gamessInputSection.get(key)) != null) {
                break;
            }
        }
        return value;
    }

    /**
     * Removes the key from the first key-value section that holds it, whatever the section's name.
     */
    public boolean deleteKey(String key) {
        for (GAMESSInputSection gamessInputSection : sections) {
            if (gamessInputSection.deleteValuePair(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the given stream when done.
     */
    public void print(FileOutputStream outStream) {
        PrintWriter writer = new PrintWriter(outStream);
        print(writer);
        writer.flush();
        writer.close();
    }

    public void print(PrintWriter writer) {
        for (GAMESSInputSection gamessInputSection : sections) {
            gamessInputSection.printContent(writer);
        }
    }
}
