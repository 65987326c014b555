package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

/**
 * The "crystal" table: the unit cell a crystal file gave (a, b, c in angstrom, alpha, beta, gamma
 * in degrees, "Space-Group", ...), one row per cell; the atoms of the cell are connected to it.
 */
public class Crystals extends SamplePart {
  private static final String[] CELL = { "a", "b", "c", "alpha", "beta", "gamma" };

  public Crystals(ChemicalSample chemicalSample) {
    super(DataDictionary.CRYSTALID, chemicalSample);
  }

  /** adds a crystal row; the lattice it shows is one unit cell */
  @Override
  public PartRef addNewPart() {
    PartRef crystal = super.addNewPart();
    setPropertyValue(crystal, "LatticeRange", new double[] { 0, 0, 0, 1, 1, 1 });
    return crystal;
  }

  /** the cell of the first row; null when there is none or its lengths and angles are not all set */
  public Crystal getCrystal() {
    if (m_size == 0) {
      return null;
    }
    double[] p = new double[6];
    for (int k = 0; k < 6; k++) {
      DoubleProperty column = (DoubleProperty) getProperty(CELL[k]);
      if (column == null || !column.isValid(0)) {
        return null;
      }
      p[k] = column.getAsDouble(0);
    }
    StringProperty spaceGroup = (StringProperty) getProperty("Space-Group");
    return new Crystal(p[0], p[1], p[2], p[3], p[4], p[5],
        spaceGroup != null && spaceGroup.isValid(0) ? spaceGroup.getAsString(0) : null);
  }

  /** sets the lengths and angles of the first row to those of the cell; nothing when the table is empty */
  public void updateCrystal(MDBox box) {
    if (m_size == 0) {
      return;
    }
    double[] p = { box.getA(), box.getB(), box.getC(), box.getAlpha(), box.getBeta(), box.getGamma() };
    for (int k = 0; k < 6; k++) {
      ((DoubleProperty) getOrMakeProperty(CELL[k])).set(0, p[k]);
    }
  }

  /**
   * Fills the transforms between fractional and Cartesian coordinates of a cell (lengths in
   * angstrom, angles in degrees), for row vectors as Cmu.RTSPoint applies them: Tc takes
   * fractional to Cartesian coordinates with a along x and b in the xy plane, Tf is its inverse.
   *
   * @return 0, or -1 when the cell has no volume
   */
  public static int cpu_ComputeCrystalTransform(double a, double b, double c, double alpha, double beta, double gamma,
      double[][] tc, double[][] tf) {
    double ca = Math.cos(Math.toRadians(alpha));
    double cb = Math.cos(Math.toRadians(beta));
    double cg = Math.cos(Math.toRadians(gamma));
    double sg = Math.sin(Math.toRadians(gamma));
    double w = Math.sqrt(Math.abs(1.0 - ca * ca - cb * cb - cg * cg + 2.0 * ca * cb * cg));
    Cmu.identity4x4(tc);
    tc[0][0] = a;
    tc[1][0] = b * cg;
    tc[1][1] = b * sg;
    tc[2][0] = c * cb;
    tc[2][1] = c * (ca - cb * cg) / sg;
    tc[2][2] = c * w / sg;
    return Cmu.invert4by4(tc, tf);
  }
}
