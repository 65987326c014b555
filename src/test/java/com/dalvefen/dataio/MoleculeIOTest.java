package com.dalvefen.dataio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ResourceManager;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.proxy.SampleRenderer;
import com.scigress.proxy.WorkspaceProxy;
import com.scigress.proxy.WorkspaceProxyContainer;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MoleculeIO as the workspace uses it: the reader is chosen by the file's suffix (or by its first entry of a known
 * format inside a .zip), the writer by the suffix or by a file type given; STL and image export.
 */
public class MoleculeIOTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void setUp() {
    InstalledFormats.initialize(null);
  }

  /** a copy of a test file in the temporary folder, under another name when given */
  private String copy(String name, String as) throws Exception {
    File to = new File(folder.getRoot(), as);
    Files.copy(new File(MoleculeIOTest.class.getResource("/io/" + name).toURI()).toPath(), to.toPath());
    return to.getPath();
  }

  private static void assertSameAtoms(ChemicalSample expected, ChemicalSample actual) {
    Atoms a = expected.getAtomsTable();
    Atoms b = actual.getAtomsTable();
    assertEquals(a.countValid(), b.countValid());
    for (int i = 0; i < a.size(); i++) {
      assertEquals(a.getAtomicNumber(i), b.getAtomicNumber(i));
      assertArrayEquals(a.getXYZ(i), b.getXYZ(i), 1e-3);
    }
  }

  /**
   * Each suffix names its reader, whatever its case; the reader of a file type reads that type. The samples are
   * those of the files: the mol2 file's bonds with their types, the PDB file's residue.
   */
  @Test
  public void readerIsChosenBySuffixOrFileType() throws Exception {
    ChemicalSample methanol = MoleculeIO.createChemicalSample(copy("methanol.xyz", "METHANOL.XYZ"));
    assertEquals(6, methanol.getAtomsTable().countValid());
    assertEquals(8, methanol.getAtomsTable().getAtomicNumber(1));

    String mol2 = copy("formamide.mol2", "formamide.mol2");
    ChemicalSample formamide = MoleculeIO.createChemicalSample(mol2);
    assertEquals(6, formamide.getAtomsTable().countValid());
    Bonds bonds = formamide.getBondsTable();
    assertEquals(5, bonds.countValid());
    assertEquals(BondType.Double, bonds.getBondType(bonds.getBondBetween(formamide.getAtomsTable().getPartRef(0),
        formamide.getAtomsTable().getPartRef(1))));
    MoleculeReader byType = InstalledFormats.getMoleculeReader(CACheFileType.TRIPOS);
    assertTrue(byType instanceof TriposReader);
    assertSameAtoms(formamide, byType.read(mol2, null));

    ChemicalSample glycine = MoleculeIO.createChemicalSample(copy("glycine.pdb", "glycine.pdb"));
    assertEquals(10, glycine.getAtomsTable().countValid());
    assertEquals("GLY", glycine.getGroups().getProperty("PDBName").getAsString(0));
  }

  /**
   * Saved as .csf, .mol and .pdb, a sample reads back with the same atoms; after each save the sample is named after
   * the new file.
   */
  @Test
  public void savedFilesReadBackTheSameAtoms() throws Exception {
    ChemicalSample methanol = MoleculeIO.createChemicalSample(copy("methanol.xyz", "methanol.xyz"));
    for (String suffix : new String[] { "csf", "mol", "pdb" }) {
      String path = new File(folder.getRoot(), "saved." + suffix).getPath();
      MoleculeIO.write(methanol, path);
      assertEquals(path, methanol.getPath());
      assertEquals("saved." + suffix, methanol.getName());
      ChemicalSample again = MoleculeIO.createChemicalSample(path);
      assertSameAtoms(methanol, again);
      assertEquals(5, again.getBondsTable().countValid());
    }
  }

  /**
   * A file type given chooses the writer whatever the suffix; the sample takes the path unless the write is flagged
   * special.
   */
  @Test
  public void writerOfAGivenFileTypeIgnoresTheSuffix() throws Exception {
    ChemicalSample methanol = MoleculeIO.createChemicalSample(copy("methanol.xyz", "methanol.xyz"));
    String asPdb = new File(folder.getRoot(), "methanol.txt").getPath();
    MoleculeIO.write(methanol, asPdb, CACheFileType.PDB, false);
    assertEquals(6, Files.readAllLines(new File(asPdb).toPath()).stream().filter(l -> l.startsWith("ATOM")).count());
    assertEquals(asPdb, methanol.getPath());

    String special = new File(folder.getRoot(), "special.txt").getPath();
    MoleculeIO.write(methanol, special, CACheFileType.MDL, true);
    assertTrue(Files.readString(new File(special).toPath()).contains("V2000"));
    assertEquals(asPdb, methanol.getPath());
  }

  /** a suffix no reader or writer knows gives the program's "unsupported file type" message */
  @Test
  public void unknownSuffixIsUnsupported() throws Exception {
    String unknown = copy("methanol.xyz", "methanol.abc");
    String message = ResourceManager.getResource("UNSUPPORTED_FILE_TYPE") + unknown;
    try {
      MoleculeIO.createChemicalSample(unknown);
      fail();
    } catch (CACheException e) {
      assertEquals(message, e.getMessage());
    }
    ChemicalSample methanol = MoleculeIO.createChemicalSample(copy("methanol.xyz", "methanol.xyz"));
    try {
      MoleculeIO.write(methanol, unknown);
      fail();
    } catch (CACheException e) {
      assertEquals(message, e.getMessage());
    }
  }

  /** an empty .mol or .sdf gives a CACheException, which File > Open reports as for a missing file */
  @Test
  public void emptyMDLFileIsReported() throws Exception {
    for (String name : new String[] { "empty.mol", "empty.sdf" }) {
      try {
        MoleculeIO.createChemicalSample(folder.newFile(name).getPath());
        fail();
      } catch (CACheException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("empty content"));
      }
    }
  }

  private File zip(String name, String[] entries, byte[][] contents) throws Exception {
    File zip = new File(folder.getRoot(), name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (int i = 0; i < entries.length; i++) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(contents[i]);
        out.closeEntry();
      }
    }
    return zip;
  }

  private byte[] bytes(String resource) throws Exception {
    return Files.readAllBytes(new File(MoleculeIOTest.class.getResource("/io/" + resource).toURI()).toPath());
  }

  /**
   * A .zip is read from its first entry of a format a reader knows, and the sample is named after that entry; a
   * fragment library's entry is read by its name.
   */
  @Test
  public void zipIsReadFromItsFirstEntryOfAKnownFormat() throws Exception {
    File zip = zip("structures.zip", new String[] { "notes.txt", "formamide.mol2", "methanol.xyz" },
        new byte[][] { "not a structure".getBytes(), bytes("formamide.mol2"), bytes("methanol.xyz") });
    ChemicalSample cs = MoleculeIO.createChemicalSample(zip.getPath());
    assertEquals(6, cs.getAtomsTable().countValid());
    assertEquals(7, cs.getAtomsTable().getAtomicNumber(2));
    assertEquals("formamide.mol2", cs.getName());
    assertEquals(new File(folder.getRoot(), "formamide.mol2").getPath(), cs.getPath());

    String water = "3\nwater\nO 0.0 0.0 0.0\nH 0.957 0.0 0.0\nH -0.240 0.927 0.0\n";
    File library = zip("library.zip", new String[] { "Repository/MEOH.xyz", "Repository/HOH.xyz" },
        new byte[][] { bytes("methanol.xyz"), water.getBytes() });
    ChemicalSample fragment = MoleculeIO.readFragment(library.getPath(), "Repository/HOH.xyz");
    assertEquals(3, fragment.getAtomsTable().countValid());
    assertEquals(8, fragment.getAtomsTable().getAtomicNumber(0));
  }

  /** presses OK (or Cancel) in the STL settings dialog once it shows */
  public static Thread pressInSTLDialog(boolean ok) {
    Thread presser = new Thread(() -> {
      try {
        for (int i = 0; i < 200; i++) {
          for (Window w : Window.getWindows()) {
            if (w instanceof STLSettingsDialog && w.isShowing()) {
              // the buttons: OK (the default), Cancel
              JButton okButton = ((STLSettingsDialog) w).getRootPane().getDefaultButton();
              JButton button = ok ? okButton : (JButton) okButton.getParent().getComponent(1);
              SwingUtilities.invokeAndWait(button::doClick);
              return;
            }
          }
          Thread.sleep(50);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    presser.start();
    return presser;
  }

  /**
   * Methanol as STL with the settings as the dialog shows them (2 divisions, spheres of 0.3 van der Waals radii,
   * bonds 0.15 thick): 8 triangles on a sphere about each atom, then 12 on a cylinder along each bond.
   */
  @Test
  public void stlOfMethanolHasASphereForEachAtomAndACylinderForEachBond() throws Exception {
    String[][] settings = { { "STLSmoothness", "2" }, { "STLVDWSphere", "true" }, { "STLVDWSphereFactor", "0.3" },
        { "STLBondRadius", "0.15" }, { "STLCoordinatesScale", "1.0" } };
    for (String[] s : settings) {
      System.setProperty("scigress." + s[0], s[1]);
    }
    try {
      ChemicalSample methanol = MoleculeIO.createChemicalSample(copy("methanol.xyz", "methanol.xyz"));
      String path = new File(folder.getRoot(), "methanol.stl").getPath();
      Thread presser = pressInSTLDialog(true);
      MoleculeIO.write(methanol, path);
      presser.join();

      List<String> lines = Files.readAllLines(new File(path).toPath());
      assertEquals("solid SCIGRESS_Model", lines.get(0));
      assertEquals("endsolid SCIGRESS_Model", lines.get(lines.size() - 1));
      List<double[]> vertices = new ArrayList<double[]>();
      for (String line : lines) {
        if (line.trim().startsWith("vertex")) {
          String[] t = line.trim().split("\\s+");
          vertices.add(new double[] { Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3]) });
        }
      }
      Atoms atoms = methanol.getAtomsTable();
      Bonds bonds = methanol.getBondsTable();
      assertEquals(3 * (6 * 8 + 5 * 12), vertices.size());
      for (int atom = 0; atom < 6; atom++) {
        double radius = 0.3 * PeriodicTable.getVDWRadii(atoms.getAtomicNumber(atom));
        for (int v = atom * 24; v < atom * 24 + 24; v++) {
          assertEquals(radius, distance(vertices.get(v), atoms.getXYZ(atom)), 2e-3);
        }
      }
      for (int bond = 0; bond < 5; bond++) {
        PartRef[] ends = bonds.getBondEnds(bonds.getPartRef(bond));
        double[] a = atoms.getXYZ(ends[0]);
        double[] b = atoms.getXYZ(ends[1]);
        for (int v = 144 + bond * 36; v < 144 + bond * 36 + 36; v++) {
          double[] p = vertices.get(v);
          double[] ab = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
          double len = Math.sqrt(ab[0] * ab[0] + ab[1] * ab[1] + ab[2] * ab[2]);
          double along = ((p[0] - a[0]) * ab[0] + (p[1] - a[1]) * ab[1] + (p[2] - a[2]) * ab[2]) / len;
          double off = Math.sqrt(Math.max(0, distance(p, a) * distance(p, a) - along * along));
          assertTrue(along > -2e-3 && along < len + 2e-3);
          assertTrue(Math.abs(off) < 2e-3 || Math.abs(off - 0.15) < 2e-3);
        }
      }
    } finally {
      for (String[] s : settings) {
        System.clearProperty("scigress." + s[0]);
      }
    }
  }

  /** the STL settings dialog closed by its window's close control, not by OK: no file is written */
  @Test
  public void stlDialogClosedByItsWindowWritesNothing() throws Exception {
    ChemicalSample methanol = MoleculeIO.createChemicalSample(copy("methanol.xyz", "methanol.xyz"));
    File stl = new File(folder.getRoot(), "methanol.stl");
    Thread closer = new Thread(() -> {
      for (int i = 0; i < 200; i++) {
        for (Window w : Window.getWindows()) {
          if (w instanceof STLSettingsDialog && w.isShowing()) {
            SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
            return;
          }
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    closer.start();
    MoleculeIO.write(methanol, stl.getPath());
    closer.join();
    assertFalse(stl.exists());
  }

  private static double distance(double[] p, double[] q) {
    return Math.sqrt((p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1]) + (p[2] - q[2]) * (p[2] - q[2]));
  }

  /**
   * PNG and JPG export write the workspace's picture of the sample; the sample keeps its path.
   */
  @Test
  public void imageExportWritesTheWorkspacePicture() throws Exception {
    ChemicalSample methanol = MoleculeIO.createChemicalSample(copy("methanol.xyz", "methanol.xyz"));
    String source = methanol.getPath();
    WorkspaceProxyContainer.setWorkspaceProxy(new WorkspaceProxy() {
      public BufferedImage getBufferedImage(String csfPath) {
        return csfPath.equals(source) ? SampleRenderer.render(methanol) : null;
      }

      public ChemicalSample getActiveChemicalSample() {
        return methanol;
      }
    });
    try {
      for (String suffix : new String[] { "png", "jpg" }) {
        File file = new File(folder.getRoot(), "methanol." + suffix);
        assertTrue(MoleculeIO.isImageFormat(file.getPath()));
        MoleculeIO.write(methanol, file.getPath());
        assertEquals(source, methanol.getPath());
        BufferedImage image = ImageIO.read(file);
        assertNotNull(image);
        assertEquals(400, image.getWidth());
        int coloured = 0;
        for (int x = 0; x < image.getWidth(); x++) {
          for (int y = 0; y < image.getHeight(); y++) {
            int rgb = image.getRGB(x, y);
            int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
            coloured += Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60 ? 1 : 0;
          }
        }
        assertTrue(coloured > 1000);
      }
    } finally {
      WorkspaceProxyContainer.setWorkspaceProxy(null);
    }
  }
}
