/*
 * Round-trips each settings bean through a .set file in a temporary folder. setFile writes the
 * given lines and the bean constructor parses them. The tests check the parsed values and change
 * some through replace, selectByCode or a setter, then call write. A fresh bean then parses the
 * same file to confirm that both the changed and the untouched values survived. Every test gets
 * its own folder from the rule, so no test reads another test's file.
 */
package com.dalvefen.plugin.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvefen.dataio.gamess.GAMESSSettingsBean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each settings bean reads a .set file, and writes it back with what was changed.
 */
public class SettingsBeansTest {
  /**
   * JUnit makes a new folder before each test and deletes it afterwards, which is why names such
   * as Mechanics.set can repeat across tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Joins the lines with newlines and adds one more at the end, so the last line is terminated
   * too. With no lines the file holds just a single newline, which the DGauss and Gaussian tests
   * use as an empty settings file. Bytes use the platform default charset, the same one text reads
   * with.
   */
  private File setFile(String name, String... lines) throws IOException {
    File file = tmp.newFile(name);
    Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes());
    return file;
  }

  /**
   * Reads the whole file back as one string, so a test can check the exact text that write
   * produced.
   */
  private static String text(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()));
  }

  // -- the two beans that were missing

  @Test
  public void mechanics() throws IOException {
    // The energy_terms line opens a block that runs to end_of_energy. Its indented bond_stretch
    // line is expected to turn that term on, as asserted below.
    File file = setFile("Mechanics.set", "Parameter_file parameters.prm", "iter_limit 500", "force_field MM2",
        "minimization conjugate_gradient", "convergence 0.001", "energy_units 1", "energy_terms", "    bond_stretch",
        "end_of_energy", "UpdateGeometryOnTheFly 0");
    MechanicsSettingsBean bean = new MechanicsSettingsBean(file);
    assertEquals(MechanicsSettingsBean.CACHE_MM2, bean.getForceField().toString());
    assertEquals(MechanicsSettingsBean.OPTIMIZE_STRUCTURE, bean.getJobType().toString());
    assertEquals(500, bean.getIter_limit().intValue());
    assertTrue(bean.getBond_stretch().booleanValue());
    assertEquals("0", bean.getUpdateGeometryOnTheFly().toString());

    bean.getForceField().replace(MechanicsSettingsBean.CACHE_MM3_AUGMENTED);
    bean.getIter_limit().replace("250");
    bean.getUpdateGeometryOnTheFly().replace("1");
    bean.write();

    String written = text(file);
    // The augmented MM3 choice is expected to be stored as force_field MM3 followed by augmented
    // on its own line. The reread below must therefore join the two lines back into
    // CACHE_MM3_AUGMENTED.
    assertTrue(written.contains("force_field MM3\naugmented\n"));
    // Besides the three changed values, the reread checks that bond_stretch, never touched, still
    // reads true after the rewrite.
    MechanicsSettingsBean again = new MechanicsSettingsBean(file);
    assertEquals(MechanicsSettingsBean.CACHE_MM3_AUGMENTED, again.getForceField().toString());
    assertEquals(250, again.getIter_limit().intValue());
    assertEquals("1", again.getUpdateGeometryOnTheFly().toString());
    assertTrue(again.getBond_stretch().booleanValue());
  }

  @Test
  public void mog() throws IOException {
    // The assertions below expect calculate 3 to read as VIBRATIONAL_SPECTRUM, parameters 7 as PM6
    // and multiplicity 8 as TRIPLET. extraKeyWords takes the whole following line, GNORM=0.1 LET,
    // as its value.
    File file = setFile("MO-G.set", "startMOG", "   calculate 3", "   parameters 7", "   multiplicity 8",
        "   detailsThermo 1", "   extraKeyWords", "GNORM=0.1 LET", "endMOG");
    MOGSettingsBean bean = new MOGSettingsBean(file);
    assertEquals(MOGSettingsBean.VIBRATIONAL_SPECTRUM, bean.getJobType().toString());
    assertEquals("PM6", bean.getMethod().toString());
    assertEquals(MOGSettingsBean.TRIPLET, bean.getSpinState().toString());
    assertTrue(bean.getDetailsThermo().booleanValue());
    assertEquals("GNORM=0.1 LET", bean.getExtraKeyWords().toString());

    bean.getJobType().replace(MOGSettingsBean.FIND_TRANSITION_STATE);
    bean.getSpinState().replace(MOGSettingsBean.BIRADICAL);
    // Grid and path are set through the text forms true and false, which the reread turns back
    // into a boolean for getGrid.
    bean.getGrid().replace("true");
    bean.getPath().replace("false");
    bean.getExtraKeyWords().replace("1SCF");
    bean.write();

    // FIND_TRANSITION_STATE is expected to be written as calculate 6, keeping the three-space
    // indent used inside the startMOG block.
    assertTrue(text(file).contains("   calculate 6\n"));
    MOGSettingsBean again = new MOGSettingsBean(file);
    assertEquals(MOGSettingsBean.FIND_TRANSITION_STATE, again.getJobType().toString());
    assertEquals("PM6", again.getMethod().toString());
    assertEquals(MOGSettingsBean.BIRADICAL, again.getSpinState().toString());
    assertTrue(again.getGrid().booleanValue());
    assertEquals("1SCF", again.getExtraKeyWords().toString());
  }

  // -- the other beans the dialogs use, one per kind

  @Test
  public void conflex6Mechanics() throws IOException {
    // Only two bare lines, without the start and end markers the other files use. The bean must
    // still read force_field MMFF as CONFLEX6_MMFF.
    File file = setFile("Mechanics.set", "force_field MMFF", "iter_limit 300");
    CONFLEX6MechanicsSettingsBean bean = new CONFLEX6MechanicsSettingsBean(file);
    assertEquals(CONFLEX6MechanicsSettingsBean.CONFLEX6_MMFF, bean.getForceField().toString());
    bean.getForceField().replace(CONFLEX6MechanicsSettingsBean.CONFLEX6_MM3);
    bean.write();
    assertEquals(CONFLEX6MechanicsSettingsBean.CONFLEX6_MM3,
        new CONFLEX6MechanicsSettingsBean(file).getForceField().toString());
  }

  @Test
  public void conflex6() throws IOException {
    File file = setFile("CONFLEX6.set", "startSettings CONFLEX6", "  searchLimit 5.0", "endSettings");
    CONFLEX6SettingsBean bean = new CONFLEX6SettingsBean(file);
    // Compared as doubles with a small tolerance, since 5.0 is parsed from text.
    assertEquals(5.0, bean.getSearchLimit().doubleValue(), 1e-9);
    bean.getSearchLimit().replace("7.5");
    bean.write();
    assertEquals(7.5, new CONFLEX6SettingsBean(file).getSearchLimit().doubleValue(), 1e-9);
  }

  @Test
  public void adfband() throws IOException {
    File file = setFile("adfband.set", "startSettings ADFBAND", "start_ADFBAND", "  RunType SinglePoint", "end_ADFBAND");
    ADFBANDSettingsBean bean = new ADFBANDSettingsBean(file);
    // RunType SinglePoint inside the start_ADFBAND block is expected to map to SINGLE_POINT_CODE.
    // The change goes through the runType field by code, not through replace on a string.
    assertEquals(ADFBANDSettingsBean.SINGLE_POINT_CODE, bean.getCalcTypeCode());
    bean.runType.selectByCode(ADFBANDSettingsBean.FREQUENCIES_CODE);
    bean.write();
    assertEquals(ADFBANDSettingsBean.FREQUENCIES_CODE, new ADFBANDSettingsBean(file).getCalcTypeCode());
  }

  @Test
  public void autoDock() throws IOException {
    File file = setFile("AutoDock.set", "startSettings AutoDock", "    num_modes 4", "endSettings AutoDock");
    AutoDockSettingsBean bean = new AutoDockSettingsBean(file);
    assertEquals("4", bean.getModesNumber());
    // num_modes is exposed as a plain string through a getter and setter, and the nine must
    // survive write and reread.
    bean.setModesNumber("9");
    bean.write();
    assertEquals("9", new AutoDockSettingsBean(file).getModesNumber());
  }

  @Test
  public void dgauss() throws IOException {
    // An empty file, so the bean starts from its own defaults and write must create the job type
    // entry from nothing.
    File file = setFile("DGauss.set");
    DGaussSettingsBean bean = new DGaussSettingsBean(file);
    bean.getJobType().replace(DGaussSettingsBean.VIBRATIONAL_SPECTRUM);
    bean.write();
    assertEquals(DGaussSettingsBean.VIBRATIONAL_SPECTRUM, new DGaussSettingsBean(file).getJobType().toString());
  }

  @Test
  public void dgaussWrittenTwice() throws IOException {
    File file = setFile("DGauss.set");
    DGaussSettingsBean bean = new DGaussSettingsBean(file);
    bean.getJobType().replace(DGaussSettingsBean.GEOMETRY_OPTIMIZATION);
    // The second write must not add a duplicate or broken entry that changes what a fresh bean
    // reads.
    bean.write();
    bean.write();
    assertEquals(DGaussSettingsBean.GEOMETRY_OPTIMIZATION, new DGaussSettingsBean(file).getJobType().toString());
  }

  @Test
  public void gamess() throws IOException {
    // The basis is split over two keys. s_basis_gbasis N31 with i_basis_ngauss 6 is expected to
    // read as the single name 6-31G, and must still do so after only the multiplicity changed.
    File file = setFile("GAMESS.set", "startSettings GAMESSComputeEngine 1.0", "  i_contrl_mult 1",
        "  s_basis_gbasis N31", "  i_basis_ngauss 6", "endSettings");
    GAMESSSettingsBean bean = new GAMESSSettingsBean(file);
    assertEquals("6-31G", bean.getBasisSet().toString());
    bean.getMult().replace("3");
    bean.write();
    GAMESSSettingsBean again = new GAMESSSettingsBean(file);
    assertEquals(3, again.getMult().intValue());
    assertEquals("6-31G", again.getBasisSet().toString());
  }

  @Test
  public void gaussian() throws IOException {
    File file = setFile("Gaussian.set", "startSettings Gaussian", "start_Gaussian", "  CalcType Opt",
        "  Method RB3LYP", "  BasisSet 6-31G(d)", "end_Gaussian", "endSettings Gaussian");
    GaussianSettingsBean bean = new GaussianSettingsBean(file);
    assertEquals("6-31G(d)", bean.getBasisSet().toString());
    bean.getBasisSet().replace("6-311G");
    bean.write();
    GaussianSettingsBean again = new GaussianSettingsBean(file);
    assertEquals("6-311G", again.getBasisSet().toString());
    // CalcType was not changed, so this checks that rewriting one key keeps its neighbours inside
    // the start_Gaussian block.
    assertEquals("Opt", again.getCalcType().toString());
  }

  @Test
  public void gaussianWithNoMethodYet() throws IOException {
    File file = setFile("Gaussian.set");
    // Writes from an empty file with nothing set. The method must then read back as an empty
    // string, and neither the write nor the reread may throw.
    new GaussianSettingsBean(file).write();
    assertEquals("", new GaussianSettingsBean(file).getMethod().toString());
  }

  @Test
  public void tabulator() throws IOException {
    File file = setFile("Tabulator.set", "startSettings Tabulator 3.0", "start_Tabulate",
        "  colorTable Electrical_Colors", "end_Tabulate");
    TabulatorSettingsBean bean = new TabulatorSettingsBean(file);
    // The file spells the table Electrical_Colors, and the bean is expected to match it to the
    // ELECTRICAL_COLORS constant.
    assertEquals(TabulatorSettingsBean.ELECTRICAL_COLORS, bean.getColorTable().toString());
    bean.getColorTable().replace(TabulatorSettingsBean.SPARTAN_COLORS);
    bean.write();
    assertEquals(TabulatorSettingsBean.SPARTAN_COLORS, new TabulatorSettingsBean(file).getColorTable().toString());
  }

  @Test
  public void zindo() throws IOException {
    File file = setFile("ZINDO.set", "startZINDO", "   calculate 1", "endZINDO");
    ZINDOSettingsBean bean = new ZINDOSettingsBean(file);
    assertEquals(ZINDOSettingsBean.SCF_ENERGY, bean.getJobType().toString());
    bean.getJobType().replace(ZINDOSettingsBean.OPTIMIZE_GEOMETRY);
    bean.write();
    assertEquals(ZINDOSettingsBean.OPTIMIZE_GEOMETRY, new ZINDOSettingsBean(file).getJobType().toString());
  }

  @Test
  public void zindoWrittenTwice() throws IOException {
    File file = setFile("ZINDO.set", "startZINDO", "   CIlevel 5", "endZINDO");
    ZINDOSettingsBean bean = new ZINDOSettingsBean(file);
    // Two writes in a row with no change, after which a fresh bean is expected to read CIlevel as
    // 4.
    bean.write();
    bean.write();
    assertEquals(4, new ZINDOSettingsBean(file).getCIlevel().intValue());
  }

  @Test
  public void parallelLocalSCFKeepsGridSearchTimeLimitAndRestart() throws IOException {
    // accessoryRestart sits outside the startLocalSCF block while the other keys sit inside it.
    // searchType 2 is expected to read back as grid true.
    File file = setFile("LocalSCF.set", "startSettings LocalSCF 1.0", "  accessoryRestart 1", "startLocalSCF",
        "  searchType 2", "  controlRestart 1", "  timeLimit 3", "  timeLimitUnits 2", "endLocalSCF",
        "endSettings LocalSCF 1.0");
    // The bean is written without any change, so every assertion checks that a plain rewrite keeps
    // these values.
    new ParallelLocalSCFSettingsBean(file).write();
    ParallelLocalSCFSettingsBean again = new ParallelLocalSCFSettingsBean(file);
    assertEquals("true", again.getGrid().toString());
    assertEquals("1", again.getAccessoryRestart().toString());
    assertEquals("1", again.getControlRestart().toString());
    assertEquals("3", again.getTimeLimit().toString());
    assertEquals("2", again.getTimeLimitUnits().toString());
  }
}
