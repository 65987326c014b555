/*
 * Turns one or more chemical samples plus calculation settings into the plain-text input files for
 * each step of a calculation procedure. writeQEInputFiles walks the procedure's steps.
 * Post-processing steps such as DOS, bands, phonon, dynmat and epsilon get small fixed namelist
 * files from their own writers. The main steps open the shared pr field and call the namelist and
 * card writers in a fixed order. writeSystemNameList sets kPathType, which writeKpointsCard reads,
 * so the system namelist must be written before the K_POINTS card. The first sample supplies the
 * cell and atoms, and for NEB the later samples supply the other images; all output ends lines
 * with "\n".
 */
package com.dalvefen.dataio.qeif;

import com.scigress.CACheFileType;
import com.scigress.KnownProcedures;
import com.scigress.PrintfFormat;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxTools;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.QEAtomPartID;
import com.scigress.chemicalsample.QEAtomicData;
import com.scigress.chemicalsample.QEAtomicSpecies;
import com.scigress.chemicalsample.QECPSettings;
import com.scigress.chemicalsample.QESettings;
import com.scigress.chemicalsample.SpaceGroup;
import com.scigress.chemicalsample.bz.BrillouinZonePath;
import com.scigress.chemicalsample.bz.HighSymmetryPoint;
import com.scigress.chemicalsample.qe.QEBravaisLattice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves one procedure and one sample set. pr is a field that is reassigned for each
 * main input file, so calls that write files on the same instance must not overlap.
 */
public class QEInputWriter {
	/**
	 * Chooses how band-path points are printed: BRAVAIS prints each point's label code and weight,
	 * while BRILLOUIN_ZONE prints the fractional b1, b2 and b3 coordinates with the label as a
	 * trailing comment.
	 */
	private enum KPathType {
		BRAVAIS,
		BRILLOUIN_ZONE
	}

	/**
	 * Set once in the constructor from the procedure. NONE skips lattice detection from the smart
	 * box, BAND allows a manually chosen Bravais lattice as the fallback, and LEGACY uses
	 * detection with a triclinic fallback.
	 */
	private enum Symmetry {
		BAND,
		NONE,
		LEGACY
	}

	/**
	 * Formats real settings values with 16 significant digits in printf %g style.
	 */
	private PrintfFormat floatFormatter;
	/**
	 * When false, an input file that already exists is reused unchanged, even if the settings have
	 * since changed.
	 */
	private boolean forceRecreate;

	// calculation steps info
	private KnownProcedures.QECalcType procedure;
	/**
	 * Its name gives sampleName, and it is passed to CreateQEInputUtil.getQEInput to derive the
	 * path of every input file.
	 */
	private File csfInput;
	/**
	 * Used as the prefix in every namelist and as the stem of the .pdos, .dos, .band and .dyn
	 * names, so the post-processing inputs point at the data of the main run.
	 */
	private String sampleName;
	private QESettings settings;
	private QEAtomicData atomicData;
	/**
	 * Null until writeSystemNameList runs; writeKpointsCard prints no path points if it is still
	 * unset.
	 */
	private KPathType kPathType;
	private Symmetry symmetry;
	/**
	 * Element 0 supplies the cell and the first set of positions; for NEB, elements 1 and up are
	 * the intermediate images and the last image.
	 */
	private ArrayList<ChemicalSample> css;
	// data write process info
	private PrintWriter pr;

	/**
	 * Writes nothing; it only stores its inputs and derives sampleName and symmetry, so no file
	 * I/O happens until writeQEInputFiles is called.
	 */
	public QEInputWriter(KnownProcedures.QECalcType procedure, File csfInput, ArrayList<ChemicalSample> css,
			QEAtomicData atomicData, QESettings settings, boolean forceRecreate) {
		this.procedure = procedure;
		this.csfInput = csfInput;
		this.css = css;
		this.atomicData = atomicData;
		this.settings = settings;
		this.forceRecreate = forceRecreate;
		this.sampleName = Util.removeExtension(csfInput.getName(), CACheFileType.CSF);
		this.floatFormatter = new PrintfFormat("%.16g");
		// BAND is tested first. For example, a molecular dynamics or CP procedure maps to NONE,
		// and any other procedure, such as a relaxation, maps to LEGACY.
		if (procedure == KnownProcedures.QECalcType.BAND) {
			this.symmetry = Symmetry.BAND;
		} else if (procedure.isAnyMD() || procedure.isCP()) {
			this.symmetry = Symmetry.NONE;
		} else {
			this.symmetry = Symmetry.LEGACY;
		}

	}

	/**
	 * Returns one File per generated input in step order, including files that were reused rather
	 * than rewritten. A DOS step contributes two entries. Any IOException from a writer propagates
	 * to the caller and stops the remaining steps.
	 */
	public List<File> writeQEInputFiles() throws IOException {
		ArrayList<File> inputFiles = new ArrayList<File>();
		for (KnownProcedures.QE step : this.procedure.getSteps()) {
			// The DOS step needs two inputs, which are added in this order: the projected DOS file
			// first, then the total DOS file.
			if (step == KnownProcedures.QE.DOS_DOS) {
				File pdosFile = CreateQEInputUtil.getQEInput(csfInput, CACheFileType.QE_PDOS_IN_FIXED);
				if (!pdosFile.exists() || forceRecreate)
					writePDOSFile(pdosFile);
				inputFiles.add(pdosFile);

				File dosFile = CreateQEInputUtil.getQEInput(csfInput, CACheFileType.QE_DOS_IN_FIXED);
				if (!dosFile.exists() || forceRecreate)
					writeDOSFile(dosFile);
				inputFiles.add(dosFile);
			} else if (step == KnownProcedures.QE.BAND_BAND) {
				File bandsFile = CreateQEInputUtil.getQEInput(csfInput, CACheFileType.QE_BAND_IN_FIXED);
				if (!bandsFile.exists() || forceRecreate)
					writeBANDFile(bandsFile);
				inputFiles.add(bandsFile);
			} else if (step == KnownProcedures.QE.PH) {
				File phFile = CreateQEInputUtil.getQEInput(csfInput, CACheFileType.QE_PH_IN_FIXED);
				if (!phFile.exists() || forceRecreate)
					writeInputPhFile(phFile);
				inputFiles.add(phFile);
			} else if (step == KnownProcedures.QE.DYNMAT) {
				File dynmatFile = CreateQEInputUtil.getQEInput(csfInput, CACheFileType.QE_DYNMAT_IN_FIXED);
				if (!dynmatFile.exists() || forceRecreate)
					writeInputDynmatFile(dynmatFile);
				inputFiles.add(dynmatFile);
			} else if (step == KnownProcedures.QE.EPSILON) {
				File epsilonFile = CreateQEInputUtil.getQEInput(csfInput, CACheFileType.QE_EPS_IN);
				if (!epsilonFile.exists() || forceRecreate)
					writeInputEpsilonFile(epsilonFile);
				inputFiles.add(epsilonFile);
			} else if (step == KnownProcedures.QE.NEB) {
				// The NEB input wraps the &PATH namelist and an engine section in BEGIN/END
				// markers. Its engine section has no &IONS or &CELL namelist and always uses an
				// automatic k-point grid.
				File inputFile = CreateQEInputUtil.getQEInput(csfInput, step.getInputFileType());
				if (!inputFile.exists() || forceRecreate) {
					// FileWriter truncates any existing file. The write* helpers print through
					// this field, so it must be assigned before they are called.
					pr = new CrossPlatformPrintWriter(new BufferedWriter(new FileWriter(inputFile)));
					// Set only after the last line is printed. If any writer throws, the finally
					// block closes the file and deletes it, so the exists() check on a later run
					// cannot pick up a partial file.
					boolean written = false;
					try {
						pr.println("BEGIN");
						pr.println("BEGIN_PATH_INPUT");
						writePathNameList();
						pr.println("END_PATH_INPUT");
						pr.println();
						pr.println("BEGIN_ENGINE_INPUT");
						writeControlNameList(step);
						writeSystemNameList(step);
						writeElectronsNameList(step);
						writeAtomicSpeciesCard(step);
						writeAtomicPositionsCard();
						writeKpointsCard(false);
						pr.println("END_ENGINE_INPUT");
						pr.println("END");
						written = true;
					} finally {
						pr.close();
						if (!written)
							inputFile.delete();
					}
				}
				inputFiles.add(inputFile);
			} else {
				// Every other step goes through this generic branch, which writes the namelists in
				// the order CONTROL, SYSTEM, ELECTRONS, then IONS and CELL when needed, followed
				// by the cards.
				File inputFile = CreateQEInputUtil.getQEInput(csfInput, step.getInputFileType());
				if (!inputFile.exists() || forceRecreate) {
					pr = new CrossPlatformPrintWriter(new BufferedWriter(new FileWriter(inputFile)));
					boolean written = false;
					try {
						writeControlNameList(step);
						writeSystemNameList(step);
						writeElectronsNameList(step);
						// The test is on the whole procedure, not on the current step. Every step
						// of a CP, MD or relaxation procedure therefore gets &IONS.
						if (this.procedure.isCP() || this.procedure.isAnyMD() || this.procedure.isRelaxation()) {
							writeIonsNameList(this.procedure);
						}
						// &CELL is written only for the three variable-cell procedures, and
						// writeCellNameList then branches on whether the step is CP.
						if (this.procedure == KnownProcedures.QECalcType.VC_RELAX
								|| this.procedure == KnownProcedures.QECalcType.VC_MD
								|| this.procedure == KnownProcedures.QECalcType.VC_CP_MD) {
							writeCellNameList(step);
						}
						writeAtomicSpeciesCard(step);
						writeAtomicPositionsCard();
						// CP steps get no K_POINTS card. Only the BAND_PW step asks for the band
						// path; every other step gets the automatic grid.
						if (!step.isCP())
							writeKpointsCard(step == KnownProcedures.QE.BAND_PW);
						written = true;
					} finally {
						pr.close();
						if (!written)
							inputFile.delete();
					}
				}
				inputFiles.add(inputFile);
			}
		}

		return inputFiles;
	}

	/**
	 * Builds &CONTROL. The calculation key is left out for NEB. CP steps take restart_mode,
	 * tprnfor and tstress from the CP settings and add ekin_conv_thr, ndr and ndw. Non-CP steps
	 * add disk_io. Both kinds of step share the thresholds, nstep and dt.
	 */
	private void writeControlNameList(KnownProcedures.QE step) {
		pr.println("&CONTROL");
		pr.println("    prefix = '" + this.sampleName + "',");
		pr.println("    outdir ='.',");
		pr.println("    pseudo_dir ='.',");
		if (step != KnownProcedures.QE.NEB)
			pr.println("    calculation = '" + this.procedure.getPWCalcCode() + "',");
		if (step.isCP()) {
			pr.println("    restart_mode = '" + this.settings.getCP().getRestartMode() + "',");
			// Booleans are written as the logical literals .TRUE. and .FALSE. rather than as
			// Java's true and false.
			pr.println(String.format("    tprnfor = %s,", settings.getCP().isTprnfor() ? ".TRUE." : ".FALSE."));
			pr.println(String.format("    tstress = %s,", settings.getCP().isTstress() ? ".TRUE." : ".FALSE."));
		} else {
			pr.println(String.format("    tprnfor = %s,", settings.isTprnfor() ? ".TRUE." : ".FALSE."));
			pr.println(String.format("    tstress = %s,", settings.isTstress() ? ".TRUE." : ".FALSE."));

			pr.println(String.format("    disk_io = '%s',", settings.getDiskIO()));
		}
		if (step == KnownProcedures.QE.NEB)
			pr.println("    wf_collect = .FALSE.,");
		pr.println("    etot_conv_thr = " + this.floatFormatter.sprintf(this.settings.getTotalEnergyThreshold())
				+ ",");
		pr.println("    forc_conv_thr = " + this.floatFormatter.sprintf(this.settings.getForceThreshold()) + ",");
		if (step.isCP()) {
			pr.println("    ekin_conv_thr = " + this.floatFormatter.sprintf(this.settings.getCP().getEkinConvThr()) + ",");
			// ndr and ndw come from the CP settings keyed by step, so successive CP steps can read
			// and write different restart slots.
			pr.println("    ndr = " + this.settings.getCP().getNdr(step) + ",");
			pr.println("    ndw = " + this.settings.getCP().getNdw(step) + ",");
		}
		pr.println("    nstep = " + this.settings.getNstep() + ",");
		if (step.isCP()) {
			pr.println("    dt = " + this.floatFormatter.sprintf(this.settings.getCP().getTimeStep()) + ",");
		} else {
			pr.println("    dt = " + this.floatFormatter.sprintf(this.settings.getTimeStep()) + ",");
		}
		// Each extra key is printed verbatim with a trailing comma, so each string must already be
		// a complete "name = value" assignment.
		for (String additionalKey : this.settings.getAdditionalKeysControlNameList())
			pr.println("    " + additionalKey + ",");
		pr.println("/");
	}

	/**
	 * Builds &SYSTEM. It picks ibrav, writes only the cell parameters that the crystal system
	 * leaves free, then writes atom counts, cutoffs, occupations and spin. It also sets kPathType.
	 * It throws IOException when the smart box cannot be mapped to a lattice.
	 */
	private void writeSystemNameList(KnownProcedures.QE step) throws IOException {
		pr.println("&SYSTEM");
		// mdBox is the sample's explicit cell and smartBox is the derived one; either may be null,
		// and the explicit cell wins below.
		MDBox mdBox = this.css.get(0).getMDBox();
		MDBox smartBox = MDBoxTools.getSmartMDBox(this.css.get(0));
		MDBox.CrystalSystem crystalSystem = null;
		if (smartBox != null && this.symmetry != Symmetry.NONE) {
			QEBravaisLattice qeLattice = null;
			try {
				qeLattice = QEBravaisLattice.forMDBox(smartBox);
			} catch (IllegalArgumentException iae) {
				// IllegalArgumentException is rewrapped so that callers only have to handle
				// IOException, which also triggers the partial-file deletion in writeQEInputFiles.
				throw new IOException(iae);
			}
			if (qeLattice == null) {
				// Note: then real type is determined by the cell parameters
				qeLattice = QEBravaisLattice.TRI;
			}
			kPathType = KPathType.BRAVAIS;
			crystalSystem = qeLattice.getCrystalSystem();
			pr.println(String.format("    ibrav = %d,", qeLattice.getIndex()));
			// With no explicit cell, the geometry is described by a space group. The space group
			// and its setting are written here, and writeAtomicPositionsCard matches this case
			// with {crystal_sg} positions.
			if (mdBox == null) {
				// Write space group
				SpaceGroup sg = smartBox.getSpaceGroup();
				pr.println(String.format("    space_group = %d,", sg.getId()));
				// Only the axis, unique-axis and origin values tested here produce a line; any
				// other value leaves that key out.
				if (sg.getAxes() == SpaceGroup.Axes.RHOMBOHEDRAL) {
					pr.println("    rhombohedral = .true.,");
				} else if (sg.getAxes() == SpaceGroup.Axes.HEXAGONAL) {
					pr.println("    rhombohedral = .false.,");
				}
				if (sg.getUniqueAxis() == SpaceGroup.UniqueAxis.B) {
					pr.println("    uniqueb = .true.,");
				} else if (sg.getUniqueAxis() == SpaceGroup.UniqueAxis.C) {
					pr.println("    uniqueb = .false.,");
				}
				if (sg.getOriginChoice() == SpaceGroup.OriginChoice._1) {
					pr.println("    origin_choice = 1,");
				} else if (sg.getOriginChoice() == SpaceGroup.OriginChoice._2) {
					pr.println("    origin_choice = 2,");
				}
			}
		} else {
			QEBravaisLattice qeLattice = null;
			// Manual lattice choice is honoured only for band runs; with no choice, or in any
			// other mode, the cell is written as triclinic.
			if (this.symmetry == Symmetry.BAND) {
				qeLattice = this.settings.getManualBravaisLattice();
			}
			if (qeLattice == null)
				qeLattice = QEBravaisLattice.TRI;
			pr.println(String.format("    ibrav = %d,", qeLattice.getIndex()));
			crystalSystem = qeLattice.getCrystalSystem();
			kPathType = KPathType.BRAVAIS;
		}
		// The explicit cell takes priority, and every cell parameter below is read from this one
		// box.
		MDBox box = mdBox == null ? smartBox : mdBox;
		// isFree tells which parameters the lattice index leaves open. Only those lines are
		// written, in the order A, B, C, then the three cosines.
		if (crystalSystem.isFree(MDBox.Param.A)) {
			// The exact binary value is rounded HALF_UP to 7 places and then printed with 6
			// decimals under Locale.ROOT, which keeps the decimal point a dot. For example,
			// 3.14159265 becomes 3.1415927 and prints as "  3.141593".
			BigDecimal bd = new BigDecimal(box.getA());
			BigDecimal bd1 = bd.setScale(7, RoundingMode.HALF_UP);
			pr.println(String.format(Locale.ROOT, "    A = %1$10.6f,", bd1.doubleValue()));
		}
		if (crystalSystem.isFree(MDBox.Param.B)) {
			BigDecimal bd = new BigDecimal(box.getB());
			BigDecimal bd1 = bd.setScale(7, RoundingMode.HALF_UP);
			pr.println(String.format(Locale.ROOT, "    B = %1$10.6f,", bd1.doubleValue()));

		}
		if (crystalSystem.isFree(MDBox.Param.C)) {
			BigDecimal bd = new BigDecimal(box.getC());
			BigDecimal bd1 = bd.setScale(7, RoundingMode.HALF_UP);
			pr.println(String.format(Locale.ROOT, "    C = %1$10.6f,", bd1.doubleValue()));
		}
		if (crystalSystem.isFree(MDBox.Param.ALPHA)) {
			// Angles are taken in degrees. cosBC pairs with alpha, cosAC with beta and cosAB with
			// gamma. For alpha = 90, the cosine is about 6.1e-17, which rounds to zero at 7 places
			// and prints as 0.000000.
			BigDecimal bd = new BigDecimal(Math.cos(Math.toRadians(box.getAlpha())));
			BigDecimal bd1 = bd.setScale(7, RoundingMode.HALF_UP);
			pr.println(String.format(Locale.ROOT, "    cosBC = %1$10.6f,", bd1.doubleValue()));
		}
		if (crystalSystem.isFree(MDBox.Param.BETA)) {
			BigDecimal bd = new BigDecimal(Math.cos(Math.toRadians(box.getBeta())));
			BigDecimal bd1 = bd.setScale(7, RoundingMode.HALF_UP);
			pr.println(String.format(Locale.ROOT, "    cosAC = %1$10.6f,", bd1.doubleValue()));
		}
		if (crystalSystem.isFree(MDBox.Param.GAMMA)) {
			BigDecimal bd = new BigDecimal(Math.cos(Math.toRadians(box.getGamma())));
			BigDecimal bd1 = bd.setScale(7, RoundingMode.HALF_UP);
			pr.println(String.format(Locale.ROOT, "    cosAB = %1$10.6f,", bd1.doubleValue()));
		}
		// These counts match the loops in the species and positions cards, which use the same
		// atomicData counters.
		pr.println("    nat = " + this.atomicData.getAtomCount() + ",");
		pr.println("    ntyp = " + this.atomicData.getAtomicSpeciesCount() + ",");
		pr.println("    ecutwfc = " + this.floatFormatter.sprintf(this.settings.getEcutwfc()) + ",");
		pr.println("    ecutrho = " + this.floatFormatter.sprintf(this.settings.getEcutrho()) + ",");
		pr.println("    tot_charge = " + this.floatFormatter.sprintf(this.settings.getTotalCharge()) + ",");
		pr.println("    occupations = '" + this.settings.getOccupations().toString() + "',");
		// smearing and degauss are written only when occupations is SMEARING; otherwise both keys
		// are left out.
		if (this.settings.getOccupations() == QESettings.Occupations.SMEARING) {
			pr.println("    smearing = '" + this.settings.getSmearing().toString() + "',");
			pr.println("    degauss = " + this.floatFormatter.sprintf(this.settings.getDegauss()) + ",");
		}
		// Spin-polarized runs write nspin = 2; all others write 1.
		int spin = this.settings.isSpinPolarized() ? 2 : 1;
		pr.println("    nspin = " + String.valueOf(spin) + ",");
		// nosym is left out for CP steps.
		if (!step.isCP()) {
			pr.println(String.format("    nosym = %s,", settings.isNosym() ? ".true." : ".false."));
		}

		for (String additionalKey : this.settings.getAdditionalKeysSystemNameList())
			pr.println("    " + additionalKey + ",");
		pr.println("/");
	}

	// individual namelists
	private void writeElectronsNameList(KnownProcedures.QE step) {
		// Builds &ELECTRONS. CP steps write electron dynamics and velocities, plus damping only
		// when the dynamics is DAMP. Other steps write the charge-mixing and diagonalization keys
		// instead.
		pr.println("&ELECTRONS");
		pr.println("    electron_maxstep = " + this.settings.getElectronMaxstep() + ",");
		pr.println("    conv_thr = " + this.floatFormatter.sprintf(this.settings.getConvergenceThreshold()) + ",");
		if (step.isCP()) {
			pr.println("    electron_dynamics = '" + this.settings.getCP().getElectronDynamics().toString() + "',");
			if (this.settings.getCP().getElectronDynamics() == QECPSettings.ElectronDynamics.DAMP) {
				pr.println("    electron_damping = "
						+ this.floatFormatter.sprintf(this.settings.getCP().getElectronDamping()) + ",");
			}
			pr.println("    electron_velocities = '" + this.settings.getCP().getElectronVelocities().toString() + "',");
		} else {
			pr.println("    mixing_mode = '" + this.settings.getMixingMode().toString() + "',");
			pr.println("    mixing_beta = " + this.floatFormatter.sprintf(this.settings.getMixingBeta()) + ",");
			pr.println("    mixing_ndim = " + this.settings.getMixingNdim() + ",");
			pr.println("    mixing_fixed_ns = " + this.settings.getMixingFixedNS() + ",");
			pr.println("    diagonalization = '" + this.settings.getDiagonalizationMethod().toString() + "',");
		}

		for (String additionalKey : this.settings.getAdditionalKeysElectronsNameList())
			pr.println("    " + additionalKey + ",");
		pr.println("/");
	}

	/**
	 * Branches on the procedure rather than the step. CP procedures use the CP ion settings, and
	 * others use the extrapolation, dynamics and temperature keywords. tempw, tolp, delta_t and
	 * nraise are each written only when the matching QESettings relevance check passes for this
	 * procedure and its temperature control.
	 */
	private void writeIonsNameList(KnownProcedures.QECalcType calcType) {
		pr.println("&IONS");
		if (calcType.isCP()) {
			if (this.settings.getCP().getRandomizeAplitude() != null) {
				// When a randomization amplitude is set, every species index from 1 to the species
				// count gets a tranp flag, then the same amprp amplitude. With two species, this
				// prints tranp(1), tranp(2), amprp(1), amprp(2).
				for (int i = 1; i < this.atomicData.getAtomicSpeciesCount() + 1; i++)
					pr.println("    tranp(" + i + ") = .true.,");
				for (int i = 1; i < this.atomicData.getAtomicSpeciesCount() + 1; i++)
					pr.println("    amprp(" + i + ") = "
							+ this.floatFormatter.sprintf(this.settings.getCP().getRandomizeAplitude()) + ",");
			}
			pr.println("    ion_dynamics = '" + this.settings.getCP().getIonDynamics().toString() + "',");
			if (this.settings.getCP().getIonDynamics() == QECPSettings.IonDynamics.DAMP) {
				pr.println("    ion_damping = "
						+ this.floatFormatter.sprintf(this.settings.getCP().getIonDamping()) + ",");
			}
			pr.println("    ion_velocities = '" + this.settings.getCP().getIonVelocities().toString() + "',");
			pr.println("    ion_temperature = '" + this.settings.getCP().getIonTemperature().toString() + "',");
		} else {
			pr.println("    pot_extrapolation = '" + this.settings.getPotentialExtrapolation().toString() + "',");
			pr.println("    wfc_extrapolation = '" + this.settings.getWavefunctionsExtrapolation().toString() + "',");
			pr.println("    ion_dynamics = '" + this.settings.getIonDynamics().getKeyword() + "',");
			pr.println("    ion_temperature = '" + this.settings.getIonTemperature().getKeyword() + "',");
		}
		if (QESettings.isTempwRelevant(calcType, this.settings.getIonTemperature(),
				this.settings.getCP().getIonTemperature())) {
			pr.println("    tempw = " + this.floatFormatter.sprintf(this.settings.getTempw()) + ",");
		}
		if (QESettings.isTolpRelevant(calcType, this.settings.getIonTemperature(),
				this.settings.getCP().getIonTemperature())) {
			pr.println("    tolp = " + this.floatFormatter.sprintf(this.settings.getTolp()) + ",");
		}
		if (QESettings.isDeltaTRelevant(calcType, this.settings.getIonTemperature())) {
			pr.println("    delta_t = " + this.floatFormatter.sprintf(this.settings.getDeltaT()) + ",");
		}
		if (QESettings.isNRaiseRelevant(calcType, this.settings.getIonTemperature())) {
			pr.println("    nraise = " + this.settings.getNraise() + ",");
		}
		for (String additionalKey : this.settings.getAdditionalKeysIonsNameList())
			pr.println("    " + additionalKey + ",");
		pr.println("/");
	}

	/** Writes &CELL namelist. */
	private void writeCellNameList(KnownProcedures.QE step) {
		// CP steps take the cell dynamics, velocities and temperature from the CP settings; others
		// write the dynamics keyword and cell_dofree. press is written in both cases.
		pr.println("&CELL");
		if (step.isCP()) {
			pr.println("    cell_dynamics = '" + this.settings.getCP().getCellDynamics().toString() + "',");
			pr.println("    cell_velocities = '" + this.settings.getCP().getCellVelocities().toString() + "',");
			pr.println("    cell_temperature = '" + this.settings.getCP().getCellTemperature().toString() + "',");
		} else {
			pr.println("    cell_dynamics = '" + this.settings.getCellDynamics().getKeyword() + "',");
			pr.println("    cell_dofree = '" + this.settings.getCellDoFree().toString() + "',");
		}
		pr.println("    press = " + this.floatFormatter.sprintf(this.settings.getPress()) + ",");
		for (String additionalKey : this.settings.getAdditionalKeysCellNameList())
			pr.println("    " + additionalKey + ",");
		pr.println("/");
	}


	/** Writes &PATH namelist. */
	private void writePathNameList() {
		// The string method is fixed to 'neb', and first_last_opt is written as a logical literal.
		pr.println("&PATH");
		pr.println("    string_method = 'neb',");
		pr.println("    opt_scheme = '" + this.settings.getOptScheme().toString() + "',");
		pr.println("    ci_scheme = '" + this.settings.getCiScheme().toString() + "',");
		pr.println("    nstep_path = " + this.settings.getNstepPath() + ",");
		pr.println("    path_thr = " + this.floatFormatter.sprintf(this.settings.getPathThr()) + ",");
		pr.println("    ds = " + this.floatFormatter.sprintf(this.settings.getOptStepLength()) + ",");
		pr.println("    k_max = " + this.floatFormatter.sprintf(this.settings.getkMax()) + ",");
		pr.println("    k_min = " + this.floatFormatter.sprintf(this.settings.getkMin()) + ",");
		pr.println("    num_of_images = " + this.settings.getNum_images() + ",");
		String optString = this.settings.isFirstLastOpt() == true ? ".TRUE." : ".FALSE.";
		pr.println("    first_last_opt = " + optString + ",");
		pr.println("/");
	}

	// card writers
	private void writeAtomicSpeciesCard(KnownProcedures.QE step) {
		// The species order (CP or PW) follows the procedure and matches the order used for
		// positions. The mass comes from the periodic table by symbol; a forced ionic mass
		// replaces it only on CP steps.
		pr.println("ATOMIC_SPECIES");
		QEAtomicData.Order atomOrder = this.procedure.isCP() ? QEAtomicData.Order.CP : QEAtomicData.Order.PW;
		for (int i = 0; i < this.atomicData.getAtomicSpeciesCount(); i++) {
			String symbol = this.atomicData.getAtomicSpecies(atomOrder, i);
			int atomicNumber = PeriodicTable.getAtomicNumber(symbol);
			double mass = PeriodicTable.getAtomicWeight(atomicNumber);
			if (step.isCP() && this.settings.getCP().getForcedIonicMass() != null) {
				mass = this.settings.getCP().getForcedIonicMass();
			}
			pr.println(symbol + "     " + floatFormatter.sprintf(mass) + "     "
					+ this.atomicData.getAtomicPotential(atomOrder, i));
		}
	}

	/**
	 * Writes positions with fractional coordinates. Each atom's line ends with three flags, where
	 * 1 means free and 0 means locked; an atom locked only in Z ends "1 1 0". For NEB, the first
	 * sample becomes FIRST_IMAGE and the block is wrapped in BEGIN_POSITIONS/END_POSITIONS.
	 */
	private void writeAtomicPositionsCard() throws IOException {
		if (this.procedure == KnownProcedures.QECalcType.NEB) {
			pr.println("BEGIN_POSITIONS");
			pr.println("FIRST_IMAGE");
		}
		MDBox mdBox = this.css.get(0).getMDBox();
		// An explicit cell gives {crystal}; otherwise {crystal_sg}, matching the space_group key
		// written in &SYSTEM.
		if (mdBox != null)
			pr.println("ATOMIC_POSITIONS {crystal}");
		else
			pr.println("ATOMIC_POSITIONS {crystal_sg}");
		QEAtomicData.Order atomOrder = procedure.isCP() ? QEAtomicData.Order.CP : QEAtomicData.Order.PW;
		for (int i = 0; i < this.atomicData.getAtomCount(); i++) {
			QEAtomPartID atomPartID = this.atomicData.getQEInputAtomPartID(atomOrder, i);
			pr.println(
					String.format(Locale.ROOT, "%1$6s    %2$10.8f    %3$10.8f    %4$10.8f %5$d %6$d %7$d",
							this.atomicData.getAtomicSymbol(atomPartID),
							this.atomicData.getAtomXCoord(atomPartID),
							this.atomicData.getAtomYCoord(atomPartID),
							this.atomicData.getAtomZCoord(atomPartID),
							this.atomicData.isAtomCoordLocked(atomPartID, Atoms.Coord.X) ? 0 : 1,
							this.atomicData.isAtomCoordLocked(atomPartID, Atoms.Coord.Y) ? 0 : 1,
							this.atomicData.isAtomCoordLocked(atomPartID, Atoms.Coord.Z) ? 0 : 1));
		}
		// Each further sample becomes an image. With three samples, sample 1 is INTERMEDIATE_IMAGE
		// and sample 2 is LAST_IMAGE; with two, there is only a LAST_IMAGE; with one, the block
		// just closes.
		if (this.procedure == KnownProcedures.QECalcType.NEB) {
			// write intermediate and last images
			// Get reference atomic species for initial state
			QEAtomicSpecies refSpecies = new QEAtomicSpecies(
					this.atomicData.getAtomicSymbols(), this.atomicData.getQEInputAtomOrder(QEAtomicData.Order.PW));
			for (int image = 1; image < css.size(); image++) {
				if (image < css.size() - 1)
					pr.println("INTERMEDIATE_IMAGE");
				else
					pr.println("LAST_IMAGE");
				Groupper groupper = new Groupper(css.get(image));
				groupper.groupAtoms();
				QEAtomicCoordinates coords = new QEAtomicCoordinates(css.get(image));
				coords.extractData();
				QEAtomicSpecies thisSpecies = new QEAtomicSpecies(
						coords.getAtomicSymbol(), (ArrayList) coords.getAtomOrder().get(QEAtomicData.Order.PW));
				// Two checks run in turn: species compatibility, then atom order. Either mismatch
				// throws IOException, and writeQEInputFiles then deletes the partial NEB file.
				if (refSpecies.isAtomicSpeciesIncompatible(thisSpecies, false)) {
					throw new IOException("Atom type or their order does not match between samples");
				}
				if (!this.atomicData.isAtomOrderMatching(coords.getAtomOrder())) {
					throw new IOException("Atom order does not match between samples");
				}
				pr.println("ATOMIC_POSITIONS {crystal}");
				// Images are indexed by the first sample's PW-order part IDs, so atom i lines up
				// across images. These lines use 6 decimals and carry no lock flags, unlike the
				// first image.
				for (int i = 0; i < this.atomicData.getAtomCount(); i++) {
					QEAtomPartID atomPartID = this.atomicData.getQEInputAtomPartID(QEAtomicData.Order.PW, i);
					pr.println(
							String.format(Locale.ROOT, "%1$6s    %2$10.6f    %3$10.6f    %4$10.6f",
									coords.getAtomicSymbol().get(atomPartID),
									coords.getX().get(atomPartID),
									coords.getY().get(atomPartID),
									coords.getZ().get(atomPartID)));
				}
			}
			pr.println("END_POSITIONS");
		}
	}

	/**
	 * Band runs use either manually entered points, with their unit and count, or the stored band
	 * path. Every other call writes an automatic grid from the settings.
	 */
	private void writeKpointsCard(boolean isBANDCalculation) {
		if (isBANDCalculation) {
			if (this.settings.isSetKpointsManually()) {
				pr.println("K_POINTS {" + this.settings.getKpointsUnit().toString() + "}");
				pr.println("   " + this.settings.getManualKpointsCount());
				for (int i = 0; i < this.settings.getManualKpointsCount(); i++) {
					pr.println(this.settings.getManualKpoint(i).toString());
				}
			} else {
				BrillouinZonePath path = this.settings.getKPath().bzPath;
				pr.println("K_POINTS {crystal_b}");
				int nks = path.getPointCount();
				pr.println(String.format("%d", nks));
				boolean firstBranch = true;
				// Branches after the first are preceded by a comment separator line.
				for (Iterable<HighSymmetryPoint> branch : path.getBranches()) {
					if (!firstBranch)
						pr.println("#--------branch-----------");
					Iterator<HighSymmetryPoint> iterator = branch.iterator();
					while (iterator.hasNext()) {
						HighSymmetryPoint point = iterator.next();
						// Each point gets the path weight except the last point of a branch, which
						// gets 0. For a branch G, X, M with weight 20, this prints G 20, X 20, M
						// 0, so the segment ends at the branch boundary.
						int wk = iterator.hasNext() ? this.settings.getKPath().wk : 0;
						if (kPathType == KPathType.BRAVAIS) {
							pr.println(String.format(" %s    %d", point.getQECode(), wk));
						} else if (kPathType == KPathType.BRILLOUIN_ZONE) {
							pr.println(String.format(Locale.ROOT, "%1$10.6f    %2$10.6f    %3$10.6f    %4$d    # point %5$s",
									point.getB1(), point.getB2(), point.getB3(), wk, point.getQECode()));
						}
					}
					firstBranch = false;
				}
			}
		} else {
			pr.println("K_POINTS {automatic}");
			pr.println(this.settings.getAutoKpoints().toString());
		}
	}

	/**
	 * Writes the projected-DOS input. It reads data under the same prefix and outdir as the main
	 * run and names its output sampleName.pdos.
	 */
	private void writePDOSFile(File pdosFile) throws IOException {
		PrintWriter pdos = new CrossPlatformPrintWriter(pdosFile);
		try {
			pdos.println("&PROJWFC");
			pdos.println("    prefix = '" + this.sampleName + "',");
			pdos.println("    outdir ='.',");
			pdos.println("    filpdos ='" + this.sampleName + ".pdos',");
			pdos.println("/");
		} finally {
			pdos.close();
		}
	}

	/**
	 * Writes the total-DOS input with the shared prefix and outdir; the output is named
	 * sampleName.dos.
	 */
	private void writeDOSFile(File dosFile) throws IOException {
		PrintWriter dos = new CrossPlatformPrintWriter(dosFile);
		try {
			dos.println("&DOS");
			dos.println("    prefix = '" + this.sampleName + "',");
			dos.println("    outdir ='.',");
			dos.println("    fildos ='" + this.sampleName + ".dos',");
			dos.println("/");
		} finally {
			dos.close();
		}
	}

	/**
	 * Writes the band post-processing input, which names its output sampleName.band.
	 */
	private void writeBANDFile(File bandsFile) throws IOException {
		PrintWriter pw = new CrossPlatformPrintWriter(bandsFile);
		try {
			pw.println("&BANDS");
			pw.println("    prefix = '" + this.sampleName + "',");
			pw.println("    outdir ='.',");
			pw.println("    filband ='" + this.sampleName + ".band',");
			pw.println("/");
		} finally {
			pw.close();
		}
	}

	/**
	 * Writes the phonon input with a fixed threshold and flags. fildyn names sampleName.dyn, which
	 * is the file the dynmat input reads. The line after the namelist gives the wave vector 0 0 0.
	 */
	private void writeInputPhFile(File phFile) throws IOException {
		PrintWriter ph = new CrossPlatformPrintWriter(phFile);
		try {
			ph.println("&INPUTPH");
			ph.println("    tr2_ph = 1.0d-12,");
			ph.println("    prefix = '" + this.sampleName + "',");
			ph.println("    outdir = '.',");
			ph.println("    fildyn = '" + this.sampleName + ".dyn',");
			ph.println("    epsil = .true.,");
			ph.println("    trans = .true.,");
			ph.println("    asr = .true.,");
			ph.println("/");
			ph.println("0 0 0");
		} finally {
			ph.close();
		}
	}

	/**
	 * Reads the dynamical matrix that the phonon step writes under the same sampleName.dyn name.
	 */
	private void writeInputDynmatFile(File dynmatFile) throws IOException {
		PrintWriter dynmat = new CrossPlatformPrintWriter(dynmatFile);
		try {
			dynmat.println("&INPUT");
			dynmat.println("    fildyn = '" + this.sampleName + ".dyn',");
			dynmat.println("    asr = 'zero-dim',");
			dynmat.println("/");
		} finally {
			dynmat.close();
		}
	}

	/**
	 * Writes the epsilon input with two namelists. Real values are formatted with Locale.ROOT so
	 * they print with a dot decimal separator, while nw is an integer.
	 */
	private void writeInputEpsilonFile(File epsilonFile) throws IOException {
		PrintWriter epsWriter = new CrossPlatformPrintWriter(epsilonFile);
		try {
			epsWriter.println("&INPUTPP");
			epsWriter.println("    outdir = '.',");
			epsWriter.println("    prefix = '" + this.sampleName + "',");
			epsWriter.println("    calculation = '" + QESettings.EpsilonCalcType.EPS.toString() + "',");
			epsWriter.println("/");
			epsWriter.println("&ENERGY_GRID");
			epsWriter.println("    smeartype = '" + this.settings.getEpsilonSmeartype().toString() + "',");
			epsWriter.println(String.format(Locale.ROOT, "    intersmear = %10.6f,", this.settings.getEpsilonIntersmear()));
			epsWriter.println(String.format(Locale.ROOT, "    intrasmear = %10.6f,", this.settings.getEpsilonIntrasmear()));
			epsWriter.println(String.format(Locale.ROOT, "    wmax = %10.6f,", this.settings.getEpsilonWMax()));
			epsWriter.println(String.format(Locale.ROOT, "    wmin = %10.6f,", this.settings.getEpsilonWMin()));
			epsWriter.println(String.format("    nw = %d,", this.settings.getEpsilonNW()));
			epsWriter.println(String.format(Locale.ROOT, "    shift = %10.6f,", this.settings.getEpsilonImgShift()));
			epsWriter.println("/");
		} finally {
			epsWriter.close();
		}
	}

	/** Write the data in cross-platform Linux format (EOL=\n) */
	private static class CrossPlatformPrintWriter extends PrintWriter {
		/**
		 * Relies on PrintWriter buffering without autoflush; close() flushes the output, which
		 * every caller does in a finally block.
		 */
		private CrossPlatformPrintWriter(Writer out) {
			super(out);
		}

		private CrossPlatformPrintWriter(File out) throws FileNotFoundException {
			super(out);
		}

		/**
		 * Writes a bare "\n" instead of the platform line separator, so files written on any OS
		 * have the same line endings.
		 */
		@Override
		public void println() {
			this.write("\n");
		}

		/**
		 * Routes through print and the overridden println(), so lines printed with a String also
		 * end in "\n".
		 */
		@Override
		public void println(String x) {
			print(x);
			println();
		}
	}

}
