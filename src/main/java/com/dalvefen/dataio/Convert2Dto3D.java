/*
 * Converts chemical structures between 2D and 3D MDL mol files by calling native routines in the
 * ChemLibBridge library, which a static initializer loads once. Methods that take a ChemicalSample
 * work through temporary files. The sample is written out, either with MDLWriter or as a
 * hand-built text file of a counts line, atom lines and bond lines. The native routine then
 * converts that file, the result is read back with MDLReader where a sample is wanted, and the
 * temporary files are deleted. A lazily created instance carries the native calls, and every
 * public method ends in Convert2D3DException, directly or through the method it calls, when the
 * library did not load.
 */
package com.dalvefen.dataio;

import com.scigress.PrintfFormat;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.util.FileSystemUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class Convert2Dto3D {
  private static Logger m_log = LogManager.getLogger(Convert2Dto3D.class);

  /**
   * Implemented in ChemLibBridge; callers treat a negative return as failure and zero or above as
   * success.
   */
  private native int convert2Dto3D(
      String inMolFileName, // name of the source 2D .mol file
      String outMolFileName // name of a 3D .mol file to be created
      );

  private native int convert3Dto2D(
      String inMolFileName, // name of the source 3D .mol file
      String outMolFileName // name of a 2D .mol file to be created
      );

  private static Convert2Dto3D m_Instance = null;
  /**
   * Set only by the static initializer; each conversion entry point checks it before touching
   * native code.
   */
  private static boolean m_LibraryLoaded = false;

  static {
    try {
      // On an UnsatisfiedLinkError the flag stays false, so a missing library surfaces later as
      // Convert2D3DException rather than failing class loading.
      System.loadLibrary("ChemLibBridge");
      m_LibraryLoaded = true;
    } catch (UnsatisfiedLinkError e) {
      // without ChemLibBridge the conversions throw Convert2D3DException
    }
  }

  /**
   * The native methods are instance methods, so the static entry points call them through this one
   * object, created on first use.
   */
  private static Convert2Dto3D getInstance() {
    if (m_Instance == null) {
      m_Instance = new Convert2Dto3D();
    }
    return m_Instance;
  }

  public static int MAX_ATOMS = 400;
  public static int MAX_BONDS = 400;

  ////////////////////////////////////////////////////////////////////
  public static ChemicalSample getChemicalSample(ChemicalSample sample2D) throws Convert2D3DException {
    // Write the sample in 2D mol format, then convert that file to 3D and read the result.
    String tmpFolder = FileSystemUtility.getTmpFolder();
    // The 3D file is later created beside this file, because getChemicalSampleFrom2DFile builds
    // its path from this file's parent folder.
    File file2D = new File(tmpFolder + FileSystemUtility.makeTmpFileName("file2D", ".mol"));
    MDLWriter writer = new MDLWriter();
    // Write a temporary mol2D.
    writer.write(sample2D, file2D.getPath());
    ChemicalSample sample3D = getChemicalSampleFrom2DFile(file2D);
    file2D.delete();
    return sample3D;
  }

  ////////////////////////////////////////////////////////////////////////
  public static ChemicalSample getChemicalSampleFrom2DFile(File file2D) throws Convert2D3DException {
    if (!m_LibraryLoaded) {
      throw new Convert2D3DException("Failed to convert 2D to 3D.  Cound not find ChemLibBridge");
    }

    ChemicalSample sample = null;
    // The output is placed in the input file's folder under a generated temporary name, so that
    // folder must be writable.
    String file3D = file2D.getParent() + FileSystemUtility.makeTmpFileName("file3D", ".mol");
    int code = getInstance().convert2Dto3D(file2D.getPath(), file3D);
    // If successful, read file3D.
    if (code >= 0) {
      MDLReader reader = new MDLReader();
      sample = reader.read(file3D, null);
      // With more than one group, a modal warning dialog blocks this thread until the user
      // dismisses it, and the sample is still returned.
      if (sample.getGroups().size() > 1) {
        JOptionPane.showMessageDialog(
            null, "Conversion may not work properly in case of multiple molecules. \n", "Warning", JOptionPane.WARNING_MESSAGE);
      }
      // Need to modify coordinates so that their centroid is located at (0,0,0).
      PartRef atomPartRef = null;
      double[] coords = new double[3];
      double avOfXcoordinate = 0.0;
      double avOfYcoordinate = 0.0;
      double avOfZcoordinate = 0.0;
      // The mean of each axis is taken over every atom. For example, x values 1.0 and 3.0 give
      // 2.0, which the second loop subtracts to leave -1.0 and 1.0. With no atoms the divisions
      // give NaN, but no atom is then shifted.
      for (int i = 0; i < sample.getAtomsTable().size(); i++) {
        // get partRef
        atomPartRef = sample.getAtomsTable().getPartRef(i);
        // get coords;
        coords = sample.getXYZ(atomPartRef);
        avOfXcoordinate += coords[0];
        avOfYcoordinate += coords[1];
        avOfZcoordinate += coords[2];
      }
      avOfXcoordinate /= sample.getAtomsTable().size();
      avOfYcoordinate /= sample.getAtomsTable().size();
      avOfZcoordinate /= sample.getAtomsTable().size();
      for (int i = 0; i < sample.getAtomsTable().size(); i++) {
        // get partRef
        atomPartRef = sample.getAtomsTable().getPartRef(i);
        // get coords;
        coords = sample.getXYZ(atomPartRef);
        coords[0] -= avOfXcoordinate;
        coords[1] -= avOfYcoordinate;
        coords[2] -= avOfZcoordinate;
        // set coords
        sample.getAtomsTable()
            .setAtomXYZ(sample.getAtomsTable().getPartRef(i), new double[] { coords[0], coords[1], coords[2] });
      }
    }
    // The 3D file is removed on both success and failure, before the result is returned or the
    // exception thrown.
    FileSystemUtility.deleteFile(file3D);
    if (code >= 0) {
      return sample;
    } else {
      m_log.debug("Error code = " + code);
      throw new Convert2D3DException("Failed to convert 2D to 3D.  Error=" + code);
    }
  }

  ////////////////////////////////////////////////////////////////////
  public static File get2DFileFromChemicalSample(ChemicalSample chemicalSample, File file2D) throws Convert2D3DException {
    if (!m_LibraryLoaded) {
      throw new Convert2D3DException("Cound not find ChemLibBridge");
    }
    String tmpFolder = FileSystemUtility.getTmpFolder();
    // The intermediate text file has a fixed name in the tmp folder, the same path convertTo2D
    // uses, so calls of either method write to one shared file.
    String file3D = tmpFolder + File.separator + "file3D.txt";
    Atoms atoms = chemicalSample.getAtomsTable();
    StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
    IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
    IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");

    XYZProperty xyz = atoms.getXYZProperty();
    IDSampleProperty idProperty = atoms.getIDProperty();

    Bonds bonds = chemicalSample.getBondsTable();

    PrintfFormat d3Format = new PrintfFormat("%3d");
    PrintfFormat d4Format = new PrintfFormat("%4d");
    PrintfFormat s3Format = new PrintfFormat("%3s");
    PrintfFormat s4Format = new PrintfFormat("%4s");
    PrintfFormat lf10Format = new PrintfFormat("%10.4lf");

    double[] coords = new double[3];
    String outLine = null;
    int sizeAtoms = atoms.size();
    int sizeBonds = bonds.size();
    try {
      FileOutputStream bufferedWriter = new FileOutputStream(file3D);
      // The first line holds the atom and bond counts, each right-aligned in three columns, then
      // the sample name. For example, 12 atoms and 11 bonds in a sample named benzene give " 12
      // 11 benzene".
      outLine = d3Format.sprintf(sizeAtoms) + " " + d3Format.sprintf(sizeBonds) + " " + chemicalSample.getName() + "\n";
      bufferedWriter.write(outLine.getBytes());
      for (int i = 0; i < sizeAtoms; i++) {
        // Atoms whose coordinates are not valid get no atom line.
        if (xyz.isValid(i)) {
          coords = xyz.getAsDoubles(i);
          String xxx = lf10Format.sprintf(coords[0]);
          String yyy = lf10Format.sprintf(coords[1]);
          String zzz = lf10Format.sprintf(coords[2]);
          String symbol = s4Format.sprintf(sym.getAsString(i));
          String atomicNum = d4Format.sprintf(anum.getAsInt(i));
          // map the charge to a charge code: +1->3, +2->2, +3->1, -1->5, -2->6, -3->7, otherwise 0
          int tempCharge = chrg.getAsInt(i);
          int tempCharge2 = 0;
          if (tempCharge == 0) {
            tempCharge2 = 0;
          } else if (tempCharge == 1) {
            tempCharge2 = 3;
          } else if (tempCharge == 2) {
            tempCharge2 = 2;
          } else if (tempCharge == 3) {
            tempCharge2 = 1;
          } else if (tempCharge == -1) {
            tempCharge2 = 5;
          } else if (tempCharge == -2) {
            tempCharge2 = 6;
          } else if (tempCharge == -3) {
            tempCharge2 = 7;
          }
          // For example, a charge of -2 becomes code 6, written as "  6".
          String charge = d3Format.sprintf(tempCharge2);
          // The atom line holds the atomic number in four columns, the symbol right-aligned in
          // four, the atomic number again, the charge code in three, then x, y and z in ten
          // columns each. A neutral carbon at the origin gives "   6   C   6  0    0.0000
          // 0.0000    0.0000".
          outLine = atomicNum + symbol + atomicNum + charge + xxx + yyy + zzz + "\n";
          bufferedWriter.write(outLine.getBytes());
        }
      }

      // Bond type and the aromatic flag are read by the bond's position i, while the end atoms are
      // found by ID and mapped back to atom indices.
      NameProperty bondType = (NameProperty) bonds.getProperty("type");
      IntProperty aromaticType = (IntProperty) bonds.getProperty("aromatic");

      IDSampleProperty bondIDProperty = bonds.getIDProperty();
      int n = sizeBonds;
      for (int i = 0; i < n; i++) {
        PartRef bondPartRef = bondIDProperty.getPartRef(i);
        PartRef[] bondEnds = bonds.getBondEnds(bondPartRef);
        PartRef atom0PartRef = bondEnds[0];
        int atom0Index = idProperty.IDtoIndex(atom0PartRef);
        // Atom indices are 0-based in the table but written 1-based, so the first atom appears as
        // "  1".
        String atom111 = d3Format.sprintf(atom0Index + 1);
        PartRef atom1PartRef = bondEnds[1];
        int atom1Index = idProperty.IDtoIndex(atom1PartRef);
        String atom222 = d3Format.sprintf(atom1Index + 1);
        String ttt = null;
        // The type becomes a three-column code: single "  1", double "  2", triple "  3", any
        // other type "  0".
        NameID type = bondType.getNameID(i);
        if (aromaticType != null && aromaticType.getAsInt(i) == 1) {
          if (type == BondType.Single) {
            ttt = "  1";
          } else if (type == BondType.Double) {
            ttt = "  2";
          } else if (type == BondType.Triple) {
            ttt = "  3";
          } else {
            ttt = "  0";
          }
        } else {
          if (type == BondType.Single) {
            ttt = "  1";
          } else if (type == BondType.Double) {
            ttt = "  2";
          } else if (type == BondType.Triple) {
            ttt = "  3";
          } else {
            ttt = "  0";
          }
        }
        // For example, a double bond between atoms 1 and 2 gives "  1   2   2".
        outLine = atom111 + " " + atom222 + " " + ttt + "\n";
        bufferedWriter.write(outLine.getBytes());
      }
      // The stream is closed before the native routine reads the file.
      bufferedWriter.close();
      // The 2D mol goes to the caller's file2D path, and that same File is returned on success.
      int code = getInstance().convert3Dto2D(file3D, file2D.getPath());
      FileSystemUtility.deleteFile(file3D);
      if (code < 0) {
        throw new Convert2D3DException("Failed to convert 3D to 2D.  Error=" + code);
      }
      return file2D;
    } catch (Convert2D3DException ce) {
      throw ce;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception ee) {
      ee.printStackTrace();
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////////
  public static ChemicalSample get2DFromChemicalSample(ChemicalSample chemicalSample) throws Convert2D3DException {
    String tmpFolder = FileSystemUtility.getTmpFolder();
    File file2D = new File(tmpFolder + FileSystemUtility.makeTmpFileName("file2D", ".mol"));
    // A null here means writing hit an I/O or other exception, and that null is passed on rather
    // than thrown.
    file2D = get2DFileFromChemicalSample(chemicalSample, file2D);
    if (file2D != null) {
      MDLReader reader = new MDLReader();
      ChemicalSample sample = reader.read(file2D.getPath(), null);
      return sample;
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////////
  public static boolean convert2Dto3D(File file2D, File file3D) throws Convert2D3DException {
    if (!m_LibraryLoaded) {
      throw new Convert2D3DException("Cound not find ChemLibBridge");
    }
    // The caller's paths go straight to native code; the method returns true or throws, and never
    // returns false.
    int code = getInstance().convert2Dto3D(file2D.getPath(), file3D.getPath());
    if (code >= 0) {
      return true;
    } else {
      throw new Convert2D3DException("Failed to convert 2D to 3D.  Error=" + code);
    }
  }

  ////////////////////////////////////////////////////////////////////
  public static boolean convert3Dto2D(File file3D, File file2D) throws Convert2D3DException {
    if (!m_LibraryLoaded) {
      throw new Convert2D3DException("Cound not find ChemLibBridge");
    }
    // Like convert2Dto3D, this returns true or throws.
    int code = getInstance().convert3Dto2D(file3D.getPath(), file2D.getPath());
    if (code >= 0) {
      return true;
    } else {
      throw new Convert2D3DException("Failed to convert 3D to 2D.  Error=" + code);
    }
  }

  ////////////////////////////////////////////////////////////////////
  public static File convertTo2D(File molFile) throws Convert2D3DException {
    if (!m_LibraryLoaded) {
      throw new Convert2D3DException("Cound not find ChemLibBridge");
    }
    try {

      // Copies an existing mol file's counts, atom and bond blocks into the intermediate text
      // format, then converts that text to a 2D mol at a fixed tmp path.
      int numAtoms = 0;
      int numBonds = 0;
      int code = 0;

      BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(molFile));
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 10000);

      String tmpFolder = FileSystemUtility.getTmpFolder();
      String file3D = tmpFolder + File.separator + "file3D.txt";
      String file2D = tmpFolder + File.separator + "file2D.mol";

      PrintfFormat d3Format = new PrintfFormat("%3d");
      PrintfFormat s3Format = new PrintfFormat("%3s");
      PrintfFormat lf10Format = new PrintfFormat("%10.4lf");
      String xxx, yyy, zzz, symbol, atomicNum, charge, atom111, atom222, ttt;

      // The first three lines are the mol header and are skipped; the fourth line read is the
      // counts line.
      String line = bufferedReader.readLine();
      line = bufferedReader.readLine();
      line = bufferedReader.readLine();
      line = bufferedReader.readLine();

      StringTokenizer tokenizer = new StringTokenizer(line);
      String aaa = "";
      // Counts sit in fixed columns, atoms in 0 to 2 and bonds in 3 to 5, so "  5  4" gives 5
      // atoms and 4 bonds. A short or blank field leaves its count at 0.
      if (line.length() > 2) {
        aaa = line.substring(0, 3).trim();
      }
      String bbb = "";
      if (line.length() > 5) {
        bbb = line.substring(3, 6).trim();
      }
      if (aaa.length() > 0) {
        numAtoms = Integer.parseInt(aaa);
      }
      if (bbb.length() > 0) {
        numBonds = Integer.parseInt(bbb);
      }
      // Without at least one atom and one bond, nothing is written or converted and the method
      // returns null.
      if (numAtoms > 0 && numBonds > 0) {
        FileOutputStream bufferedWriter = new FileOutputStream(file3D);
        // The header line carries the source file's path where a sample name would go.
        String outLine = d3Format.sprintf(numAtoms) + " " + d3Format.sprintf(numBonds) + " " + molFile + "\n";
        bufferedWriter.write(outLine.getBytes());
        // read atom input and write it to the temporary file.
        double xx, yy, zz;
        String element;
        int icharge;
        for (int i = 0; i < numAtoms; i++) {
          line = bufferedReader.readLine();
          tokenizer = new StringTokenizer(line);
          // Atom lines are split on whitespace into x, y, z, element, a skipped field and then the
          // charge, which is copied as it stands rather than mapped to a code as in
          // get2DFileFromChemicalSample.
          xx = Util.parseDouble(tokenizer.nextToken());
          yy = Util.parseDouble(tokenizer.nextToken());
          zz = Util.parseDouble(tokenizer.nextToken());
          element = tokenizer.nextToken();
          tokenizer.nextToken();
          icharge = Integer.parseInt(tokenizer.nextToken());
          xxx = lf10Format.sprintf(xx);
          yyy = lf10Format.sprintf(yy);
          zzz = lf10Format.sprintf(zz);
          symbol = s3Format.sprintf(element);
          // The atomic number is written as 0 in both of its columns, since it is not read from
          // the source lines.
          atomicNum = d3Format.sprintf(0);
          charge = d3Format.sprintf(icharge);
          outLine = atomicNum + symbol + atomicNum + charge + xxx + yyy + zzz + "\n";
          bufferedWriter.write(outLine.getBytes());
        }

        // write connectivity matrix;
        for (int i = 0; i < numBonds; i++) {
          line = bufferedReader.readLine();
          tokenizer = new StringTokenizer(line);
          // Bond lines are cut at fixed columns 0 to 2, 3 to 5 and 6 to 8. A line shorter than
          // nine characters makes substring throw, which is printed and ends in null.
          atom111 = line.substring(0, 3).trim();
          atom222 = line.substring(3, 6).trim();
          ttt = line.substring(6, 9).trim();
          outLine = atom111 + " " + atom222 + " " + ttt + "\n";
          bufferedWriter.write(outLine.getBytes());
        }
        bufferedReader.close();
        bufferedWriter.close();
        inputStream.close();
        // The output is a fixed file2D.mol in the tmp folder, so a later call overwrites the file
        // returned here.
        code = getInstance().convert3Dto2D(file3D, file2D);
        FileSystemUtility.deleteFile(file3D);
        if (code >= 0) {
          File file2DMol = new File(file2D);
          return file2DMol;
        } else {
          throw new Convert2D3DException("Failed to convert 3D to 2D.  Error=" + code);
        }
      }
    } catch (Convert2D3DException ce) {
      throw ce;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
