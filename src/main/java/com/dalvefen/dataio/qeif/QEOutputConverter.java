/*
 * Converts molecular-dynamics output into a map file written next to it, and records any failure
 * as a message instead of throwing. A caller builds the converter on one output file, runs one of
 * the two convert methods, then reads getErrorMessage and getConvertedFile. The convert methods
 * share the mapFile and errorMessage fields, so a later call overwrites what an earlier one left
 * there. The Car-Parrinello path needs four companion files with the same base name, and it reads
 * them into a single list of frames before any output is written.
 */
package com.dalvefen.dataio.qeif;

import com.dalvefen.dataio.InstalledFormats;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.ResourceManager;
import com.dalvefen.dataio.SCIGRESSMap;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.QEAtomPartID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class QEOutputConverter
{
    /**
     * Output file this converter works on, fixed at construction.
     */
    private File outputFile;
    /**
     * Stays null until a conversion gets as far as choosing its target name, so it is not by
     * itself proof of success.
     */
    private File mapFile;
    /**
     * Null unless a conversion failed, either from an IOException message or from a
     * resource-string message.
     */
    private String errorMessage;

   public QEOutputConverter(File outputFile)
   {
      this.outputFile = outputFile;
   }
   
   public void convertRegularMD()
   {
      try {
         SCIGRESSMap mdMap = QEOutputUtil.convertOutput(null, 
            outputFile, null);
         // The map file takes the output file's base name, so it lands in the same directory.
         mapFile = changeExtension(outputFile, CACheFileType.QE_MD_OUT, 
            CACheFileType.MAP.getDotSuffix());
         MoleculeIO.write(mdMap.getChemicalSample(), mapFile.getAbsolutePath());
      }
      catch(IOException ioe) {
         errorMessage = ioe.getMessage();
      }
   }

   public void convertCarParrinelloMD()
   {
      try {
         QEOutputUtil.CPOutData outData = 
            QEOutputUtil.readCPOutData(outputFile);
         ArrayList<String> qeAtomOrder = outData.getAtomOrder();
         // A null atom order ends the conversion here, and mapFile stays unset.
         if (qeAtomOrder == null) {
            errorMessage = "Cannot recognize atom order in " + 
               outputFile.getAbsolutePath();
         } else {
            File atomPosFile = changeExtension(outputFile, 
               CACheFileType.QE_CP_MD_OUT, ".pos");
            File evpFile = changeExtension(outputFile, 
               CACheFileType.QE_CP_MD_OUT, ".evp");
            File celFile = changeExtension(outputFile, 
               CACheFileType.QE_CP_MD_OUT, ".cel");
            File velFile = changeExtension(outputFile, 
               CACheFileType.QE_CP_MD_OUT, ".vel");
            if (outData.getIBrav() == null) {
               errorMessage = ResourceManager.getString("QE_CP_CONV_IBRAV");
               return;
            } else if((!atomPosFile.exists()) || 
               (!evpFile.exists()) || (!celFile.exists()) || 
               (!velFile.exists())) {
               String header = 
                  ResourceManager.getString("QE_CP_CONV_MISSING_HEADER");
               // Lists all four expected companion paths, even when only some are missing.
               errorMessage = String.format("%s\n * %s\n * %s\n * %s\n * %s", 
                  header, atomPosFile.getAbsolutePath(), 
                  velFile.getAbsolutePath(), evpFile.getAbsolutePath(), 
                  celFile.getAbsolutePath());
               return;
            }
            // Positions are read first because that call creates the frame list, which the next
            // three reads fill in place. Frame 0 is then used to build the sample, so the position
            // file must yield at least one frame.
            ArrayList<QEOutputUtil.CPMDFrame> frameData = 
               QEOutputUtil.readAtomicPositions(atomPosFile);
            QEOutputUtil.readAtomicVelocities(velFile, frameData);
            QEOutputUtil.readMDEnergies(evpFile, frameData);
            QEOutputUtil.readCellData(celFile, frameData, outData.getAlat());
            ChemicalSample cs = QEOutputUtil.createChemicalSample(outData, 
               frameData.get(0));
            // Records the part ID of each atom in the order of the sample's atom table, which is
            // the order handed to the writer.
            ArrayList<QEAtomPartID> csfAtomOrder = 
               new ArrayList<QEAtomPartID>();
            for(int i = 0; i < cs.getAtomsTable().size(); i++) {
               csfAtomOrder.add(
                  new QEAtomPartID(cs.getAtomsTable().getPartRef(i).getPartIDasInt()));
            }
            // mapFile is set before the write, so a failed write leaves both mapFile and
            // errorMessage non-null.
            mapFile = changeExtension(outputFile, 
               CACheFileType.QE_CP_MD_OUT, CACheFileType.MAP.getDotSuffix());
            QEOutputUtil.convertCPMDOutput(cs, mapFile, csfAtomOrder, outData, 
               frameData, false, true);
         }
      }
      catch(IOException ioe) {
         errorMessage = ioe.getMessage();
      }
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }
   
   public File getConvertedFile()
   {
      return(mapFile);
   }
   
   /**
    * Cuts the name at the first occurrence of the source type's suffix and appends targetSuffix.
    * For example, if the suffix is ".x", then "run.x" becomes "run.pos". The name must contain
    * that suffix, because indexOf returns -1 otherwise and substring then throws.
    */
   private File changeExtension(File source, 
      CACheFileType sourceType, String targetSuffix)
   {
      String nameCore = source.getName();
      int currentSuffixIndex = nameCore.indexOf(sourceType.getDotSuffix());
      nameCore = nameCore.substring(0, currentSuffixIndex);
      return new File(source.getParentFile(), nameCore + targetSuffix);
   }

   public static void main(String[] argv) throws IOException
   {
      InstalledFormats.initialize(null);
      File outputFile = new File(argv[0]);
      QEOutputConverter converter = new QEOutputConverter(outputFile);
      converter.convertCarParrinelloMD();
      // The error is checked first because mapFile can be set even when the write failed.
      if(converter.getErrorMessage() != null) {
         System.err.println(converter.getErrorMessage());
      } else if(converter.getConvertedFile() != null) {
         System.out.println("Converted as " + 
            converter.getConvertedFile().getAbsolutePath());
      }
   }
}
