package com.dalvefen.dataio;

import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.MEMDConditions;
import com.scigress.chemicalsample.MEMDConditionsPart;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.Supergroups;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Estimates the expected sizes of .sim, .map and force files.
// All SCIGRESS map dependent values are assumed to be floats.
public class MapSizeEvaluator {

	/**
	 * Estimates assume every value field is 4 bytes wide (INTEGER or FLOAT), so each count below
	 * is a field count times 4.
	 */
	private static final Logger m_log = LogManager.getLogger(MapSizeEvaluator.class);

	public enum FileType {SIM, MAP, FRC};

	/* access to ChemicalSample */
	private ChemicalSample cs;

	private int lengthOfRun;
	private int outputLength;

	/**
	 * Helper to calculate the expected file size of .sim and .map files
	 */
	private MapSizeEvaluator(ChemicalSample cs) {
		// Only main uses this constructor. It derives both counts from the sample's MD conditions
		// and throws when those conditions are absent.
		this.cs = cs;
		MEMDConditionsPart condPart = cs.getMEMDConditions();
		MEMDConditions cond = condPart != null ? condPart.get() : null;
		if (cond == null) {
			throw new IllegalArgumentException("MD Conditions object is missing, cannot calculate Output Length");
		}
		lengthOfRun = cond.getLengthOfRun();
		// Frames are output at start, start+interval, ... up to the run length, with integer
		// division. Example: length 1000, start 100, interval 30 gives 900/30 + 1 = 31 frames. An
		// interval of 0 throws ArithmeticException.
		outputLength = ((cond.getLengthOfRun() - cond.getStartStepForOutput()) / cond.getStepIntervalForOutput()) + 1;
	}

	/**
	 * Values are taken as given without checks, so a zero or negative outputLength gives a
	 * header-only or shrunken estimate.
	 */
	public MapSizeEvaluator(ChemicalSample cs, int lengthOfRun, int outputLength) {
		this.cs = cs;
		this.lengthOfRun = lengthOfRun;
		this.outputLength = outputLength;
	}

	public long getSize(FileType mapType) {
		if (mapType == FileType.SIM) {
			// The header is followed by one frame per output step. The int count is widened to
			// long by the long frame size.
			return getSIMHeaderSize() + outputLength * getSIMFrameSize();
		} else if (mapType == FileType.MAP) {
			// A MAP file holds one more frame than the output count.
			return getSCIGRESSHeaderSize() + (outputLength + 1) * getSCIGRESSFrameSize();
		} else if (mapType == FileType.FRC) {
			return getForceFileLength();
		} else {
			// Only reachable with a null type. A negative result means no estimate.
			return -Long.MAX_VALUE;
		}
	}

	public String getFormattedSize(long size) {
		// Each unit is used only above 5 of it, so at least "5" is shown. Division truncates: 5 MB
		// exactly prints "5120KB". Negative sizes print as bytes.
		if (size > 5 * GIGABYTE) {
			return (size / GIGABYTE) + "GB";
		} else if (size > 5 * MEGABYTE) {
			return (size / MEGABYTE) + "MB";
		} else if (size > 5 * KILOBYTE) {
			return (size / KILOBYTE) + "KB";
		} else {
			return size + " bytes";
		}
	}

	/**
	* returns the size of the header of a sim map file
	*/
	private long getSIMHeaderSize() {
		// Field widths are summed in file order. The fixed part does not depend on the sample.
		// Variable parts scale with supergroup count, atoms per supergroup, bonds and total atoms.
		long size = 0;
		
		int seek_size = 0;

		size += H_SIZE;				/* rl struct header */
		size += INTEGER;			/* temporary: 520 */
		size += INTEGER;			/* offset orientation */
		size += INTEGER;			/* map title string length */
		/* map title string */
		seek_size = 256;
		size += seek_size;				/* sample path_name */
		size += INTEGER;			/* input file dtm */
		size += INTEGER;			/* map file type */
		/* file&file path */
		seek_size = 46;
		size += seek_size;				/* NVT file name */
		size += INTEGER;			/* initial structure xyz */
		size += INTEGER;			/* match object counter */
		seek_size = 80;
		size += seek_size;				/* match object list */
		size += INTEGER;			/* match counter */
		size += INTEGER;			/* standard deviation of parts */
		seek_size = NTYPE;
		size += seek_size;				/* atom in part */
		size += INTEGER;			/* center type */
		size += INTEGER;			/* X/S-coordinate */
		size += INTEGER;			/* Y/R-coordinate */
		size += INTEGER;			/* Z/T-coordinate */
		size += INTEGER;			/* seed number */
		size += INTEGER;			/* xyz fusion */
		seek_size = NTYPE * 4;
		size += seek_size;				/* fusion whole */
		/* csf part 2- BOX */
		size += INTEGER;			/* type crystal cell */
		size += INTEGER;			/* number of cryst. cells a, b, c */
		size += INTEGER;			/* temporary   status Mp Bk Op */
		/* MD */
		size += INTEGER;			/* MD Status */
		size += INTEGER;			/* atom naming convention code */
		/* CSF part 3 */
		size += INTEGER;			/* input molecular coordinates dtm */
		
		/* csf part4 */
		if (isV4OrAfter()) {
			size += INTEGER;		/* add_type */
			size += INTEGER;		/* out-buffer length */
			size += INTEGER;		/* record type ID */
			size += INTEGER;		/* User (SCIGRESS platform) tag code */
			size += INTEGER;		/* Data items count */
		}
		
		/* csf part4.5 */
		size += INTEGER;			/* kmol */
		Supergroups sgPart = cs.getSupergroups();
		// With no supergroups, the per-supergroup and per-atom short-range blocks add nothing, but
		// their count fields are still counted.
		int kmol = sgPart.size();
		if (kmol > 0) {
			// Only the length (16 bytes per supergroup name) is used.
			byte[] name = new byte[16];
			for (int i = 0; i < kmol; i++) {
				size += name.length;
			} /* skm in seek_size */
			seek_size = kmol * INTEGER;
			size += seek_size; /* locsgp */
			for (int i = 0; i < kmol; i++) {
				size += INTEGER;
			}; /* kkv */
			for (int i = 0; i < kmol; i++) {
				size += INTEGER;
			}; /* kxv */
			for (int i = 0; i < kmol; i++) {
				size += INTEGER;
			}; /* modsgp */
			for (int i = 0; i < kmol; i++) {
				size += INTEGER;
			}; /* molsgp */
		}
		size += INTEGER;			/* ncluster */
		size += INTEGER;			/* short range data length */
		/* short range */
		PartRef part;
		int[] numatm = new int[kmol];
		for (int i = 0; i < kmol; i++) {
			part = sgPart.getPartRef(i);
			numatm[i] = sgPart.getAtomCount(part);
		}
		for (int i = 0; i < kmol; i++) {
			for (int j = 0; j < numatm[i]; j++) {
				size += INTEGER;
			}
		} /* iuncol */
		// Each atom type name takes NTYPE (4) bytes.
		byte[] name = new byte[NTYPE];
		for (int i = 0; i < kmol; i++) {
			for (int j = 0; j < numatm[i]; j++) {
				for (int k = 0; k < NTYPE; k++) {
					size += BYTE;
				}
			}
		} /* atyp_tot */
		for (int i = 0; i < kmol; i++) {
			for (int j = 0; j < numatm[i]; j++) {
				size += INTEGER;
			}
		} /* iunrf */
		for (int i = 0; i < kmol; i++) {
			for (int j = 0; j < numatm[i]; j++) {
				size += INTEGER;
			}
		} /* iunpar */
		size += INTEGER;			/* long range static data length */
		
		/* long range */
		int[] numbon = new int[kmol];
		int tot_bond = 0;
		for (int i = 0; i < kmol; i++) {
			part = sgPart.getPartRef(i);
			numbon[i] = sgPart.getBondCount(part);
			tot_bond += numbon[i];
		}
		// The bond block, including its nb and lng fields, is present only when at least one bond
		// exists.
		if (tot_bond > 0) {
			size += INTEGER;			/* nb */
			for (int i = 0; i < kmol; i++) {
				for (int j = 0; j < numbon[i]; j++) {
					size += INTEGER;
				}
			} /* ifbrc */
			for (int i = 0; i < kmol; i++) {
				for (int j = 0; j < numbon[i]; j++) {
					size += INTEGER;
				}
			} /* isbrc */
			byte bkbytes[] = new byte[BYTE * NTYPE];
			for (int i = 0; i < kmol; i++) {
				for (int j = 0; j < numbon[i]; j++) {
					size += bkbytes.length;
				}
			} /* atyp_bkbon */
			size += INTEGER;			/* lng */
		}
		/* IC */
		size += INTEGER;			/* natom */
		// Atom count from the atoms table. The zvar, xxsi and xxrp arrays add 12 bytes per atom.
		int natom = cs.getAtomsTable().size();
		int natom0 = natom;
		for (int i = 0; i < natom0; i++) {
			size += INTEGER;
		} /* zvar */
		for (int i = 0; i < natom0; i++) {
			size += INTEGER;
		}; /* xxsi */
		for (int i = 0; i < natom0; i++) {
			size += INTEGER;
		}; /* xxrp */
		size += INTEGER;			/* qtot */
		size += INTEGER;			/* chden */
		/* cluster IC */
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				size += INTEGER;
			}
		}; /* cmrcvr */
		size += INTEGER;			/* map type */
		return size;
	}

	/**
	 * Excluding the atom arrays, a frame is 48 integers (192 bytes). Seven per-atom arrays add 28
	 * bytes per atom. Example: 100 atoms gives 192 + 2800 = 2992 bytes.
	 */
	private long getSIMFrameSize() {
		long size = 0;
		
		size += INTEGER; // imd flag //
		// MDSTPR data // MDSTPR: nop
		for(int i = 0; i < NUMMON; i++) size += INTEGER; // moncom data //
		size += INTEGER; // istep step //
		size += INTEGER; // tstep r //
		size += INTEGER; // ntypmd //
		size += INTEGER; // ntscal //
		size += INTEGER; // kinet //
		size += INTEGER; // impmp //
		size += INTEGER; // iscal
		size += INTEGER; // tienso
		size += INTEGER; // tscale
		size += INTEGER; // tboltz
		// This local shadows the class constant of the same value; the loop below counts 3x3
		// values.
		int NTYPE = 4;
		for(int i = 0; i < NTYPE - 1; i++) {
			for( int j = 0; j < NTYPE - 1; j++) {
				size += INTEGER;
			}
		} // ttrans
		size += INTEGER; // numrot
		// isContentChanging always returns false, so these two fields are never counted.
		if(isContentChanging()) {
			size += INTEGER; // ndonhb
			size += INTEGER; // nacchb
		}
		size += INTEGER; // ifixed
		
		int natom = cs.getAtomsTable().size();
		// fixv data, but we assume all atoms move
		for(int i = 0; i < natom; i ++) {
			size += INTEGER; // len*4
		}
		// fixr data, but we assume all atoms move
		for(int i = 0; i < natom; i ++) {
			size += INTEGER; // len*4
		}
		// apcl data, but we assume all atoms move
		for(int i = 0; i < natom; i ++) {
			size += INTEGER; // len*4
		}
		size += INTEGER; // rndm (len*4)
		// rnum[4]
		size += 1 * INTEGER;
		
		// vxyz data
		for(int i = 0; i < natom; i ++) {
			size += INTEGER; // len*4
		}
		// wxyz data
		for(int i = 0; i < natom; i ++) {
			size += INTEGER; // len*4
		}
		// fxyz data
		for(int i = 0; i < natom; i ++) {
			size += INTEGER; // len*4
		}
		
		size += INTEGER; // tsolv
		size += INTEGER; // tsol
		// xyz data
		for(int i = 0; i < natom; i ++) {
			size += INTEGER; // len*4
		}
		size += INTEGER; // pe
		
		return size;
	}

	/**
	 * The header is the sample file's current size plus a fixed 2108 bytes. If the file does not
	 * exist, 0 is returned and the MAP estimate covers frames only. A null path throws
	 * NullPointerException.
	 */
	private long getSCIGRESSHeaderSize()  {
		File csfFile = new File(cs.getPath());
		if (csfFile.exists()) {
			return csfFile.length() + VARIABLES_STATIC_LENGTH;
		} else {
			return 0L;
		}
	}

	/**
	 * Frame size is 4 bytes plus, for each dependent, dependentCount * vecLen * vBytes, with 4
	 * extra bytes when the type flag is set and values are narrower than 4 bytes.
	 */
	private long getSCIGRESSFrameSize() {
		
		/* Frame has following parts 
		 * Frame size (INTEGER)
		 * Frame Data that consists of:
		 * 		int: dependent variables 
		 * 		int: number of dependents
		 * */
		
		ArrayList<MapDependent> dependents = buildMapVariables();
		long frameSize = INTEGER; // consists of number of dependents int
		for (MapDependent dependent : dependents) {
			if (dependent.isCalculated()) {
				throw new RuntimeException("Programming error");
			}
			int vBytes = dependent.getVBytes();			
			int vType = dependent.getVType();
			// 0001 is an octal literal equal to 1, testing the lowest type bit.
			if ((vType & 0001) != 0) {
				if (vBytes < INTEGER) {
					frameSize += INTEGER; /* values shorter than an integer take a full integer */
				}
			}
			int dependentCount = dependent.getDependentCount();
			for (int dependentNumber=0; dependentNumber < dependentCount; dependentNumber++) {
				int vecLen = dependent.getVecLen();
				frameSize += vecLen * vBytes;
			}
		}
		return frameSize;
	}

	private boolean isContentChanging() {
		/* Hard coded as false: connectivity is assumed not to change during the run */
		return false;
	}

	/**
	 * @return true if version 4 or after
	 */
	private boolean isV4OrAfter() {
		return true;
	}

	/**
	 * Build a list of Scigress map dependent variables whose methods will be called to obtain their length, shape etc.
	 * @return the map dependent variables
	 */
	private ArrayList<MapDependent> buildMapVariables() {
		/** list of MapDependent variables */
		ArrayList<MapDependent> dependentVariables = new ArrayList<MapDependent>(); 		
		// Order and shapes here must match the frames being estimated: 22 scalar system values, 7
		// box values, then 3 per-atom arrays.
		MapDependent dependent; 
		dependent = new MapDependent("not_objcls", "Potential_E", FLOAT, 1, 3, "kcal/mol", new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Kinetic_E", FLOAT, 1, 3, "kcal/mol", new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Total_E", FLOAT, 1, 3, "kcal/mol", new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Temperature", FLOAT, 1, 3, "K",  new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Internal_E", FLOAT, 1, 3, "kcal/mol",  new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Hamiltonian", FLOAT, 1, 3, "kcal/mol", new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Enthalpy", FLOAT, 1, 3, "kcal/mol", new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Pressure", FLOAT, 1, 3, "Pa",  new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Pressure_X_component", FLOAT, 1, 3, "Pa", new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Pressure_Y_component", FLOAT, 1, 3, "Pa", new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Pressure_Z_component", FLOAT, 1, 3, "Pa",
				 new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Pressure_XY_component", FLOAT, 1, 3, "Pa", new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Pressure_YZ_component", FLOAT, 1, 3, "Pa",  new PartRef[]{null});
		dependentVariables.add(dependent);
			
		dependent = new MapDependent("not_objcls", "Pressure_ZX_component", FLOAT,  1, 3, "Pa", new PartRef[]{null});
		dependentVariables.add(dependent);
			
	    dependent = new MapDependent("not_objcls", "Volume", FLOAT,  1, 3, "A3",  new PartRef[]{null});
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("not_objcls", "Density", FLOAT, 1, 3, "g/cm^3", new PartRef[]{null});
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("not_objcls", "Perturbation_Current_X", FLOAT,  1, 3, "x10E-29",  new PartRef[]{null});
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("not_objcls", "Perturbation_Current_Y", FLOAT,  1, 3, "x10E-29",  new PartRef[]{null});
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("not_objcls", "Perturbation_Current_Z", FLOAT,  1, 3, "x10E-29",  new PartRef[]{null});
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("not_objcls", "Perturbation_Response_X", FLOAT,  1, 3, "x10E-2",  new PartRef[]{null});
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("not_objcls", "Perturbation_Response_Y", FLOAT,  1, 3, "x10E-2",  new PartRef[]{null});
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("not_objcls", "Perturbation_Response_Z", FLOAT, 1, 3, "x10E-2", new PartRef[]{null});
	    dependentVariables.add(dependent);
			
	    /* MD Box as a whole */
	    PartRef[] boxRef = new PartRef[1];
	    // Requires an MD box part. When there are several, the error is only logged and the first
	    // one is used.
	    IDSampleProperty boxIDProp = cs.getMDBoxPart().getIDProperty();
	    if(boxIDProp.size() > 1) {
	    	m_log.error("More than one MD box in csf section! " + boxIDProp.size());
	    }
	    boxRef[0] = boxIDProp.getPartRef(0);
	    
	    dependent = new MapDependent("md_box", "H_matrix", FLOAT, 9, 3, "degree", boxRef);
	    dependentVariables.add(dependent);
	    
	    dependent = new MapDependent("md_box", "a", FLOAT, 1, 3, "angstrom", boxRef);
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("md_box", "b", FLOAT, 1, 3, "angstrom", boxRef);
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("md_box", "c", FLOAT, 1, 3, "angstrom", boxRef);
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("md_box", "alpha", FLOAT, 1, 3, "degree", boxRef);
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("md_box", "beta", FLOAT, 1, 3, "degree", boxRef);
	    dependentVariables.add(dependent);
			
	    dependent = new MapDependent("md_box", "gamma", FLOAT, 1, 3, "degree", boxRef);
	    dependentVariables.add(dependent);
		
	    /* Atoms */
	    IDSampleProperty atomIDProp = cs.getAtomsTable().getIDProperty();
	    // One reference per atom, so per-atom dependents scale with the atom count.
	    PartRef[] atomRefs = new PartRef[atomIDProp.size()];
	    for(int i = 0; i < atomRefs.length; i++) {
	    	atomRefs[i] = atomIDProp.getPartRef(i);
	    }
	    dependent = new MapDependent("atom", "xyz_coordinates", FLOAT, 3, 3, "angstrom", atomRefs);
	    dependentVariables.add(dependent);

	    // velocity is a map dependent variable //
	    dependent = new MapDependent("atom", "velocity", FLOAT, 3, 3, "metre/second", atomRefs);
		dependentVariables.add(dependent);

	    dependent = new MapDependent("atom", "potentialEnergy", FLOAT, 1, 3, "energy_au", atomRefs);
	    dependentVariables.add(dependent);
		
		return dependentVariables;
	}

	private long getForceFileLength() {
		if (!isContentChanging()) {
			// Per step, each atom takes two 3-component 4-byte vectors plus 16 bytes. Example:
			// 1000 steps, 100 atoms gives 1000 * (2400 + 16) = 2,416,000 bytes. The cast makes the
			// outer product long; the inner product stays int.
			return (long) lengthOfRun * (cs.getAtomsTable().size() * 2 * INTEGER * 3 + INTEGER * 4);
		} else {
			return (long) lengthOfRun * (cs.getAtomsTable().size() * 2 * INTEGER * 3 + INTEGER * 4);
		}
	}

	public static void main(String[] argv) throws IOException {
		if (argv == null || argv.length < 1) {
			System.err.println("Usage: java SIMMapSizeEvaluator path/to/sample.csf [path/to/scigress.map] [path/to/scigress.sim]");
			System.exit(1);
		}
		
		File sample = new File(argv[0]);
		if (!sample.exists()) {
			System.err.println(sample.getAbsolutePath() + " does not exist");
			System.exit(1);
		}

		// Uses the private constructor, so the sample must carry MD conditions or construction
		// throws.
		ChemicalSample cs = MoleculeIO.createChemicalSample(argv[0]);
		MapSizeEvaluator evaluator = new MapSizeEvaluator(cs);
		System.out.printf("Expected sim size %s (header: %s, frame: %s, %d frames)\n", evaluator.getFormattedSize(evaluator.getSize(FileType.SIM)),
				evaluator.getFormattedSize(evaluator.getSIMHeaderSize()), evaluator.getFormattedSize(evaluator.getSIMFrameSize()),
				evaluator.outputLength /* Need the same frame count as the simulation */);
		System.out.printf("Expected map size %s (header: %s, frame: %s, %d frames)\n", evaluator.getFormattedSize(evaluator.getSize(FileType.MAP)),
				evaluator.getFormattedSize(evaluator.getSCIGRESSHeaderSize()), evaluator.getFormattedSize(evaluator.getSCIGRESSFrameSize()),
				evaluator.outputLength /* Need the same frame count as the simulation */);
		System.out.printf("Expected force size %s\n", evaluator.getFormattedSize(evaluator.getSize(FileType.FRC)));

		// Extra arguments are real files whose sizes are printed beside the estimates. Missing
		// files are reported; other suffixes are skipped silently.
		for (int i = 1; i < argv.length; i++) {
 			File mapFile = new File(argv[i]);
			if (!mapFile.exists()) {
				System.err.println(mapFile.getAbsolutePath() + " does not exist");
			} else if (argv[i].endsWith(CACheFileType.SIM.getDotSuffix())) {
				SIMMap map = new SIMMap(mapFile);
				map.readFrame();
				System.out.printf("SIM size %s (header: %s, frame: %s, %d frames)\n", evaluator.getFormattedSize(mapFile.length()),
						evaluator.getFormattedSize(map.getHeaderSize()), evaluator.getFormattedSize(map.getFrameSize()), map.getNumberOfFrames());
			} else if (argv[i].endsWith(CACheFileType.MAP.getDotSuffix())) {
				SCIGRESSMap map = new SCIGRESSMap(mapFile);
				// The header size is computed the same way as the estimate, from the sample file
				// argument plus the static length, not read from the map.
				System.out.printf("MAP size %s (header: %s, frame: %s, %d frames)\n", evaluator.getFormattedSize(mapFile.length()),
						evaluator.getFormattedSize(sample.length() + VARIABLES_STATIC_LENGTH), evaluator.getFormattedSize(map.getFrameSize()), map.getNumberOfFrames());
			}
		}	
	}

	private static final int H_SIZE = 4; // RL structure header
	private static final int FLOAT = 4; // single float
	private static final int INTEGER = 4; // 32-bit integer
	private static final int BYTE = 1; // 8-bit byte
	private static final long KILOBYTE = 1024L;
	private static final long MEGABYTE = 1024L * 1024L;
	private static final long GIGABYTE = 1024L * 1024L * 1024L;
	private static final int NUMMON = 21;
	private static final int NUMTHE = 6;
	/**
	 * Evaluates to 0.
	 */
	private static final int NUMRSV = NUMTHE - 6;
	private static final int NTYPE = 4;
	/**
	 * Fixed bytes added to the sample file length to form a MAP header.
	 */
	private static final int VARIABLES_STATIC_LENGTH = 2108;
	
}
