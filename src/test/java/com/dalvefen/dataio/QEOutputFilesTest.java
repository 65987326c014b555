package com.dalvefen.dataio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvefen.dataio.qeif.QEOutputConverter;
import com.dalvefen.dataio.qeif.QEOutputUtil;
import com.scigress.KnownProcedures.QECalcType;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Quantum ESPRESSO outputs (test resources qe/, made by pw.x, cp.x, bands.x, ph.x and dynmat.x 6.7 for silicon)
 * converted into maps and a SIM trajectory, and their post-processing results read.
 */
public class QEOutputFilesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File copy(String name) throws Exception {
    File file = new File(tmp.getRoot(), name);
    Files.copy(QEOutputFilesTest.class.getResourceAsStream("/qe/" + name), file.toPath());
    return file;
  }

  private static List<String> names(IMap map) {
    List<String> names = new ArrayList<>();
    for (MapDependent d : map.getMapDependents()) {
      names.add(d.getDependentVariableName());
    }
    return names;
  }

  private static double[] column(AbstractMap map, String name) throws Exception {
    double[] values = new double[map.getNumberOfFrames()];
    for (int i = 0; i < values.length; i++) {
      values[i] = map.getFrame(i).valueAt(map.getOffsetToElement(name));
    }
    return values;
  }

  /** a pw.x MD run of 4 steps (8 Si atoms, one displaced) as a map, written as .map and read back */
  @Test
  public void mdOutputBecomesMap() throws Exception {
    File out = copy("si_md.md.out");
    File mapFile = new File(tmp.getRoot(), "si_md.map");
    MoleculeIO.write(QEOutputUtil.convertOutput(null, out, null).getChemicalSample(), mapFile.getPath());

    try (SCIGRESSMap map = new SCIGRESSMap(mapFile)) {
      map.readFrames();
      assertEquals(4, map.getNumberOfFrames());
      assertEquals(List.of("Kinetic_E", "Temperature", "a", "b", "c", "alpha", "beta", "gamma", "H_matrix",
          "xyz_coordinates", "velocity"), names(map));
      // the temperatures pw.x printed
      assertArrayEquals(new double[] { 0, 0.58159329, 2.31101366, 5.14110894 }, column(map, "Temperature"), 1e-6);
      assertArrayEquals(new double[] { 5.43, 5.43, 5.43, 5.43 }, column(map, "a"), 1e-5);
      MapIndependentVariable time = map.getMapIndependentVariables().get(0);
      assertEquals("ps", time.getVariableUnit());
      // dt = 20 Rydberg atomic units of time = 0.9676 fs
      assertEquals(3 * 0.0009676, time.getValueOfTick(3) - time.getValueOfTick(0), 1e-7);
      assertEquals(8, map.getChemicalSample().getAtomCount());
    }
  }

  /** a cp.x run (outputs every 5 steps) converted by "QEOutputConverter si_cp.cp.out" into si_cp.map */
  @Test
  public void cpOutputBecomesMapFromTheCommandLine() throws Exception {
    File out = copy("si_cp.cp.out");
    for (String suffix : new String[] { "pos", "vel", "cel", "evp" }) {
      copy("si_cp." + suffix);
    }
    QEOutputConverter.main(new String[] { out.getPath() });

    try (SCIGRESSMap map = new SCIGRESSMap(new File(tmp.getRoot(), "si_cp.map"))) {
      map.readFrames();
      assertEquals(IMap.Source.QUANTUM_ESPRESSO, map.getSource());
      assertEquals(4, map.getNumberOfFrames());
      assertEquals(List.of("QE_Ekinc", "QE_Tion", "QE_Etot", "QE_Enthalpy", "QE_Econs", "QE_Econt", "Volume",
          "QE_Pressure", "a", "b", "c", "alpha", "beta", "gamma", "H_matrix", "xyz_coordinates", "velocity"),
          names(map));
      MapIndependentVariable time = map.getMapIndependentVariables().get(0);
      assertEquals(0.00060472, time.getValueOfTick(0), 1e-9);
      assertEquals(0.00241888, time.getValueOfTick(3), 1e-9);
      // the columns of si_cp.evp; the volume 1080.046 bohr^3 in cubic angstrom; alat 10.26 bohr
      assertArrayEquals(new double[] { 102.7821, 155.4844, 197.1501, 264.3043 }, column(map, "QE_Tion"), 1e-3);
      assertArrayEquals(new double[] { -14.48240576, -22.44136581, -26.64487314, -28.91639238 },
          column(map, "QE_Etot"), 1e-5);
      assertEquals(160.0463, map.getFrame(0).valueAt(map.getOffsetToElement("Volume")), 1e-3);
      assertEquals(5.429358, map.getFrame(0).valueAt(map.getOffsetToElement("a")), 1e-5);
      // the displaced atom: (0.20505, 0.10239, -0.00003) bohr in si_cp.pos, in lattice coordinates
      MapFrame first = map.getFrame(0);
      int xyz = map.getOffsetToElement("xyz_coordinates");
      assertEquals(0.20505351655813 / 10.26, first.valueAt(xyz), 1e-6);
      assertEquals(0.10239209226071 / 10.26, first.valueAt(xyz + 1), 1e-6);
    }
  }

  /** without its .vel file a CP output is not converted, and the files wanted are named */
  @Test
  public void cpOutputWithoutItsFilesIsNotConverted() throws Exception {
    File out = copy("si_cp.cp.out");
    copy("si_cp.pos");
    QEOutputConverter converter = new QEOutputConverter(out);
    converter.convertCarParrinelloMD();
    assertNull(converter.getConvertedFile());
    assertTrue(converter.getErrorMessage(), converter.getErrorMessage().startsWith("Some CP output files are missing:"));
    assertTrue(converter.getErrorMessage().contains(new File(tmp.getRoot(), "si_cp.vel").getAbsolutePath()));
  }

  /** the pw.x MD run as the SIM trajectory the LAMMPS bridge makes */
  @Test
  public void mdOutputBecomesSim() throws Exception {
    if (com.dalvefen.plugin.PluginManager.getInstance() == null) {
      new com.dalvefen.plugin.PluginManager(true);
    }
    LAMMPSbdl2ldt bridge = new LAMMPSbdl2ldt();
    File sim = bridge.convertQEOutput(copy("si_md.md.out"), QECalcType.MD);
    assertNull(bridge.getErrorMessage());
    assertEquals(new File(tmp.getRoot(), "si_md.md.sim"), sim);

    try (SIMMap map = new SIMMap(sim)) {
      map.readFrames();
      // the start configuration, then the 4 steps
      assertEquals(5, map.getNumberOfFrames());
      assertArrayEquals(new double[] { 0, 0, 0.58159329, 2.31101366, 5.14110894 }, column(map, "Temperature"), 1e-5);
      // the displaced atom at 0.02 in lattice coordinates, in the cell centred on 0
      assertEquals(0.02 - 0.5, map.getFrame(0).valueAt(map.getOffsetToElement("xyz_coordinates")), 1e-6);
      // its velocity after the first step: the displacement over the 0.9676 fs time step, read back as from Å/fs to m/s
      assertEquals((0.0199620345 - 0.02) / 0.9676 * 1e5, map.getFrame(1).valueAt(map.getOffsetToElement("velocity")), 1e-2);
    }
  }

  /** the Fermi energy of a pw.x SCF run, the high-symmetry points of bands.x, the phonons of dynmat.x */
  @Test
  public void postProcessingResultsAreRead() throws Exception {
    assertEquals(6.3452, QEOutputUtil.extractFermiEnergy(copy("si2.scf.out")), 1e-9);

    // the path gG-X-W-L of the fcc lattice, at the x coordinates of the band plot
    List<QEOutputUtil.HighSymmetryPointCoord> points = QEOutputUtil.extractHighSymmetryPointData(copy("si2.bands.out"));
    assertEquals(4, points.size());
    assertArrayEquals(new double[] { 0.5, 1, 0 }, points.get(2).getLatticeCoords(), 1e-9);
    assertArrayEquals(new double[] { 0, 1, 1.5, 2.2071 }, new double[] { points.get(0).getXCoord(),
        points.get(1).getXCoord(), points.get(2).getXCoord(), points.get(3).getXCoord() }, 1e-9);

    // 6 modes of 2 atoms; the optical mode at 510.82 cm-1 moves the atoms against each other
    QEOutputUtil.QEPhononDataPoint[] modes = QEOutputUtil.extractPhononData(copy("si2.dynmat.out"),
        copy("si2.dynmat.mold"));
    assertEquals(6, modes.length);
    assertEquals(510.82, modes[5].getFrequency(), 1e-9);
    assertEquals(0.0, modes[5].getIntensity(), 1e-9);
    assertArrayEquals(new double[] { 0, 0, -0.70711, 0, 0, 0.70711 },
        QEOutputUtil.mergeVibrations(modes[5].getVibrations()), 1e-9);
  }
}
