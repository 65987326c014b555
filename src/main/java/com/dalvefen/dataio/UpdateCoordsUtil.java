/*
 * Copies a simulation map's final-frame cell and atom positions back into a CSF structure file and
 * saves it. updateCSF loads the file, logs the cell change, and gives the file's sample the map's
 * cell while keeping the file's own origin. It then hands the atoms to a CoordProcessor. Each
 * processor pairs file atoms with map atoms in its own order and calls updateCoord, which carries
 * a position through lattice coordinates and logs it to the shared messages list.
 */
package com.dalvefen.dataio;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.QEAtomPartID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class UpdateCoordsUtil {

  /**
   * Pairs each atom of inputCS with an atom of outputAtoms and writes the map position into
   * inputCS, adding one message per atom.
   */
  public static interface CoordProcessor {
    void processCoords(
        ChemicalSample inputCS,
        MDBox inputBox, 
        Atoms outputAtoms, 
        MDBox outputBox,
        ArrayList<String> messages
    );
  }
  
  public static class LAMMPSCoordProcessor implements CoordProcessor {
    @Override
    public void processCoords(
      ChemicalSample inputCS,
      MDBox inputBox, 
      Atoms outputAtoms, 
      MDBox outputBox,
      ArrayList<String> messages
    ) {
      // simAtomIndex advances once per grouped atom, so the map's atoms must be stored in the
      // order groups, then members, then atoms are visited here.
      int simAtomIndex = 0;
      Atoms inputAtoms = inputCS.getAtomsTable();
      Map<PartRef, Map<PartRef, PartRef[]>> lammpsAtomOrder = Groupper.getGroupedAtoms(inputCS);
      for (PartRef sgRef : lammpsAtomOrder.keySet()) {
        Map<PartRef, PartRef[]> sgMembers = lammpsAtomOrder.get(sgRef);
        for (PartRef sgMember : sgMembers.keySet()) {
          PartRef[] atomRefs = sgMembers.get(sgMember);
          for (PartRef atomRef : atomRefs) {
            double[] outputCoords = outputAtoms.getAtomXYZ(simAtomIndex++);
            updateCoord(atomRef, outputCoords, inputAtoms, inputBox, outputBox, messages);
          }
        }
      }
    }
  }

  public static class QECoordProcessor implements CoordProcessor {
    /**
     * When null, input atom i is paired with map atom i; otherwise entry i names the map atom for
     * input atom i, so the list needs at least as many entries as there are input atoms.
     */
    private ArrayList<QEAtomPartID> qeInputAtomOrder;
    
  public QECoordProcessor(ArrayList<QEAtomPartID> qeInputAtomOrder) {
      this.qeInputAtomOrder = qeInputAtomOrder;
    }

    /**
     * Leaves the order list null, which selects plain index pairing.
     */
    public QECoordProcessor() {

    }

    @Override
    public void processCoords(
      ChemicalSample inputCS,
      MDBox inputBox, 
      Atoms outputAtoms, 
      MDBox outputBox,
      ArrayList<String> messages
    ) {
      Atoms inputAtoms = inputCS.getAtomsTable();
      
      for (int i=0; i<inputAtoms.size(); ++i) {
        PartRef inputAtomRef = inputAtoms.getPartRef(i);
        PartRef outputAtomRef = (qeInputAtomOrder != null) 
            ? qeInputAtomOrder.get(i).getAtomPartRef()
            : outputAtoms.getPartRef(i);
            
        double[] outputCoords = outputAtoms.getAtomXYZ(outputAtomRef);
        updateCoord(inputAtomRef, outputCoords, inputAtoms, inputBox, outputBox, messages);
      }
    }
  }

  public static void updateCSF(
      AbstractMap map, 
      File csfFile,
      CoordProcessor coordProcessor,
      ArrayList<String> messages) throws IOException {
      // Points the map's sample at its last frame before that sample is read.
      MapFrame lastFrame = map.getFrame(map.getNumberOfFrames() - 1);
      map.setChemicalSampleToMapFrame(lastFrame);
      ChemicalSample outputCS = map.getChemicalSample(); 
      
      // get input CSF data...
      ChemicalSample inputCS = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());

      MDBox inputBox = inputCS.getMDBox();
      MDBox outputBox = outputCS.getMDBox();

      messages.add("MD cell adjusted as following:");
      messages.add(String.format("a: %.8f -> %.8f", inputBox.getA(), outputBox.getA()));
      messages.add(String.format("b: %.8f -> %.8f", inputBox.getB(), outputBox.getB()));
      messages.add(String.format("c: %.8f -> %.8f", inputBox.getC(), outputBox.getC()));

      messages.add(String.format("alpha: %.8f -> %.8f", inputBox.getAlpha(), outputBox.getAlpha()));
      messages.add(String.format("beta : %.8f -> %.8f", inputBox.getBeta(), outputBox.getBeta()));
      messages.add(String.format("gamma: %.8f -> %.8f", inputBox.getGamma(), outputBox.getGamma()));

      // Kept so the map's box can be given back its own origin after the temporary change below.
      double[] outputBoxOrigin = outputBox.getOrigin(false);

      // we also need to translate output box to have same origin as input box
      outputBox.setOrigin(inputBox.getOrigin(false), false);

      // The box part and the crystal table both take the map's cell shape together with the input
      // origin.
      inputCS.getMDBoxPart().updateBox(outputBox);
      inputCS.getCrystalTable().updateCrystal(outputBox);

      // we also need to translate output box to have original origin
      outputBox.setOrigin(outputBoxOrigin, false);

      // Re-read so that updateCoord converts back to Cartesian with the updated cell.
      inputBox = inputCS.getMDBox();
      Atoms outputAtoms = outputCS.getAtomsTable();
      
      messages.add("Atomic coordinates [lattice] adjusted as following:");

      coordProcessor.processCoords(inputCS, inputBox, outputAtoms, outputBox, messages);
      // Saved only once, after every atom has been processed.
      MoleculeIO.save(inputCS);
    }
  
  private static void updateCoord(PartRef atomRef, double[] outputCoords, Atoms inputAtoms, MDBox inputBox, MDBox outputBox, ArrayList<String> messages) {
    // Converts the map position to the map cell's lattice coordinates, then shifts it by the
    // difference of the two box origins; with output origin (0,0,0) and input origin (1,0,0), x
    // grows by 1.
    outputBox.toLattice(outputCoords);

    // account for origin delta between input and output boxes
    outputCoords[0] -= outputBox.getOrigin(false)[0];
    outputCoords[1] -= outputBox.getOrigin(false)[1];
    outputCoords[2] -= outputBox.getOrigin(false)[2];
    
    outputCoords[0] += inputBox.getOrigin(false)[0];
    outputCoords[1] += inputBox.getOrigin(false)[1];
    outputCoords[2] += inputBox.getOrigin(false)[2];
    
    // The old position, in the input box's lattice coordinates, is used only for the message.
    double[] oldCoords = inputAtoms.getAtomXYZ(atomRef);
    inputBox.toLattice(oldCoords);

    String atomSymbol = inputAtoms.getAtomSymbol(atomRef);

    messages.add(String.format("%2s [%.6f, %.6f, %.6f] -> [%.6f, %.6f, %.6f]",
        atomSymbol,
        oldCoords[0], oldCoords[1], oldCoords[2],
        outputCoords[0], outputCoords[1], outputCoords[2]));

  
    // inputBox here already carries the map's cell, so the stored value is the map's lattice
    // position placed in the file's frame.
    inputBox.toCartesian(outputCoords);
    inputAtoms.setAtomXYZ(atomRef, outputCoords);
  }

}
