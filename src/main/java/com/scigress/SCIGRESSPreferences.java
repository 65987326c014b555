package com.scigress;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * The program's settings: its install and user folders, the paths of the outside programs its engines start, and
 * the user's choices. A setting is read from the system property "scigress.&lt;name&gt;" if given, else from the
 * user's stored preferences, else its default.
 */
public class SCIGRESSPreferences {

  private static final Preferences m_prefs = Preferences.userNodeForPackage(SCIGRESSPreferences.class);

  private static String get(String name, String def) {
    return System.getProperty("scigress." + name, m_prefs.get(name, def));
  }

  private static void set(String name, String value) {
    m_prefs.put(name, value);
  }

  // folders

  /** @return the install folder, holding Plugins, procedures, libraries and the reference fragment library */
  public static String getCAChePath() {
    return get("CAChePath", System.getProperty("user.dir"));
  }

  /** @return the user's own folder for recent settings, potentials and libraries */
  public static String getCACheUserPath() {
    File dir = new File(get("CACheUserPath", System.getProperty("user.home") + File.separator + ".scigress"));
    dir.mkdirs();
    return dir.getPath();
  }

  public static String getCACheTmp() {
    return get("CACheTmp", System.getProperty("java.io.tmpdir"));
  }

  public static Edition getEdition() {
    return Edition.valueOf(get("Edition", Edition.STANDARD.name()));
  }

  // outside programs; null where not set

  public static String getGAMESSExePath() {
    return get("GAMESSExePath", null);
  }

  public static String getGAMESSRungmsPath() {
    return get("GAMESSRungmsPath", null);
  }

  public static String getGAMESSVersion() {
    return get("GAMESSVersion", null);
  }

  /** @return a script run before GAMESS to set up its environment, null for none */
  public static String getGAMESSHeaderScriptPath() {
    return get("GAMESSHeaderScriptPath", null);
  }

  /** @return a script run before LAMMPS to set up its environment, null for none */
  public static String getLAMMPSHeaderScriptPath() {
    return get("LAMMPSHeaderScriptPath", null);
  }

  public static boolean isLAMMPSinDocker() {
    return Boolean.parseBoolean(get("LAMMPSinDocker", "false"));
  }

  public static boolean isLAMMPSonWSL() {
    return Boolean.parseBoolean(get("LAMMPSonWSL", "false"));
  }

  public static String getGaussianExePath() {
    return get("GaussianExePath", null);
  }

  public static String getGaussianWindowsHomePath() {
    return get("GaussianWindowsHomePath", null);
  }

  public static String getADFExePath() {
    return get("ADFExePath", null);
  }

  public static String getADFWindowsHomePath() {
    return get("ADFWindowsHomePath", null);
  }

  public static String getMpiExecPath() {
    return get("MpiExecPath", null);
  }

  /** @return the folder of a MOPAC licence other than the default one, null for the default */
  public static String getMOPACNonDefaultDir() {
    return get("MOPACNonDefaultDir", null);
  }

  public static String getAutoDockToolsDirPath() {
    return get("AutoDockToolsDirPath", null);
  }

  public static String getAutoDockVinaExePath() {
    return get("AutoDockVinaExePath", null);
  }

  public static String getUFFExecutablePath() {
    return get("UFFExecutablePath", null);
  }

  /** @return the AMBER_SCRIPT_PATH of the calculation server */
  public static String getAmberScriptPath() {
    return get("AmberScriptPath", null);
  }

  // flags and choices

  /** @return whether engines keep their work folders */
  public static boolean isDebugModeEnabled() {
    return Boolean.parseBoolean(get("DebugMode", "false"));
  }

  /** @return whether periodic boundary conditions are applied to atoms read from SIM trajectories */
  public static boolean isApplyPBC2SIM() {
    return Boolean.parseBoolean(get("ApplyPBC2SIM", "false"));
  }

  public static int getFragmentLibraryUpdateLevel() {
    return Integer.parseInt(get("FragmentLibraryUpdateLevel", "0"));
  }

  public static void setFragmentLibraryUpdateLevel(int level) {
    set("FragmentLibraryUpdateLevel", Integer.toString(level));
  }

  public static String getAARepository() {
    return get("AARepository", "");
  }

  public static void setAARepository(String repository) {
    set("AARepository", repository);
  }

  // STL export

  public static int getSTLSmoothness() {
    return Integer.parseInt(get("STLSmoothness", "2"));
  }

  public static void setSTLSmoothness(int smoothness) {
    set("STLSmoothness", Integer.toString(smoothness));
  }

  public static boolean isSTLVDWSphere() {
    return Boolean.parseBoolean(get("STLVDWSphere", "true"));
  }

  public static void setSTLVDWSphere(boolean vdw) {
    set("STLVDWSphere", Boolean.toString(vdw));
  }

  public static double getSTLVDWSphereFactor() {
    return Double.parseDouble(get("STLVDWSphereFactor", "0.3"));
  }

  public static void setSTLVDWSphereFactor(double factor) {
    set("STLVDWSphereFactor", Double.toString(factor));
  }

  public static double getSTLSphereFixedRadius() {
    return Double.parseDouble(get("STLSphereFixedRadius", "0.5"));
  }

  public static void setSTLSphereFixedRadius(double radius) {
    set("STLSphereFixedRadius", Double.toString(radius));
  }

  public static double getSTLBondRadius() {
    return Double.parseDouble(get("STLBondRadius", "0.15"));
  }

  public static void setSTLBondRadius(double radius) {
    set("STLBondRadius", Double.toString(radius));
  }

  public static double getSTLCoordinatesScale() {
    return Double.parseDouble(get("STLCoordinatesScale", "1.0"));
  }

  public static void setSTLCoordinatesScale(double scale) {
    set("STLCoordinatesScale", Double.toString(scale));
  }
}
