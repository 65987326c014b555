package com.dalvefen.dataio;

import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Orbitals;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StructuralError;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Pattern;

import org.RDKit.Conformer;
import org.RDKit.DistanceGeom;
import org.RDKit.EmbedParameters;
import org.RDKit.ForceField;
import org.RDKit.GenericRDKitException;
import org.RDKit.MolSanitizeException;
import org.RDKit.Point3D;
import org.RDKit.RDKFuncs;
import org.RDKit.ROMol;
import org.RDKit.RWMol;
import org.RDKit.SanitizeFlags;
import org.RDKit.SmilesParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Some useful methods using RDKit.
 */
@SuppressWarnings("deprecation")
public class RDKitToolkit {
  private static Logger logger = LogManager.getLogger(RDKitToolkit.class);

  static {
    // The native RDKit wrapper must be loaded before any org.RDKit class is touched, so it is
    // loaded once when this class initializes.
    System.loadLibrary("GraphMolWrap");
  }

  public enum ThreeD {
    NO, QUICK, FULL
  };

  public enum Status {
    // Messages are referenced in Resources.properties
    FAILED_MOL_CREATION, FAILED_SANITIZATION, FAILED_3D, OK;
    // trimming the SMILES for the message
    private static final int TRIMMED_SIZE = 100;

    /**
     * OK has no message, so this returns null for it.
     */
    @SuppressWarnings("null")
    public String getMessage(String smiles) {
      String message = null;
      // A 150 character SMILES is shown as its first 100 characters followed by "...".
      String trimmedSMILES = smiles.length() > TRIMMED_SIZE ? smiles.substring(0, TRIMMED_SIZE) + "..." : smiles;
      if (this == FAILED_MOL_CREATION) {
        message = ResourceManager.getString("SMILES_IMPORT_FAILED_2D", trimmedSMILES);
      } else if (this == FAILED_SANITIZATION) {
        message = ResourceManager.getString("SMILES_IMPORT_FAILED_2D_SANITIZATION", trimmedSMILES);
      } else if (this == FAILED_3D) {
        message = ResourceManager.getString("SMILES_IMPORT_FAILED_3D", trimmedSMILES);
      }
      return message;
    }
  };

  /**
   * @return {@code true} if the RDkit toolkit finds the smiles to be valid
   */
  public static boolean isValid(String smiles) {
    boolean valid = false;
    // Null or empty input is reported invalid without calling RDKit.
    if (smiles != null && smiles.length() > 0) {
      ROMol mol = null;
      try {
        mol = RWMol.MolFromSmiles(smiles);
        if (mol != null) {
          valid = true;
        }
      } catch (Exception e) {
        // an unparsable SMILES is simply not valid
        return valid;
      } finally {
        // RDKit objects hold native memory that the garbage collector does not free, so it is
        // released explicitly.
        if (mol != null) {
          mol.delete();
        }
      }
    }
    return valid;
  }

  /**
   * @return a 2D or 3D MOL block for the input smiles, depending on the chosen method
   */
  public static Result smilesToMOL(String smiles, ThreeD threeD) {
    Result result = new Result();
    ROMol mol = null;
    // The status starts as a failure. It only becomes OK once a MOL block is produced.
    result.status = Status.FAILED_MOL_CREATION;
    try {
      // throws sanitization exception
      mol = RWMol.MolFromSmiles(smiles, 0, false);
      // Shouldn't be null with the exceptions thrown
      if (mol != null) {
        result.molString = mol.MolToMolBlock();
        // Hydrogens are stripped and then added back, so the returned block carries explicit
        // hydrogens.
        mol = mol.removeHs(false, false, true);
        mol = RDKFuncs.addHs(mol, false, true);
        // This is definitely 2D MOL block
        result.molString = mol.MolToMolBlock();
        result.status = Status.OK;
      }
    } catch (MolSanitizeException | SmilesParseException | GenericRDKitException mse) {
      result.comment = mse.getMessage();
      // A non-null molecule means parsing succeeded and a later step threw, so this is reported as
      // a sanitization failure rather than a creation failure.
      if (mol != null) {
        result.status = Status.FAILED_SANITIZATION;
      }
    }
    // This method also releases the molecule
    if (result.status == Status.OK) {
      // mol3D deletes the molecule in its finally block, so mol must not be used after this call.
      mol3D(mol, result, threeD);
      if (result.status == Status.FAILED_3D && result.comment == null) {
        result.comment = "2D -> 3D failed for " + smiles;
      }
    }
    return result;
  }

  /**
   * create the 3D MOL block from a valid molecule, then releases the molecule
   */
  private static void mol3D(final ROMol mol, Result result, ThreeD threeD) {
    try {
      if (threeD != ThreeD.NO) {
        EmbedParameters p = new EmbedParameters();
        // A fixed seed makes the first embedding reproducible from run to run.
        p.setRandomSeed(0xf00d);
        p.setMaxIterations(10);
        p.setUseExpTorsionAnglePrefs(true);
        p.setUseBasicKnowledge(true);
        p.setUseMacrocycleTorsions(true);
        p.setUseSmallRingTorsions(true);
        p.setETversion(ET_VERSION);
        // keep existing conformers
        p.setClearConfs(false);
        // EmbedMolecule returns the conformer id, or -1 when embedding failed.
        int cid = DistanceGeom.EmbedMolecule(mol, p);
        // The fallback is only used in full 3D mode
        if (cid == -1 && threeD == ThreeD.FULL) {
          // Retry with a random seed, more iterations and without torsion preferences or basic knowledge
          int randomSeed = new Random().nextInt();
          p.setRandomSeed(randomSeed);
          p.setMaxIterations(1000);
          p.setUseBasicKnowledge(false);
          p.setUseExpTorsionAnglePrefs(false);
          cid = DistanceGeom.EmbedMolecule(mol, p);
        }
        if (cid == -1) {
          result.status = Status.FAILED_3D;
        } else {
          // Use the MMFF force field for preference
          if (ForceField.MMFFHasAllMoleculeParams(mol)) {
            ForceField.MMFFOptimizeMolecule(mol, "MMFF94", 5000);
          } else {
            if (ForceField.UFFHasAllMoleculeParams(mol)) {
              ForceField.UFFOptimizeMolecule(mol, 5000);
            }
          }
        }
      }
      // This runs for NO and after a failed embedding too, so molString always holds the molecule
      // as it now stands.
      result.molString = mol.MolToMolBlock();
    } catch (GenericRDKitException rdex) {
      logger.error("2D -> 3D failed", rdex);
      result.status = Status.FAILED_3D;
    } finally {
      // The molecule is deleted on every path, including failures.
      mol.delete();
    }
  }

  /**
   * Deletes Orbitals and Errors. These are not handled by any of the underlying standard algorithms used.
   *
   * @return {@code false} if no data was deleted.
   **/
  public static boolean cleanup(ChemicalSample cs) {
    boolean modified = false;
    // delete Orbitals
    Orbitals orbPart = (Orbitals) cs.getSamplePart(DataDictionary.ORBITALID);
    boolean orbitals = orbPart != null && orbPart.size() > 0;
    // Errors
    HashSet<PartRef> errorPartRefs = StructuralError.getErrors(cs);
    if (orbitals || errorPartRefs.size() > 0) {
      // TSELECT1 is cleared first so that only orbitals and error parts carry it when the selected
      // objects are deleted.
      cs.clearAllSelectionFlag(SelFlag.TSELECT1);
      if (orbitals)
        orbPart.setAllSelectionFlag(SelFlag.TSELECT1);
      for (PartRef errorPartRef : errorPartRefs)
        cs.getGroups().getDFlagProperty().setSelectionFlag(errorPartRef, SelFlag.TSELECT1);
      cs.deleteSelectedObjectsCore(SelFlag.TSELECT1, false);
      modified = true;
    }
    return modified;
  }

  /**
   * Sanitizes the sample, assigns stereochemistry, adds hydrogens and generates
   * optimized 3D coordinates.
   */
  public static Result beautify(ChemicalSample cs) {
    Result result = new Result();
    String molString = null;
    try {
      molString = chemicalSampleToMol(cs);
      // The block is read without sanitizing or removing hydrogens, so atom order matches the
      // sample. updateChemicalSample depends on this order.
      RWMol mol = RWMol.MolFromMolBlock(molString, false, false);
      if (mol == null) {
        result.status = Status.FAILED_MOL_CREATION;
        result.comment = ResourceManager.getString("RDKIT_CS_MOL_NULL");
      } else {
        result.status = Status.OK;
        // A selective sanitization
        int ops = SanitizeFlags.SANITIZE_PROPERTIES.swigValue() | SanitizeFlags.SANITIZE_KEKULIZE.swigValue()
                    | SanitizeFlags.SANITIZE_FINDRADICALS.swigValue()
                    | SanitizeFlags.SANITIZE_SETHYBRIDIZATION.swigValue()
                    | SanitizeFlags.SANITIZE_SETCONJUGATION.swigValue()
                    | SanitizeFlags.SANITIZE_SETAROMATICITY.swigValue();

        // A nonzero return is treated as a failed sanitization step.
        int sanitizeStatus = RDKFuncs.sanitizeMol(mol, ops);
        if (sanitizeStatus != 0) {
          result.comment = "Sanitize failed";
          result.status = Status.FAILED_MOL_CREATION;
        } else {
          RDKFuncs.findPotentialStereoBonds(mol, true);
          RDKFuncs.assignChiralTypesFrom3D(mol, -1, true);
          RDKFuncs.assignStereochemistry(mol, true, true);
          // add a little noise
          int nConfs = (int) mol.getNumConformers();
          // Each z is shifted by a uniform value in [-0.001, 0.001), for example +0.0004. A flat
          // input therefore does not enter embedding exactly planar. The shift is unseeded, so
          // results vary between runs.
          if (nConfs > 0) {
            Conformer conf = mol.getConformer();
            int nAtoms = (int) mol.getNumAtoms();
            Random rng = new Random();
            for (int i = 0; i < nAtoms; i++) {
              Point3D p = conf.getAtomPos(i);
              double dz = rng.nextDouble() * 2 * NON_FLAT_NOISE - NON_FLAT_NOISE;
              Point3D p2 = new Point3D(p.getX(), p.getY(), p.getZ() + dz);
              conf.setAtomPos(i, p2);
            }
          }
          RDKFuncs.addHs(mol, false, true);
          // mol3D deletes mol, and it also replaces the OK status if embedding fails.
          mol3D(mol, result, ThreeD.FULL);
          if (result.status == Status.FAILED_3D && result.comment == null)
            result.comment = ResourceManager.getString("RDKIT_CS_MOL_3D_FAILED");
        }
      }
    } catch (IOException ioe) {
      logger.error("Failed early processing", ioe);
      result.status = Status.FAILED_MOL_CREATION;
      result.comment = ResourceManager.getString("RDKIT_CS_MOL_IOE", ioe.getMessage());
    } catch (GenericRDKitException gre) {
      logger.error("Failed early processing", gre);
      if (molString != null)
        logger.info(molString);
      result.status = Status.FAILED_MOL_CREATION;
      result.comment = ResourceManager.getString("RDKIT_CS_MOL_GRE", gre.getMessage());
    }
    return result;
  }

  /**
   * An inplace update of the chemical sample coordinates, with additional atoms added, selected
   * 3D coordinates may have been generated. Atom order {@code indices} are maintained, with any
   * additional atoms appended to the source structure and selected.
   */
  public static void updateChemicalSample(ChemicalSample sourceSample, String molString) throws IOException {
    // Move the atom coordinates - guaranteed to have the same order
    int sourceAtomCount = sourceSample.getAtomsTable().size();
    // The first sourceAtomCount atoms of molString must be in the source order, and there must be
    // at least that many of them.
    ChemicalSample beautified = molToChemicalSample(molString);
    int beautifiedAtomCount = beautified.getAtomsTable().size();
    for (int i = 0; i < sourceAtomCount; i++) {
      double[] coords = beautified.getAtomsTable().getAtomXYZ(i);
      sourceSample.getAtomsTable().setAtomXYZ(i, coords);
    }
    // In case hydrogen was added or other things
    for (int i = sourceAtomCount; i < beautifiedAtomCount; i++) {
      // Get the molAtom from beautified
      PartRef atomRef = beautified.getAtomsTable().getPartRef(i);
      // Copy extra hydrogen atoms into the sample
      double[] coords = beautified.getAtomsTable().getAtomXYZ(i);
      // Atoms beyond the source count are appended to the source and marked USELECT so callers can
      // tell which ones were added.
      PartRef atomSourceRef = beautified.getAtomsTable().copyAtomInto(atomRef, sourceSample, coords);
      sourceSample.getAtomsTable().getDFlagProperty().setSelectionFlag(atomSourceRef, SelFlag.USELECT);
      // Add the bond from beautified to sourceSample
      PartRef[] bondRefs = beautified.getAtomsTable().getConnectedBonds(atomRef);
      for (PartRef bondRef : bondRefs) {
        NameID bondType = beautified.getBondsTable().getBondType(bondRef);
        PartRef otherAtomRef = beautified.getBondsTable().getOtherAtom(bondRef, atomRef);
        int otherAtomIndex = beautified.getAtomsTable().IDtoIndex(otherAtomRef);
        // This is guaranteed to be less than i, as bonds are added sequentially
        PartRef otherAtomSourceRef = sourceSample.getAtomsTable().getPartRef(otherAtomIndex);
        PartRef bondSourceRef = sourceSample.bondAtoms(atomSourceRef, otherAtomSourceRef, bondType);
        sourceSample.getBondsTable().getDFlagProperty().setSelectionFlag(bondSourceRef, SelFlag.USELECT);
      }
    }
  }

  /**
   * Reads MOL from string to CACHE internal structure ChemicalSample.
   */
  public static ChemicalSample molToChemicalSample(String molString) throws IOException {
    ChemicalSample chemSample = new ChemicalSample();
    MDLReader reader = new MDLReader();
    try (BufferedReader stringReader = new BufferedReader(new StringReader(molString))) {
      reader.MolToCAChe(chemSample, stringReader, null);
    }
    return chemSample;
  }

  /**
   * Writes the ChemicalSample to a MOL block
   */
  public static String chemicalSampleToMol(ChemicalSample cs) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
    MDLWriter writer = new MDLWriter();
    writer.CACheToMol(cs, baos, 1);
    return baos.toString();
  }

  /**
   * Returns an {@code Optional<String>} of the input line if it is non null and
   * contains NO line breaks, an empty optional otherwise.
   */
  public static Optional<String> readSingleLine(String text) {
    if (text == null) {
      return Optional.empty();
    }
    // \R matches any line break, including \r, \n, \r\n and Unicode separators. For example "a\rb"
    // yields an empty optional.
    Pattern ANY_LINE_BREAK = Pattern.compile( "\\R" );
    if (ANY_LINE_BREAK.matcher(text).find()) {
      return Optional.empty();
    }
    return Optional.of(text);
  }

  /**
   * A wrapper for the MOL block and status.
   *
   */
  public static class Result {
    private Status status;
    private String molString;
    private String comment;

    public Status getStatus() {
      return status;
    }

    public String getMOL() {
      return molString;
    }

    public String getComment() {
      return comment;
    }
  }

  private static final long MAX_ATTEMPTS = 10L;

  // Maximum z noise added to the atom coordinates so the structure is not flat
  private static final double NON_FLAT_NOISE = 0.001;

  // Torsion preference version used for the embedding
  private static final long ET_VERSION = 2L;

}
