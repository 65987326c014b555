/*
 * Holds the settings for an ADFBAND job, mostly as typed settings objects plus a few raw strings,
 * and moves them to and from a text file with one key and value per line. The constructor reads
 * the file at once, so each field keeps its declared default unless the file names its key. write
 * emits the block between startSettings/endSettings and start_ADFBAND/end_ADFBAND, and includes
 * some groups of keys only when a related check or the run type calls for them. read accepts keys
 * in any order and ignores lines it does not recognise. Extra keyword lines pass through unchanged
 * between their own markers.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.procsettings.SettingsCheck;
import com.scigress.procsettings.SettingsChoice;
import com.scigress.procsettings.SettingsDouble;
import com.scigress.procsettings.SettingsInteger;
import com.scigress.procsettings.SettingsItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ADFBANDSettingsBean
  implements SettingsBean
{
  /**
   * These strings are also the item codes in runType, and write compares getSelectedCode against
   * the same literals, so a code changed in one place without the others stops the run-type
   * branches in write from matching.
   */
  public static final String SINGLE_POINT_CODE = "SinglePoint";
  public static final String OPT_GEO_CODE = "GeometryOptimization";
  public static final String FREQUENCIES_CODE = "Frequencies";
  public static final String TRANS_STATE_CODE = "TransitionState";
  /**
   * Target of the no-argument write; set once by the constructor.
   */
  private File settingsFile;
  /**
   * Static, so one value is shared by every instance; read builds its own local tokenizer, so in
   * this class the field is touched only by getSt and setSt.
   */
  private static StringTokenizer sSt = null;

  /**
   * Each item uses the same string for both arguments; read selects by code and write prints
   * getSelectedCode, so the code string is what the file stores.
   */
  public final SettingsChoice runType = new SettingsChoice("RunType", 0, new SettingsItem[] { new SettingsItem("SinglePoint", "SinglePoint"), new SettingsItem("GeometryOptimization", "GeometryOptimization"), new SettingsItem("Frequencies", "Frequencies"), new SettingsItem("TransitionState", "TransitionState") });
  public final SettingsCheck unrestricted = new SettingsCheck("Unrestricted", false);
  public final SettingsChoice xcPotentials = new SettingsChoice("XCpotential", 0, new SettingsItem[] { new SettingsItem("LDA", "LDA"), new SettingsItem("GGA:BP", "GGA:BP"), new SettingsItem("GGA:BLYP", "GGA:BLYP"), new SettingsItem("GGA:PW91", "GGA:PW91"), new SettingsItem("Model:LB94", "Model:LB94") });
  public final SettingsChoice relativities = new SettingsChoice("RelativityType", 1, new SettingsItem[] { new SettingsItem("None", "None"), new SettingsItem("Scalar", "Scalar"), new SettingsItem("SpinOrbit", "SpinOrbit") });
  public final SettingsChoice basisSets = new SettingsChoice("BasisSet", 1, new SettingsItem[] { new SettingsItem("SZ", "SZ"), new SettingsItem("DZ", "DZ"), new SettingsItem("TZP", "TZP"), new SettingsItem("TZ2P", "TZ2P"), new SettingsItem("QZ4P", "QZ4P") });
  public final SettingsChoice coreTypes = new SettingsChoice("CoreType", 3, new SettingsItem[] { new SettingsItem("None", "None"), new SettingsItem("Small", "Small"), new SettingsItem("Medium", "Medium"), new SettingsItem("Large", "Large") });
  /**
   * Each settings key is also the file key: read compares a line's first token with getSettingsKey
   * and write prefixes the value with it. Renaming a key changes the file format, and older files'
   * lines for the old key would then be silently ignored.
   */
  public final SettingsDouble integrationAccuracy = new SettingsDouble("IntAcc", 3.0D, 3);
  public final SettingsInteger kspace = new SettingsInteger("Kspace", 3);
  public final SettingsCheck calculateDOS = new SettingsCheck("DOS", true);
  public final SettingsInteger meshPointEnergies = new SettingsInteger("Energies", 500);
  public final SettingsDouble eMinValue = new SettingsDouble("Min", -0.35D, 3);
  public final SettingsDouble eMaxValue = new SettingsDouble("Max", 1.05D, 3);
  public final SettingsCheck calculateProperties = new SettingsCheck("Response", false);
  public final SettingsInteger numberOfFrequencies = new SettingsInteger("NumFreq", 5);
  public final SettingsDouble startingFrequency = new SettingsDouble("StartFreq", 0.0D, 3);
  public final SettingsDouble endFrequency = new SettingsDouble("EndFreq", 0.01D, 4);
  public final SettingsDouble firstConvergenceCriterion = new SettingsDouble("FirstConv", 0.001D, 5);
  public final SettingsDouble secondConvergenceCriterion = new SettingsDouble("SecondConv", 0.001D, 5);
  public final SettingsDouble energyBandTolerance = new SettingsDouble("EnergyBandTolerance", 0.001D, 5);
  public final SettingsCheck includeRelativisticEffects = new SettingsCheck("RelativisticEffect", true);
  public final SettingsCheck printYXCTensor = new SettingsCheck("PrintYXCTensor", false);
  /**
   * Raw text, not parsed: read stores the token as given and write emits the "CRITERION" line only
   * while this is non-empty.
   */
  public String criterion = "1.0e-4";
  public final SettingsDouble mixing = new SettingsDouble("Mixing", 0.2D, 3);
  /**
   * Note the file key "iterations", which is distinct from the "NumOfIteration" key of the raw
   * numberOfIterations string below.
   */
  public final SettingsInteger maxSCFCycles = new SettingsInteger("iterations", 50);
  public final SettingsInteger sizeOfDiisSpace = new SettingsInteger("NVCTRX", 10);
  public final SettingsInteger doNotStartDiis = new SettingsInteger("NCYCLEDAMP", 5);
  public final SettingsInteger reduceDiisSpace = new SettingsInteger("CLARGE", 10);
  public final SettingsInteger noDiisWhenCoefs = new SettingsInteger("CHUGE", 30);
  public final SettingsDouble basisDIIS = new SettingsDouble("DIMIX", 0.3D, 3);

  /**
   * Empty means absent. It is written only for GeometryOptimization and TransitionState runs, and
   * only when non-empty.
   */
  public String numberOfIterations = "";
  public final SettingsDouble gradientConvergence = new SettingsDouble("Grad", 0.01D, 3);
  public final SettingsDouble energyConvergence = new SettingsDouble("E", 0.001D, 3);
  public final SettingsDouble stepConvergence = new SettingsDouble("Step", 0.01D, 3);
  public final SettingsDouble trustRadius = new SettingsDouble("TrustRadius", 0.2D, 3);
  public final SettingsCheck dynamTrustRadius = new SettingsCheck("DynamTrustRadius", false);
  public final SettingsInteger maxNrOfGDIISVectors = new SettingsInteger("GDIIS", 0);
  public final SettingsInteger firstGDIISIteration = new SettingsInteger("FirstCycle", 5);
  public final SettingsDouble stepSize = new SettingsDouble("StepSize", 0.001D, 4);
  public final SettingsCheck symDisplace = new SettingsCheck("SymDisplace", true);
  /**
   * Same empty-means-absent convention. A "RestartUsing" line with no value clears it, which then
   * suppresses the line on the next write.
   */
  public String restartusing = "";
  public final SettingsChoice restartType = new SettingsChoice("RestartType", 0, new SettingsItem[] { new SettingsItem("None", "None"), new SettingsItem("SCF", "SCF"), new SettingsItem("DOS", "DOS") });

  /**
   * read appends without clearing first, so reading a second file into the same bean adds to the
   * lines already held.
   */
  private final ArrayList<String> extraKeywords = new ArrayList<>();

  /**
   * Raw strings, like restartusing: each is written only when non-empty, and a key line with no
   * value resets it to "".
   */
  public String vecLength = "";
  public String numberOfKpointAt = "";
  public String basisFunctions = "";

  public final SettingsInteger userInpCount = new SettingsInteger("UserInputCount", 0);

  /**
   * Loads the file immediately and keeps it for the no-argument write. Fails with IOException if
   * the file cannot be opened, or if a value fails to parse (wrapped ParseException).
   */
  public ADFBANDSettingsBean(File settingsFile)
    throws IOException
  {
    this.settingsFile = settingsFile;
    read(settingsFile);
  }

  /**
   * Each line's first whitespace-delimited token is taken as a key and tested against the chain
   * below; the first match consumes the next token as the value. Lines that match nothing are
   * skipped without error, including start_ADFBAND, end_ADFBAND, endSettings, Length and Angle.
   * Fields whose keys are absent keep their current values.
   */
  public void read(File settingsFile)
    throws IOException
  {
    // try-with-resources closes the reader on every exit path, including the IOException thrown
    // for a parse failure.
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096)) {
        try {
            String inbuf;
            while ((inbuf = bufferedReader.readLine()) != null) {
                // Default delimiters are space, tab, newline, carriage return and form feed, so
                // indentation is dropped and blank lines yield no token.
                StringTokenizer st = new StringTokenizer(inbuf);
                if (!st.hasMoreTokens()) {
                    continue;
                }
                String token = st.nextToken();
                token = token.trim();
                // A prefix test, so the "startSettings ADFBAND" header is skipped whatever name
                // follows it.
                if (token.startsWith("startSettings")) {
                    continue;
                }
                if (token.equals(this.runType.getSettingsKey())) {
                    // Most branches call nextToken without checking hasMoreTokens, so a key with
                    // no value throws NoSuchElementException. That exception is unchecked and
                    // leaves read unwrapped, not as IOException.
                    this.runType.selectByCode(st.nextToken());
                    continue;
                }
                // Unlike RestartUsing and the other raw strings below, a bare "NumOfIteration"
                // line keeps the previous value instead of clearing it.
                if (token.equals("NumOfIteration")) {
                    if (st.hasMoreTokens()) {
                        this.numberOfIterations = st.nextToken();
                    }
                    continue;
                }
                if (token.equals(this.gradientConvergence.getSettingsKey())) {
                    // A ParseException from any setter in this chain aborts the whole read at the
                    // catch below, with every earlier line already applied to the bean.
                    this.gradientConvergence.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.energyConvergence.getSettingsKey())) {
                    this.energyConvergence.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.stepConvergence.getSettingsKey())) {
                    this.stepConvergence.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.trustRadius.getSettingsKey())) {
                    this.trustRadius.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.dynamTrustRadius.getSettingsKey())) {
                    // Checks are restored with fromString. write prints them with toString and
                    // treats "1" as on, so the stored form must round-trip through these two
                    // calls.
                    this.dynamTrustRadius.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(this.maxNrOfGDIISVectors.getSettingsKey())) {
                    this.maxNrOfGDIISVectors.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.firstGDIISIteration.getSettingsKey())) {
                    this.firstGDIISIteration.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.stepSize.getSettingsKey())) {
                    this.stepSize.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.symDisplace.getSettingsKey())) {
                    this.symDisplace.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(this.unrestricted.getSettingsKey())) {
                    this.unrestricted.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(this.xcPotentials.getSettingsKey())) {
                    this.xcPotentials.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(this.relativities.getSettingsKey())) {
                    this.relativities.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(this.basisSets.getSettingsKey())) {
                    this.basisSets.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(this.coreTypes.getSettingsKey())) {
                    this.coreTypes.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals(this.integrationAccuracy.getSettingsKey())) {
                    this.integrationAccuracy.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.kspace.getSettingsKey())) {
                    this.kspace.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.calculateDOS.getSettingsKey())) {
                    this.calculateDOS.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(this.meshPointEnergies.getSettingsKey())) {
                    this.meshPointEnergies.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.eMinValue.getSettingsKey())) {
                    this.eMinValue.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.eMaxValue.getSettingsKey())) {
                    this.eMaxValue.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.calculateProperties.getSettingsKey())) {
                    this.calculateProperties.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(this.numberOfFrequencies.getSettingsKey())) {
                    this.numberOfFrequencies.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.startingFrequency.getSettingsKey())) {
                    this.startingFrequency.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.endFrequency.getSettingsKey())) {
                    this.endFrequency.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.firstConvergenceCriterion.getSettingsKey())) {
                    this.firstConvergenceCriterion.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.secondConvergenceCriterion.getSettingsKey())) {
                    this.secondConvergenceCriterion.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.energyBandTolerance.getSettingsKey())) {
                    this.energyBandTolerance.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.includeRelativisticEffects.getSettingsKey())) {
                    this.includeRelativisticEffects.fromString(st.nextToken());
                    continue;
                }
                if (token.equals(this.printYXCTensor.getSettingsKey())) {
                    this.printYXCTensor.fromString(st.nextToken());
                    continue;
                }
                // Stored verbatim with no validation; a malformed value surfaces only in the
                // written job file.
                if (token.equals("CRITERION")) {
                    this.criterion = st.nextToken();
                    continue;
                }
                if (token.equals(this.mixing.getSettingsKey())) {
                    this.mixing.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.maxSCFCycles.getSettingsKey())) {
                    this.maxSCFCycles.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.sizeOfDiisSpace.getSettingsKey())) {
                    this.sizeOfDiisSpace.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.doNotStartDiis.getSettingsKey())) {
                    this.doNotStartDiis.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.reduceDiisSpace.getSettingsKey())) {
                    this.reduceDiisSpace.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.noDiisWhenCoefs.getSettingsKey())) {
                    this.noDiisWhenCoefs.setValue(st.nextToken());
                    continue;
                }
                if (token.equals(this.basisDIIS.getSettingsKey())) {
                    this.basisDIIS.setValue(st.nextToken());
                    continue;
                }
                // A key with no value sets "", the empty-means-absent form that write skips.
                if (token.equals("RestartUsing")) {
                    if (st.hasMoreTokens()) {
                        this.restartusing = st.nextToken();
                        continue;
                    }
                    this.restartusing = "";
                    continue;
                }
                if (token.equals(this.restartType.getSettingsKey())) {
                    this.restartType.selectByCode(st.nextToken());
                    continue;
                }
                if (token.equals("vecLength")) {
                    if (st.hasMoreTokens()) {
                        this.vecLength = st.nextToken();
                        continue;
                    }
                    this.vecLength = "";
                    continue;
                }
                if (token.equals("NumberOfKpointAt")) {
                    if (st.hasMoreTokens()) {
                        this.numberOfKpointAt = st.nextToken();
                        continue;
                    }
                    this.numberOfKpointAt = "";
                    continue;
                }
                if (token.equals("BasisFunctions")) {
                    if (st.hasMoreTokens()) {
                        this.basisFunctions = st.nextToken();
                        continue;
                    }
                    this.basisFunctions = "";
                    continue;
                }
                // The inner loop consumes lines until one trims to "endExtraKeywords" or the file
                // ends. The marker itself is consumed. Without an end marker, every remaining line
                // goes into the list, and the outer loop then stops because inbuf is null.
                if (token.equals("startExtraKeywords")) {
                    // Lines up to the end marker are kept verbatim
                    while ((inbuf = bufferedReader.readLine()) != null && !inbuf.trim().equals("endExtraKeywords"))
                      this.extraKeywords.add(inbuf);
                }
              }
            }
        catch (ParseException pe) {
            // Wrapped with its cause so callers handle one checked type; the line that failed is
            // not recorded.
            throw new IOException(pe);
        }
    }
  }

  public void customize(String string)
  {
  }

  /**
   * Rewrites the file given to the constructor, so a load followed by write round-trips the values
   * read.
   */
  public void write()
  {
    write(this.settingsFile);
  }

  /**
   * FileWriter truncates the target. If opening fails, the stack trace is printed and the method
   * returns with nothing written and no error to the caller. PrintWriter does not throw on later
   * write errors, and checkError is never called here, so those go unreported too.
   */
  public void write(File settingsFile)
  {
    PrintWriter out = null;
    try {
      out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
    }
    catch (IOException e) {
      e.printStackTrace();
      return;
    }

    // read skips this header by its "startSettings" prefix, and the next marker falls through as
    // an unknown key.
    out.println("startSettings ADFBAND");
    out.println("start_ADFBAND");
    out.println("  " + this.runType.getSettingsKey() + " " + this.runType.getSelectedCode());

    out.println("  " + this.integrationAccuracy.getSettingsKey() + " " + this.integrationAccuracy.getValue());
    out.println("  " + this.kspace.getSettingsKey() + " " + this.kspace.getValue());
    // Fixed lines with no backing field; read ignores them and each write emits them again.
    out.println("  Length Angstrom");
    out.println("  Angle Degree");
    out.println("  " + this.calculateDOS.getSettingsKey() + " " + this.calculateDOS.toString());
    // The DOS group is written only when the check's string form is "1". With DOS off, Energies,
    // Min and Max are dropped. For example, Energies set to 800 with DOS off is not saved, and a
    // bean later read from that file has the default 500.
    if (this.calculateDOS.toString().equals("1")) {
      out.println("  " + this.meshPointEnergies.getSettingsKey() + " " + this.meshPointEnergies.getValue());
      out.println("  " + this.eMinValue.getSettingsKey() + " " + this.eMinValue.getValue());
      out.println("  " + this.eMaxValue.getSettingsKey() + " " + this.eMaxValue.getValue());
    }
    out.println("  " + this.calculateProperties.getSettingsKey() + " " + this.calculateProperties.toString());

    // Same rule for the Response group: with the check off, all eight following keys are omitted
    // and revert to their defaults on the next read.
    if (this.calculateProperties.toString().equals("1")) {
      out.println("  " + this.numberOfFrequencies.getSettingsKey() + " " + this.numberOfFrequencies.getValue());
      out.println("  " + this.startingFrequency.getSettingsKey() + " " + this.startingFrequency.getValue());
      out.println("  " + this.endFrequency.getSettingsKey() + " " + this.endFrequency.getValue());
      out.println("  " + this.firstConvergenceCriterion.getSettingsKey() + " " + this.firstConvergenceCriterion.getValue());
      out.println("  " + this.secondConvergenceCriterion.getSettingsKey() + " " + this.secondConvergenceCriterion.getValue());
      out.println("  " + this.energyBandTolerance.getSettingsKey() + " " + this.energyBandTolerance.getValue());
      out.println("  " + this.includeRelativisticEffects.getSettingsKey() + " " + this.includeRelativisticEffects.toString());
      out.println("  " + this.printYXCTensor.getSettingsKey() + " " + this.printYXCTensor.toString());
    }
    out.println("  " + this.relativities.getSettingsKey() + " " + this.relativities.getSelectedCode());
    // An empty criterion drops the line; the declared default "1.0e-4" is written otherwise.
    if (0 < this.criterion.length()) {
      out.println("  CRITERION " + this.criterion);
    }
    out.println("  " + this.mixing.getSettingsKey() + " " + this.mixing.getValue());
    out.println("  " + this.maxSCFCycles.getSettingsKey() + " " + this.maxSCFCycles.getValue());
    out.println("  " + this.sizeOfDiisSpace.getSettingsKey() + " " + this.sizeOfDiisSpace.getValue());
    out.println("  " + this.doNotStartDiis.getSettingsKey() + " " + this.doNotStartDiis.getValue());
    out.println("  " + this.reduceDiisSpace.getSettingsKey() + " " + this.reduceDiisSpace.getValue());
    out.println("  " + this.noDiisWhenCoefs.getSettingsKey() + " " + this.noDiisWhenCoefs.getValue());
    out.println("  " + this.basisDIIS.getSettingsKey() + " " + this.basisDIIS.getValue());
    out.println("  " + this.basisSets.getSettingsKey() + " " + this.basisSets.getSelectedCode());
    out.println("  " + this.coreTypes.getSettingsKey() + " " + this.coreTypes.getSelectedCode());
    out.println("  " + this.xcPotentials.getSettingsKey() + " " + this.xcPotentials.getSelectedCode());
    out.println("  " + this.unrestricted.getSettingsKey() + " " + this.unrestricted.toString());
    // Optimizer keys go out only for GeometryOptimization or TransitionState. For the other run
    // types their values are not saved, and they fall back to defaults on a fresh read.
    if ((this.runType.getSelectedCode().equals("GeometryOptimization")) || (this.runType.getSelectedCode().equals("TransitionState")))
    {
      if (0 < this.numberOfIterations.length()) {
        out.println("  NumOfIteration " + this.numberOfIterations);
      }
      out.println("  " + this.gradientConvergence.getSettingsKey() + " " + this.gradientConvergence.getValue());
      out.println("  " + this.energyConvergence.getSettingsKey() + " " + this.energyConvergence.getValue());
      out.println("  " + this.stepConvergence.getSettingsKey() + " " + this.stepConvergence.getValue());
      out.println("  " + this.trustRadius.getSettingsKey() + " " + this.trustRadius.getValue());
      out.println("  " + this.dynamTrustRadius.getSettingsKey() + " " + this.dynamTrustRadius.toString());
      out.println("  " + this.maxNrOfGDIISVectors.getSettingsKey() + " " + this.maxNrOfGDIISVectors.getValue());
      out.println("  " + this.firstGDIISIteration.getSettingsKey() + " " + this.firstGDIISIteration.getValue());
    }
    // Frequencies runs get only the displacement keys; SinglePoint gets neither this group nor the
    // one above.
    if (this.runType.getSelectedCode().equals("Frequencies")) {
      out.println("  " + this.stepSize.getSettingsKey() + " " + this.stepSize.getValue());
      out.println("  " + this.symDisplace.getSettingsKey() + " " + this.symDisplace.toString());
    }

    // Empty strings mean absent for these four raw fields, so an empty value is never written as a
    // key with a blank value.
    if (0 < this.vecLength.length()) {
      out.println("  vecLength " + this.vecLength);
    }
    if (0 < this.numberOfKpointAt.length()) {
      out.println("  NumberOfKpointAt " + this.numberOfKpointAt);
    }
    if (0 < this.basisFunctions.length()) {
      out.println("  BasisFunctions " + this.basisFunctions);
    }
    if (0 < this.restartusing.length()) {
      out.println("  RestartUsing " + this.restartusing);
    }
    // The restart choice is always written, unlike the optional RestartUsing line above.
    out.println("  " + this.restartType.getSettingsKey() + " " + this.restartType.getSelectedCode());
    // Lines go out unindented between the markers that read scans for. A stored line that trims to
    // "endExtraKeywords" would end the block early on the next read.
    if (0 < this.extraKeywords.size()) {
      out.println("startExtraKeywords");
      for (int i = 0; i < this.extraKeywords.size(); i++) {
        out.println(this.extraKeywords.get(i));
      }
      out.println("endExtraKeywords");
    }
    out.println("end_ADFBAND");
    out.println("endSettings ADFBAND");
    out.flush();
    out.close();
  }

  /**
   * Always false, so this bean never reports a match with any SettingsBean, including itself.
   */
  public boolean matches(SettingsBean settingsBean)
  {
    return false;
  }

  /**
   * Static access to the shared tokenizer; a value set through one instance's class is seen by
   * all.
   */
  public static StringTokenizer getSt() {
    return sSt;
  }

  public static void setSt(StringTokenizer sSt) {
    ADFBANDSettingsBean.sSt = sSt;
  }

  /**
   * Returns the live list, not a copy, so a caller's additions or removals appear in the next
   * write.
   */
  public ArrayList<String> getExtraKeywords() {
    return this.extraKeywords;
  }

  /**
   * One of the four run-type codes, as selected in runType and as written after its "RunType" key.
   */
  public String getCalcTypeCode() {
    return this.runType.getSelectedCode();
  }
}
