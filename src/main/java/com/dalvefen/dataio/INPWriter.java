/*
 * Converts a ChemicalSample into a binary molecular-dynamics input file. write checks the path and
 * makes sure the file exists. writeToFile may swap in a trimmed copy of the sample, opens a
 * DataOutputStream and calls writeChemicalSample. That method emits every section in a fixed order
 * as big-endian ints, doubles and fixed-width zero-padded byte fields built by genBytes. No field
 * carries a tag, so the layout is purely positional and the order of every write call matters. The
 * supergroup order from getAllSupergroupsSortedByAtomTypeID gives each molecule its index in all
 * sections, and a static FuncTypeDat cache feeds the function name and formula lookups.
 */
package com.dalvefen.dataio;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.AbstractEngine;
import com.dalvefen.plugin.PluginManager;
import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ResourceManager;
import com.scigress.chemicalsample.AtomType;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.GunMoleculeInfo;
import com.scigress.chemicalsample.GunMoleculeInfoPart;
import com.scigress.chemicalsample.LibraryMatch;
import com.scigress.chemicalsample.LibraryMatchParams;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxPart;
import com.scigress.chemicalsample.MEMDConditions;
import com.scigress.chemicalsample.MEMDConditionsEnums;
import com.scigress.chemicalsample.MEMDConditionsPart;
import com.scigress.chemicalsample.MEMDPotentialMatchData;
import com.scigress.chemicalsample.MEMDSimulationParams;
import com.scigress.chemicalsample.MEMDSimulationParamsPart;
import com.scigress.chemicalsample.MoleculeGun;
import com.scigress.chemicalsample.MoleculeGunPart;
import com.scigress.chemicalsample.Supergroups;
import com.scigress.chemicalsample.WindowView;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;
import com.scigress.install.KnownEngines;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writer registered for MATEXP_INP files; the package-private constructor adds that type, and
 * write is the public entry point inherited from MoleculeWriterAdapter.
 */
public class INPWriter extends MoleculeWriterAdapter {
	private static final Logger log = LogManager.getLogger(INPWriter.class);

	/**
	 * The header int written first: SP is chosen when the sample has a non-empty molecule gun
	 * part, BK otherwise.
	 */
	private final static int MAGIC_NUMBER_BK = 0xCDB0B3BA;
	private final static int MAGIC_NUMBER_SP = 0xCDB0B3BB;

	// pressure conversion between GPa and atm
	public static double gpa2atm(double gpa) {
		// One GPa is 1e9 Pa and one atm is 101325 Pa, so 1 GPa gives about 9869.2 atm.
		double atm = (gpa * 1.e9) / 101325;
		return atm;
	}

	/**
	 * Inverse of gpa2atm, used because the conditions hold pressure in atm while the file takes
	 * GPa; 1 atm gives 1.01325e-4 GPa.
	 */
	public static double atm2gpa(double atm) {
		double gpa = (atm * 101325) / 1.e9;
		return gpa;
	}

	/**
	 * Shared by all instances and filled lazily by getFunctionName and getFunctionFormula; while
	 * it stays null (no MD_ME engine or a load failure), every lookup retries the load.
	 */
	private static FuncTypeDat funcTypeDat;

	/**
	 * A null or empty path only shows an error dialog and logs; it returns without writing or
	 * throwing. Otherwise the file is created if absent and written, and its modification time is
	 * stored on the sample. Any IOException is rethrown as the application exception, keeping only
	 * its message.
	 */
	@Override
	public void write(ChemicalSample chemicalSample, String path) throws CACheException {
		try {
			if (path == null || path.length() <= 0) {
				String msg = ResourceManager.getResource("EMPTY_PATH");
				JOptionPane.showMessageDialog(null, msg, ResourceManager.getResource("EMPTY_PATH_TITLE"),
						JOptionPane.ERROR_MESSAGE);
				log.error("could not save - invalid path");
			} else {
				File file = new File(path);
				if (!file.exists()) {
					// must create a file
					boolean created = file.createNewFile();
					if (!created) {
						CACheException ce = new CACheException(
								ResourceManager.getResource("COULD_NOT_CREATE_FILE") + ": " + file.getPath());
						log.error(ce);
						throw ce;
					}
				}

				writeToFile(chemicalSample, file);
				// Read only after writeToFile has closed the stream, so the stored time reflects
				// the finished write.
				chemicalSample.setFileSystemModifiedDTM(file.lastModified());
			}
		} catch (IOException e) {
			log.error("Cannot write INP", e);			
			throw new CACheException(e.getMessage());
		}
	}

	/**
	 * Package-private, so instances come from within com.dalvefen.dataio; the supported-type list
	 * is what marks this writer as handling the INP type.
	 */
	INPWriter() {
		super();

		m_supportedTypes.add(CACheFileType.MATEXP_INP);
	}

	/**
	 * Ensures the file exists, bumps the sample version, writes the chosen sample and clears the
	 * modified flag. The version is raised before writing, so a failed write leaves it raised and
	 * the sample still marked modified. The same File is returned.
	 */
	protected File writeToFile(ChemicalSample chemicalSample, File file) throws IOException {
		// Create the file if it does not exist yet
		if (!file.exists()) {
			// An IOException from createNewFile is logged and printed here rather than rethrown;
			// the later FileOutputStream then attempts to open the file anyway.
			try {
				boolean created = file.createNewFile();
				if (!created) {
					CACheException ce = new CACheException(
							ResourceManager.getResource("COULD_NOT_CREATE_FILE") + ": " + file.getPath());
					log.error(ce);
					throw ce;
				}
			} catch (IOException e) {
				CACheException ce = new CACheException(
						ResourceManager.getResource("COULD_NOT_CREATE_FILE") + ": " + file.getPath());
				log.error(ce);
				e.printStackTrace();
			}
		}

		chemicalSample.incrementVersion();

		// When a MAP sample is saved as CSF, a copy without the
		// calculation_history table and without map windows is written instead.
		ChemicalSample toBeWritten = chemicalSample;
		// Only the copy loses its calculation_history table and map windows; the version bump and
		// the cleared modified flag still apply to the caller's original sample.
		if (chemicalSample.getFileType() == CACheFileType.MAP
				&& CACheFileType.getFileType(file.getName()) == CACheFileType.CSF) {
			ChemicalSample copy = chemicalSample.copyAll();
			TableID tid = DataDictionary.getInstance().getTableID("calculation_history");
			copy.removeSamplePart(tid);
			WindowView viewTable = copy.getWindowViewTable();
			if (viewTable != null)
            	viewTable.deleteAllMapWindows();
			copy.setFileType(CACheFileType.CSF);
			toBeWritten = copy;
		}

		// FileOutputStream truncates any existing content, and the finally block closes the stream
		// even when writeChemicalSample throws partway through.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));

		try {
			writeChemicalSample(toBeWritten, out);
		} finally {
			out.close();
		}

		// Reached only when writing and closing succeeded, so a failed save leaves the sample
		// flagged as modified.
		chemicalSample.setIsModified(false);
		return file;
	}

	/**
	 * Writes the whole record in one pass: header, run control, temperature and pressure or cell
	 * schedules, cell geometry, counts, molecule table, per-atom template records, bonds, zeroed
	 * bond-geometry records, coordinates, an optional gun section, control values, INTOP and
	 * REALOP blocks, potential components and charges. Counts written early must match the number
	 * of records written later.
	 */
	private void writeChemicalSample(ChemicalSample chemicalSample, DataOutput out) throws IOException {
		// Some high level items

		MEMDConditionsPart condPart = chemicalSample.getMEMDConditions();
		// The conditions, simulation-parameter and MD box parts are dereferenced without null
		// checks, so the sample must carry them.
		MEMDConditions cond = condPart.get();
		MEMDConditionsEnums.Ensemble condEns = cond.getEnsemble();
		MEMDConditions.Temperature condTemp = cond.getTemperature();
		MEMDConditions.Pressure condPres = cond.getPressure();
		MEMDConditions.CellLength condCell = cond.getCellLength();

		MEMDSimulationParamsPart simParaPart = chemicalSample.getMEMDSimulationParams();
		MEMDSimulationParams simPara = simParaPart.get();

		MEMDPotentialMatchData potMatchPart = chemicalSample.getMEMDPotentialMatchData();

		MDBoxPart mdBoxPart = chemicalSample.getMDBoxPart();
		MDBox mdBox = mdBoxPart.getBox();

		Supergroups sgPart = chemicalSample.getSupergroups();
		// This check runs before the first byte goes to out, so a sample without grouped molecules
		// produces no file content.
		if (sgPart == null || sgPart.size() == 0) {
			// the file cannot be written without grouped molecules
			throw new CACheException("Group Molecules need to be performed first to save as inp file.");
		}

		Groups gPart = chemicalSample.getGroups();

		Atoms aPart = chemicalSample.getAtomsTable();

		Bonds bPart = chemicalSample.getBondsTable();
		
		// Both gun parts may be null and are only read when gunExists is true, so the info part
		// must exist whenever the gun part is non-empty.
		MoleculeGunPart gunPart = (MoleculeGunPart) chemicalSample.getSamplePart(DataDictionary.MOLECULEGUNID);
		
		GunMoleculeInfoPart gunMolInfoPart = (GunMoleculeInfoPart) chemicalSample.getSamplePart(DataDictionary.GUNMOLECULEINFOID);
		
		// Template groups are excluded from natom and from the coordinate section. Members of gun
		// supergroups are reported through cubmol instead of nummol in the molecule table.
		Set<PartRef> gunMolTemplates = sgPart.getGunMoleculeTemplates();
		PartRef[] sgGunRefAry = sgPart.getGunMoleculeSupergroups();
		
		// Only NTP and NPH drive a pressure schedule; every other ensemble uses the cell-length
		// schedule in its place.
		boolean gunExists = (gunPart != null && gunPart.size() > 0);
		// ensemble has pressure
		boolean ensembleHasP = (
				condEns == MEMDConditionsEnums.Ensemble.NTP 
				|| condEns == MEMDConditionsEnums.Ensemble.NPH
				);
		
		int magic = gunExists ? MAGIC_NUMBER_SP : MAGIC_NUMBER_BK;
		
		// The size field is written as 0, and the 256-byte name field is all zero bytes because
		// genBytes pads the empty string.
		int flsize = 0;
		byte[] paname = genBytes("", 256);
		
		out.writeInt(magic);
		out.writeInt(flsize);
		out.write(paname);

		SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy"); // e.g.,
																				// 10252018
		byte[] mdate = genBytes(dateFormat.format(chemicalSample.time), 8);
		byte[] author = genBytes("SCIGRESS", 30);

		out.write(mdate);
		out.write(author);

		byte[] commen = genBytes("Exported from SCIGRESS", 80);
		out.write(commen);

		// A new run always starts at 0, and both the run length and the final output step take the
		// same length-of-run value.
		int iresta = 0; // restart; new
		int nstep = cond.getLengthOfRun(); //  length of this run (steps)

		int minit = cond.getStartStepForOutput();

		int mfinl = cond.getLengthOfRun(); // final step of the run

		int mintv = cond.getStepIntervalForOutput();

		out.writeInt(iresta);
		out.writeInt(nstep);
		out.writeInt(minit);
		out.writeInt(mfinl);
		out.writeInt(mintv);

		double dt = cond.getTimeStep(); // time step (fs)

		int nsbloc = 0; // block of run; not used

		int iensem = getEnsemble(condEns);

		// 1 only when the temperature mode is VARIABLE; this same flag is written again below as
		// trelax.
		int itemp = ((condTemp.getMode() == MEMDConditionsEnums.ChangeMode.VARIABLE) ? 1 : 0);

		// Pressure ensembles use the pressure mode. Otherwise any cell-length mode other than
		// CONSTANT, including the single-axis variants, gives 1.
		int ipres;
		if (ensembleHasP) {
			ipres = ((condPres.getMode() == MEMDConditionsEnums.ChangeMode.VARIABLE) ? 1 : 0);
		} else {
			ipres = condCell.getMode() != MEMDConditionsEnums.ChangeMode.CONSTANT ? 1 : 0;
		}

		out.writeDouble(dt);
		out.writeInt(nsbloc);
		out.writeInt(iensem);
		out.writeInt(itemp);
		out.writeInt(ipres);

		// ##########################################
		// Temperature and Pressure data - begin
		// ##########################################
		SortedSet<MEMDConditions.ParameterData> condTempSteps = condTemp.getSteps();
		double temps = condTemp.getInitialValue();
		// maxt is the number of schedule entries that follow, one int and one double each.
		int maxt = condTempSteps != null ? condTempSteps.size() : 0; // total number of temperature change
		int trelax = itemp;

		out.writeDouble(temps);
		out.writeInt(maxt);
		out.writeInt(trelax);

		// Steps hold absolute step numbers but are written as intervals from the previous step, in
		// the set's iteration order. For example, steps 100, 250 and 1000 are written as 100, 150
		// and 750.
		int prevTempStepNumber = 0;
		for (MEMDConditions.ParameterData para : condTempSteps) {
			int currTempStepNumber = para.getStepNumber();
			int ncst = currTempStepNumber - prevTempStepNumber;
			double temp = para.getValue();
			prevTempStepNumber = currTempStepNumber;

			out.writeInt(ncst);
			out.writeDouble(temp);
		}

		SortedSet<MEMDConditions.ParameterData> condPCSteps;
		double pcs = 0D;
		// For pressure ensembles the initial value is converted from atm to GPa. Otherwise the
		// cell-length initial value is used, replaced by the current box edge for a single-axis
		// mode, e.g. getB() for VARIABLE_IN_B_AXIS.
		if (ensembleHasP) {
			condPCSteps = condPres.getSteps();
			pcs = atm2gpa(condPres.getInitialValue());
		} else {
			condPCSteps = condCell.getSteps();
			pcs = condCell.getInitialValue();
			MEMDConditionsEnums.ChangeMode cm = condCell.getMode();
			if (cm == MEMDConditionsEnums.ChangeMode.VARIABLE_IN_A_AXIS) {
				pcs = mdBox.getA();
			} else if (cm == MEMDConditionsEnums.ChangeMode.VARIABLE_IN_B_AXIS) {
				pcs = mdBox.getB();
			} else if (cm == MEMDConditionsEnums.ChangeMode.VARIABLE_IN_C_AXIS) {
				pcs = mdBox.getC();
			}
		}
		int maxpc = condPCSteps != null ? condPCSteps.size() : 0; // total number of pressure/cellChange change
		int pcrelax = ipres;

		out.writeDouble(pcs);
		out.writeInt(maxpc);
		out.writeInt(pcrelax);

		int prevPCStepNumber = 0;
		// Uses the same interval encoding as the temperature schedule; only pressure values are
		// converted to GPa, while cell lengths are written unchanged.
		for (MEMDConditions.ParameterData para : condPCSteps) {
			int currPCStepNumber = para.getStepNumber();
			int ncspc = currPCStepNumber - prevPCStepNumber;
			double pc = para.getValue();
			if (ensembleHasP) {
				pc = atm2gpa(pc);
			}
			prevPCStepNumber = currPCStepNumber;

			out.writeInt(ncspc);
			out.writeDouble(pc);
		}

		// ##########################################
		// Temperature and Pressure data - end
		// ##########################################

		// ##########################################
		// Cell shape and size parameters - begin
		// ##########################################
		int cptype = 1; // type of simulation cell

		// The angles come before the three edge lengths, and each axis is written with a fixed
		// replication count of 1.
		double alpha = mdBox.getAlpha();
		double beta = mdBox.getBeta();
		double gamma = mdBox.getGamma();
		out.writeInt(cptype);
		out.writeDouble(alpha);
		out.writeDouble(beta);
		out.writeDouble(gamma);

		double cubea = mdBox.getA();
		double cubeb = mdBox.getB();
		double cubec = mdBox.getC();
		int multia = 1;
		int multib = 1;
		int multic = 1;
		out.writeDouble(cubea);
		out.writeDouble(cubeb);
		out.writeDouble(cubec);
		out.writeInt(multia);
		out.writeInt(multib);
		out.writeInt(multic);
		// ##########################################
		// Cell shape and size parameters - end
		// ##########################################

		int natom = getNatom(sgPart, gPart);

		// kmol also bounds the molecule indices used for the intermolecular pairs below.
		int kmol = sgPart.size(); // the number of different molecules

		// nkatom is the number of different MD Atom Types
		int nkatom = 0;
		// This order fixes each supergroup's index for every later section, including the pair
		// table aryInter and comp_id.
		PartRef[] sgRefAry = sgPart.getAllSupergroupsSortedByAtomTypeID();
		for (PartRef sgRef : sgRefAry) {
			nkatom += aPart.countMDAtomTypeID(sgRef).size();
		}

		out.writeInt(natom);
		out.writeInt(kmol);
		out.writeInt(nkatom);

		// #########################################################
		// Information on molecular structure - begin
		// #########################################################
		
		for (PartRef sgRef : sgRefAry) {
			// Each molecule record is a 16-byte name followed by member, atom, bond, atom-type and
			// cell-molecule counts.
			byte[] chamol = getChamol(sgPart, sgRef);
			int numatm = sgPart.getAtomCount(sgRef);
			int numbon = sgPart.getBondCount(sgRef);
			int kindat = aPart.countMDAtomTypeID(sgRef).size();
			int nummol;
			int cubmol;
			
			// Gun supergroups report 0 regular molecules and put their whole member count in
			// cubmol; other supergroups use the member count for both fields.
			if (gunExists && isGunMoleculeSupergroup(sgRef,sgGunRefAry) ) {
				nummol = 0;
				cubmol = sgPart.getMemberCount(sgRef);
			} 
			else {
				nummol = cubmol = sgPart.getMemberCount(sgRef);
			}

			out.write(chamol);
			out.writeInt(nummol);
			out.writeInt(numatm);
			out.writeInt(numbon);
			out.writeInt(kindat);
			out.writeInt(cubmol);
		}

		/*
		 * The mdBox records its origin as given by the user, but the cell is
		 * positioned with one corner at 0,0,0, so all atoms are shifted by the
		 * origin offset.
		 */
		double[] origin = mdBox.getOrigin(false);
		// The coordinate shift is skipped when the origin is exactly 0,0,0.
		boolean shiftNeeded = (origin[0] != 0 || origin[1] != 0 || origin[2] != 0);

		// Writes one record per atom of every member of each supergroup. Unlike natom and the
		// coordinate section, this loop does not skip gun template groups.
		for (PartRef sgRef : sgRefAry) {
			int[] aryIknatm = null;
			// for each supergroup member

			SortedMap<Integer, Integer> count = aPart.countMDAtomTypeID(sgRef); // a count of
																										// each MDATOMTYPEID

			aryIknatm = new int[count.size()];
			// Copies the distinct type IDs in ascending key order, so the array index plus one
			// becomes the local type number: with {7,12,30}, type 12 becomes 2.
			int j = 0;
			/* SortedMap ensures natural order */
			for (Integer iknatm : count.keySet()) {
				aryIknatm[j] = iknatm;
				j += 1;
			}
			
			for (PartRef groupRef : sgPart.getMembersInConnectorOrder(sgRef)) {			

				PartRef[] aRefAry = gPart.getGroupAtoms(groupRef);

				// Sorting in place by MD atom ID keeps atom order the same here, in the coordinate
				// section and in the charge list.
				aPart.sortByMDAtomID(aRefAry);

				for (PartRef atomRef : aRefAry) {
					int iknatm = getIknatm(aPart, atomRef, aryIknatm);
					byte[] chatom = getChatom(aPart, atomRef);
					byte[] atmkid = getAtmkid(aPart, atomRef);
					double amass = getMass(aPart, atomRef);
					double charge = getPartialCharge(aPart, atomRef);
					double[] cxyz = aPart.getXYZ(atomRef);
					// The origin is applied through Cmu.vSub in lattice coordinates before
					// converting back to Cartesian, with the result written back into the same
					// array.
					if (shiftNeeded) {
						mdBox.toLattice(cxyz);
						Cmu.vSub(origin, cxyz, cxyz);
						mdBox.toCartesian(cxyz);
					}

					// Cartesian coordinates x,y,z
					out.writeInt(iknatm);
					out.write(chatom);
					out.write(atmkid);
					out.writeDouble(amass);
					out.writeDouble(charge);
					out.writeDouble(cxyz[0]);
					out.writeDouble(cxyz[1]);
					out.writeDouble(cxyz[2]);
				}
			}
		}
		
		// bond connectivity
		for (PartRef sgRef : sgRefAry) {
			// Reading gRefAry[0] requires every supergroup to have at least one member.
			PartRef[] gRefAry = sgPart.getMembersInConnectorOrder(sgRef);
			// bonds of the first member of the molecule only
			PartRef[] bRefAry = gPart.getGroupBonds(gRefAry[0]);
			for (PartRef bondRef : bRefAry) {
				PartRef[] aRefAry = bPart.getBondEnds(bondRef);
				
				PartRef atomRefI = aRefAry[0];
				PartRef atomRefJ = aRefAry[1];
				// Bond ends are written as MD atom IDs, not as positions in the sorted atom list.
				int icb = aPart.getMDAtomID(atomRefI);
				int jcb = aPart.getMDAtomID(atomRefJ);

				byte[] bk = getBk(bPart, bondRef);

				out.writeInt(icb);
				out.writeInt(jcb);
				out.write(bk);
			}
		}
		
		// One placeholder geometry record per atom of a first member, and only for supergroups
		// with bonds; every length, angle and flag is written as zero.
		for (PartRef sgRef : sgRefAry) {
			int numbon = sgPart.getBondCount(sgRef);
			if (numbon > 0) {
				PartRef[] gRefAry = sgPart.getMembersInConnectorOrder(sgRef);
				PartRef[] aRefAry = gPart.getGroupAtoms(gRefAry[0]);
				aPart.sortByMDAtomID(aRefAry);
				for (PartRef atomRef : aRefAry) {
					byte[] chatom = getChatom(aPart, atomRef);
					byte[] atmkid = getAtmkid(aPart, atomRef);
					double bondl = 0.0d;
					double bangle = 0.0d;
					double fangle = 0.0d;
					int la = 0;
					int lb = 0;
					int lc = 0;
					// chemical symbol of atoms i
					out.write(chatom);
					// MEMD atom-type code
					out.write(atmkid);
					out.writeDouble(bondl);
					out.writeInt(la);
					out.writeDouble(bangle);
					out.writeInt(lb);
					out.writeDouble(fangle);
					out.writeInt(lc);
				}
			}			
		}

		// ##########################################
		// Cartesian coordinates - begin
		// ##########################################
		for (PartRef sgRef : sgRefAry) {
			for (PartRef groupRef : sgPart.getMembersInConnectorOrder(sgRef)) {
				// Template groups are skipped here, exactly as in getNatom, so the number of
				// coordinate records equals natom.
				if (gunMolTemplates == null || !gunMolTemplates.contains(groupRef)) {
					PartRef[] aRefAry = gPart.getGroupAtoms(groupRef);
					aPart.sortByMDAtomID(aRefAry);
					// Cartesian coordinates
					for (PartRef atomRef : aRefAry) {
						byte[] chatom = getChatom(aPart, atomRef);
						byte[] atmkid = getAtmkid(aPart, atomRef);
						double[] xyz = aPart.getXYZ(atomRef);
						if (shiftNeeded) {
							mdBox.toLattice(xyz);
							Cmu.vSub(origin, xyz, xyz);
							mdBox.toCartesian(xyz);
						}
						// The restriction maps to 1, 2 or 3 for temperature, velocity or external
						// force, and to 0 otherwise.
						int iattr = getIattr(aPart.getMDMEAtomRestriction(atomRef));
						// Missing force or velocity arrays become zero vectors, so every record
						// always carries exactly three values for each.
						double[] extfxyz = getExternalForce(aPart, atomRef);
						double[] vxyz = getVelocity(aPart, atomRef);
						// chemical symbol of atoms i
						out.write(chatom);
						// MEMD atom-type code
						out.write(atmkid);
						// Cartesian coordinates x,y,z
						out.writeDouble(xyz[0]);
						out.writeDouble(xyz[1]);
						out.writeDouble(xyz[2]);
						// iattr
						out.writeInt(iattr);
						// externally applied forces in x,y,z
						out.writeDouble(extfxyz[0]);
						out.writeDouble(extfxyz[1]);
						out.writeDouble(extfxyz[2]);
						// velocity in x,y,z directions
						out.writeDouble(vxyz[0]);
						out.writeDouble(vxyz[1]);
						out.writeDouble(vxyz[2]);
					}
				}
			}
		}

		// ##########################################
		// Cartesian coordinates - end
		// ##########################################
		
		// ##############################################
		// Information of initial molecule ejection - begin
		// ##############################################
		if (gunExists) {
			// Present only when the gun part has rows. kgmol is the number of gun molecule info
			// rows, and both loops below walk them in index order.
			MoleculeGun gun = gunPart.getGun();
			int kgmol = gunMolInfoPart.size();
			out.writeInt(kgmol);
			
			for (int i = 0; i < kgmol; i++) {
				GunMoleculeInfo info = gunMolInfoPart.getInfo(i);
				double tempgm = info.getInitTemp();
				int ivelco = 0;
				int ivelfr = 0;
				int igintv = 0;
				// ngintv is 1 when injection starts at step 1 and 2 otherwise; the second loop
				// recomputes it the same way to decide how many step and count pairs follow.
				int ngintv =  info.getStartStep() == 1 ? 1 : 2; 
				double dirthe = info.getThetaDeg();
				double dirphi = info.getPhiDeg();
				double dirpsi = info.getPsiDeg();
				
				out.writeDouble(tempgm);
				out.writeInt(ivelco);
				out.writeInt(ivelfr);
				out.writeInt(igintv);
				out.writeInt(ngintv);
				out.writeDouble(dirthe);
				out.writeDouble(dirphi);
				out.writeDouble(dirpsi);
			}
			
			for (int i = 0; i < kgmol; i++) {
				GunMoleculeInfo info = gunMolInfoPart.getInfo(i);
				int ngstep = info.getStartStep();
				int ngmoln = info.getNumberOfMolecules();
				int ngintv =  ngstep == 1 ? 1 : 2;
				
				// if ngintv == 1, then ngstep1 = ngstep, and ngmoln1 = ngmoln, else 1, 0, and ngstep, ngmoln
				if (ngintv == 1) {
					int ngstep1 = ngstep;
					int ngmoln1 = ngmoln;
					out.writeInt(ngstep1);
					out.writeInt(ngmoln1);					
				}
				else {
					int ngstep1 = 1;
					int ngmoln1 = 0;
					int ngstep2 = ngstep;
					int ngmoln2 = ngmoln;					
					out.writeInt(ngstep1);
					out.writeInt(ngmoln1);					
					out.writeInt(ngstep2);
					out.writeInt(ngmoln2);									
				}							
			}
			
			double dOrgA = mdBox.getA();
			double dOrgB = mdBox.getB();
			double dOrgC = mdBox.getC();
			double dFrX = gun.getX().getLowLimit();
			double dToX = gun.getX().getHighLimit();
			double dFrY = gun.getY().getLowLimit();
			double dToY = gun.getY().getHighLimit();
			double dZ =  gun.getZ();
						
			// The X and Y limits become fractions of A and B rounded to hundredths, e.g. A=20 with
			// X from 3.3 to 16.7 gives 17 and 84, so plposx 0.17 and planex 0.67.
			double dFrX100 = Math.round(100.0 * dFrX / dOrgA);
			double dToX100 = Math.round(100.0 * dToX / dOrgA);	
			double dFrY100 = Math.round(100.0 * dFrY / dOrgB);
			double dToY100 = Math.round(100.0 * dToY / dOrgB);

			double plposx = dFrX100 / 100.0;
			double plposy = dFrY100 / 100.0;
			double planex = (dToX100 - dFrX100) / 100.0;
			double planey = (dToY100 - dFrY100) / 100.0;
			// Unlike X and Y, the Z position is divided by C without rounding.
			double plposz = dZ / dOrgC;
						
			out.writeDouble(plposx);
			out.writeDouble(plposy);
			out.writeDouble(plposz);
			out.writeDouble(planex);
			out.writeDouble(planey);
		}				
		// ##############################################
		// Information of initial molecule ejection - end
		// ##############################################
		
		// ##########################################
		// Control information - begin
		// ##########################################
		int maxmem = 0; // (empty) maximum number of moleculetable entries
						// (used in makefmol)
		int korder = cond.getOrderOfGearMethod();
		
		double dr = simPara.getTableInterval();
		// The cast truncates toward zero, so a cutoff of 7.9 is written as 7.
		int kcut = (int) simPara.getFourierSpaceCutoff(); // maximum "k" cutoff distance for Ewald summation		
		double alpcof = simPara.getScalingFactor();
		double fmcoff = cond.getScallingFactorForHeatBath();
		double wmcoff = cond.getScallingFactorForPistonMass();
		double heatcp = 1.0d; // (empty) HeatCapacity in either canonical or microcanonical
							// ensemble
		int ishift = simPara.isShiftedForce() ? 1 : 0;
		
		// 1 only for the VARIABLE seed setting.
		int irvelo = cond.getRandomNumberSeed() == MEMDConditionsEnums.RandomNumberSeed.VARIABLE ? 1 : 0; // new velocity distribution			
		// The loop below writes exactly nine values, so this array must hold at least nine.
		double[] gam = cond.getElasticEnergyCorrection1D();
		
		double raterc = 1.0d; // (empty) criterion for reducing the number of entries in
							// atom-atom table
		double esp1 = simPara.getLatticeCoordsConv(); // convergence criterion for the lattice coordinates
							 
		int max1 = simPara.getLatticeCoordsMaxIter(); // maximum iteration number for the lattice coordinates
							 
		double esp2 = simPara.getMetricTensorConv(); // convergence criterion for the metric tensor			
		
		int max2 = simPara.getMetricTensorMaxIter(); // maximum iteration number for the metric tensor
							 
		// Long-range correction on gives 3, off gives 0.
		int icorec = simPara.isLongRangeCorr() ? 3 : 0; 
		
		int isdist = 1; // actual distribution of q vectors for Ewald summation			
		
		int iveloh = cond.getInitialValueFDHMtarix() == MEMDConditionsEnums.FDHInitialValue.NON_ZERO ? 1 : 0;
		
		// Ewald summation on gives 0 and off gives 2, the reverse of a plain boolean flag.
		int iewalt = simPara.isEwaldSumm() ? 0 : 2; // Ewald method ON (0) or OFF (2)			
		
		// Only the NO choice gives 0; any other choice gives 3.
		int iperio = cond.getApplyPeriodicBoundaryCondition() == MEMDConditionsEnums.CheckChoice.NO ? 0 : 3;
		
		// A fixed value, written as is regardless of the sample.
		double cputim = 3.6e20;
		
		double ratsup = simPara.getLongRangeCorrCutoff();
		double coreps = 1.0e-05d; // (empty) criterion for convergence of core atoms
		int irelax = 0; // (empty) not used 
		int irwrit = 0; // (empty) not used 
		int nrstep = 1000; // (empty) not used 
		int nrelax = 10; // (empty) not used 
		double rcrel = 2.3d; // (empty) not used 
		double rrelax = 3.0d; // (empty) not used 
		int irense = 1; // (empty) not used 
		int irquex = 1; // (empty) not used 
		int irqueh = 1; // (empty) not used 
		int irquef = 1; // (empty) not used 
		int irend = 1; // (empty) not used 
		
		out.writeInt(maxmem);
		out.writeInt(korder);
		
		out.writeDouble(dr);
		out.writeInt(kcut);
		out.writeDouble(alpcof);
		out.writeDouble(fmcoff);
		out.writeDouble(wmcoff);
		out.writeDouble(heatcp);
		out.writeInt(ishift);
		
		out.writeInt(irvelo);
		for (int i = 0; i < 9; i++) {
			out.writeDouble(gam[i]);			
		}
		
		out.writeDouble(raterc);
		out.writeDouble(esp1);
		out.writeInt(max1);
		
		out.writeDouble(esp2);
		out.writeInt(max2);
		out.writeInt(icorec);
		out.writeInt(isdist);
		out.writeInt(iveloh);
		out.writeInt(iewalt);
		out.writeInt(iperio);
		
		out.writeDouble(cputim);
		
		out.writeDouble(ratsup);
		out.writeDouble(coreps);
		out.writeInt(irelax);
		out.writeInt(irwrit);
		out.writeInt(nrstep);
		out.writeInt(nrelax);
		out.writeDouble(rcrel);
		out.writeDouble(rrelax);
		out.writeInt(irense);
		out.writeInt(irquex);
		out.writeInt(irqueh);
		out.writeInt(irquef);
		out.writeInt(irend);		
		// ##########################################
		// Control information - end
		// ##########################################
		
		// ##########################################
		// INTOP variable set begin
		// ##########################################
		int intop1 = getIntop1(cond.getCellShape());
		int intop2 = getIntop2(cond.getTemperatureControl());
		int intop3 = cond.getTemperatureScalingInterval();
		// 1 when any bonded supergroup's matched library uses the rigid-body constraint.
		int intop4 = getIntop4(kmol, sgPart, potMatchPart);
		int intop5 = 0; // (empty) not used
		int intop6 = 10; // (empty) not used
		int intop7 = 0; // (empty) not used
		int intop8 = 1; // (empty) not used
		int intop9 = simPara.isApplyDepend() ? 1 : 0;
		int intop10 = cond.getOutputForceFile() == MEMDConditionsEnums.CheckChoice.YES ? 1 : 0;			
		int intop11 = getIntop11(simPara.getMethod());			
		int intop12 = cond.getEliminateRigidRotations() == MEMDConditionsEnums.CheckChoice.YES ? 1 : 0;
		int intop13 = 0; // (empty) not used
		int intop14 = cond.getPerformDataCheck() == MEMDConditionsEnums.CheckChoice.YES ? 1 : 0;
		int intop15 = 0; // (empty) for heat flux analysis
		// 1 when the conditions carry a non-empty thermal conductivity array; the same array feeds
		// realop16 to realop18.
		int intop16 = getIntop16(cond);
		int intop17 = getIntop17(cond.getIntegrator());
		int intop18 = getIntop18(condEns, condCell);
		int intopXX = 0;

		out.writeInt(intop1);
		out.writeInt(intop2);
		out.writeInt(intop3);
		out.writeInt(intop4);
		out.writeInt(intop5);
		out.writeInt(intop6);
		out.writeInt(intop7);
		out.writeInt(intop8);
		out.writeInt(intop9);
		out.writeInt(intop10);
		out.writeInt(intop11);
		out.writeInt(intop12);
		out.writeInt(intop13);
		out.writeInt(intop14);
		out.writeInt(intop15);
		out.writeInt(intop16);
		out.writeInt(intop17);
		out.writeInt(intop18);
		// Fills the rest of the block with zeros.
		for(int i=0; i<110; i++)
			out.writeInt(intopXX);
		// ##########################################
		// INTOP variable set end
		// ##########################################
		
		// ##########################################
		// REALOP variable set begin
		// ##########################################
		double[] eField = cond.getElectrostaticField();
		double[] gField = cond.getGravitationalField();
		double[] mField = cond.getMagneticField();
		MEMDConditions.ContainingSphere contSphere = cond.getContainingSphere();
		// Falls back to a zero vector, so realop16 to realop18 are zero when no conductivity is
		// set.
		double[] thermCond = getThermalConductivity(cond);		
		
		double realop1 = 0.0d; // (empty) not used
		double realop2 = cond.getShellThicknessOfNeighborList();
		double realop3 = eField[0];
		double realop4 = eField[1];
		double realop5 = eField[2];
		double realop6 = gField[0];
		double realop7 = gField[1];
		double realop8 = gField[2];
		double realop9 = mField[0];
		double realop10 = mField[1];
		double realop11 = mField[2];
		double realop12 = contSphere.rCut;
		double realop13 = contSphere.r0;		
		double realop14 = contSphere.aInt;
		double realop15 = contSphere.aExt;
		double realop16 = thermCond[0];
		double realop17 = thermCond[1];
		double realop18 = thermCond[2];
		double realopXX = 0.0d;
		
		out.writeDouble(realop1);
		out.writeDouble(realop2);
		out.writeDouble(realop3);
		out.writeDouble(realop4);
		out.writeDouble(realop5);
		out.writeDouble(realop6);
		out.writeDouble(realop7);
		out.writeDouble(realop8);
		out.writeDouble(realop9);
		out.writeDouble(realop10);
		out.writeDouble(realop11);
		out.writeDouble(realop12);
		out.writeDouble(realop13);
		out.writeDouble(realop14);
		out.writeDouble(realop15);
		out.writeDouble(realop16);
		out.writeDouble(realop17);
		out.writeDouble(realop18);
		for(int i=0; i<110; i++)
			out.writeDouble(realopXX);
		// ##########################################
		// REALOP variable set end
		// ##########################################

		// ##########################################
		// Potential set - begin
		// ##########################################		
		int def_concon = 0;
		double def_intercut = simPara.getCutOff();
		double def_outercut = 1.0e10d;
		double def_14scale = 100.0d;
		int def_coulmflg = 1;
		double def_dielect = 1.0d;
		int def_libsel = -1;
		byte[] def_libname = genBytes("Don't Use", 20);
		int def_funcnum = 0;
		
		out.writeInt(def_concon);
		out.writeDouble(def_intercut);
		out.writeDouble(def_outercut);
		out.writeDouble(def_14scale);
		out.writeInt(def_coulmflg);
		out.writeDouble(def_dielect);			
		
		// There is one intramolecular component per bonded supergroup, plus kmol(kmol+1)/2
		// intermolecular pairs including self pairs. For example, kmol 3 with 2 bonded supergroups
		// gives 2 + 6 = 8.
		int numintracomp = 0;
		for (PartRef sgRef : sgRefAry) {
			int numbon = sgPart.getBondCount(sgRef);
			if (numbon > 0) {
				numintracomp++;
			}
		}
		int numintercomp = kmol * (kmol + 1) / 2;
		int numcomp = numintracomp + numintercomp;
		out.writeInt(numcomp);
		
		double comp_intercut = 1.0e10d;
		// comp_libsel numbers the library-backed components in write order across both the intra
		// and inter passes; bpot_num and nbpot_num count the intra and inter ones.
		int comp_libsel = 0;
		
		int nbpot_num = 0;
		int bpot_num = 0;
		
		// Records, per function ID, the parameter count from the first entry that had a non-null
		// value array. The detail blocks use it when a function's own values are all null.
		Map<Integer, Integer> funcMap = new HashMap<>();
		
		for (PartRef sgRef : sgRefAry) {
			int numbon = sgPart.getBondCount(sgRef);		
			if (numbon > 0) {				
				// Each bonded supergroup writes one of three shapes: a full header with a function
				// list for a non-rigid match, a default-valued record after the rigid constraint
				// code, or a fully default record when unmatched.
				PartRef lmRef = potMatchPart.getMatchedData(Boolean.valueOf(false),new PartRef[] { sgRef });
				if (lmRef != null) {
					LibraryMatch lm = potMatchPart.getMatchData(lmRef);
					Map<Integer, Map<int[], double[]>> lmm = lm.getMatches();
					LibraryMatchParams lmp = lm.getParams();
										
					int comp_concon = getCompConcon(lmp.getConstraintCondition());					
					out.writeInt(comp_concon);
				
					if (comp_concon != 2) {
						int comp_nonbondlg = lmp.isNonBondingPotential() ? 1 : 0;
						double comp_v14scale = lmp.getVanDerWaalsScalingFactor();
						double comp_c14scale = lmp.getCoulombScalingFactor();
						byte[] comp_libname = genBytes(lm.getLibraryName(), 20);							
						int comp_funcnum = lmm.size();

						out.writeDouble(comp_intercut);
						out.writeInt(comp_nonbondlg);
						out.writeDouble(comp_v14scale);
						out.writeDouble(comp_c14scale);
						out.writeInt(comp_libsel);
						out.write(comp_libname);
						out.writeInt(comp_funcnum);
						
						// The detail pass below iterates the same maps, so function order matches
						// between header and detail as long as the maps are unchanged in between.
						for (Integer functionID : lmm.keySet()) {
							Map<int[],double[]> lmmm = lmm.get(functionID);
							byte[] comp_funcname = genBytes(getFunctionName(functionID), 30);
							int comp_funcid = functionID;
							int comp_bfuncflg = getBfuncflg(true, lmmm);
							int comp_funcflg = getFuncflg(true, comp_concon, comp_bfuncflg);
							
							out.write(comp_funcname);
							out.writeInt(comp_funcid);
							out.writeInt(comp_bfuncflg);
							out.writeInt(comp_funcflg);
						
							// Takes the length of the first non-null value array as the parameter
							// count; all-null values leave 0.
							int parm_num = 0;
							for (double[] subArray : lmmm.values()) {
								if (subArray != null) {
									parm_num = subArray.length;
									break;
								}
							}
							if (parm_num > 0) {
								Integer ret = funcMap.get(functionID);
								if (ret == null) {
									funcMap.put(functionID, parm_num);
								}
							}							
						}						
												
						// Only non-rigid matches advance the library index; rigid and unmatched
						// components carry def_libsel instead.
						comp_libsel++;
						bpot_num++;
					}
					else {
						out.writeDouble(def_intercut);
						out.writeInt(def_coulmflg);
						out.writeDouble(def_14scale);
						out.writeDouble(def_14scale);
						out.writeInt(def_libsel);
						out.write(def_libname);
						out.writeInt(def_funcnum);
					}
				}
				else {
					out.writeInt(def_concon);
					out.writeDouble(def_intercut);
					out.writeInt(def_coulmflg);
					out.writeDouble(def_14scale);
					out.writeDouble(def_14scale);
					out.writeInt(def_libsel);
					out.write(def_libname);
					out.writeInt(def_funcnum);
				}
			}
		}
						
		// The first kmol rows are self pairs, then all i<j pairs, so kmol 3 gives
		// (0,0),(1,1),(2,2),(0,1),(0,2),(1,2).
		int[][] aryInter = new int[numintercomp][2];
		int indexInter = 0;
		for (int i = 0; i < kmol; i++) {
			// pair and aryInter[indexInter] are the same row, so both assignments fill one self
			// pair.
			int[] pair = aryInter[indexInter];
			aryInter[indexInter][1] = i;
			pair[0] = i;
			indexInter++;
		}
		for (int i = 0; i < kmol - 1; i++) {
			for (int j = i + 1; j < kmol; j++) {
				aryInter[indexInter][0] = i;
				aryInter[indexInter][1] = j;
				indexInter++;
			}
		}
		
		// One record per molecule pair in the aryInter order; library indices continue after the
		// intramolecular ones.
		for (indexInter = 0; indexInter < numintercomp; indexInter++) {
			int i = aryInter[indexInter][0];
			int j = aryInter[indexInter][1];
			PartRef sgRefI = sgRefAry[i];
			PartRef sgRefJ = sgRefAry[j];
						
			PartRef lmRef = potMatchPart.getMatchedData(Boolean.valueOf(true), new PartRef[] { sgRefI, sgRefJ });
			if (lmRef != null) {
			
				LibraryMatch lm = potMatchPart.getMatchData(lmRef);			
							
				Map<Integer, Map<int[], double[]>> lmm = lm.getMatches();
				
				byte[] comp_libname = genBytes(lm.getLibraryName(), 20);							
				int comp_funcnum = lmm.size();

				out.writeInt(def_concon);
				out.writeDouble(def_intercut);
				out.writeInt(def_coulmflg);
				out.writeDouble(def_14scale);
				out.writeDouble(def_14scale);
				out.writeInt(comp_libsel);
				out.write(comp_libname);
				out.writeInt(comp_funcnum);
						
				for (Integer functionID : lmm.keySet()) {
					Map<int[],double[]> lmmm = lmm.get(functionID);
					byte[] comp_funcname = genBytes(getFunctionName(functionID), 30);
					int comp_funcid = functionID;
					// Nonbonded functions always get bfuncflg 0, which makes getFuncflg return 1.
					int comp_bfuncflg = getBfuncflg(false, lmmm);
					int comp_funcflg = getFuncflg(false, 0, comp_bfuncflg);
					
					out.write(comp_funcname);
					out.writeInt(comp_funcid);
					out.writeInt(comp_bfuncflg);
					out.writeInt(comp_funcflg);
					
					int parm_num = 0;
					for (double[] subArray : lmmm.values()) {
						if (subArray != null) {
							parm_num = subArray.length;
							break;
						}
					}
					if (parm_num > 0) {
						Integer ret = funcMap.get(functionID);
						if (ret == null) {
							funcMap.put(functionID, parm_num);
						}
					}							
				}				
													
				comp_libsel++;
				nbpot_num++;
			}
			else {
				out.writeInt(def_concon);
				out.writeDouble(def_intercut);
				out.writeInt(def_coulmflg);
				out.writeDouble(def_14scale);
				out.writeDouble(def_14scale);
				out.writeInt(def_libsel);
				out.write(def_libname);
				out.writeInt(def_funcnum);
			}				
		}
				
		// The count is followed by one detail block per library-backed intramolecular component,
		// in the same order as the header pass.
		out.writeInt(bpot_num);
				
		// comp_libsel is reset so it repeats the header numbering. comp_id advances for every
		// supergroup, bonded or not, so it matches the supergroup's index.
		comp_libsel = 0;
		int comp_id = 0;
		for (PartRef sgRef : sgRefAry) {
			int numbon = sgPart.getBondCount(sgRef);		
			if (numbon > 0) {				
				PartRef lmRef = potMatchPart.getMatchedData(Boolean.valueOf(false),new PartRef[] { sgRef });
				if (lmRef != null) {
					LibraryMatch lm = potMatchPart.getMatchData(lmRef);
					LibraryMatchParams lmp = lm.getParams();
				
					int comp_concon = getCompConcon(lmp.getConstraintCondition());
					if (comp_concon != 2) {
						
						Map<Integer, Map<int[], double[]>> lmm = lm.getMatches();					
						int func_num = lmm.size();
						out.writeInt(comp_libsel);
						out.writeInt(func_num); 
	
						for (Integer functionID : lmm.keySet()) {
							
							Map<int[],double[]> lmmm = lmm.get(functionID);
							
							int func_id = functionID;									
							byte[] func_name = genBytes(getFunctionName(functionID), 30);
							byte[] formula = genBytes(getFunctionFormula(functionID), 80);
							
							// The atom count comes from the first non-null key; the parameter
							// count falls back to funcMap when every value array is null.
							int atom_num = 0;
							for (int[] subArray : lmmm.keySet()) {
								if (subArray != null) {
									atom_num = subArray.length;
									break;
								}
							}												
							
							int parm_num = 0;
							for (double[] subArray : lmmm.values()) {
								if (subArray != null) {
									parm_num = subArray.length;
									break;
								}
							}
							if (parm_num == 0) {
								Integer value = funcMap.get(functionID);
								if (value != null) {
									parm_num = value;
								}
							}	
							int comp_num = 1;
							int combi_num = lmmm.size();
							
							out.writeInt(func_id);									
							out.write(func_name);
							out.write(formula);
							out.writeInt(atom_num); 
							out.writeInt(parm_num);
							// Each parameter gets a fixed 15-byte placeholder name.
							for (int k = 0; k < parm_num; k++) {
								out.write(genBytes("PARM_NAME", 15));
							}
							out.writeInt(comp_num); 
							out.writeInt(comp_id);							
							out.writeInt(combi_num);
							
							// Each non-null combination writes atom_num indices, then found=1 with
							// parm_num doubles, or found=0 alone; a value array must hold at least
							// parm_num entries.
							for (int[] keyArray : lmmm.keySet()) {
								if (keyArray != null) {
									for (int k = 0; k < atom_num; k++) {
										out.writeInt(keyArray[k]);
									}
									double[] valArray = lmmm.get(keyArray);
									if (valArray != null) {
										int found = 1;
										out.writeInt(found); 
										for (int k = 0; k < parm_num; k++) {
											out.writeDouble(valArray[k]);
										}	
									}
									else {
										int found = 0;
										out.writeInt(found);										
									}
								}
							}
						}
						comp_libsel++;
					}
				}
			}
			comp_id++;
		}
		
		// The count is followed by the intermolecular detail blocks, in the same pair order as the
		// header pass.
		out.writeInt(nbpot_num);

		// comp_id here is the pair index into aryInter, while comp_libsel is not reset, continuing
		// after the bonded numbering just as in the header pass.
		comp_id = 0;
		for (indexInter = 0; indexInter < numintercomp; indexInter++) {
			int i = aryInter[indexInter][0];
			int j = aryInter[indexInter][1];
			PartRef sgRefI = sgRefAry[i];
			PartRef sgRefJ = sgRefAry[j];
						
			PartRef lmRef = potMatchPart.getMatchedData(Boolean.valueOf(true), new PartRef[] { sgRefI, sgRefJ });
			if (lmRef != null) {
			
				LibraryMatch lm = potMatchPart.getMatchData(lmRef);			
	
				Map<Integer, Map<int[], double[]>> lmm = lm.getMatches();
				
				int func_num = lmm.size();
				out.writeInt(comp_libsel);
				out.writeInt(func_num); 

				for (Integer functionID : lmm.keySet()) {
					
					Map<int[],double[]> lmmm = lmm.get(functionID);
					
					int func_id = functionID;									
					byte[] func_name = genBytes(getFunctionName(functionID), 30);
					byte[] formula = genBytes(getFunctionFormula(functionID), 80);
					
					int atom_num = 0;
					for (int[] subArray : lmmm.keySet()) {
						if (subArray != null) {
							atom_num = subArray.length;
							break;
						}
					}												
					
					int parm_num = 0;
					for (double[] subArray : lmmm.values()) {
						if (subArray != null) {
							parm_num = subArray.length;
							break;
						}
					}
					if (parm_num == 0) {
						Integer value = funcMap.get(functionID);
						if (value != null) {
							parm_num = value;
						}
					}
					int comp_num = 1;
					int combi_num = lmmm.size();
					
					out.writeInt(func_id);									
					out.write(func_name);
					out.write(formula);
					out.writeInt(atom_num); 
					out.writeInt(parm_num);
					for (int k = 0; k < parm_num; k++) {
						out.write(genBytes("PARM_NAME", 15));
					}
					out.writeInt(comp_num); 
					out.writeInt(comp_id);							
					out.writeInt(combi_num);
					
					for (int[] keyArray : lmmm.keySet()) {
						if (keyArray != null) {
							for (int k = 0; k < atom_num; k++) {
								out.writeInt(keyArray[k]);
							}
							double[] valArray = lmmm.get(keyArray);
							if (valArray != null) {
								int found = 1;
								out.writeInt(found); 
								for (int k = 0; k < parm_num; k++) {
									out.writeDouble(valArray[k]);
								}	
							}
							else {
								int found = 0;
								out.writeInt(found);										
							}
						}
					}
				}
				comp_libsel++;
			}
			comp_id++;
		}
				
		// One charge per atom of each supergroup's first member, sorted by MD atom ID like the
		// other per-molecule lists; a missing charge is written as 0.
		for (PartRef sgRef : sgRefAry) {
			PartRef[] gRefAry = sgPart.getMembersInConnectorOrder(sgRef);
			PartRef[] aRefAry = gPart.getGroupAtoms(gRefAry[0]);
			aPart.sortByMDAtomID(aRefAry);
			// partial charges
			for (PartRef atomRef : aRefAry) {
				double charge = getPartialCharge(aPart, atomRef);
				out.writeDouble(charge);
			}
		}	
		// ##########################################
		// Potential set - end
		// ##########################################
	}

	// whether sgRef is one of the gun molecule supergroups (identity comparison)
	private static boolean isGunMoleculeSupergroup(PartRef sgRef, PartRef[] sgGunRefAry) {
		if (sgGunRefAry != null)
			for (PartRef sgGunRef : sgGunRefAry)
				if (sgGunRef == sgRef)
					return true;
		return false;
	}

	/**
	 * Builds a fixed-width field. Longer input throws IOException, and each char is cast to its
	 * low 8 bits. Remaining bytes are zero, so "Cl" with width 4 becomes 'C','l',0,0.
	 */
	private static byte[] genBytes(String input, int requestedLength) throws IOException {
		if (input.length() > requestedLength) {
			throw new IOException("Too long string: " + input);
		}
		byte result[] = new byte[requestedLength];
		for (int i = 0; i < input.length(); i++) {
			result[i] = (byte) (input.charAt(i));
		}
		for (int i = input.length(); i < requestedLength; i++) {
			result[i] = 0;
		}
		return result;
	}	

	/**
	 * NTV maps to 2, NPH to 3 and NTP to 4; every other ensemble, including NEV and null, maps to
	 * 1.
	 */
	private static int getEnsemble(MEMDConditionsEnums.Ensemble condEns) {
		int iensem = 1;
		if (condEns == MEMDConditionsEnums.Ensemble.NTV) {
			iensem = 2;
		} else if (condEns == MEMDConditionsEnums.Ensemble.NPH) {
			iensem = 3;
		} else if (condEns == MEMDConditionsEnums.Ensemble.NTP) {
			iensem = 4;
		}
		return iensem;
	}

	/**
	 * Walks the same supergroups and members and applies the same template filter as the
	 * coordinate section, so the count equals the number of coordinate records.
	 */
	private static int getNatom(Supergroups sgPart, Groups gPart) {
		PartRef[] sgRefAry = sgPart.getAllSupergroupsSortedByAtomTypeID();
		Set<PartRef> gunMolTemplates = sgPart.getGunMoleculeTemplates();
		int natom = 0;
		for (PartRef sgRef : sgRefAry) {
			for (PartRef groupRef : sgPart.getMembersInConnectorOrder(sgRef)) {
				if (gunMolTemplates == null || !gunMolTemplates.contains(groupRef)) {
					PartRef[] aRefAry = gPart.getGroupAtoms(groupRef);
					natom += aRefAry.length;
				}
			}
		}
		return natom;
	}

	/**
	 * Spaces become underscores, and names longer than 16 characters make genBytes throw.
	 */
	private static byte[] getChamol(Supergroups sgPart, PartRef sgRef) throws IOException {
		String name = sgPart.getName(sgRef);
		name = name.replace(' ', '_');
		byte[] bytes = genBytes(name, 16);
		return bytes;
	}

	/**
	 * Returns the 1-based position of the atom's type in aryIknatm; a type not in the array
	 * returns length + 1.
	 */
	private static int getIknatm(Atoms aPart, PartRef atomRef, int[] aryIknatm) throws IOException {
		int mdAtomTypeId = aPart.getMDAtomTypeID(atomRef);
		int iknatm = 0;
		for (iknatm = 0; iknatm < aryIknatm.length; iknatm++) {
			if (mdAtomTypeId == aryIknatm[iknatm]) {
				break;
			}
		}
		return iknatm + 1;
	}

	/**
	 * A one-letter symbol is padded with a space instead of a zero byte, so "C" becomes 'C',' ';
	 * symbols longer than two characters throw.
	 */
	private static byte[] getChatom(Atoms aPart, PartRef atomRef) throws IOException {
		String symbol = aPart.getAtomSymbol(atomRef);
		byte[] bytes = genBytes(symbol, 2);
		if (bytes[1] == (byte) 0) {
			bytes[1] = (byte) 0x20;
		}
		return bytes;
	}

	/**
	 * Each '?' in the code becomes a space, and a one-character code gets a trailing space as in
	 * getChatom.
	 */
	private static byte[] getAtmkid(Atoms aPart, PartRef atomRef) throws IOException {
		String code = aPart.getMEMDAtomType(atomRef).getCode();
		code = code.replace('?', ' ');
		byte[] bytes = genBytes(code, 2);
		if (bytes[1] == (byte) 0) {
			bytes[1] = (byte) 0x20;         // space char
		}
		return bytes;
	}

	/**
	 * A missing MD charge is written as 0.
	 */
	private static double getPartialCharge(Atoms aPart, PartRef atomRef) {
		double value = 0.0d;
		Double boxed = aPart.getMDCharge(atomRef, false);
		if (boxed != null) {
			value = boxed;
		}
		return value;
	}

	/**
	 * A missing mass is written as 0.
	 */
	private static double getMass(Atoms aPart, PartRef atomRef) {
		double value = 0.0d;
		Double boxed = aPart.getMass(atomRef, false);
		if (boxed != null) {
			value = boxed;
		}
		return value;
	}

	/**
	 * Pads short codes with spaces before genBytes, so "1" becomes "1 " and never carries a zero
	 * byte.
	 */
	private static byte[] getBk(Bonds bPart, PartRef bondRef) throws IOException {
		String bkString = bPart.getMEMDBondType(bondRef).getCode();

		int strLen = bkString.length();
		for (int i = strLen; i < 2; i++) {
			bkString = bkString + " ";
		}

		byte[] bk = genBytes(bkString, 2);
		return bk;
	}

	private static int getIattr(AtomType.MDMEAtomRestriction restriction) {
		int iattr = 0;
		if (restriction == AtomType.MDMEAtomRestriction.TEMPERATURE) {
			iattr = 1;
		} else if (restriction == AtomType.MDMEAtomRestriction.VELOCITY) {
			iattr = 2;
		} else if (restriction == AtomType.MDMEAtomRestriction.EXTERNAL_FORCE) {
			iattr = 3;
		}
		return iattr;
	}

	/**
	 * Only null or empty arrays get the zero default; any other array is returned as is and must
	 * hold at least three values.
	 */
	private static double[] getExternalForce(Atoms aPart, PartRef atomRef) {
		double[] array = aPart.getExternalForce(atomRef);
		if (array == null || array.length == 0) {
			array = new double[3];
			array[0] = 0.0d;
			array[1] = 0.0d;
			array[2] = 0.0d;
		}
		return array;
	}

	/**
	 * Uses the same zero-vector rule as getExternalForce.
	 */
	private static double[] getVelocity(Atoms aPart, PartRef atomRef) {
		double[] array = aPart.getVelocity(atomRef);
		if (array == null || array.length == 0) {
			array = new double[3];
			array[0] = 0.0d;
			array[1] = 0.0d;
			array[2] = 0.0d;
		}
		return array;
	}

	private static int getIntop16(MEMDConditions cond) {
		double[] array = cond.getThermalConductivity();
		return (array != null && array.length > 0) ? 1 : 0;
	}

	private static double[] getThermalConductivity(MEMDConditions cond) {
		double[] array = cond.getThermalConductivity();
		if (array == null || array.length == 0) {
			array = new double[3];
			array[0] = 0.0d;
			array[1] = 0.0d;
			array[2] = 0.0d;
		}
		return array;
	}

	/**
	 * REMAINS_CUBIC gives 1, REMAINS_RECTANGULAR gives 2 and any other shape gives 0.
	 */
	private static int getIntop1(MEMDConditionsEnums.CellShape cellShape) {
		int intop1 = 0;
		if (cellShape == MEMDConditionsEnums.CellShape.REMAINS_CUBIC) {
			intop1 = 1;
		} else if (cellShape == MEMDConditionsEnums.CellShape.REMAINS_RECTANGULAR) {
			intop1 = 2;
		}
		return intop1;
	}

	private static int getIntop2(MEMDConditionsEnums.TemperatureControl control) {
		// Only NOSE gives 0; every other control value, including null, gives 1.
		return control == MEMDConditionsEnums.TemperatureControl.NOSE ? 0 : 1;
	}

	/**
	 * Walks supergroups by sgPart index via getPartRef rather than the sorted array and returns 1
	 * at the first bonded match with a rigid-body constraint.
	 */
	private static int getIntop4(int kmol, Supergroups sgPart, MEMDPotentialMatchData potMatchPart) {
		for (int i = 0; i < kmol; i++) {
			PartRef sgRef = sgPart.getPartRef(i);
			int numbon = sgPart.getBondCount(sgRef);
			if (numbon > 0) {
				PartRef lmRef = potMatchPart.getMatchedData(new PartRef[] { sgRef });
				if (lmRef != null) {
					LibraryMatch lm = potMatchPart.getMatchData(lmRef);
					LibraryMatchParams lmp = lm.getParams();
					int concon = getCompConcon(lmp.getConstraintCondition());
					if (concon == 2) {
						return 1;
					}
				}
			}
		}
		return 0;
	}

	private static int getIntop11(String method) {
		// The match is exact and case-sensitive, so only "SHAKE" yields 1.
		return method.equals("SHAKE") ? 1 : 0;
	}

	private static int getIntop17(MEMDConditionsEnums.Integrator integrator) {
		int intop17 = 0;
		if (integrator == MEMDConditionsEnums.Integrator.HERNANDEZ) {
			intop17 = 1;
		}
		return intop17;
	}

	/**
	 * Reports the varying axis (1 for A, 2 for B, 3 for C) only for NEV and NTV; all other cases
	 * give 0.
	 */
	private static int getIntop18(MEMDConditionsEnums.Ensemble ensemble, MEMDConditions.CellLength cellLength) {
		int intop18 = 0;
		if (ensemble == MEMDConditionsEnums.Ensemble.NEV || ensemble == MEMDConditionsEnums.Ensemble.NTV) {
			MEMDConditionsEnums.ChangeMode cm = cellLength.getMode();
			if (cm == MEMDConditionsEnums.ChangeMode.VARIABLE_IN_A_AXIS) {
				intop18 = 1;
			} else if (cm == MEMDConditionsEnums.ChangeMode.VARIABLE_IN_B_AXIS) {
				intop18 = 2;
			} else if (cm == MEMDConditionsEnums.ChangeMode.VARIABLE_IN_C_AXIS) {
				intop18 = 3;
			}
		}
		return intop18;
	}

	/**
	 * POTENTIAL gives 0, BONDCONSTRAINT gives 1 and RIGIDBODY gives 2; anything else also gives 0.
	 */
	private static int getCompConcon(LibraryMatchParams.ConstraintCondition condition) {
		int comp_concon = 0;
		if (condition == LibraryMatchParams.ConstraintCondition.POTENTIAL) {
			comp_concon = 0;
		} else if (condition == LibraryMatchParams.ConstraintCondition.BONDCONSTRAINT) {
			comp_concon = 1;
		} else if (condition == LibraryMatchParams.ConstraintCondition.RIGIDBODY) {
			comp_concon = 2;
		}
		return comp_concon;
	}
	
	/**
	 * For bonding maps, the first non-null key decides: two atoms give 2, any other count gives 1.
	 * Nonbonding maps, or maps with no non-null key, give 0.
	 */
	private static int getBfuncflg(boolean bonding, Map<int[], double[]> lmmm) {
		int bfuncflg = 0;
		if (bonding) {
			for (int[] subArray : lmmm.keySet()) {
				if (subArray != null) {
					bfuncflg = (subArray.length == 2) ? 2 : 1;
					break;
				}
			}
		}	
		return bfuncflg;
	}
	
	/**
	 * For bonding functions, two-atom terms turn off (0) under any constraint, while other bonding
	 * terms turn off only for rigid bodies (concon 2); bfuncflg 0 always gives 0. Nonbonding
	 * callers pass bfuncflg 0, which gives 1.
	 */
	private static int getFuncflg(boolean bonding, int concon, int bfuncflg) {
		int funcflg = 0;
		if (bonding) {
			if (bfuncflg == 0) {
				funcflg = 0;
			} else if (bfuncflg == 2) {
				funcflg = (concon > 0) ? 0 : 1;
			} else {		
				funcflg = (concon > 1) ? 0 : 1;
			}
		} else {
			funcflg = (bfuncflg > 0) ? 0 : 1;
		}	
		return funcflg;
	}
	
	/**
	 * Loads the function table from the PotLib folder under the MD_ME engine's plugin directory.
	 * It returns null when that engine is not installed or loading throws IOException.
	 */
	private static FuncTypeDat getFuncTypeDat() {
		IComputeEngine mdmeEngine = PluginManager.getInstance().getEngine(KnownEngines.MD_ME);
		if (mdmeEngine == null) {
			return null;
		}			
		try {
			File dirPlugin = ((AbstractEngine) mdmeEngine).getPluginDirectory();				
			File dirPotLib = new File(dirPlugin, "PotLib");							
			FuncTypeDat funcTypeDat = FuncTypeDat.getInstance(dirPotLib);				
			return funcTypeDat;
		} catch (IOException ioe) {
			return null;
		}
	}	
	
	/**
	 * Without table data the name falls back to "function-" plus the ID, e.g. "function-12"; the
	 * caller fits it into 30 bytes.
	 */
	private String getFunctionName(int funcID) {	
		if (funcTypeDat == null)
			funcTypeDat = getFuncTypeDat(); 
		PotentialFunctionInfo info = funcTypeDat != null ? funcTypeDat.getInfo(funcID) : null;
		if (info == null) {
			return String.format("function-%d", funcID);
		}
		else {
			return info.getName();
		}
	}
	
	/**
	 * A newline is always appended, and it counts toward the 80-byte field; without table data the
	 * text is "(formula)" plus a newline.
	 */
	private String getFunctionFormula(int funcID) {	
		if (funcTypeDat == null)
			funcTypeDat = getFuncTypeDat();
		PotentialFunctionInfo info = funcTypeDat != null ? funcTypeDat.getInfo(funcID) : null;
		if (info == null) {
			return "(formula)\n";
		}
		else {
			return info.getFormula() + "\n";
		}
	}
}
