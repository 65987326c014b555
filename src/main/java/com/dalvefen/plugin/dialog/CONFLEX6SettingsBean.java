package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 *  CONFLEX6SettingsBean provides the java bean to read CONFLEX6 settings
 *
 */
public class CONFLEX6SettingsBean implements SettingsBean {

  private File settingsFile;

  public static final String MECHANICS = "Mechanics";
  public static final String[] OPTIMIZATION_METHODS = {MECHANICS};

  /**
   * Every value below is a live object handed out by its getter; edits through a getter change
   * what write emits.
   */
  private SettingsValue optimizeMethod = new SettingsValue(MECHANICS);
  private SettingsValue preCheck = new SettingsValue("1");

  private SettingsValue condenseNone = new SettingsValue("false");
  private SettingsValue condenseNew = new SettingsValue("false");
  private SettingsValue condenseRecompare = new SettingsValue("false");
  private SettingsValue condenseAll = new SettingsValue("true");

  /**
   * CONDENSE_NONE and SOLVENT_NONE come from the same "NONE" resource, as CONDENSE_ALL and ALL
   * both come from "ALL"; renaming one key changes both choice lists.
   */
  public static final String CONDENSE_NONE = ResourceManager.getResource("NONE");
  public static final String CONDENSE_NEW = ResourceManager.getResource("NEW");
  public static final String CONDENSE_RECOMPARE = ResourceManager.getResource("RECOMPARE");
  public static final String CONDENSE_ALL = ResourceManager.getResource("ALL");

  public static final String[] CONDENSE_MODES = {CONDENSE_NONE, CONDENSE_NEW, CONDENSE_RECOMPARE, CONDENSE_ALL};

  private SettingsValue condense = new SettingsValue(CONDENSE_ALL);

  private SettingsValue characterize = new SettingsValue("1");

  private SettingsValue flip = new SettingsValue("0");
  private SettingsValue flap = new SettingsValue("0");
  private SettingsValue rotation = new SettingsValue("0");

  private SettingsValue permute = new SettingsValue("0");
  private SettingsValue reverse = new SettingsValue("0");
  private SettingsValue reflect = new SettingsValue("0");

  private SettingsValue maxNoConformers = new SettingsValue("5000");
  private SettingsValue highestStericEnergy = new SettingsValue("25");
  private SettingsValue compareStericEnergy = new SettingsValue("1.5");
  private SettingsValue compareDihedralAngle = new SettingsValue("10");
  private SettingsValue searchLimit = new SettingsValue("1.0");

  public static final String PERCENT = "%";
  public static final String KCAL_PER_MOLE = "kcal/mol";
  public static final String[] SEARCH_LIMIT_UNITS = {PERCENT, KCAL_PER_MOLE};

  private SettingsValue searchLimitUnits = new SettingsValue("%");

  private SettingsValue timeLimit = new SettingsValue("10");

  public static final String SECONDS = ResourceManager.getResource("SECONDS");
  public static final String MINUTES = ResourceManager.getResource("MINUTES");
  public static final String HOURS = ResourceManager.getResource("HOURS");
  public static final String DAYS = ResourceManager.getResource("DAYS");

  public static final String[] TIME_UNITS = {SECONDS, MINUTES, HOURS, DAYS};

  private SettingsValue timeLimitUnits = new SettingsValue(DAYS);

  public static final String SOLVENT_NONE = ResourceManager.getResource("NONE");
  public static final String SOLVENT_WATER = ResourceManager.getResource("SOLVENT_TYPE_WATER");
  public static final String SOLVENT_OCTANOL = ResourceManager.getResource("SOLVENT_TYPE_OCTANOL");

  public static final String[] SOLVENT_UNITS = {SOLVENT_NONE, SOLVENT_WATER, SOLVENT_OCTANOL};

  private SettingsValue solventType = new SettingsValue(SOLVENT_NONE);

  public static final String BEST = ResourceManager.getResource("BEST");
  public static final String SEQUENCE = ResourceManager.getResource("SEQUENCE");
  public static final String ALL = ResourceManager.getResource("ALL");

  public static final String[] OUTPUT_FORMATS = {BEST, SEQUENCE, ALL};

  private SettingsValue bso = new SettingsValue("0");
  private SettingsValue fxo = new SettingsValue("0");

  private SettingsValue LS1 = new SettingsValue("0");
  private SettingsValue LS2 = new SettingsValue("0");
  private SettingsValue LS3 = new SettingsValue("0");
  private SettingsValue LS4 = new SettingsValue("0");

  /**
   * These three are never written directly; they are derived from outputFormat on read and folded
   * back into it on write.
   */
  private SettingsValue returnCSF = new SettingsValue("0");
  private SettingsValue returnMap = new SettingsValue("0");
  private SettingsValue returnBoth = new SettingsValue("1");
  private SettingsValue outputFormat = new SettingsValue(ALL);

  /**
   *  CONFLEX6SettingsBean
   *
   * @param  settingsFile     settings file
   * @exception  IOException  if the settings file cannot be read
   */
  protected CONFLEX6SettingsBean(File settingsFile) throws IOException {
    this.settingsFile = settingsFile;
    // A file that cannot be opened or read fails construction with the IOException.
    read(settingsFile);
  }

  /**
   *  read reads the settings from a file
   *
   * @param  settingsFile     settings file
   * @exception  IOException  if the settings file cannot be read
   */
  public void read(File settingsFile) throws IOException {

    // Reading happens at construction and again on any later call; a label absent from the file
    // keeps the value already held, so the field initialisers act as the defaults.
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096)) {

      String inbuf;
      while ((inbuf = bufferedReader.readLine()) != null) {

        //Tokenizer for separate the label and value
        StringTokenizer st = new StringTokenizer(inbuf, " \t");

        // Blank and whitespace-only lines carry no tokens and are skipped.
        if (!st.hasMoreTokens()) {  //skip lines without any token
          continue;
        }
        // Most labels match by prefix, so a label that merely begins with a known word takes that
        // branch; later labels use exact equals, and the flag words match ignoring case.
        String token = st.nextToken();

        //startSettings
        if (token.startsWith("startSettings")) {

          //preCheck
        }
        else if (token.startsWith("preCheck")) {
          // Only the first token after the label is kept and the rest of the line is dropped; a
          // label with no value makes nextToken throw NoSuchElementException, which is unchecked
          // and leaves read before the normalising steps run.
          preCheck.replace(st.nextToken());

          //condense
        }
        else if (token.startsWith("condense")) {
          condense.replace(st.nextToken());

          //characterize
        }
        else if (token.startsWith("characterize")) {
          characterize.replace(st.nextToken());

          //startMethods
        }
        else if (token.startsWith("startMethods")) {

          //flip
        }
        else if (token.equalsIgnoreCase("flip")) {
          // Flags are only ever set to "1" here, never cleared, so reading a second file into the
          // same bean keeps flags switched on by the first.
          flip.replace("1");

          //flap
        }
        else if (token.equalsIgnoreCase("flap")) {
          flap.replace("1");

          //rotation
        }
        else if (token.equalsIgnoreCase("rotation")) {
          rotation.replace("1");

          //endMethods
        }
        else if (token.startsWith("endMethods")) {

          //startSymmetry
        }
        else if (token.startsWith("startSymmetry")) {

          //permute
        }
        else if (token.equalsIgnoreCase("permut")) {
          permute.replace("1");

          //reverse
        }
        else if (token.equalsIgnoreCase("reverse")) {
          reverse.replace("1");

          //reflect
        }
        else if (token.equalsIgnoreCase("reflect")) {
          reflect.replace("1");

          //endSymmetry
        }
        else if (token.startsWith("endSymmetry")) {

          //startPrintControl
        }
        else if (token.startsWith("startPrintControl")) {

          //bso
        }
        else if (token.equalsIgnoreCase("bso")) {
          bso.replace("1");

          //fxo
        }
        else if (token.equalsIgnoreCase("fxo")) {
          fxo.replace("1");

          //LS1
        }
        else if (token.equalsIgnoreCase("LS1")) {
          LS1.replace("1");

          //LS2
        }
        else if (token.equalsIgnoreCase("LS2")) {
          LS2.replace("1");

          //LS3
        }
        else if (token.equalsIgnoreCase("LS3")) {
          LS3.replace("1");

          //LS4
        }
        else if (token.equalsIgnoreCase("LS4")) {
          LS4.replace("1");

          //endPrintControl
        }
        else if (token.startsWith("endPrintControl")) {

          //maxNoConformers
        }
        else if (token.startsWith("maxNoConformers")) {
          maxNoConformers.replace(st.nextToken());

          //highestStericEnergy
        }
        else if (token.startsWith("highestStericEnergy")) {
          highestStericEnergy.replace(st.nextToken());

          //compareStericEnergy
        }
        else if (token.startsWith("compareStericEnergy")) {
          compareStericEnergy.replace(st.nextToken());

          //compareDihedralAngle
        }
        else if (token.equals("compareDihedralAngle")) {
          compareDihedralAngle.replace(st.nextToken());

          //searchLimit
        }
        else if (token.equals("searchLimit")) {
          searchLimit.replace(st.nextToken());

          //searchLimitUnits
        }
        else if (token.equals("searchLimitUnits")) {
          searchLimitUnits.replace(st.nextToken());

          //timeLimit
        }
        else if (token.equals("timeLimit")) {
          timeLimit.replace(st.nextToken());

          //timeLimitUnits
        }
        else if (token.equals("timeLimitUnits")) {
          timeLimitUnits.replace(st.nextToken());

          //solventType
        }
        else if (token.equals("solventType")) {
          solventType.replace(st.nextToken());

          //optimizeMethod
        }
        else if (token.equals("optimizeMethod")) {
          optimizeMethod.replace(st.nextToken());

          //outputFormat
        }
        else if (token.equals("outputFormat")) {
          outputFormat.replace(st.nextToken());

          //End Setting
        }
        else if (token.equals("endSettings")) {
          break;
        }

      }
    }
    // These run after every read and map whatever text was read onto the known choices. Read order
    // is irrelevant because each label is matched on its own.
    parseOptimizeMethod();
    parseCondense();
    parseSearchLimitUnits();
    parseTimeLimitUnits();
    parseSolventType();
    parseOutputFormat();

  }

  /**
   *  customize does nothing for this bean
   *
   * @param  customization  individual identifier
   */
  public void customize(String customization) {}

  /**
   * write writes the settings to a file
   */
  public void write() {
    write(settingsFile);
  }

  /**
   * write writes the settings to a file
   */
  public void write(File settingsFile) {
    // Rebuild the condense and outputFormat text from the flags first, because callers edit the
    // flags through the getters rather than the text.
    setCondense();
    setOutputFormat();

    PrintWriter out = null;
    try {
      // An open failure is only printed and the method returns without writing; the caller gets no
      // exception and the old file is untouched.
      out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
    }catch( IOException e) {
      e.printStackTrace();
      return;
    }

    // The write order differs from the read order, which does not matter because read matches each
    // label wherever it appears.
    out.println("startSettings CONFLEX6");
    out.println("  optimizeMethod " + optimizeMethod);
    out.println("  startMethods");
    // Flags are written as bare keywords only when set; an unset flag is simply left out, which
    // read treats as keeping the default "0".
    if (flip.booleanValue())out.println("    flip");
    if (flap.booleanValue())out.println("    flap");
    if (rotation.booleanValue())out.println("    rotation");
    out.println("  endMethods");
    out.println("  searchLimit " + searchLimit);
    out.println("  searchLimitUnits " + searchLimitUnits);
    out.println("  maxNoConformers " + maxNoConformers);
    out.println("  highestStericEnergy " + highestStericEnergy);
    out.println("  condense " + condense);
    out.println("  characterize " + characterize);
    out.println("  startPrintControl");
    if (bso.booleanValue())out.println("    bso");
    if (fxo.booleanValue())out.println("    fxo");
    if (LS1.booleanValue())out.println("    LS1");
    if (LS2.booleanValue())out.println("    LS2");
    if (LS3.booleanValue())out.println("    LS3");
    if (LS4.booleanValue())out.println("    LS4");
    out.println("  endPrintControl");
    out.println("  compareStericEnergy " + compareStericEnergy);
    out.println("  compareDihedralAngle " + compareDihedralAngle);
    out.println("  startSymmetry");
    if (permute.booleanValue())out.println("    permut");
    if (reverse.booleanValue())out.println("    reverse");
    if (reflect.booleanValue())out.println("    reflect");

    out.println("  endSymmetry");
    out.println("  outputFormat " + outputFormat);
    out.println("  preCheck " + preCheck);
    out.println("  timeLimit " + timeLimit);
    out.println("  timeLimitUnits " + timeLimitUnits);
    out.println("  solventType " + solventType);
    // read only tests the first word, so the trailing word here need not match the header's.
    out.println("endSettings CONFLEX");
    out.flush();
    // PrintWriter does not throw on write errors, so a failed write here goes unreported.
    out.close();
  }

  /**
   *  getOptimizeMethod returns the optimization method settings value
   *
   * @return    The optimizeMethod value
   */
  public SettingsValue getOptimizeMethod() {
    return optimizeMethod;
  }
  
  private void parseOptimizeMethod() {
    // The file's value is always overwritten, so Mechanics is the only method that survives a
    // read.
    optimizeMethod.replace(MECHANICS);  
  }

  /**
   * Gets the preCheck attribute of the CONFLEX6SettingsBean group
   *
   * @return    The preCheck value
   */
  public SettingsValue getPreCheck() {
    return preCheck;
  }

  public SettingsValue getCondenseNone() {
    return condenseNone;
  }

  public SettingsValue getCondenseNew() {
    return condenseNew;
  }

  public SettingsValue getCondenseRecompare() {
    return condenseRecompare;
  }

  public SettingsValue getCondenseAll() {
    return condenseAll;
  }
  /**
   * The file value is compared with resource strings, so it must match what ResourceManager
   * returns at read time. Exactly one of the four flags ends up true, and an unknown or missing
   * value selects All.
   */
  private void parseCondense() {
    if  (condense.equalsIgnoreCase(CONDENSE_NONE)) {
      condenseNone.replace("true");
      condenseNew.replace("false");
      condenseRecompare.replace("false");
      condenseAll.replace("false");
    } else if  (condense.equalsIgnoreCase(CONDENSE_NEW)) {
        condenseNone.replace("false");
        condenseNew.replace("true");
        condenseRecompare.replace("false");
        condenseAll.replace("false");
    } else if  (condense.equalsIgnoreCase(CONDENSE_RECOMPARE)) {
        condenseNone.replace("false");
        condenseNew.replace("false");
        condenseRecompare.replace("true");
        condenseAll.replace("false");
    } else {
        condenseNone.replace("false");
        condenseNew.replace("false");
        condenseRecompare.replace("false");
        condenseAll.replace("true");       
    }
  }
  /**
   * The four flags, not the condense text, decide what is written; the first true flag wins in the
   * order None, New, Recompare, and if none is true All is written.
   */
  private void setCondense() {
    if (condenseNone.booleanValue()) {
      condense.replace(CONDENSE_NONE);
    } else if (condenseNew.booleanValue()) {
      condense.replace(CONDENSE_NEW);
    } else if (condenseRecompare.booleanValue()) {
      condense.replace(CONDENSE_RECOMPARE);
    } else {
      condense.replace(CONDENSE_ALL);
    }
  }

  /**
   * Gets the characterize attribute of the CONFLEX6SettingsBean group
   *
   * @return    The characterize value
   */
  public SettingsValue getCharacterize() {
    return characterize;
  }

  /**
   * Gets the flip attribute of the CONFLEX6SettingsBean group
   *
   * @return    The flip value
   */
  public SettingsValue getFlip() {
    return flip;
  }

  /**
   * Gets the flap attribute of the CONFLEX6SettingsBean group
   *
   * @return    The flap value
   */
  public SettingsValue getFlap() {
    return flap;
  }

  /**
   * Gets the rotation attribute of the CONFLEX6SettingsBean group
   *
   * @return    The rotation value
   */
  public SettingsValue getRotation() {
    return rotation;
  }

  /**
   * Gets the permute attribute of the CONFLEX6SettingsBean group
   *
   * @return    The permute value
   */
  public SettingsValue getPermute() {
    return permute;
  }

  /**
   * Gets the reverse attribute of the CONFLEX6SettingsBean group
   *
   * @return    The reverse value
   */
  public SettingsValue getReverse() {
    return reverse;
  }

  /**
   * Gets the reflect attribute of the CONFLEX6SettingsBean group
   *
   * @return    The reflect value
   */
  public SettingsValue getReflect() {
    return reflect;
  }

  /**
   *  getMaxNoConformers returns the maximum no conformers settings value
   *
   * @return    The maxNoConformers value
   */
  public SettingsValue getMaxNoConformers() {
    return maxNoConformers;
  }

  /**
   *  getHighestStericEnergy returns the highest steric energy settings value
   *
   * @return    The highestStericEnergy value
   */
  public SettingsValue getHighestStericEnergy() {
    return highestStericEnergy;
  }

  /**
   *  getCompareStericEnergy returns the compare steric energy settings value
   *
   * @return    The compareStericEnergy value
   */
  public SettingsValue getCompareStericEnergy() {
    return compareStericEnergy;
  }

  /**
   *  getCompareDihedralAngle returns the compare dihedral angle settings value
   *
   * @return    The compareDihedralAngle value
   */
  public SettingsValue getCompareDihedralAngle() {
    return compareDihedralAngle;
  }

  /**
   *  getSearchLimit returns the search limit settings value
   *
   * @return    The searchLimit value
   */
  public SettingsValue getSearchLimit() {
    return searchLimit;
  }

  /**
   *  getSearchLimitUnits returns the search limit units settings value
   *
   * @return    The searchLimitUnits value
   */
  public SettingsValue getSearchLimitUnits() {
    return searchLimitUnits;
  }
  
  /**
   * This comparison is case sensitive, unlike the others: any value other than exactly "%" becomes
   * kcal/mol.
   */
  private void parseSearchLimitUnits() {
    if (!searchLimitUnits.equals(PERCENT))
      searchLimitUnits.replace(KCAL_PER_MOLE);
  }

  

  /**
   *  getTimeLimit returns the time limit settings value
   *
   * @return    The timeLimit value
   */
  public SettingsValue getTimeLimit() {
    return timeLimit;
  }

  /**
   *  getTimeLimitUnits returns the time limit units settings value
   *
   * @return    The timeLimitUnits value
   */
  public SettingsValue getTimeLimitUnits() {
    return timeLimitUnits;
  }
  
  /**
   * The stored text is replaced by the resource string itself, so a case variant in the file is
   * written back in canonical form. Unknown values become Days.
   */
  private void parseTimeLimitUnits() {
    if  (timeLimitUnits.equalsIgnoreCase(SECONDS)) {
      timeLimitUnits.replace(SECONDS);
    } else if  (timeLimitUnits.equalsIgnoreCase(MINUTES)) {
      timeLimitUnits.replace(MINUTES);
    } else if  (timeLimitUnits.equalsIgnoreCase(HOURS)) {
      timeLimitUnits.replace(HOURS);
    } else {
      timeLimitUnits.replace(DAYS);
    }
  }

  /**
   *  getSolventType returns the solvent type settings value
   *
   * @return    The solventType value
   */
  public SettingsValue getSolventType() {
    return solventType;
  }
  
  /**
   * Unknown values, None included, fall through to SOLVENT_NONE.
   */
  private void parseSolventType() {
    if  (solventType.equalsIgnoreCase(SOLVENT_WATER)) {
      solventType.replace(SOLVENT_WATER);
    } else if  (solventType.equalsIgnoreCase(SOLVENT_OCTANOL)) {
      solventType.replace(SOLVENT_OCTANOL);
    } else {
      solventType.replace(SOLVENT_NONE);
    }
  }

  /**
   * Gets the bso attribute of the CONFLEX6SettingsBean group
   *
   * @return    The bso value
   */
  public SettingsValue getBso() {
    return bso;
  }

  /**
   * Gets the fxo attribute of the CONFLEX6SettingsBean group
   *
   * @return    The fxo value
   */
  public SettingsValue getFxo() {
    return fxo;
  }

  /**
   * Gets the LS1 attribute of the CONFLEX6SettingsBean group
   *
   * @return    The LS1 value
   */
  public SettingsValue getLS1() {
    return LS1;
  }

  /**
   * Gets the LS2 attribute of the CONFLEX6SettingsBean group
   *
   * @return    The LS2 value
   */
  public SettingsValue getLS2() {
    return LS2;
  }

  /**
   * Gets the LS3 attribute of the CONFLEX6SettingsBean group
   *
   * @return    The LS3 value
   */
  public SettingsValue getLS3() {
    return LS3;
  }

  /**
   * Gets the LS4 attribute of the CONFLEX6SettingsBean group
   *
   * @return    The LS4 value
   */
  public SettingsValue getLS4() {
    return LS4;
  }

  /**
   *  getReturnCSF returns the return CSF settings value
   *
   * @return    The returnCSF value
   */
  public SettingsValue getReturnCSF() {
    return returnCSF;
  }

  /**
   *  getReturnMap returns the return map settings value
   *
   * @return    The returnMap value
   */
  public SettingsValue getReturnMap() {
    return returnMap;
  }

  /**
   *  getReturnBoth returns the return both settings value
   *
   * @return    The returnBoth value
   */
  public SettingsValue getReturnBoth() {
    return returnBoth;
  }

  /**
   * At most one flag is set. A value matching none of the three leaves all of them "0", and
   * setOutputFormat then writes All.
   */
  private void parseOutputFormat() {
    returnCSF.replace(outputFormat.equalsIgnoreCase(BEST) ? "1" : "0");
    returnMap.replace(outputFormat.equalsIgnoreCase(SEQUENCE) ? "1" : "0");
    returnBoth.replace(outputFormat.equalsIgnoreCase(ALL) ? "1" : "0");
  }
  
  /**
   * returnBoth is never consulted; only returnCSF and returnMap are checked, in that order, and
   * everything else yields All.
   */
  private void setOutputFormat() {
    if (returnCSF.booleanValue()) {
      outputFormat.replace(BEST);
    } else if (returnMap.booleanValue()) {
      outputFormat.replace(SEQUENCE);
    } else {
      outputFormat.replace(ALL);
    }
  }

  /**
   * Gets the settingsFile attribute of the CONFLEX6SettingsBean object
   *
   * @return    The settingsFile value
   */
  public File getSettingsFile() {
    return settingsFile;
  }

  /**
   * Checks whether the settingsBean can be treated equally from the standpoint of the optimization;
   * this bean never matches another
   *
   * @param  other  the bean to compare to
   * @return        always false
   */
  public boolean matches(SettingsBean other) {
    return false;
  }
}
