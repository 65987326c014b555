/*
 * Runs a chemical sample through fixed sequences of engine passes: nitrogen hybridization, valence
 * and orbital checks, configuration checks, ring flattening and geometry beautification. Each pass
 * is scoped by selection flags on the sample. Most routines act on atoms carrying USELECT and hand
 * TSELECT1 to TSELECT3 to the engines as scratch flags, so callers must set USELECT first, except
 * for autoBeautify and addAtom, which build it from the two part refs. Several routines record the
 * R/S labels of chiral atoms before moving geometry, recompute them afterwards and invert any atom
 * whose label changed. Many also bracket their work with setBeautifying(true) and
 * setBeautifying(false) and mark the sample modified.
 */
package com.dalvefen.chemistry;

import com.scigress.chemicalsample.AtomBondPair;
import com.scigress.chemicalsample.AtomBondPairList;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChiralityType;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DataType;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SamplePropertyHeader;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StructuralError;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Beautifier {
	/**
	 * Used only to report a null new atom in autoBeautify and addAtom.
	 */
	private static Logger m_log = LogManager.getLogger(Beautifier.class);
	
	/**
	 * Discards the caller's selection and leaves USELECT on the new atom and, if given, the
	 * previous atom. Without a previous atom, only the hybridization, valence and configuration
	 * passes run; the geometry and chirality stage needs both atoms.
	 */
	public static void autoBeautify(ChemicalSample sample, PartRef newAtomPartRef, 
			PartRef previousAtomPartRef) {
		
		// With a null new atom nothing below runs, so the beautifying flag is never toggled and
		// the selection is kept.
		if (newAtomPartRef != null) {
			sample.setBeautifying(true);
			// Clearing first makes the USELECT-scoped passes below see only the one or two atoms
			// selected next.
			sample.emptySelection();
			int uSelFlag = SelFlag.USELECT.getSelFlag();

			sample.selectPartRef(newAtomPartRef, uSelFlag);
			if (previousAtomPartRef != null) {
				sample.selectPartRef(previousAtomPartRef, uSelFlag);
			}
			
			//electrons of selected atoms
			Beautifier.beautifyNitrogenHybridization(sample);
			
			CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
			// The two passes differ only in the second argument, false then true, the same pair
			// and order beautifyValence uses.
			checkValenceEngine.checkValence(sample, false, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2, true, false,false);
			checkValenceEngine.checkValence(sample, true, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2, true, false,false);

			CheckConfigurationEngine checkConfigurationEngine=new CheckConfigurationEngine();
			checkConfigurationEngine.checkConfiguration(sample, SelFlag.USELECT,true);

			//bond geometry of selected atom
			if (previousAtomPartRef != null) {
				//fix chirality
				Atoms atoms = sample.getAtomsTable();	

				// One engine is bound to the sample and reused for the recompute and the inversion
				// after geometry moves.
				ChiralEngine chiralEngine=new ChiralEngine(sample);
				//compute R S labels
				chiralEngine.chiralCenters();

				//get a map so we can compare before and after chirality
				Map<PartRef, Character> chiralCenters = new HashMap<>();

				// The same property object is read before and after the geometry passes, so both
				// reads compare labels from one column.
				NameProperty chiralityProperty = (NameProperty) atoms.getOrMakeProperty("chirality");
				//make a map of selected chiral atoms
				for (PartRef atom : atoms.getSelectedPartRefs()) {
					NameID chiralityNameID = chiralityProperty.getNameID(atom);
					char chirality = ChiralityType.getChiralityAsChar(chiralityNameID);
					if (chirality == 'R' || chirality == 'S') {
						chiralCenters.put(atom, chirality);
					}
				}
				
				BeautifyGeometryEngine beautifyGeometryEngine=new BeautifyGeometryEngine();

				// The first geometry pass sees the new atom alone; the previous atom is then added
				// to the selection, so the second pass sees both, with different option flags.
				sample.emptySelection();
				sample.selectPartRef(newAtomPartRef, uSelFlag);

				//anum 18
				beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.USELECT, SelFlag.TSELECT1, 
							18, true, false, false);
				
				sample.selectPartRef(previousAtomPartRef, uSelFlag);
				beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.USELECT, SelFlag.TSELECT1, 
						18, false, true, false);
				
				// A single valence pass in the false mode follows the geometry change, before
				// labels are recomputed.
				checkValenceEngine.checkValence(sample, false, SelFlag.USELECT, SelFlag.TSELECT1,
						SelFlag.TSELECT2, true, false, false);

				// Fresh labels are needed here so the loop below can compare them with the
				// snapshot.
				chiralEngine.chiralCenters();

				//fix changed chiralities
				sample.clearAllSelectionFlag(SelFlag.TSELECT3);
				// TSELECT3 was just cleared, so after the loop it marks exactly the atoms whose
				// label changed, and inverted records whether there are any.
				boolean inverted = false;
				//compare before and after to see if any inverted
				for (PartRef atom:chiralCenters.keySet()) {
					char oldChirality = chiralCenters.get(atom);
					NameID chiralityNameID = chiralityProperty.getNameID(atom);
					char newChirality = ChiralityType.getChiralityAsChar(chiralityNameID);
					// For example, an atom recorded as 'R' that now reads 'S' gets TSELECT3.
					if (oldChirality != newChirality) {
						//select inverted atoms into TSELECT3
						sample.selectPartRef(atom, SelFlag.TSELECT3.getSelFlag());
						inverted = true;
					}
				}

				if (inverted) {
					// TSELECT3 is cleared right after inversion so it does not leak into later
					// calls, and labels are recomputed to reflect the inverted centers.
					chiralEngine.invertChiral(SelFlag.TSELECT3, SelFlag.TSELECT2);
					sample.clearAllSelectionFlag(SelFlag.TSELECT3);
					sample.setIsModified(true);
					chiralEngine.chiralCenters();
					//destroy the label cache so chiralities 
					//are shown correctly
					sample.getAtomViewTable().destroyLabelCache();
				}
			}
			
			//clean up
			sample.setBeautifying(false);	
		}
		else {
			// This branch is reached only with a null atom, so the message always ends in null.
			m_log.error("null newAtomPartRef "+newAtomPartRef);
		}
	}

	/**
	 * A lighter variant of autoBeautify: orbital and geometry work through beautifyElectrons, a
	 * configuration check, then two geometry passes with 1 instead of 18 and all options false. It
	 * runs no valence or chirality passes and never sets the beautifying flag.
	 */
	public static void addAtom(ChemicalSample sample, PartRef newAtomPartRef, PartRef previousAtomPartRef) {

		if (newAtomPartRef != null) {
			// Any earlier selection is dropped, so the passes below are limited to the new and
			// previous atoms.
			sample.emptySelection();

			int uSelFlag = SelFlag.USELECT.getSelFlag();
			sample.selectPartRef(newAtomPartRef, uSelFlag);
			if (previousAtomPartRef != null) {
				sample.selectPartRef(previousAtomPartRef, uSelFlag);
			}

			//electrons
			Beautifier.beautifyElectrons(sample);

			CheckConfigurationEngine checkConfigurationEngine=new CheckConfigurationEngine();
			checkConfigurationEngine.checkConfiguration(sample, SelFlag.USELECT,true);

			if (previousAtomPartRef != null) {
				//bond geometry 	
				BeautifyGeometryEngine beautifyGeometryEngine=new BeautifyGeometryEngine();
				// As in autoBeautify, the first geometry pass sees the new atom alone and the
				// second sees both atoms.
				sample.emptySelection();

				sample.selectPartRef(newAtomPartRef, uSelFlag);
				beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.USELECT, SelFlag.TSELECT1, 
							1, false, false, false);
				
				sample.selectPartRef(previousAtomPartRef, uSelFlag);
				beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.USELECT, SelFlag.TSELECT1, 
						1, false, false, false);
			}
		}
		else {
			m_log.error("null newAtomPartRef "+newAtomPartRef);
		}
	}

	/**
	 * Works on the current USELECT selection. Two correcting passes receive clearOrbitals, and a
	 * final pass with null scratch flags only counts problems. That count chooses between handing
	 * problems to handleValenceProblems and removing stale BAD_VALENCE errors.
	 */
	public static void beautifyValence(ChemicalSample sample,boolean clearOrbitals) {

		beautifyNitrogenHybridization(sample);
		
		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		checkValenceEngine.checkValence(sample, false, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2, 
				true, clearOrbitals,false);
		checkValenceEngine.checkValence(sample, true, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2, 
				true, clearOrbitals,false);

		// The return value is used as a problem count: for example, 2 leads to
		// handleValenceProblems, and 0 leads to the error cleanup.
		if(checkValenceEngine.checkValence(sample, false, SelFlag.USELECT, null, null, true,false, false)>0) {
			checkValenceEngine.handleValenceProblems(sample, false, false);
		}
		else {
			if (StructuralError.deleteErrors(sample, 
					new StructuralError.Type[] {StructuralError.Type.BAD_VALENCE})) {
				// The vertex and visible caches are rebuilt only when deleteErrors returns true,
				// meaning it removed something.
				sample.setNeedsNewVerticesAndVisibleCaches(true);
			}
		}

		sample.setIsModified(true);
	}
	
	/**
	 * Scoped to USELECT, with TSELECT1 and TSELECT2 as scratch flags; the geometry pass uses 0 and
	 * all three options true.
	 */
	public static void beautifyElectrons(ChemicalSample sample){
		
		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		checkValenceEngine.checkOrbitals(sample, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2, true, false);

		BeautifyGeometryEngine beautifyGeometryEngine=new BeautifyGeometryEngine();
		beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.USELECT, SelFlag.TSELECT1, 0, true, true, true);
	
		sample.setIsModified(true);
	}

	/**
	 * Like beautifyElectrons but using just TSELECT 1,2,3
	 * @param sample
	 */
	public static void beautifyElectrons1(ChemicalSample sample){
		
		// Every flag is shifted one place compared with beautifyElectrons, so TSELECT1 acts as the
		// selection and the caller must set it; USELECT is not passed.
		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		checkValenceEngine.checkOrbitals(sample, SelFlag.TSELECT1, SelFlag.TSELECT2, SelFlag.TSELECT3, true, false);

		BeautifyGeometryEngine beautifyGeometryEngine=new BeautifyGeometryEngine();
		beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.TSELECT1, SelFlag.TSELECT2, 0, true, true, true);
	
		sample.setIsModified(true);
	}

	/**
	 * Differs from beautifyValence by running only the true-mode valence pass, with a null third
	 * flag, followed by a configuration check.
	 */
	public static void beautifyHybridConfiguration(ChemicalSample sample) {

		beautifyNitrogenHybridization(sample);

		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		checkValenceEngine.checkValence(sample, true, SelFlag.USELECT, SelFlag.TSELECT1, null, true, 
				false,false);

		CheckConfigurationEngine checkConfigurationEngine=new CheckConfigurationEngine();
		checkConfigurationEngine.checkConfiguration(sample, SelFlag.USELECT,true);
	
		sample.setIsModified(true);
	}

	/**
	 * Ring flattening on USELECT atoms, wrapped in the same chirality snapshot, compare and invert
	 * sequence as autoBeautify.
	 */
	public static void beautifyRings(ChemicalSample sample) {
		//fix chirality
		Atoms atoms = sample.getAtomsTable();	

		ChiralEngine chiralEngine=new ChiralEngine(sample);
		//compute R S labels
		chiralEngine.chiralCenters();

		//get a map so we can compare before and after chirality
		Map<PartRef, Character> chiralCenters = new HashMap<>();

		NameProperty chiralityProperty = (NameProperty) atoms.getOrMakeProperty("chirality");
		//make a map of selected chiral atoms
		for (PartRef atom : atoms.getSelectedPartRefs()) {
			NameID chiralityNameID = chiralityProperty.getNameID(atom);
			char chirality = ChiralityType.getChiralityAsChar(chiralityNameID);
			if (chirality == 'R' || chirality == 'S') {
				chiralCenters.put(atom, chirality);
			}
		}

		RingEngine ringEngine = new RingEngine();
		// TSELECT2 is given to flattenRing as scratch and is passed again to invertChiral below.
		ringEngine.flattenRing(sample, false, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2);
		sample.setIsModified(true);

		chiralEngine.chiralCenters();

		//fix changed chiralities
		sample.clearAllSelectionFlag(SelFlag.TSELECT3);
		boolean inverted = false;
		//compare before and after to see if any inverted
		for (PartRef atom:chiralCenters.keySet()) {
			char oldChirality = chiralCenters.get(atom);
			NameID chiralityNameID = chiralityProperty.getNameID(atom);
			char newChirality = ChiralityType.getChiralityAsChar(chiralityNameID);
			if (oldChirality != newChirality) {
				//select inverted atoms into TSELECT3
				sample.selectPartRef(atom, SelFlag.TSELECT3.getSelFlag());
				inverted = true;
			}
		}

		if (inverted) {
			chiralEngine.invertChiral(SelFlag.TSELECT3, SelFlag.TSELECT2);
			sample.clearAllSelectionFlag(SelFlag.TSELECT3);
			sample.setIsModified(true);
			chiralEngine.chiralCenters();
			//destroy the label cache so chiralities 
			//are shown correctly
			sample.getAtomViewTable().destroyLabelCache();
		}
	}

	/**
	 * Runs the chirality-preserving sequence around a single geometry pass with 103 and all three
	 * options true, on USELECT atoms.
	 */
	public static void beautifyGeometry(ChemicalSample sample) {
		//fix chirality
		Atoms atoms = sample.getAtomsTable();	

		ChiralEngine chiralEngine=new ChiralEngine(sample);
		//compute R S labels
		chiralEngine.chiralCenters();

		//get a map so we can compare before and after chirality
		Map<PartRef, Character> chiralCenters = new HashMap<>();

		NameProperty chiralityProperty = (NameProperty) atoms.getOrMakeProperty("chirality");
		//make a map of selected chiral atoms
		for (PartRef atom : atoms.getSelectedPartRefs()) {
			NameID chiralityNameID = chiralityProperty.getNameID(atom);
			char chirality = ChiralityType.getChiralityAsChar(chiralityNameID);
			if (chirality == 'R' || chirality == 'S') {
				chiralCenters.put(atom, chirality);
			}
		}

		BeautifyGeometryEngine beautifyGeometryEngine = new BeautifyGeometryEngine();
		beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.USELECT, SelFlag.TSELECT1, 103, true, true, true);
		sample.setIsModified(true);

		chiralEngine.chiralCenters();

		//fix changed chiralities
		sample.clearAllSelectionFlag(SelFlag.TSELECT3);
		boolean inverted = false;
		//compare before and after to see if any inverted
		for (PartRef atom:chiralCenters.keySet()) {
			char oldChirality = chiralCenters.get(atom);
			NameID chiralityNameID = chiralityProperty.getNameID(atom);
			char newChirality = ChiralityType.getChiralityAsChar(chiralityNameID);
			if (oldChirality != newChirality) {
				//select inverted atoms into TSELECT3
				sample.selectPartRef(atom, SelFlag.TSELECT3.getSelFlag());
				inverted = true;
			}
		}

		if (inverted) {
			chiralEngine.invertChiral(SelFlag.TSELECT3, SelFlag.TSELECT2);
			sample.clearAllSelectionFlag(SelFlag.TSELECT3);
			sample.setIsModified(true);
			chiralEngine.chiralCenters();
			//destroy the label cache so chiralities 
			//are shown correctly
			sample.getAtomViewTable().destroyLabelCache();
		}
	}

	/**
	 * For a sample reporting is2DinZ, it runs valence, rings and then the comprehensive pipeline,
	 * which repeats the hybridization and valence work; otherwise it runs valence and then
	 * geometry only.
	 */
	public static void extendGeometry(ChemicalSample sample) {
		if (sample.is2DinZ()) {
			Beautifier.beautifyValence(sample, false);
			Beautifier.beautifyRings(sample);
			beautifyComprehensive(sample);
		}
		else {
			Beautifier.beautifyValence(sample, false);
			Beautifier.beautifyGeometry(sample);
		}
	}

	/**
	 * The BeautifyHBonds constructor is called for its effect on the sample, and the instance is
	 * not kept; a true-mode valence pass follows.
	 */
	public static void beautifyHBonds(ChemicalSample sample) {
		new BeautifyHBonds(sample, SelFlag.USELECT, 0);
		
		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		checkValenceEngine.checkValence(sample, true, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2, 
				true, false,false);

		sample.setIsModified(true);
	}

	/**
	 * The full USELECT pipeline: hybridization, valence, configuration, chirality snapshot, ring
	 * flattening, geometry with the REAL_AND_USER_ATOM limit, chirality repair, and finally the
	 * same valence check and error cleanup as beautifyValence.
	 */
	public static void beautifyComprehensive(ChemicalSample sample) {
		sample.setBeautifying(true);
		
		beautifyNitrogenHybridization(sample);

		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		checkValenceEngine.checkValence(sample, false, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2, 
				true, false,false);

		CheckConfigurationEngine checkConfigurationEngine=new CheckConfigurationEngine();
		checkConfigurationEngine.checkConfiguration(sample, SelFlag.USELECT,true);

		Atoms atoms = sample.getAtomsTable();	
		ChiralEngine chiralEngine=new ChiralEngine(sample);

		//compute R S labels
		chiralEngine.chiralCenters();

		//get a map so we can compare before and after chirality
		Map<PartRef, Character> chiralCenters = new HashMap<>();
		NameProperty chiralityProperty = (NameProperty) atoms.getOrMakeProperty("chirality");
		//make a map of selected chiral atoms
		for (PartRef atom : atoms.getSelectedPartRefs()) {
			NameID chiralityNameID = chiralityProperty.getNameID(atom);
			char chirality = ChiralityType.getChiralityAsChar(chiralityNameID);
			if (chirality == 'R' || chirality == 'S') {
				chiralCenters.put(atom, chirality);
			}
		}

		RingEngine ringEngine = new RingEngine();
		// Unlike beautifyRings, this passes TSELECT3 to flattenRing as scratch; TSELECT3 is
		// cleared again before it is reused to mark changed atoms.
		ringEngine.flattenRing(sample, false, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT3);
		
		BeautifyGeometryEngine beautifyGeometryEngine = new BeautifyGeometryEngine();
		beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.USELECT, SelFlag.TSELECT1, 
				BeautifyGeometryEngine.MaxAnum.REAL_AND_USER_ATOM.value(), true, true, true);
		
		sample.setIsModified(true);

		chiralEngine.chiralCenters();

		//fix changed chiralities
		sample.clearAllSelectionFlag(SelFlag.TSELECT3);
		boolean inverted = false;
		//compare before and after to see if any inverted
		for (PartRef atom:chiralCenters.keySet()) {
			char oldChirality = chiralCenters.get(atom);
			NameID chiralityNameID = chiralityProperty.getNameID(atom);
			char newChirality = ChiralityType.getChiralityAsChar(chiralityNameID);
			if (oldChirality != newChirality) {
				//select inverted atoms into TSELECT3
				sample.selectPartRef(atom, SelFlag.TSELECT3.getSelFlag());
				inverted = true;
			}
		}

		if (inverted) {
			chiralEngine.invertChiral(SelFlag.TSELECT3, SelFlag.TSELECT2);
			sample.clearAllSelectionFlag(SelFlag.TSELECT3);
			sample.setIsModified(true);
			chiralEngine.chiralCenters();
			//destroy the label cache so chiralities 
			//are shown correctly
			sample.getAtomViewTable().destroyLabelCache();
		}
		
		// The check runs after every geometry change, so the valence errors it reports or clears
		// describe the final coordinates.
		int err = checkValenceEngine.checkValence(sample, false, SelFlag.USELECT, null, null, true,false, false);
		if (err > 0) {
			checkValenceEngine.handleValenceProblems(sample, false, false);
		}
		else {
			if (StructuralError.deleteErrors(sample, 
					new StructuralError.Type[] {StructuralError.Type.BAD_VALENCE})) {
				sample.setNeedsNewVerticesAndVisibleCaches(true);
			}
		}

		sample.setBeautifying(false);
	}
	
	/**
	 * A whole-sample variant: it passes SelFlag.NULL instead of USELECT and records the chirality
	 * of every atom, not just selected ones. It has no nitrogen hybridization step and no final
	 * valence check.
	 */
	public static void beautifyComprehensiveT3(ChemicalSample sample) {
		sample.setBeautifying(true);
		
		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		checkValenceEngine.checkValence(sample, false, SelFlag.NULL, SelFlag.TSELECT1, SelFlag.TSELECT2, 
				true, false,false);

		CheckConfigurationEngine checkConfigurationEngine=new CheckConfigurationEngine();
		checkConfigurationEngine.checkConfiguration(sample, SelFlag.NULL,true);

		Atoms atoms = sample.getAtomsTable();	
		ChiralEngine chiralEngine=new ChiralEngine(sample);

		//compute R S labels
		chiralEngine.chiralCenters();

		//get a map so we can compare before and after chirality
		Map<PartRef, Character> chiralCenters = new HashMap<>();
		NameProperty chiralityProperty = (NameProperty) atoms.getOrMakeProperty("chirality");
		//make a map of all chiral atoms
		IDSampleProperty idProperty = atoms.getIDProperty();
		// Iterating the id property by row index covers every atom whatever its selection.
		for (int i = 0, aSize = idProperty.size(); i < aSize; ++i) {
			PartRef atom = idProperty.getPartRef(i);
			NameID chiralityNameID = chiralityProperty.getNameID(atom);
			char chirality = ChiralityType.getChiralityAsChar(chiralityNameID);
			if (chirality == 'R' || chirality == 'S') {
				chiralCenters.put(atom, chirality);
			}
		}

		RingEngine ringEngine = new RingEngine();
		ringEngine.flattenRing(sample, false, SelFlag.NULL, SelFlag.TSELECT1, SelFlag.TSELECT3);
		
		BeautifyGeometryEngine beautifyGeometryEngine = new BeautifyGeometryEngine();
		// The geometry engine is given a flag rather than NULL, so TSELECT3 is set on everything
		// for the pass and cleared right after, leaving it free for the changed-atom marks.
		sample.setAllSelectionFlag(SelFlag.TSELECT3);
		beautifyGeometryEngine.beautifyGeometry(sample, SelFlag.TSELECT3, SelFlag.TSELECT1, 
				103, true, true, true);
		sample.clearAllSelectionFlag(SelFlag.TSELECT3);
		
		sample.setIsModified(true);

		chiralEngine.chiralCenters();

		//fix changed chiralities
		sample.clearAllSelectionFlag(SelFlag.TSELECT3);
		boolean inverted = false;
		//compare before and after to see if any inverted
		for (PartRef atom:chiralCenters.keySet()) {
			char oldChirality = chiralCenters.get(atom);
			NameID chiralityNameID = chiralityProperty.getNameID(atom);
			char newChirality = ChiralityType.getChiralityAsChar(chiralityNameID);
			if (oldChirality != newChirality) {
				//select inverted atoms into TSELECT3
				sample.selectPartRef(atom, SelFlag.TSELECT3.getSelFlag());
				inverted = true;
			}
		}

		if (inverted) {
			chiralEngine.invertChiral(SelFlag.TSELECT3, SelFlag.TSELECT2);
			sample.clearAllSelectionFlag(SelFlag.TSELECT3);
			sample.setIsModified(true);
			chiralEngine.chiralCenters();
			//destroy the label cache so chiralities 
			//are shown correctly
			sample.getAtomViewTable().destroyLabelCache();
		}

		sample.setBeautifying(false);
	}

	/**
	 * Returns true only when the first count is 0; for example, a count of 3 returns false even
	 * though handleValenceProblems ran. Here that call gets true as its second argument, where the
	 * other routines pass false.
	 */
	public static boolean beautifyCheckValence(ChemicalSample sample) {
		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		int err;
		sample.setBeautifying(true);
		if ((err=checkValenceEngine.checkValence(sample, false, SelFlag.USELECT, null, null, 
				true,false, false))>0) {
			// handleValenceProblems runs only when the count is above 0.
			checkValenceEngine.handleValenceProblems(sample, true, false);
		}
		else {
			if (StructuralError.deleteErrors(sample, 
					new StructuralError.Type[] {StructuralError.Type.BAD_VALENCE})) {
				sample.setNeedsNewVerticesAndVisibleCaches(true);
			}
		}
		sample.setIsModified(true);
		sample.setBeautifying(false);
		return err == 0;
	}

	/**
	 * Checks the whole sample with a null flag; only when problems are found is the selection
	 * emptied and the check rerun on USELECT. A clean sample therefore keeps the caller's
	 * selection, and the result is true only for a first count of 0.
	 */
	public static boolean beautifyCheckHybridization(ChemicalSample sample) {
		sample.setBeautifying(true);
	
		CheckConfigurationEngine checkConfigurationEngine=new CheckConfigurationEngine();
		int err;
		if ((err=checkConfigurationEngine.checkConfiguration(sample, null, false))>0) {
			sample.emptySelection();
			checkConfigurationEngine.checkConfiguration(sample, SelFlag.USELECT, false);
		}
		sample.setIsModified(true);
		sample.setBeautifying(false);
		return err == 0;
	}

	/**
	 * A true-mode valence pass and a configuration check on USELECT atoms, bracketed by the
	 * beautifying flag.
	 */
	public static void cleanupOrbitals(ChemicalSample sample) {
		sample.setBeautifying(true);
		CheckValenceEngine checkValenceEngine = new CheckValenceEngine();
		checkValenceEngine.checkValence(sample, true, SelFlag.USELECT, SelFlag.TSELECT1, SelFlag.TSELECT2, 
				true, false,false);

		CheckConfigurationEngine checkConfigurationEngine=new CheckConfigurationEngine();
		checkConfigurationEngine.checkConfiguration(sample, SelFlag.USELECT,true);
		sample.setIsModified(true);
		sample.setBeautifying(false);
	}

	/**
	 * Deletes bonds chosen through USELECT, then re-forms bonds from the atoms table with 0.
	 */
	public static void beautifyBonds(ChemicalSample sample) {
		// TSELECT1 is cleared on the whole sample first, so objects left carrying TSELECT1 from
		// earlier work are not deleted with the chosen bonds.
		sample.clearAllSelectionFlag(SelFlag.TSELECT1);
		sample.getBondsTable().getDFlagProperty().setAllSelectionFlagIfSelected(
				SelFlag.TSELECT1, SelFlag.USELECT);
		sample.deleteSelectedObjectsCore(SelFlag.TSELECT1);

		sample.getBondsTable().formBonds(sample.getAtomsTable(), 0);
		sample.setIsModified(true);
	}

	/**
	 * Set the hybridization on selected nitrogen atoms.
	 * @param sample
	 */
	public static void beautifyNitrogenHybridization(ChemicalSample sample) {
		AtomBondPairList atomsAndBondsAttachedToA;
		PartRef atomPartRef;
		
		//get stuff from sample.
		Atoms atoms = sample.getAtomsTable();
		DFlagProperty dFlagProperty = atoms.getDFlagProperty();
		IDSampleProperty idProperty = atoms.getIDProperty();
		IntProperty anumProperty = atoms.getAnumProperty();
		Bonds bonds = sample.getBondsTable();
		
		// No null check, so the bonds table must already have a type property.
		NameProperty typeProperty = (NameProperty) bonds.getProperty("type");		
		NameProperty confProperty = (NameProperty) atoms.getProperty("conf");
		// conf is created on demand with a NAME header so that hybrid values can be stored; later
		// calls find the existing property.
		if (confProperty == null) {
			SamplePropertyHeader samplePropertyHeader = new SamplePropertyHeader(
					"conf", "SCIGRESS1", "noUnits", 0, 32, DataType.NAME);

			confProperty = new NameProperty(samplePropertyHeader, atoms);
			atoms.addProperty("conf", confProperty);
		}
		
		Connectors connectors = sample.getConnectorsTable();
		BondMap bondMap = connectors.getBondMap();
		// The neighbor map is built once and gives, for each atom part ref, its list of attached
		// atom and bond pairs.
		AtomNeighborMap atomBondPairList = connectors.getAtomList(bondMap);
		
		int aSize = idProperty.size();
		

		//----walk thru the nitrogens only ----
		for (int i=0;i<aSize;++i){
			if (dFlagProperty.flagIsSet(i, SelFlag.USELECT)) {
				if (anumProperty.getAsInt(i) == 7) {

					atomPartRef = idProperty.getPartRef(i);
					atomsAndBondsAttachedToA = atomBondPairList.get(atomPartRef); 

					int countOfDouble = 0;

					//------walk thru the bonds ---------
					NameID hybrid = AtomHybrid.SP3_Hybrid;
					if (atomsAndBondsAttachedToA != null) {
						for (int j=0,numAttached = atomsAndBondsAttachedToA.size() ; j < numAttached ; ++j){
							AtomBondPair atomAndBondAttachedToA = atomsAndBondsAttachedToA.get(j);
							// Null entries are skipped and not counted, though size() in the
							// lone-double test below still includes them.
							if (atomAndBondAttachedToA == null) {
								continue;
							}
							PartRef bondAttachedToAPartRef = atomAndBondAttachedToA.getBondPartRef();

							NameID bondType = typeProperty.getNameID(bondAttachedToAPartRef);
							if (bondType == BondType.Double) {
								countOfDouble += 1;
							}

							// Sets SP and stops the scan, but the double count checked after the
							// loop still overrides the result when it is 1 or 2.
							if (bondType == BondType.Triple || (
									bondType == BondType.Double && atomsAndBondsAttachedToA.size() == 1) ) {
								hybrid = AtomHybrid.SP_Hybrid;
								break; 
							}
						}

						// For example, two doubles give a count of 2 and SP, one double with two
						// singles gives 1 and SP2, and a triple with one single gives 0 and keeps
						// SP.
						if (countOfDouble == 2) {
							hybrid = AtomHybrid.SP_Hybrid;
						}
						else if (countOfDouble == 1) {
							hybrid = AtomHybrid.SP2_Hybrid;
						} 
					}
					// Written for every selected nitrogen, replacing any earlier conf value.
					confProperty.set(i, hybrid);
				}
			}
		}

		// Set even when no selected nitrogen was found.
		sample.setIsModified(true);
	}
}
