/*
 * Reads input decks into GAMESSInput section objects, pulls NEB restart sections out of a TRJ
 * output file, and turns the atom lines of a data section into a ChemicalSample. parse scans line
 * by line: a $NAME token opens a section, $END closes it, NAME=VALUE tokens become key-value
 * entries, and any other non-blank, non-comment line is kept as a raw line. parseData builds on
 * parse by reading UNITS and COORD from $CONTRL, accepting only UNIQUE coordinates, converting
 * Bohr to angstrom when needed and then forming bonds. extractNEBRestart works on raw lines and
 * starts only after a restart marker line.
 */
package com.dalvefen.dataio.gamess;

import com.dalvefen.dataio.InstalledFormats;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.UnitConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GAMESSInputFileParser {
    /**
     * Used only to note unrecognised section names met while extracting restart data.
     */
    private static final Logger log = LogManager.getLogger(GAMESSInputFileParser.class);
    // For searching for a section or a key value pair.
    private static final String SECTION_HEADER = "\\$[^ !]+";
    /**
     * The value may be empty and spaces are allowed around the equals sign, so "UNITS = BOHR"
     * gives groups UNITS and BOHR, but neither part can contain a space.
     */
    private static final String KEY_VALUE_PAIR = "([^ =!]+)\\s*=\\s*([^ =!]*)";
    private static final String EMPTY_LINE = "\\s*";
    private static final String SECTION_END = "$END";
    /**
     * Matches a whole line whose first non-blank character is an exclamation mark.
     */
    private static final String COMMENT_LINE = "\\s*!.*$";

    private static final Pattern SECTION_PATTERN = Pattern.compile(SECTION_HEADER);
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile(KEY_VALUE_PAIR);
    /**
     * With find(), this picks tokens of either kind from left to right, so " $CONTRL SCFTYP=RHF
     * $END" yields "$CONTRL", "SCFTYP=RHF" and "$END".
     */
    private static final Pattern MATCH_PATTERN = Pattern.compile(SECTION_HEADER + "|" + KEY_VALUE_PAIR);

    /**
     * An optional minus sign followed by digits and dots; no plus sign or exponent is accepted, so
     * "1.0E-3" does not match.
     */
    private static final String NUMBER = "-?[\\d\\.]+";

    /**
     * Parses atom lines of a section such as $DATA:
     * <pre>
     * C1 6.0 -2.718052 1.067322 0.000003
     * H2 1.0 -1.652646 1.093050 0.000015
     * </pre>
     */
    private static final Pattern UNIQUE_ATOM_PATTERN = Pattern.compile(
            "^\\s*" +              // Starts at the line start, optionally preceded by spaces
            "(\\w+)" +             // Atom name
            "\\s+" +               // At least 1 space
            "(" + NUMBER + ")" +   // Atom number
            "\\s+" +               // At least 1 space
            "(" + NUMBER + ")" +   // Atom x
            "\\s+" +               // At least 1 space
            "(" + NUMBER + ")" +   // Atom y
            "\\s+" +               // At least 1 space
            "(" + NUMBER + ")" +   // Atom z
            "\\s*" +               // Followed by 0 or more spaces and then line end.
            "$"
    );

    /**
     * Parses a GAMESS input file.
     * @param inputFile The xxxx.inp file of GAMESS.
     * @return The parsed GAMESS input in memory.
     * @throws IOException Thrown when there's a problem with the file. Probably file not found.
     */
    public static GAMESSInput parse(File inputFile) throws IOException {
        GAMESSInput gamessInput = new GAMESSInput(inputFile);
        BufferedReader reader = new BufferedReader(new FileReader(inputFile));
        String line = reader.readLine();
        GAMESSInputSection currentSection = null;
        while (line != null) {
            // The patterns split on spaces only, so tabs are turned into spaces first.
            line = line.replaceAll("\\t", " ");
            // A full comment line is matched as empty text, so it yields no tokens.
            Matcher matcher = MATCH_PATTERN.matcher(line.matches(COMMENT_LINE) ? "" : line);
            boolean match = false;
            while (matcher.find()) {
                match = true;

                Matcher sectionMatcher = SECTION_PATTERN.matcher(matcher.group());
                Matcher keyValMatcher = KEY_VALUE_PATTERN.matcher(matcher.group());

                // A header replaces the open section, and a section reaches the input only when
                // its $END is seen, so a section with no $END is never added.
                if (sectionMatcher.matches()) {
                    if (sectionMatcher.group().equalsIgnoreCase(SECTION_END)) {
                        gamessInput.addSection(currentSection);
                        currentSection = null;
                    } else {
                        currentSection = new GAMESSInputSection(sectionMatcher.group());
                    }
                } else if (keyValMatcher.matches()) {
                    // Needs an open section; the first pair marks the section as key-value, which
                    // lets changeValue and deleteValuePair act on it and makes printContent write
                    // KEY=VALUE lines.
                    currentSection.setIsKeyValuePairSection(true);
                    currentSection.add(keyValMatcher.group(1), keyValMatcher.group(2));
                }
            }
            // Lines without any token, such as a title or an atom line in $DATA, are stored as raw
            // lines under numeric keys in order of arrival.
            if (!match && currentSection != null) {
                if (!line.matches(COMMENT_LINE) && !line.matches(EMPTY_LINE)) {
                    currentSection.add(line);
                }
            }
            line = reader.readLine();
        }
        reader.close();
        return gamessInput;
    }

    /**
     * Searches through a generated GAMESS TRJ file and extracts the data necessary for a NEB restart.
     * @param trjFile The generated TRJ file.
     * @return Returns a map containing the two necessary sections:<br>
     *     IMAGESX, NEB
     * @throws IOException Thrown for IO errors.
     */
    public static Map<GAMESSInputSection.KnownSections, List<String>> extractNEBRestart(File trjFile) throws IOException {
        // Any section named in KnownSections is captured, not just NEB and IMAGESX, and the map
        // stays empty if the marker line never appears.
        Map<GAMESSInputSection.KnownSections, List<String>> data = new HashMap<>();
        // Matches a $ followed by letters; tokens written back to back, such as "$A$B", come out
        // as one match.
        Pattern sectionPattern = Pattern.compile("(\\$[a-zA-Z]+)+");
        try (BufferedReader reader = new BufferedReader(new FileReader(trjFile))) {
            String line = null;
            boolean restartDataLocated = false;

            GAMESSInputSection.KnownSections currentSection = null;
            ArrayList<String> currentSectionData = null;
            while ((line = reader.readLine()) != null) {
                // Once the marker line is seen, the flag stays set, so it and every later line are
                // examined.
                if (restartDataLocated || line.contains("For a restarting job")) {
                    restartDataLocated = true;

                    line = line.replaceAll("\\t", " ");
                    Matcher sectionMatcher = sectionPattern.matcher(line);
                    int matchCount = 0;
                    while (sectionMatcher.find()) {
                        matchCount++;
                        // The $ is dropped and the rest is upper-cased so that valueOf can match
                        // enum names; "$neb" becomes NEB.
                        String sectionKeyword = sectionMatcher.group().substring(1).toUpperCase();
                        if (currentSection == null) // We're not currently detecting a section.
                        {
                            // We only care about sections specific to NEB TRJ.
                            try {
                                // valueOf throws for names outside KnownSections, which leaves
                                // currentSection null so the token is skipped.
                                currentSection = GAMESSInputSection.KnownSections.valueOf(sectionKeyword);
                            } catch (IllegalArgumentException iae) {
                                // Expected. Ignore.
                                log.debug(String.format("Unexpected section %s", sectionKeyword));
                            }

                            if (currentSection != null) {
                                // A known name only opens a section when it is the first thing on
                                // the line; a mention further along the line is ignored.
                                if (line.trim().toUpperCase().startsWith("$" + sectionKeyword)) {
                                    currentSectionData = new ArrayList<>();
                                    currentSectionData.add(line);
                                } else {
                                    currentSection = null;
                                }
                            }
                        } else {// We are in the middle of detecting a section.
                            // While a section is open, only END acts, and any other header token
                            // is ignored.
                            if (sectionKeyword.equals("END")) {
                                if ((currentSection != null)) {
                                    // A count of 1 means $END is the line's first token, so the
                                    // line is not yet stored; when the opening header is on the
                                    // same line, the line was already added when the section
                                    // opened.
                                    if (matchCount == 1) {// END is end
                                        currentSectionData.add(line);
                                    }
                                    // A later section of the same kind replaces an earlier one in
                                    // the map.
                                    data.put(currentSection, currentSectionData);
                                    currentSection = null;
                                    currentSectionData = null;
                                }
                            }
                        }
                    }

                    // Lines with no $ token inside an open section are kept as read, apart from
                    // the tab replacement.
                    if (matchCount == 0 && currentSection != null) {
                        currentSectionData.add(line);
                    }
                }
            }
        }
        return data;
    }

    /**
     * If the data is in UNIQUE form, parses the section specified.
     * @param gamessInputFile The GAMESS input file.
     * @param dataSection The section holding the atoms.
     * @return The sample built from the parsed atoms.
     * @throws IOException Thrown for IO errors or unsupported data.
     */
    public static ChemicalSample parseData(File gamessInputFile, GAMESSInputSection.KnownSections dataSection) throws IOException {
        ChemicalSample cs = new ChemicalSample();
        // The whole file is parsed first, and its $CONTRL settings then decide how the atom lines
        // are read.
        GAMESSInput input = GAMESSInputFileParser.parse(gamessInputFile);
        String unitsValue = input.getValue(GAMESSInputSection.KnownSections.CONTRL, GAMESSInput.Units.getKey());
        GAMESSInput.Units units = GAMESSInput.Units.getDefault();
        if (unitsValue != null) {
            // A missing UNITS key means ANGS; a value that is not an enum name makes valueOf throw
            // IllegalArgumentException, not IOException.
            units = GAMESSInput.Units.valueOf(unitsValue.toUpperCase(Locale.ROOT));
        }
        String coordValue = input.getValue(GAMESSInputSection.KnownSections.CONTRL, GAMESSInput.Coord.getKey());
        GAMESSInput.Coord coord = GAMESSInput.Coord.getDefault();
        if (coordValue != null) {
            coord = GAMESSInput.Coord.valueOf(coordValue.toUpperCase(Locale.ROOT));
        }
        // Anything other than UNIQUE is rejected before any atom is read.
        if (coord != GAMESSInput.Coord.UNIQUE) {
            throw new IOException(String.format("COORD=%s not handled yet", coord.name()));
        }

        // The requested section must be present in the file, since its values are read straight
        // away.
        GAMESSInputSection parsedSection = input.getSection(dataSection);
        // Raw lines and key-value values both come back, in the order they were added.
        String[] data = parsedSection.getValues();
        boolean matched = false;
        for (String entry : data) {
            Matcher entryMatcher = UNIQUE_ATOM_PATTERN.matcher(entry);
            if (!entryMatcher.matches()) {
                // Lines before the first atom match are skipped, so in a $DATA holding a title, a
                // "C1" symmetry line and then atom lines, the first two are passed over. After the
                // first atom, any line that does not match ends parsing with an error.
                if (matched) {
                    throw new IOException(String.format("Failed to parse '%s' as a UNIQUE atom entry", entry));
                }
            } else {
                // The nuclear charge is rounded, so 6.0 gives carbon, 5.9999 also gives 6, and 0.0
                // or a negative charge is rejected.
                int atomicNumber = (int) Math.round(Double.parseDouble(entryMatcher.group(2)));
                if (atomicNumber < 1) {
                    throw new IOException(String.format("Failed to identify atom %s", entryMatcher.group(1)));
                }

                double[] coords = new double[]{
                        Double.parseDouble(entryMatcher.group(3)),
                        Double.parseDouble(entryMatcher.group(4)),
                        Double.parseDouble(entryMatcher.group(5))
                };
                if (units == GAMESSInput.Units.BOHR) {
                    // The same Bohr-to-angstrom factor scales x, y and z alike.
                    double conv = UnitConverter.getInstance().getCoefficient(UnitConverter.BOHR, UnitConverter.ANGSTROM);
                    for (int i = 0; i < coords.length; i++) {
                        coords[i] *= conv;
                    }
                }

                cs.getAtomsTable().addAtom(atomicNumber, coords, null, 0, AtomHybrid.Unknown_Hybrid);
            }
        }

        // Every atom is selected before bonds are formed, and those bonds are the sample's only
        // bonds, since the atom lines carry only element and position.
        cs.getAtomsTable().selectAll(SelFlag.USELECT);
        cs.getBondsTable().formBonds(cs.getAtomsTable(), 0);

        return cs;
    }

    /**
     * Runs the restart extraction on a fixed TRJ file and, for NEB and IMAGESX, prints the
     * captured lines or a failure message.
     */
    public static void main(String[] args) throws IOException {
        InstalledFormats.initialize(null);
        Map<GAMESSInputSection.KnownSections, List<String>> restart =
                GAMESSInputFileParser.extractNEBRestart(new File("j:\\SCIGRESS Projects\\SCIG-314 GAMESS NEB\\enol.io\\enol.trj"));

        List<String> nebSection = restart.get(GAMESSInputSection.KnownSections.NEB);
        if(nebSection != null) {
            System.out.println("Detected NEB:");
            for (String line : nebSection) {
                System.out.println(line);
            }
        } else {
            System.out.println("Failed to detect NEB!");
        }

        List<String> imagesxSection = restart.get(GAMESSInputSection.KnownSections.IMAGESX);
        if(imagesxSection != null)
        {
            System.out.println("Detected IMAGESX:");
            for(String line: imagesxSection) {
                System.out.println(line);
            }
        } else {
            System.out.println("Failed to detect IMAGESX!");
        }
    }
}
