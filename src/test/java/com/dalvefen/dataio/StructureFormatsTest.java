package com.dalvefen.dataio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.ResourceManager;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SecondaryStructureType;
import com.scigress.chemicalsample.SpaceGroup;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The structure formats: PDB, mmCIF, MOL2, small-molecule CIF, SHELX, the CAChe crystal file
 * (.xsf), ChemDraw CDX and CDXML, Chem3D XML. Each file is opened as the program opens it
 * (InstalledFormats, MoleculeIO); the formats with a writer are written and read back.
 */
public class StructureFormatsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** CIFWriter reads its space group table "Space-Groups" from the working directory (the install folder) */
  private static final File SPACE_GROUPS = new File("Space-Groups");
  private static boolean s_madeSpaceGroups;

  @BeforeClass
  public static void setUp() throws Exception {
    InstalledFormats.initialize(null);
    if (!SPACE_GROUPS.exists()) {
      Files.copy(new File("src/main/install/Space-Groups").toPath(), SPACE_GROUPS.toPath());
      s_madeSpaceGroups = true;
    }
  }

  @AfterClass
  public static void tearDown() {
    if (s_madeSpaceGroups) {
      SPACE_GROUPS.delete();
    }
  }

  private static String resource(String name) throws Exception {
    return new File(StructureFormatsTest.class.getResource("/formats/" + name).toURI()).getPath();
  }

  /** a copy of a test file in the temporary folder (readers may name their sample after the file) */
  private String copy(String name) throws Exception {
    File to = new File(folder.getRoot(), name);
    Files.copy(new File(resource(name)).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return to.getPath();
  }

  private static String formula(ChemicalSample cs) {
    StringBuffer f = new StringBuffer();
    cs.getMolecularFormula(f);
    return f.toString();
  }

  private static int countBonds(ChemicalSample cs, NameID type) {
    Bonds bonds = cs.getBondsTable();
    int n = 0;
    for (int i = 0; i < bonds.size(); i++) {
      if (bonds.isValid(i) && bonds.getBondType(bonds.getPartRef(i)) == type) {
        n++;
      }
    }
    return n;
  }

  private static void assertXYZ(double[] expected, double[] actual, double tolerance) {
    assertArrayEquals(expected, actual, tolerance);
  }

  /** the coordinates of every atom of b equal those of the atom in the same row of a */
  private static void assertSameAtoms(ChemicalSample a, ChemicalSample b, double tolerance) {
    Atoms atomsA = a.getAtomsTable();
    Atoms atomsB = b.getAtomsTable();
    assertEquals(atomsA.countValid(), atomsB.countValid());
    for (int i = 0; i < atomsA.size(); i++) {
      assertEquals(atomsA.getAtomicNumber(i), atomsB.getAtomicNumber(i));
      assertXYZ(atomsA.getXYZ(i), atomsB.getXYZ(i), tolerance);
    }
  }

  private static double cell(ChemicalSample cs, String name) {
    return ((DoubleProperty) cs.getCrystalTable().getProperty(name)).getAsDouble(0);
  }

  private static String spaceGroup(ChemicalSample cs) {
    return cs.getCrystalTable().getProperty("Space-Group").getAsString(0);
  }

  /** the atom of the group with the PDB name */
  private static PartRef atom(ChemicalSample cs, int group, String name) {
    Groups groups = cs.getGroups();
    return groups.getResidueAtombyName(groups.getGroupAtoms(groups.getPartRef(group)), name);
  }

  /** a PDB file of these records, read as the program opens it */
  private ChemicalSample readPdb(String name, String... records) throws Exception {
    File pdb = folder.newFile(name);
    Files.write(pdb.toPath(), List.of(records));
    return InstalledFormats.getMoleculeReader(pdb.getPath()).read(pdb.getPath(), new ImportLog());
  }

  // --- PDB

  /**
   * Ala-Gly in a helix and a water: the residues become groups, the helix their secondary
   * structure; their bonds come from the residue dictionary (with the carbonyls double), the
   * peptide bond joins them, the hydrogens and the water are bonded by distance. Written and read
   * back, the sample is the same.
   */
  @Test
  public void pdbPeptideIsReadAndWrittenBack() throws Exception {
    String path = resource("alagly.pdb");
    MoleculeReader reader = InstalledFormats.getMoleculeReader(path);
    assertTrue(reader instanceof PDBReader);
    ImportLog log = new ImportLog();
    ChemicalSample cs = reader.read(path, log);
    assertTrue(log.getMessages().isEmpty());
    assertSame(CACheFileType.PDB, cs.getFileType());
    assertEquals(23, cs.getAtomsTable().countValid());
    assertEquals("C5H12N2O4", formula(cs));
    assertEquals(21, cs.getBondsTable().countValid());
    assertEquals(2, countBonds(cs, BondType.Double));
    Groups groups = cs.getGroups();
    assertEquals(3, groups.countValid());
    assertSame(GroupType.AA, groups.getGroupType(0));
    assertSame(GroupType.AA, groups.getGroupType(1));
    assertSame(GroupType.HOH, groups.getGroupType(2));
    assertEquals("GLY", groups.getProperty("PDBName").getAsString(1));
    assertEquals("A", groups.getProperty("Chain").getAsString(1));
    NameProperty secondaryStructure = (NameProperty) groups.getProperty("SS_pdb");
    assertSame(SecondaryStructureType.SS_HELIX_RALPHA, secondaryStructure.getNameID(1));
    assertTrue(!secondaryStructure.isValid(2));
    Bonds bonds = cs.getBondsTable();
    assertNotNull(bonds.getBondBetween(atom(cs, 0, "C"), atom(cs, 1, "N")));
    assertSame(BondType.Double, bonds.getBondType(bonds.getBondBetween(atom(cs, 1, "C"), atom(cs, 1, "O"))));
    assertNotNull(bonds.getBondBetween(atom(cs, 2, "O"), atom(cs, 2, "H1")));
    assertXYZ(new double[] { 3.923, 1.718, -4.413 }, cs.getAtomsTable().getXYZ(atom(cs, 1, "OXT")), 1e-9);

    String written = new File(folder.getRoot(), "alagly.pdb").getPath();
    MoleculeIO.write(cs, written);
    List<String> lines = Files.readAllLines(new File(written).toPath());
    assertEquals(20, lines.stream().filter(l -> l.startsWith("ATOM  ")).count());
    assertEquals(3, lines.stream().filter(l -> l.startsWith("HETATM")).count());
    assertEquals(1, lines.stream().filter(l -> l.startsWith("TER")).count());
    ChemicalSample again = InstalledFormats.getMoleculeReader(written).read(written, new ImportLog());
    assertSameAtoms(cs, again, 1e-9);
    assertEquals(21, again.getBondsTable().countValid());
    assertEquals(2, countBonds(again, BondType.Double));
    assertEquals(3, again.getGroups().countValid());
  }

  /** an atom at a second alternate location is left out, with a message in the import log */
  @Test
  public void pdbAlternateLocationIsLeftOutWithAWarning() throws Exception {
    String path = resource("ala-altloc.pdb");
    ImportLog log = new ImportLog();
    ChemicalSample cs = InstalledFormats.getMoleculeReader(path).read(path, log);
    assertEquals(List.of(ResourceManager.getResource("ALTERNATE_COORDINATES_WARNING")), log.getMessages());
    assertEquals(11, cs.getAtomsTable().countValid());
    assertXYZ(new double[] { 1.994, -1.432, 0.063 }, cs.getAtomsTable().getXYZ(atom(cs, 0, "CB")), 1e-9);
  }

  /** a one-letter element in the second column of the atom name (vanadium) is read, and the atoms after it */
  @Test
  public void pdbVanadiumIsRead() throws Exception {
    ChemicalSample cs = readPdb("vanadate.pdb",
        "HETATM    1  V   VO4 A   1       0.000   0.000   0.000  1.00  0.00           V",
        "HETATM    2  O1  VO4 A   1       1.650   0.000   0.000  1.00  0.00           O",
        "END");
    assertEquals("OV", formula(cs));
  }

  /** a record that cannot be read fails the reading, not a structure cut off before it */
  @Test
  public void pdbMalformedCoordinateFailsTheReading() throws Exception {
    try {
      readPdb("broken.pdb",
          "HETATM    1  O   HOH A   1       0.000   0.000   0.000  1.00  0.00           O",
          "HETATM    2  O   HOH A   2       2.8x0   0.000   0.000  1.00  0.00           O",
          "END");
      fail("read a cut-off structure");
    } catch (CACheException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("2.8x0"));
    }
  }

  /** every atom of a hetero group of more than four atoms gets its CONECT record */
  @Test
  public void pdbSulfateIsWrittenWithAllItsConnections() throws Exception {
    ChemicalSample cs = readPdb("sulfate.pdb",
        "HETATM    1  S   SO4 A   1       0.000   0.000   0.000  1.00  0.00           S",
        "HETATM    2  O1  SO4 A   1       0.860   0.860   0.860  1.00  0.00           O",
        "HETATM    3  O2  SO4 A   1      -0.860  -0.860   0.860  1.00  0.00           O",
        "HETATM    4  O3  SO4 A   1      -0.860   0.860  -0.860  1.00  0.00           O",
        "HETATM    5  O4  SO4 A   1       0.860  -0.860  -0.860  1.00  0.00           O",
        "END");
    assertEquals(4, cs.getBondsTable().countValid());
    String written = new File(folder.getRoot(), "sulfate-out.pdb").getPath();
    MoleculeIO.write(cs, written);
    List<String> lines = Files.readAllLines(new File(written).toPath());
    assertEquals(5, lines.stream().filter(l -> l.startsWith("CONECT")).count());
  }

  // --- mmCIF

  /** an mmCIF file goes to MmCIFReader, not CIFReader, and gives the peptide as PDB does */
  @Test
  public void mmCifPeptideIsReadByMmCifReader() throws Exception {
    String path = resource("alagly-mmcif.cif");
    assertTrue(InstalledFormats.getMoleculeReader(path) instanceof MmCIFReader);
    assertTrue(!new CIFReader().canRead(path));
    ChemicalSample cs = MoleculeIO.createChemicalSample(path);
    assertEquals(23, cs.getAtomsTable().countValid());
    assertEquals(21, cs.getBondsTable().countValid());
    assertEquals(2, countBonds(cs, BondType.Double));
    assertEquals(3, cs.getGroups().countValid());
    assertEquals("HOH", cs.getGroups().getProperty("PDBName").getAsString(2));
    assertNotNull(cs.getBondsTable().getBondBetween(atom(cs, 0, "C"), atom(cs, 1, "N")));
  }

  /** a second alternate position is dropped, the last one too (its row is deleted) */
  @Test
  public void mmCifAlternatePositionIsDropped() throws Exception {
    ChemicalSample cs = MoleculeIO.createChemicalSample(resource("alagly-altloc-mmcif.cif"));
    Atoms atoms = cs.getAtomsTable();
    assertEquals(23, atoms.size());
    assertXYZ(new double[] { 5.760, 4.927, 2.0 }, atoms.getXYZ(22), 1e-9);
  }

  // --- MOL2

  /** the dipeptide with its residues, partial charges and bond orders; written and read back */
  @Test
  public void mol2PeptideIsReadAndWrittenBack() throws Exception {
    ChemicalSample cs = MoleculeIO.createChemicalSample(resource("alagly.mol2"));
    assertSame(CACheFileType.TRIPOS, cs.getFileType());
    assertEquals(20, cs.getAtomsTable().countValid());
    assertEquals("C5H10N2O3", formula(cs));
    assertEquals(19, cs.getBondsTable().countValid());
    assertEquals(2, countBonds(cs, BondType.Double));
    Groups groups = cs.getGroups();
    assertEquals(2, groups.countValid());
    assertSame(GroupType.AA, groups.getGroupType(1));
    assertEquals("G", groups.getProperty("AAcode").getAsString(1));
    assertEquals(-0.30, cs.getAtomsTable().getPartialCharge(cs.getAtomsTable().getPartRef(0)), 1e-12);
    assertXYZ(new double[] { 3.9229, 1.7177, -4.4134 }, cs.getAtomsTable().getXYZ(15), 1e-12);

    String written = new File(folder.getRoot(), "alagly.mol2").getPath();
    MoleculeIO.write(cs, written);
    ChemicalSample again = MoleculeIO.createChemicalSample(written);
    assertSameAtoms(cs, again, 1e-4);
    assertEquals(19, again.getBondsTable().countValid());
    assertEquals(2, countBonds(again, BondType.Double));
    assertEquals(2, again.getGroups().countValid());
  }

  /** a file that does not start with a comment or a @<TRIPOS> record is refused */
  @Test
  public void mol2WithoutTriposRecordsIsRefused() throws Exception {
    try {
      MoleculeIO.createChemicalSample(resource("no-tripos-header.mol2"));
      fail();
    } catch (CACheException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Invalid or empty content"));
    }
  }

  /** antechamber's GAFF atom types: the sample is TRIPOS_ANT, elements from the types, the types kept */
  @Test
  public void mol2WithGaffTypesKeepsTheTypes() throws Exception {
    ChemicalSample cs = MoleculeIO.createChemicalSample(resource("chloromethane-gaff.mol2"));
    assertSame(CACheFileType.TRIPOS_ANT, cs.getFileType());
    assertEquals("CH3Cl", formula(cs));
    Atoms atoms = cs.getAtomsTable();
    assertEquals("Cl", atoms.getAtomSymbol(atoms.getPartRef(1)));
    SampleProperty types = atoms.getProperty("me_md_atom_type");
    assertEquals("c3", types.getAsString(0));
    assertEquals("cl", types.getAsString(1));
    assertEquals("hc", types.getAsString(4));
  }

  /** the cell of a CRYSIN record, in origin choice 2 of I41/amd, is written and read back */
  @Test
  public void mol2CellKeepsItsSpaceGroupSetting() throws Exception {
    ChemicalSample cs = MoleculeIO.createChemicalSample(resource("anatase.mol2"));
    MDBox box = cs.getMDBox();
    assertEquals(3.7845, box.getA(), 1e-9);
    assertEquals(9.5143, box.getC(), 1e-9);
    assertEquals(141, box.getSpaceGroup().getId());
    assertSame(SpaceGroup.OriginChoice._2, box.getSpaceGroup().getOriginChoice());

    String written = new File(folder.getRoot(), "anatase.mol2").getPath();
    MoleculeIO.write(cs, written);
    assertTrue(Files.readAllLines(new File(written).toPath()).contains(
        "3.784500 3.784500 9.514300 90.000000 90.000000 90.000000 141 2"));
    SpaceGroup again = MoleculeIO.createChemicalSample(written).getMDBox().getSpaceGroup();
    assertSame(box.getSpaceGroup(), again);
  }

  // --- small-molecule CIF

  private static final double[][] RUTILE = { { 0, 0, 0 }, { 2.29685, 2.29685, 1.47935 },
      { 1.40016, 1.40016, 0 }, { 3.19354, 3.19354, 0 }, { 0.89669, 3.69701, 1.47935 },
      { 3.69701, 0.89669, 1.47935 } };

  private static void assertRutile(ChemicalSample cs) {
    Atoms atoms = cs.getAtomsTable();
    assertEquals(6, atoms.countValid());
    assertEquals("O4Ti2", formula(cs));
    for (int i = 0; i < 6; i++) {
      assertXYZ(RUTILE[i], atoms.getXYZ(i), 1e-4);
    }
    assertEquals(4.5937, cell(cs, "a"), 1e-9);
    assertEquals(2.9587, cell(cs, "c"), 1e-9);
    assertEquals(90.0, cell(cs, "gamma"), 1e-9);
  }

  /**
   * Rutile in P42/mnm: the two sites under the 16 operations give the 6 atoms of the cell, tied
   * to the crystal row; written (in P1) and read back, the cell and atoms are the same.
   */
  @Test
  public void cifCrystalIsExpandedAndWrittenBack() throws Exception {
    String path = resource("rutile.cif");
    assertTrue(InstalledFormats.getMoleculeReader(path) instanceof CIFReader);
    ChemicalSample cs = MoleculeIO.createChemicalSample(path);
    assertRutile(cs);
    assertEquals("P42/mnm", spaceGroup(cs));
    PartRef crystal = cs.getCrystalTable().getPartRef(0);
    assertSame(crystal, cs.getConnectorsTable().getOnlyConnectedObjectOfType(cs.getAtomsTable().getPartRef(5),
        DataDictionary.CRYSTALID));

    String written = new File(folder.getRoot(), "rutile.cif").getPath();
    MoleculeIO.write(cs, written);
    ChemicalSample again = MoleculeIO.createChemicalSample(written);
    assertRutile(again);
    assertEquals("P1", spaceGroup(again));
  }

  /** a site listed twice (an image of another under the symmetry) gives its atoms once */
  @Test
  public void cifSiteListedTwiceGivesItsAtomsOnce() throws Exception {
    assertRutile(MoleculeIO.createChemicalSample(resource("rutile-repeated-site.cif")));
  }

  /** a second atom loop without fractional coordinates (anisotropic displacements) leaves the sites as they are */
  @Test
  public void cifAnisotropicLoopKeepsTheSites() throws Exception {
    File cif = new File(folder.getRoot(), "rutile-aniso.cif");
    Files.writeString(cif.toPath(), Files.readString(new File(resource("rutile.cif")).toPath())
        + "loop_\n_atom_site_aniso_label\n_atom_site_aniso_U_11\n_atom_site_aniso_U_22\n_atom_site_aniso_U_33\n"
        + "Ti1 0.0064 0.0064 0.0042\nO1 0.0071 0.0071 0.0048\n");
    assertRutile(MoleculeIO.createChemicalSample(cif.getPath()));
  }

  // --- SHELX

  /**
   * Urea: the listed atoms at their Cartesian places, the cell in angstrom and degrees, the
   * anisotropic atom with its ellipsoid; written as CIF and read back, the same cell and atoms,
   * the one below the cell (z &lt; 0) moved into it.
   */
  @Test
  public void shelxCrystalIsReadAndWrittenAsCif() throws Exception {
    ChemicalSample cs = MoleculeIO.createChemicalSample(copy("urea.ins"));
    assertTrue(cs.getPath().endsWith(File.separator + "urea.csf"));
    Atoms atoms = cs.getAtomsTable();
    assertEquals(5, atoms.countValid());
    assertEquals("CH2NO", formula(cs));
    assertXYZ(new double[] { 0.0, 2.7825, 1.52698 }, atoms.getXYZ(0), 1e-5);
    assertXYZ(new double[] { 0.81193, 3.59443, 0.82719 }, atoms.getXYZ(2), 1e-5);
    assertEquals(5.565, cell(cs, "a"), 1e-9);
    assertEquals(4.684, cell(cs, "c"), 1e-9);
    assertEquals(90.0, cell(cs, "alpha"), 1e-9);
    SampleProperty ellipsoid = atoms.getProperty("ellipsoid_axes");
    assertTrue(ellipsoid.isValid(1));
    assertTrue(!ellipsoid.isValid(0));

    String written = new File(folder.getRoot(), "urea.cif").getPath();
    MoleculeIO.write(cs, written);
    ChemicalSample again = MoleculeIO.createChemicalSample(written);
    assertEquals("CH2NO", formula(again));
    for (int i = 0; i < 4; i++) {
      assertXYZ(atoms.getXYZ(i), again.getAtomsTable().getXYZ(i), 1e-6);
    }
    assertXYZ(new double[] { 0.80192, 3.58442, -0.17799 + 4.684 }, again.getAtomsTable().getXYZ(4), 1e-5);
    assertEquals(5.565, cell(again, "b"), 1e-9);
    assertEquals(90.0, cell(again, "beta"), 1e-9);
  }

  /** a residual density peak of a .res file (Q1, no element) is no atom */
  @Test
  public void shelxResidualPeakIsNoAtom() throws Exception {
    ChemicalSample cs = MoleculeIO.createChemicalSample(copy("urea-qpeak.res"));
    assertTrue(cs.getPath().endsWith(File.separator + "urea-qpeak.csf"));
    assertEquals(5, cs.getAtomsTable().countValid());
    assertEquals("CH2NO", formula(cs));
  }

  // --- CAChe crystal file (.xsf)

  /** rutile: header notes, the cell and space group, atoms at their places, an isotropic ellipsoid */
  @Test
  public void xsfCrystalIsRead() throws Exception {
    ChemicalSample cs = MoleculeIO.createChemicalSample(copy("rutile.xsf"));
    assertTrue(cs.getPath().endsWith(File.separator + "rutile.csf"));
    assertRutile(cs);
    assertEquals("P42/mnm", spaceGroup(cs));
    assertEquals("TiO2", cs.getSamplePart(DataDictionary.NOTESID).getProperty("comment").getAsString(1));
    double[] axes = ((DoubleProperty) cs.getAtomsTable().getProperty("ellipsoid_axes")).getAsDoubles(0);
    double length = Math.sqrt(2 * Math.PI * Math.PI * 0.0063);
    for (int k = 0; k < 3; k++) {
      assertEquals(length, Math.sqrt(axes[3 * k] * axes[3 * k] + axes[3 * k + 1] * axes[3 * k + 1]
          + axes[3 * k + 2] * axes[3 * k + 2]), 1e-9);
    }
  }

  /** a file without the CrystalStructure keyword is refused */
  @Test
  public void xsfWithoutCrystalStructureIsRefused() throws Exception {
    try {
      MoleculeIO.createChemicalSample(resource("rutile-noheader.xsf"));
      fail();
    } catch (CACheException e) {
      assertEquals("Invalid or empty content", e.getMessage());
    }
  }

  // --- ChemDraw

  /** acetic acid drawn in CDXML and in binary CDX: the drawing with its hydrogens added, named .csf */
  @Test
  public void chemDrawDrawingsAreRead() throws Exception {
    for (String name : new String[] { "aceticacid.cdxml", "aceticacid.cdx" }) {
      ChemicalSample cs = MoleculeIO.createChemicalSample(copy(name));
      assertTrue(name, cs.getPath().endsWith(File.separator + "aceticacid.csf"));
      assertEquals(name, "C2H4O2", formula(cs));
      assertEquals(name, 7, cs.getBondsTable().countValid());
      Atoms atoms = cs.getAtomsTable();
      PartRef doubleBond = cs.getBondsTable().getPartRef(2);
      assertSame(name, BondType.Double, cs.getBondsTable().getBondType(doubleBond));
      assertEquals(name, 8, atoms.getAtomicNumber(cs.getBondsTable().getBondEnds(doubleBond)[1]));
    }
  }

  /** a CDXML file that is not well-formed XML gives an empty sample */
  @Test
  public void brokenCdxmlGivesAnEmptySample() throws Exception {
    assertEquals(0, MoleculeIO.createChemicalSample(copy("broken.cdxml")).getAtomsTable().countValid());
  }

  // --- Chem3D XML

  /** acetic acid with its 3D coordinates and bond orders */
  @Test
  public void chem3dModelIsRead() throws Exception {
    String path = copy("aceticacid.c3xml");
    assertTrue(InstalledFormats.getMoleculeReader(path) instanceof C3DXMLReader);
    ChemicalSample cs = MoleculeIO.createChemicalSample(path);
    assertTrue(cs.getPath().endsWith(File.separator + "aceticacid.csf"));
    assertEquals("C2H4O2", formula(cs));
    assertEquals(7, cs.getBondsTable().countValid());
    Atoms atoms = cs.getAtomsTable();
    assertXYZ(new double[] { 2.1866, 1.0031, 0.0 }, atoms.getXYZ(2), 1e-12);
    assertSame(BondType.Double, cs.getBondsTable().getBondType(
        cs.getBondsTable().getBondBetween(atoms.getPartRef(1), atoms.getPartRef(2))));
    assertNull(cs.getBondsTable().getBondBetween(atoms.getPartRef(0), atoms.getPartRef(2)));
  }

  /** a bond naming an atom the file does not have is left out, with a message in the import log */
  @Test
  public void chem3dBondToAMissingAtomIsLeftOut() throws Exception {
    String path = resource("aceticacid-missing-atom.c3xml");
    ImportLog log = new ImportLog();
    ChemicalSample cs = InstalledFormats.getMoleculeReader(path).read(path, log);
    assertEquals(7, cs.getBondsTable().countValid());
    assertEquals(1, log.getMessages().size());
    assertTrue(log.getMessages().get(0).contains("bond b8"));
  }
}
