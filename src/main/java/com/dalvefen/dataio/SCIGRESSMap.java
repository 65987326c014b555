/*
 * Reads and writes SCIGRESS MAP files, which pair a chemical sample read from a matching CSF file
 * with a text header and a run of binary frames. Opening from a file reads the sample first, then
 * parses the header after the MovieFrames tag into independent axes, whose step counts multiply
 * into the frame count, and dependent variables, whose byte sizes give the frame size; MD maps
 * also get calculated dependents. Frames are read on demand by seeking in a RandomAccessFile
 * opened lazily at StartFrames, or all at once into allFrames. Content-changing maps carry a
 * diff-message block before each frame, so their frame positions are learned as frames are read in
 * order. Simulation arrays (box matrix, lattice positions, velocities) are rebuilt lazily from the
 * most recent frame, and writeFrames appends the header and little-endian frame data to a file.
 */
package com.dalvefen.dataio;

import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.FrameAccessException;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DiffMessageSet;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MEMDConditions;
import com.scigress.chemicalsample.MEMDConditionsEnums;
import com.scigress.chemicalsample.MEMDConditionsPart;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapDependentInfo;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.MoleculeGun;
import com.scigress.chemicalsample.MoleculeGunPart;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.Supergroups;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.procedure.SCIGRESSMapMovieType;
import com.scigress.util.Range;
import com.scigress.window.ChemSampSharedContainer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes SCIGRESS MAP files.
 */
public class SCIGRESSMap extends AbstractMap implements Closeable
{
	private static Logger m_log = LogManager.getLogger(SCIGRESSMap.class);

	/**
	 * Diff-message blocks in content-changing maps sit between these ASCII tags and hold
	 * ';'-separated messages; readDiffMessages and writeFrames use the same pair, so changing one
	 * makes files written with the other unreadable.
	 */
	private static final String DIFF_MESSAGE_START_TAG = "[UpdateCS]";
	private static final String DIFF_MESSAGE_END_TAG = "[EndUpdateCS]";

	private File mapFile;
	/**
	 * Opened lazily by openAtFirstFrame; close() nulls it so the next frame read reopens the file.
	 */
	private RandomAccessFile dataIn;
	/**
	 * Product of every axis step count from the header, or the in-memory frame count after
	 * addCACheMapFrame.
	 */
	private int m_frameCount;
	/**
	 * 1 selects little-endian and 0 big-endian decoding of frame data; readHeader rejects any
	 * other value, and writeFrames always declares 1.
	 */
	private int m_numericFormatA;

	/** Map type */
	private SCIGRESSMapMovieType m_movieType;

	/** for files that don't have diff messages */
	private long m_frameSize;

	/** file position of the first frame */
	private long m_firstFramePosition = -1;

	/** for random access saving of content changing map */
	private boolean m_savingVarContMap;

	/** save total mass to save calculating it each time */
	private double totalMDMass = Double.NaN;

	/** Used to sync PartRef of an atom to index in SIM data structures */
	private Map<PartRef, Integer> mapToSimIndexMap = new HashMap<PartRef, Integer>();

	/** True when the simulation variable data is ready for use */
	private boolean simVariableDataReady;

	/** Set while buildSIMVariableData() is running */
	private boolean simVariableDataBeingCalculated;

	/**
	 * These tags are matched byte by byte against the file, so they must stay plain ASCII.
	 */
	private static final char[] MOVIE_FRAMES_TAG = "MovieFrames".toCharArray();
	private static final char[] START_FRAMES_TAG = "StartFrames".toCharArray();

	/**
	 * -1 marks natom as not yet computed; getNAtom calls getNumAtm while it holds that value.
	 */
	private int natom = -1;
	/**
	 * Per-supergroup tables filled lazily by getNumMol (nummol, numbon, chamol) and getNumAtm
	 * (numatm, kinatm, kindat, cmass, charge, chaatm, chatom); each outer array has one entry per
	 * supergroup in atom-type-ID order.
	 */
	private int[] nummol;
	private int[] numbon;
	private int[] numatm;
	private int[][] kinatm;
	private int[] kindat;
	private float[][] cmass;
	private float[][] charge;
	private String[][] chaatm;
	private String[] chamol;
	private String[][] chatom;
	/**
	 * Box matrix, lattice positions (x, y, z), lattice velocities (vx, vy, vz), real velocities
	 * (vvx, vvy, vvz) and volume for the most recent frame; buildSIMVariableData fills them and
	 * resetSIMVariableData nulls them whenever the frame changes.
	 */
	private float[][] h;
	private float[] x;
	private float[] vx;
	private float[] vvx;
	private float[] y;
	private float[] vy;
	private float[] vvy;
	private float[] z;
	private float[] vz;
	private float[] vvz;
	private float vol;

	/**
	 * SCIGRESSMap constructor.
	 *
	 * @param chemSampSharedContainer chem samp shared container
	 * @param movieType movie type
	 */
	public SCIGRESSMap(ChemSampSharedContainer chemSampSharedContainer, SCIGRESSMapMovieType movieType)
	{
		m_chemSampSharedContainer = chemSampSharedContainer;
		m_movieType = movieType;
		allFrames = new Vector<MapFrame>();

		// With a container, its sample is adopted as is; without one, a fresh MAP-type sample and
		// container are created so the map has a sample to register with.
		if (m_chemSampSharedContainer != null)
		{
			chemicalSample = ChemSampSharedContainer.getChemicalSample(m_chemSampSharedContainer);
			if (chemicalSample != null) chemicalSample.addMap(this);
			if (chemicalSample != null) chemicalSample.setFileType(CACheFileType.MAP);
		}
		else
		{
			chemicalSample = new ChemicalSample(null, CACheFileType.MAP);
			m_chemSampSharedContainer = new ChemSampSharedContainer(chemicalSample);
			chemicalSample.addMap(this);
		}
	}

	/**
	 * SCIGRESSMap constructor.
	 *
	 * @param f SCIGRESSMap file
	 */
	public SCIGRESSMap(File f) throws IOException, CACheException
	{
		// Delegates with no container, so a new sample and container are created before the file
		// is read.
		this(f, null);
	}

	/**
	 * SCIGRESSMap constructor.
	 *
	 * @param f SCIGRESSMap file
	 * @param chemSampSharedContainer chem samp shared container
	 */
	public SCIGRESSMap(File f, ChemSampSharedContainer chemSampSharedContainer) throws IOException, CACheException
	{
		mapFile = f;
		this.m_chemSampSharedContainer = chemSampSharedContainer;
		allFrames = new Vector<MapFrame>();

		// The sample set up here is provisional: readChemicalSample replaces it with the one read
		// via the matching CSF reader and stores that in the container.
		if (m_chemSampSharedContainer != null)
		{
			chemicalSample = ChemSampSharedContainer.getChemicalSample(m_chemSampSharedContainer);
			if (chemicalSample != null) chemicalSample.addMap(this);
		}
		else
		{
			chemicalSample = new ChemicalSample(f.getPath(), CACheFileType.getFileType(f.getName()));
			m_chemSampSharedContainer = new ChemSampSharedContainer(chemicalSample);
			chemicalSample.addMap(this);
		}

		// Order matters: readHeader resolves dependent IDs against parts of the sample and reads
		// its MD conditions, so the sample must be loaded first.
		readChemicalSample();
		readHeader();
	}

	public File getSourceFile()
	{
		return mapFile;
	}

	/**
	 * Set the old map m_file object to point to a new map m_file.
	 *
	 * @param newName The new map m_file.
	 */
	public void updateSourceFile(File newName)
	{
		// Only the path changes; an already open dataIn keeps reading the old file until close()
		// is called.
		mapFile = newName;
	}

	/**
	 * For a map m_file, get the double extension.
	 *
	 * @return The extension string, or empty string if none could be determined.
	 */
	public String getSourceFileExtension()
	{
		String name = mapFile.getName();

		int dotCounter = 0;
		int dotIndex = -1;

		// Scans backwards and stops at the second dot, so 'run.md.map' gives '.md.map' and
		// 'run.map' gives '.map'; index 0 is never checked, so a name whose only dot is its first
		// character gives an empty result.
		for (int i = name.length() - 1; i > 0; i--)
		{
			if (name.charAt(i) == '.')
			{
				dotIndex = i;
				if (++dotCounter == 2) break;
			}
		}

		String doubleExtension = dotIndex > 0 ? name.substring(dotIndex) : "";
		return doubleExtension;
	}

	/**
	 * read a ChemicalSample object from the corresponding m_csf file
	 */
	public void readChemicalSample() throws CACheException
	{
		// The CSF path is the map path with its map suffix trimmed and the CSF suffix added; it
		// only selects the reader, while the reader itself is given the map path.
		String csfPath = CACheFileType.trimMAPCompatibleSuffix(mapFile.getPath()) + CACheFileType.CSFsuffix;

		MoleculeReader csfReader = InstalledFormats.getMoleculeReader(csfPath);
		if (csfReader != null)
		{
			// The newly read sample replaces any earlier one, is marked as a MAP sample, registers
			// this map and is stored in the shared container so other holders of the container see
			// it.
			chemicalSample = csfReader.read(mapFile.getPath(), null);
			chemicalSample.setFileType(CACheFileType.MAP);
			chemicalSample.addMap(this);

			m_chemSampSharedContainer.setChemicalSample(chemicalSample);
		}
		else
			throw new CACheException("Don't know how to open file " + mapFile.getName());
	}

	@Override
	protected void resetChemicalSampleAndVariables() throws CACheException
	{
		//read the ChemicalSample object out of the matching .CSF file
		String csfPath = CACheFileType.trimMAPCompatibleSuffix(mapFile.getPath()) + CACheFileType.CSFsuffix;

		MoleculeReader csfReader = InstalledFormats.getMoleculeReader(csfPath);
		if (csfReader != null)
		{
			// A sample is read the same way as in readChemicalSample and destroyed at once;
			// chemicalSample and the container are left unchanged here.
			ChemicalSample temp = csfReader.read(mapFile.getPath(), null);
			temp.destroy();
		}
		else
			throw new CACheException("Don't know how to open file " + mapFile.getName());
	}

	private void readHeader() throws IOException, CACheException
	{
		// These flags, set while parsing dependents, decide which calculated dependents the
		// post-processing step appends.
		boolean velocityPresent = false;
		boolean potentialEnergyPresent = false;
		boolean volumePresent = false;
		boolean densityPresent = false;
		PartRef[] xyzDependentIDs = null;

		try (InputStream mapIn = new BufferedInputStream(
				new ProgressMonitorInputStream(CACheApplication.getApplication(), "Reading Map Header " + mapFile.getName(),
						new FileInputStream(mapFile))))
		{
			// These StreamTokenizers are dangerous. They consume way more from the stream than the reader has read.
			// After destroying one of these, no more data should be read from the input stream.
			StreamTokenizer st = new StreamTokenizer(new InputStreamReader(mapIn));
			st.eolIsSignificant(true);
			st.wordChars('_', '_');
			st.wordChars('~', '~');
			st.wordChars('/', '/');
			st.wordChars(':', ':');
			st.wordChars('#', '#');
			st.wordChars('@', '@');
			st.wordChars('<', '<');
			st.wordChars('>', '>');
			st.wordChars('(', '(');
			st.wordChars(')', ')');
			st.wordChars('^', '^');
			st.wordChars('*', '*');

			// Skips the raw stream up to the MovieFrames tag before the tokenizer's first read, so
			// the tokenizer only sees the header text that follows.
			advanceInputStreamToChars(mapIn, MOVIE_FRAMES_TAG, false);

			boolean done = false;

			// The frame count starts at 1 and is multiplied by each axis step count; the frame
			// size starts at 4 for the leading int of each frame (writeFrames stores the frame
			// index there) and grows by each dependent's byte size.
			m_frameCount = 1;
			m_frameSize = 4;
			m_numericFormatA = 0;
			int numericFormatB = 0;

			independentVariables = new Vector<MapIndependentVariable>();
			dependentVariables = new Vector<MapDependent>();

			while (!done)
			{
				// Parsing ends at StartFrames or at end of input; unknown words and stray numbers
				// are skipped.
				if (st.ttype == StreamTokenizer.TT_EOF) break;

				switch (st.nextToken())
				{
					case StreamTokenizer.TT_EOL:
						break;

					case StreamTokenizer.TT_WORD:
						if (st.sval.equals("StartFrames"))
						{
							done = true;
						}
						else if (st.sval.equals("MovieType"))
						{
							if (st.nextToken() == StreamTokenizer.TT_NUMBER)
							{
								int movieTypeCode = (int) st.nval;
								// A code with no matching movie type aborts the read, because the
								// movie type later decides content changing, initial configuration
								// and lattice handling.
								m_movieType = SCIGRESSMapMovieType.forCode(movieTypeCode);
								if (m_movieType == null)
									throw new CACheException("Unknown movie type '" + movieTypeCode + "' in map m_file " + mapFile.getPath());
							}
							else
								throw new CACheException("Unknown movie type '" + st.sval + "' in map m_file " + mapFile.getPath());
						}
						else if (st.sval.equals("numericFormat"))
						{
							if (st.nextToken() == StreamTokenizer.TT_NUMBER)
							{
								// Both numeric-format numbers must be 0 or 1, but only the first
								// one affects how frame data is decoded.
								m_numericFormatA = (int) st.nval;

								if (m_numericFormatA != 1 && m_numericFormatA != 0)
									throw new CACheException("Unknown numeric format '" + m_numericFormatA + "' in map m_file " + mapFile.getPath());

								if (st.nextToken() == StreamTokenizer.TT_NUMBER)
								{
									numericFormatB = (int) st.nval;

									if (numericFormatB != 1 && numericFormatB != 0)
										throw new CACheException("Unknown numeric format '" + numericFormatB + "' in map m_file " + mapFile.getPath());
								}
								else
									throw new CACheException("Unknown numeric format '" + st.sval + "' in map m_file " + mapFile.getPath());
							}
							else
								throw new CACheException("Unknown numeric format '" + st.sval + "' in map m_file " + mapFile.getPath());
						}
						else if (st.sval.equals("Axes"))
						{
							// Each axis line: name unit beginningValue endingValue stepCount
							boolean readingAxes = true;
							// Axis lines are read until the Dependents keyword, which is pushed
							// back so the outer loop's Dependents branch handles it; non-word
							// tokens such as line ends are passed over.
							while (readingAxes)
							{
								boolean initConfPresent;

								if (st.nextToken() == StreamTokenizer.TT_WORD)
								{
									if (st.sval.equals("Dependents"))
									{
										st.pushBack();
										readingAxes = false;
									}
									else
									{
										String axisName = st.sval;

										if (st.nextToken() != StreamTokenizer.TT_WORD)
											throw new CACheException("Unknown axis unit");

										String axisUnit = st.sval;

										double beginningValue = readNumericToken(st, "Unknown axis beginning value");
										double endingValue = readNumericToken(st, "Unknown axis ending value");

										// The step count is taken without a type check; two axes
										// with 10 and 5 steps give 50 frames.
										st.nextToken();
										int stepCount = (int) st.nval;
										m_frameCount *= stepCount;

										initConfPresent = m_movieType != null && m_movieType.isInitialConfPresent();
										if (getSource() == IMap.Source.MD_ME)
										{
											// In an MD_ME map with an initial configuration, a
											// begin value of exactly 0 is replaced by start step
											// times time step (femtoseconds) divided by 1000;
											// start step 100 with a 2 fs step gives 0.2.
											boolean legacyMDMEMap = initConfPresent && beginningValue == 0.0;
											if (legacyMDMEMap)
											{
												MEMDConditions conditions = chemicalSample.getMEMDConditions().get();
												beginningValue = conditions.getStartStepForOutput() *
														conditions.getTimeStep() / 1000.0;
											}
										}

										independentVariables.add(
												new MapIndependentVariable(axisName, axisUnit, beginningValue, endingValue, stepCount,
														initConfPresent));
									}
								}
							}
						}
						else if (st.sval.equals("Dependents"))
						{
							// Each dependent line: objectClass variableName vBytes vecLen vType unit dependentCount,
							// followed by the dependent IDs.

							boolean readingDependents = true;

							// Dependent entries are read until StartFrames, which is pushed back
							// so the outer loop ends on it.
							while (readingDependents)
							{
								if (st.nextToken() == StreamTokenizer.TT_WORD)
								{
									if (st.sval.equals("StartFrames"))
									{
										st.pushBack();
										readingDependents = false;
									}
									else
									{
										String dependentName = st.sval;

										if (st.nextToken() != StreamTokenizer.TT_WORD)
											throw new CACheException("Unknown dependent value");

										String dependentValueType = st.sval;

										if (st.nextToken() != StreamTokenizer.TT_NUMBER)
											throw new CACheException("Unknown v_bytes");

										int v_bytes = (int) st.nval;

										if (st.nextToken() != StreamTokenizer.TT_NUMBER)
											throw new CACheException("Unknown vec_len");

										int vec_len = (int) st.nval;

										if (st.nextToken() != StreamTokenizer.TT_NUMBER)
											throw new CACheException("Unknown v_type");

										int v_type = (int) st.nval;

										if (st.nextToken() != StreamTokenizer.TT_WORD)
											throw new CACheException("Unknown unit type");

										String dependentUnit = st.sval;

										if (st.nextToken() != StreamTokenizer.TT_NUMBER)
											throw new CACheException("Unknown dependentCount");

										int dependentCount = (int) st.nval;

										// Stored bytes are v_bytes times vec_len times
										// dependentCount: 10 atoms of 4-byte xyz triples add 120
										// bytes.
										m_frameSize += v_bytes * vec_len * dependentCount;

										// An odd v_type with fewer than 4 bytes per value marks
										// scaled ordinal data, which carries one extra 4-byte
										// float multiplier before that dependent's values.
										if ((v_type & 1) != 0 && v_bytes < 4)
											m_frameSize += 4;// float multiplier of ordinal values

										PartRef[] dependentIDs = new PartRef[dependentCount];

										// Consumes the line end after dependentCount; writeFrames
										// puts the IDs on the following line.
										st.nextToken();

										// A negative dependent ID means no part.
										SamplePart part = m_chemSampSharedContainer.getChemicalSample().getSamplePart(dependentName);
										for (int i = 0; i < dependentCount; i++)
										{
											st.nextToken();
											int dependentID = (int) st.nval;

											if (dependentID >= 0)
												dependentIDs[i] = part.createPartRefFromID(dependentID);
											else
												dependentIDs[i] = null;
										}

										MapDependent dep = new MapDependent(dependentName, dependentValueType, v_bytes, vec_len, v_type,
												dependentUnit, dependentIDs);

										// Only single scalar dependents (one ID, vector length 1)
										// are graphable; graphableVariables is not cleared here,
										// so the contains check skips entries already present from
										// an earlier read.
										boolean isGraphableDependent = (dependentCount == 1) && (vec_len == 1);

										if (!graphableVariables.contains(dep) && isGraphableDependent)
										{
											graphableVariables.add(dep);
										}

										dependentVariables.add(dep);

										velocityPresent |= dependentValueType.equals("velocity");
										potentialEnergyPresent |= dependentValueType.equals("potentialEnergy");
										densityPresent |= dependentValueType.equals("Density");
										volumePresent |= dependentValueType.equals("Volume");
										// The coordinate dependent's atom IDs are kept so the
										// calculated per-atom dependents below cover the same
										// atoms in the same order.
										if (dependentValueType.equals("xyz_coordinates"))
											xyzDependentIDs = dependentIDs;
									}
								}
							}
						}
						break;

					case StreamTokenizer.TT_NUMBER:
						break;
				}
			}
		}

		// Post-processing

		if (getSource() == IMap.Source.MD_ME)
		{
			// Calculated dependents are appended after every stored one; readFrameData stops at
			// the first calculated dependent, so they must stay at the end. Density is added only
			// when the file stores Volume but not Density.
			if (volumePresent && !densityPresent)
			{
				// Insert calculated Density dependent and add it to graphable variables list.
				MapDependent densityDependent = new MapDependent("not_objcls", "Density", 4, 1,
						3, "g/cm^3", new PartRef[1], true);
				dependentVariables.add(densityDependent);
				graphableVariables.add(densityDependent);
			}

			// Internal energy and temperature are added together, in this order; addCalculatedData
			// appends their values in the same order and asserts that both or neither exist.
			if (velocityPresent && potentialEnergyPresent)
			{
				// Insert calculated dependents for internal energy and atom temperature
				MapDependent intEnergyDependent = new MapDependent("atom", "internalEnergy", 4, 1,
						3, "energy_au", xyzDependentIDs, true);
				dependentVariables.add(intEnergyDependent);

				MapDependent atomTempDependent = new MapDependent("atom", "temperature", 4, 1,
						3, "Kelvin", xyzDependentIDs, true);
				dependentVariables.add(atomTempDependent);
			}
		}

		if (getSource().isMDMap())
		{
			calculateAnalysisData();
		}

		// Lattice maps from MD_ME get a box origin of (-0.5, -0.5, -0.5), matching the -0.5 shift
		// readFrameData applies to lattice coordinates.
		if (getSource() == IMap.Source.MD_ME && isLatticeCoordinates())
		{
			// Mark the MD Box origin to (-0.5,-0.5,-0.5)
			MDBox box = chemicalSample.getMDBox();
			//noinspection ConstantConditions
			box.setOrigin(new double[] { -0.5, -0.5, -0.5 }, false);
			//noinspection ConstantConditions
			chemicalSample.getMDBoxPart().setBox(box);

			// Shift the gun by the lattice origin offset.
			MoleculeGunPart gunPart = (MoleculeGunPart) chemicalSample.getSamplePart(DataDictionary.MOLECULEGUNID);
			MoleculeGun gun = gunPart != null ? gunPart.getGun() : null;
			if (gun != null)
			{
				// Each gun corner is converted to lattice space, shifted by -0.5 on every axis and
				// converted back, so the gun keeps its place relative to the shifted box; the
				// single z value is used for both corners.
				double[] min = new double[] { gun.getX().getLowLimit(), gun.getY().getLowLimit(), gun.getZ(), };
				box.toLattice(min);
				for (int i = 0; i < min.length; i++) min[i] += -0.5;
				box.toCartesian(min);

				double[] max = new double[] { gun.getX().getHighLimit(), gun.getY().getHighLimit(), gun.getZ(), };
				box.toLattice(max);
				for (int i = 0; i < max.length; i++) max[i] += -0.5;
				box.toCartesian(max);

				MoleculeGun shiftedGun = new MoleculeGun(new Range(min[0], max[0]), new Range(min[1], max[1]), min[2]);
				gunPart.setGun(shiftedGun);
			}
		}
	}

	/**
	 * Reads a number token and applies a following exponent token (e.g. E-10) if there is one.
	 *
	 * @param st tokenizer
	 * @param errorMessage error message in case first token is not a number token
	 * @return the number read
	 * @throws IOException failed parsing
	 */
	private double readNumericToken(StreamTokenizer st, String errorMessage) throws IOException, CACheException
	{
		if (st.nextToken() != StreamTokenizer.TT_NUMBER) throw new CACheException(errorMessage);

		double value = st.nval;

		// StreamTokenizer stops a number at the exponent letter, so '1.5E-10' arrives as 1.5
		// followed by the word 'E-10' ('-' and digits continue a word); that word is folded in to
		// give 1.5e-10, and any other following token is pushed back for the caller.
		if (st.nextToken() == StreamTokenizer.TT_WORD)
		{
			// check if it was in exponent form with e or E
			Pattern exponentPattern = Pattern.compile("^[Ee]([-+]?\\d+)$");
			Matcher exponentMatcher = exponentPattern.matcher(st.sval);

			if (exponentMatcher.matches())
			{
				double exponent = Double.parseDouble(exponentMatcher.group(1));
				value = value * Math.pow(10.0, exponent);
			}
			else
				st.pushBack();
		}
		else
			st.pushBack();

		return value;
	}

	@Override
	public synchronized MapFrame getFrame(int i) throws FrameAccessException
	{
		// With frames held in memory they are served from allFrames and only the frame number is
		// recorded; otherwise a repeat request returns the cached recentFrame and any other index
		// is read from the file.
		if (allFrames != null && allFrames.size() > 0)
		{
			recentFrameNumber = i;
			return allFrames.get(i);
		}

		if (i == recentFrameNumber) return recentFrame;

		try
		{
			return readFrame(i);
		}
		catch (IOException ioe)
		{
			m_log.error("I/O error when reading frame " + i, ioe);
			throw new FrameAccessException(ioe.getLocalizedMessage());
		}
	}

	/**
	 * Reads the next frame AND sets recentFrame and returns recentFrame
	 *
	 * @return the next frame in the file
	 */
	public MapFrame readFrame() throws IOException
	{
		// Sequential reads start at frame 1 when the file holds an initial configuration, else at
		// 0; after frame n the next call returns n + 1, and resetFrameCounter sends it back to the
		// first frame once.
		int firstFrame = isInitialConfigPresent() ? 1 : 0;
		int requestedFrame = recentFrameNumber < 0 ? firstFrame : recentFrameNumber + 1;

		if (resetFrameCounter)
		{
			requestedFrame = firstFrame;
			resetFrameCounter = false;
		}

		return readFrame(requestedFrame);
	}

	/**
	 * Reads the requested frame AND sets recentFrame and returns recentFrame
	 *
	 * @param requestedFrame the requested frame to retrieve
	 * @return requested frame
	 * @throws IOException Unexpectedly low or high amount of data.
	 * @throws IndexOutOfBoundsException programming error
	 */
	private MapFrame readFrame(int requestedFrame) throws IOException
	{
		// The simulation variable data is rebuilt on demand for the new frame.
		resetSIMVariableData();

		// The file is opened on first use, which also sets m_firstFramePosition.
		if (dataIn == null) openAtFirstFrame();

		// Content-changing frames vary in size, so positions are learned as frames are read: each
		// entry records where a frame's values start (after its diff block) and, once read, their
		// size.
		if (isContentChanging())
		{
			// The position table is created only when frame 0 is read first; random access to
			// frame k needs frames 0 to k - 1 already read, otherwise an IOException is thrown.
			if (requestedFrame == 0 && changingFrameData == null)
			{
				changingFrameData = new ChangingFrameData[getNumberOfFrames()];
			}

			if (changingFrameData == null) throw new IOException("Unknown frame sizes for random access.");

			if (changingFrameData[requestedFrame] != null)
			{
				long requestedFramePosition = changingFrameData[requestedFrame].getFrameStart();
				if (dataIn.getFilePointer() != requestedFramePosition) dataIn.seek(requestedFramePosition);
			}
			else
			{
				long requestedFramePosition = m_firstFramePosition; // <-- next position if reading sequentially
				if (requestedFrame > 0)
				{
					ChangingFrameData previousFrameData = changingFrameData[requestedFrame - 1];
					if (previousFrameData == null) throw new IOException("Missing intermediate frame data for random access.");

					// A frame begins right after the previous frame's values, which is where its
					// own diff block, if any, starts.
					requestedFramePosition = previousFrameData.getFrameStart() + previousFrameData.getFrameSize();
				}
				if (dataIn.getFilePointer() != requestedFramePosition) dataIn.seek(requestedFramePosition);

				DiffMessageSet messageSet = readDiffMessages();
				// Size -1 is a placeholder; readFrameData stores the real size after reading the
				// values.
				changingFrameData[requestedFrame] = new ChangingFrameData(messageSet, dataIn.getFilePointer(), -1);
			}

			// The frame's diff messages are applied before its values are read.
			applyDiffMessages(requestedFrame);
		}
		else
		{
			assert m_frameSize > 0;
			// Fixed-size frames are addressed directly: a first frame at byte 500 and 124-byte
			// frames put frame 3 at 500 + 3 * 124 = 872; the product is computed as long.
			long requestedFramePosition = m_firstFramePosition + requestedFrame * m_frameSize;
			if (dataIn.getFilePointer() != requestedFramePosition) dataIn.seek(requestedFramePosition);
		}

		// readFrameData replaces recentFrame, its calculated values are then added, and only after
		// that is the frame number cache updated.
		readFrameData(requestedFrame);
		addCalculatedData(recentFrame);

		recentFrameNumber = requestedFrame;

		return recentFrame;
	}

	/**
	 * Read buffered diff message(s) at the current position of dataIn.
	 * <p>
	 * Returns null and leaves the position unchanged if there is no opening tag. Otherwise the position is moved past the closing
	 * tag. The messages are read with a single fixed-size buffer, so they must fit into it.
	 */
	private DiffMessageSet readDiffMessages() throws IOException
	{
		long currentPosition = dataIn.getFilePointer();

		// The start tag is compared as US-ASCII bytes; on a mismatch the position is restored so
		// the bytes are read as frame data.
		byte[] buffer = new byte[DIFF_MESSAGE_START_TAG.length()];
		dataIn.readFully(buffer);

		String tag = new String(buffer, Charset.availableCharsets().get("US-ASCII"));
		if (!tag.equals(DIFF_MESSAGE_START_TAG))
		{
			dataIn.seek(currentPosition);
			return null;
		}

		// At most 5000 bytes are read past the start tag, so a whole block including its end tag
		// must fit in that space.
		byte[] bigBuffer = new byte[5000];
		int bigCount = 0;
		int readCount;
		while (bigCount < bigBuffer.length && (readCount = dataIn.read(bigBuffer, bigCount, bigBuffer.length - bigCount)) > 0)
			bigCount += readCount;

		String message = new String(bigBuffer, 0, bigCount, Charset.availableCharsets().get("US-ASCII"));
		int endTagIndex = message.indexOf(DIFF_MESSAGE_END_TAG);
		if (endTagIndex < 0) throw new IOException("Broken diff message (missing closing tag or too small buffer).");

		// seek forward
		dataIn.seek(currentPosition + DIFF_MESSAGE_START_TAG.length() + endTagIndex + DIFF_MESSAGE_END_TAG.length());
		message = message.substring(0, endTagIndex);

		// map update changes are delimited by ";"
		ArrayList<String> messages = new ArrayList<String>();
		// Empty items from a trailing or doubled ';' are dropped, so 'a;;b;' yields two messages.
		for (String item : message.split(";"))
		{
			if (item.length() > 0) messages.add(item);
		}

		return new DiffMessageSet(messages);
	}

	/**
	 * @param currentFrame in finding out information about this frame
	 * @return frame size i.e. number of bytes consumed.
	 */
	private int readFrameData(int currentFrame) throws IOException
	{
		// The expected size is recomputed from the stored dependents: 4 bytes for the leading int,
		// plus a float multiplier per scaled ordinal dependent, plus vec_len times v_bytes per ID.
		int thisFrameSize = 4;

		Enumeration<MapDependent> e = dependentVariables.elements();
		while (e.hasMoreElements())
		{
			MapDependent dependent = e.nextElement();

			// Stops at the first calculated dependent; this works because readHeader appends
			// calculated dependents after all stored ones.
			if (dependent.isCalculated()) break;

			int vBytes = dependent.getVBytes();

			if ((dependent.getVType() & 1) != 0 && vBytes < 4) thisFrameSize += 4;// For ordinal, see readHeader() above. Add storage for float value.

			int dependentCount = dependent.getDependentCount();
			for (int dependentNumber = 0; dependentNumber < dependentCount; dependentNumber++)
			{
				int vecLen = dependent.getVecLen();
				thisFrameSize += vecLen * vBytes;
			}
		}

		byte[] frameData = new byte[thisFrameSize];
		dataIn.readFully(frameData);

		int dataOffset = 0;

		byte[] fourBytes = new byte[4];
		ByteBuffer fourByteBuffer = ByteBuffer.wrap(fourBytes);

		// The numeric format only sets the byte order of multi-byte values; single bytes are read
		// as they are.
		if (m_numericFormatA == 1) // FIXME -- get this from enum.
			fourByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		else if (m_numericFormatA == 0) fourByteBuffer.order(ByteOrder.BIG_ENDIAN);

		// Skips the leading 4-byte int of the frame.
		dataOffset += 4;

		// FIXME should calculate this maybe in readHeader() and cache
		int totalDependentCount = 0;

		// The frame is sized for stored and calculated values alike; addCalculatedData fills the
		// calculated ones later.
		for (MapDependent dep : dependentVariables)
			totalDependentCount += dep.getDependentCount() * dep.getVecLen();

		recentFrame = new MapFrame(totalDependentCount);

		e = dependentVariables.elements();
		while (e.hasMoreElements())
		{
			MapDependent dependent = e.nextElement();

			if (dependent.isCalculated()) break;

			float floatMultiplier = 1.0f;
			int vBytes = dependent.getVBytes();

			// A scaled ordinal dependent reads its 4-byte float multiplier first and keeps it on
			// the dependent.
			if ((dependent.getVType() & 1) != 0 && vBytes < 4)
			{
				System.arraycopy(frameData, dataOffset, fourBytes, 0, 4);
				dataOffset += 4;

				fourByteBuffer.rewind();
				floatMultiplier = fourByteBuffer.getFloat();
				dependent.setFloatMultiplier(floatMultiplier);
			}

			int dependentCount = dependent.getDependentCount();
			int vecLen = dependent.getVecLen();

			byte[] floatBytes = new byte[vecLen * vBytes * dependentCount];

			ByteBuffer floatByteBuffer = ByteBuffer.wrap(floatBytes);

			if (m_numericFormatA == 1)// FIXME -- get this from enum.
				floatByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			else if (m_numericFormatA == 0) floatByteBuffer.order(ByteOrder.BIG_ENDIAN);

			floatByteBuffer.rewind();

			System.arraycopy(frameData, dataOffset, floatBytes, 0, floatBytes.length);
			dataOffset += floatBytes.length;

			// Each 3-byte value is placed in the three high bytes of a 4-byte int in the file's
			// byte order, and the arithmetic shift by 8 sign-extends it; big-endian FF FF FE
			// becomes -2, which is then multiplied by the float multiplier.
			if ((dependent.getVType() & 1) != 0 && vBytes == 3)
			{
				for (int dependentNumber = 0; dependentNumber < dependentCount; dependentNumber++)
				{
					fourBytes[0] = 0;
					for (int vectorPosition = 0; vectorPosition < vecLen; vectorPosition++)
					{
						int k = dependentNumber * vecLen * vBytes + vectorPosition * vBytes;

						// the 3 bytes are the high bytes of the int in either byte order
						int first = m_numericFormatA == 0 ? 0 : 1;
						fourBytes[first] = floatBytes[k++];
						fourBytes[first + 1] = floatBytes[k++];
						fourBytes[first + 2] = floatBytes[k++];

						fourByteBuffer.rewind();

						double value = floatMultiplier * (fourByteBuffer.getInt() >> 8);

						recentFrame.addValue(value);
					}
				}
			}
			else if (vBytes == 8)
			{
				// Values are read by absolute index, so each dependent's slice is decoded
				// independently of the buffer position.
				DoubleBuffer inDoubleBuffer = floatByteBuffer.asDoubleBuffer();
				for (int dependentNumber = 0; dependentNumber < dependentCount; dependentNumber++)
					for (int vectorPosition = 0; vectorPosition < vecLen; vectorPosition++)
					{
						double value = inDoubleBuffer.get(dependentNumber * vecLen + vectorPosition);
						recentFrame.addValue(value);
					}
			}
			else if (vBytes == 4)
			{
				// Lattice coordinates are shifted by the box origin
				boolean fixLatticeCoords = dependent.getDependentVariableName().equals("xyz_coordinates") &&
						isLatticeCoordinates();

				FloatBuffer inFloatBuffer = floatByteBuffer.asFloatBuffer();
				for (int dependentNumber = 0; dependentNumber < dependentCount; dependentNumber++)
					for (int vectorPosition = 0; vectorPosition < vecLen; vectorPosition++)
					{
						double value = inFloatBuffer.get(dependentNumber * vecLen + vectorPosition);

						if (fixLatticeCoords) value += -0.5;

						recentFrame.addValue(value);
					}
			}
			else if (vBytes == 1)
			{
				// Single bytes are stored as signed values from -128 to 127.
				for (int dependentNumber = 0; dependentNumber < dependentCount; dependentNumber++)
					for (int vectorPosition = 0; vectorPosition < vecLen; vectorPosition++)
					{
						byte value = floatByteBuffer.get(dependentNumber * vecLen + vectorPosition);
						recentFrame.addValue(value);
					}
			}
			else
				throw new CACheException("Unsupported floating length vBytes = " + vBytes + " for " + dependent.getDependentName());
		}

		// For content-changing maps the actual size is recorded so the next frame can be located;
		// for fixed-size maps it must equal the size derived from the header, else the read fails.
		if (isContentChanging())
			changingFrameData[currentFrame].setFrameSize(thisFrameSize);
		else if (m_frameSize != thisFrameSize) throw new IOException("Unexpected change in frame size!");

		// Clears the simulation arrays again so they are rebuilt from the new recentFrame on next
		// access.
		resetSIMVariableData();

		return thisFrameSize;
	}

	public void readAll() throws Exception
	{
		// Re-reads the sample and header, then loads every frame into memory.
		readChemicalSample();
		readHeader();
		readFrames();
	}

	/**
	 * Open the m_file and advance the input stream to "StartFrames".
	 */
	public void openAtFirstFrame() throws IOException
	{
		dataIn = new RandomAccessFile(mapFile, "r");

		// A freshly opened file starts at position 0, which advanceInputStreamToChars needs
		// because it seeks to its byte count as an absolute offset; the first frame begins after
		// StartFrames and its line end.
		advanceInputStreamToChars(dataIn, START_FRAMES_TAG, true);

		m_firstFramePosition = dataIn.getFilePointer();
	}

	@Override
	public int getNumberOfFrames()
	{
		return m_frameCount;
	}

	/**
	 * Reads all frames of a SCIGRESS MAP file into memory.
	 */
	public void readFrames() throws IOException
	{
		InputStream binaryFis = new BufferedInputStream(
				new ProgressMonitorInputStream(CACheApplication.getApplication(), "Reading Map Frames " + mapFile.getName(),
						new FileInputStream(mapFile)));

		// Frames are read with the sequential readFrame(), continuing from recentFrameNumber, and
		// collected in a new allFrames so getFrame serves them from memory afterwards.
		if (dataIn == null) openAtFirstFrame();

		allFrames = new Vector<MapFrame>();

		try
		{
			for (int i = 0; i < m_frameCount; i++)
			{
				MapFrame frame = readFrame();
				allFrames.add(frame);
			}
		}
		catch (BufferUnderflowException bue)
		{
			m_log.error(bue);
			String error = com.scigress.ResourceManager.getResource("MAP_CORRUPTED");
			JOptionPane.showMessageDialog(null, error);
		}

		binaryFis.close();
	}

	public boolean areAllFramesInMemory()
	{
		// True only when the in-memory list covers the full frame count.
		return allFrames != null && allFrames.size() == getNumberOfFrames();
	}

	/**
	 * Add Density, Internal Energy, Atom Temperature etc. data to the frame
	 *
	 * @param frame MapFrame
	 */
	private void addCalculatedData(MapFrame frame)
	{
		// Density is recomputed from the total mass and the volume.
		MapDependent densityDependent = getMapDependent("Density");
		// The total mass sums atoms whose D flag is valid; it is cached in totalMDMass (NaN means
		// not yet computed) except for content-changing maps, where it is recomputed every frame.
		if (densityDependent != null && (isContentChanging() || Double.isNaN(totalMDMass)))
		{
			//noinspection ConstantConditions
			Atoms atomsTable = chemicalSample.getAtomsTable();
			totalMDMass = 0;
			for (int i = 0; i < atomsTable.size(); i++)
			{
				if (atomsTable.getDFlagProperty().isValid(i)) totalMDMass += atomsTable.getMass(i, false);
			}
		}

		MapDependent volumeDependent = getMapDependent("Volume");
		if (densityDependent != null && volumeDependent != null)
		{
			double volume = frame.valueAt(getOffsetToElement("Volume"));
			// A negative volume leaves Density as read. Example: 1000 cubic angstrom is 1e-21
			// cm^3, and 18.015 g/mol over Avogadro's number is 2.99e-23 g, giving about 0.0299
			// g/cm^3.
			if (volume >= 0)
			{
				volume = volume * 1e-24; // A^3 -> cm^3
				double weight = totalMDMass / 6.022E23; // g/mol -> g

				double correctDensity = weight / volume; // g/cm3
				frame.setValue(getOffsetToElement("Density"), correctDensity);
			}
		}

		// Potential Energy
		MapDependent potEnergyDependent = getMapDependent("potentialEnergy");
		int potEnergyOffset = getOffsetToElement("potentialEnergy");
		// Each stored potential energy is scaled by 1e14 in place; writeFrames divides by 1e14
		// before saving, so saving after reading writes back the value from the file.
		if (potEnergyDependent != null)
		{
			for (int i = 0; i < potEnergyDependent.getDependentCount(); i++)
			{
				double brokenValue = frame.valueAt(potEnergyOffset + i);
				double fixedValue = brokenValue * 1e14;
				frame.setValue(potEnergyOffset + i, fixedValue);
			}
		}

		// Internal Energy
		MapDependent intEnergyDependent = getMapDependent("internalEnergy");
		if (intEnergyDependent != null)
		{
			// Time step in femtoseconds: getTimeStep returns seconds, and dividing by 1e-15 undoes
			// that.
			double dt = getTimeStep() / 1e-15; // second -> fs

			//noinspection ConstantConditions
			Atoms atomTable = chemicalSample.getAtomsTable();
			if (!isSIMVariableDataReady()) buildSIMVariableData();

			// Conversion coefficients for this method, make sure to use these only with correct source and target unit.
			float velocityRevACoeff = (float) UnitConverter.getInstance().getCoefficient(UnitConverter.METRE_SECOND, UnitConverter.ANGSTROM_FS);
			float velocityRevBOffset = (float) UnitConverter.getInstance().getOffset(UnitConverter.METRE_SECOND, UnitConverter.ANGSTROM_FS);
			float energyRevACoeff = (float) UnitConverter.getInstance().getCoefficient(UnitConverter.ENERGY_AU, UnitConverter.JOULE);
			float energyRevBOffset = (float) UnitConverter.getInstance().getOffset(UnitConverter.ENERGY_AU, UnitConverter.JOULE);

			float energyACoeff = (float) UnitConverter.getInstance().getCoefficient(UnitConverter.JOULE, UnitConverter.ENERGY_AU);
			float energyBOffset = (float) UnitConverter.getInstance().getOffset(UnitConverter.JOULE, UnitConverter.ENERGY_AU);

			for (int i = 0; i < intEnergyDependent.getDependentCount(); i++)
			{
				PartRef atomRef = intEnergyDependent.getDependentId(i);

				// Every atom ID must be in mapToSimIndexMap, which buildSIMVariableData fills for
				// the current frame.
				int atomIndex = mapToSimIndexMap.get(atomRef);

				double vvx = getRealVelocityX()[atomIndex] * velocityRevACoeff + velocityRevBOffset;
				double vvy = getRealVelocityY()[atomIndex] * velocityRevACoeff + velocityRevBOffset;
				double vvz = getRealVelocityZ()[atomIndex] * velocityRevACoeff + velocityRevBOffset;

				int anum = atomTable.getAtomicNumber(atomRef);
				double cmass = PeriodicTable.getAtomicWeight(anum); // atomic unit
				double potEnergyJoule = frame.valueAt(potEnergyOffset + i) * energyRevACoeff + energyRevBOffset;
				potEnergyJoule = potEnergyJoule / 1e7;
				// The kinetic term uses the atomic weight divided by Avogadro's number and the
				// squared converted speed over dt squared; it is added to the potential energy
				// after that is divided by 1e7, and the sum is multiplied by 1e7 before conversion
				// back. Values are appended in dependent ID order.
				double intEnergy = 0.5 * (cmass / 6.022136680382177E23) * ((vvx * vvx) + (vvy * vvy) + (vvz * vvz)) / (dt * dt) +
						potEnergyJoule;
				intEnergy = intEnergy * 1e7;
				frame.addValue(intEnergy * energyACoeff + energyBOffset);
			}
		}

		// Temperature
		MapDependent atomTempDependent = getMapDependent("temperature");
		if (atomTempDependent != null)
		{
			double dt = getTimeStep() / 1e-15;

			//noinspection ConstantConditions
			Atoms atomTable = chemicalSample.getAtomsTable();

			if (!isSIMVariableDataReady()) buildSIMVariableData();

			for (int i = 0; i < atomTempDependent.getDependentCount(); i++)
			{
				PartRef atomRef = atomTempDependent.getDependentId(i);
				int atomIndex = mapToSimIndexMap.get(atomRef);

				double vvx = getRealVelocityX()[atomIndex];
				double vvy = getRealVelocityY()[atomIndex];
				double vvz = getRealVelocityZ()[atomIndex];

				int anum = atomTable.getAtomicNumber(atomRef);
				double cmass = PeriodicTable.getAtomicWeight(anum); // atomic unit
				// Per-atom temperature is mass over Avogadro's number times the squared real
				// speed, divided by dt squared times 3 times a fixed constant; values follow the
				// internal energy values, matching the dependent order readHeader sets.
				double temp = (cmass / 6.022136680382177E23) * (vvx * vvx + vvy * vvy + vvz * vvz) /
						(dt * dt * 3 * 1.3806579848460556e-20);
				frame.addValue(temp);
			}
		}

		assert ((intEnergyDependent != null) ^ (atomTempDependent != null)) == false : "Either both or none failed";
	}

	/**
	 * Builds the box matrix, lattice positions and velocities from the recent frame. Atoms are ordered by supergroup, group and MD
	 * atom ID.
	 */
	private void buildSIMVariableData()
	{
		// The being-calculated flag makes isSIMVariableDataReady throw if a SIM getter is reached
		// during the build, instead of starting a nested build.
		simVariableDataReady = false;
		simVariableDataBeingCalculated = true;
		mapToSimIndexMap.clear();

		MDBox recentBox = null;

		h = new float[3][3];

		// Box precedence: with all six cell parameters in the frame, a stored H_matrix wins, then
		// the legacy H_Matrix, then the matrix from the parameters; without them, a stored
		// H_matrix alone builds the box; otherwise the sample's own box is used.
		boolean cellParamsPresent = (getOffsetToElement("a") >= 0) &&
				(getOffsetToElement("b") >= 0) &&
				(getOffsetToElement("c") >= 0) &&
				(getOffsetToElement("alpha") >= 0) &&
				(getOffsetToElement("beta") >= 0) &&
				(getOffsetToElement("gamma") >= 0);

		if (cellParamsPresent)
		{
			double a = recentFrame.valueAt(getOffsetToElement("a"));
			double b = recentFrame.valueAt(getOffsetToElement("b"));
			double c = recentFrame.valueAt(getOffsetToElement("c"));
			double alpha = recentFrame.valueAt(getOffsetToElement("alpha"));
			double beta = recentFrame.valueAt(getOffsetToElement("beta"));
			double gamma = recentFrame.valueAt(getOffsetToElement("gamma"));

			// Form Cartesian H matrix from the 6 cell parameters.
			double[] origin = { -0.5, -0.5, -0.5 };
			recentBox = new MDBox(origin, false, a, b, c, alpha, beta, gamma);

			// An H matrix stored in the frame takes precedence over the one from the cell parameters
			int legacyHMatOffset = getOffsetToElement("H_Matrix"); // legacy spelling
			int hMatOffset = getOffsetToElement("H_matrix");

			double[][] hMatrixFromCellParameters = recentBox.getHMatrix();

			for (int i = 0; i < h.length; i++)
				for (int j = 0; j < h[i].length; j++)
				{
					// Matrix values are stored row by row: element (i, j) sits at offset + i * 3 +
					// j.
					if (hMatOffset >= 0)
						h[i][j] = (float) recentFrame.valueAt(hMatOffset + i * 3 + j);
					else if (legacyHMatOffset >= 0)
						h[i][j] = (float) recentFrame.valueAt(legacyHMatOffset + i * 3 + j);
					else
						h[i][j] = (float) hMatrixFromCellParameters[i][j];
				}
		}
		else if (getOffsetToElement("H_matrix") >= 0)
		{
			double[][] dh = new double[3][3];

			int hMatOffset = getOffsetToElement("H_matrix");
			for (int i = 0; i < h.length; i++)
				for (int j = 0; j < h[i].length; j++)
					dh[i][j] = recentFrame.valueAt(hMatOffset + i * 3 + j);

			for (int i = 0; i < h.length; i++)
				for (int j = 0; j < h[i].length; j++)
					h[i][j] = (float) dh[i][j];

			// The double copy keeps full precision for building the box, while h holds the float
			// copy.
			recentBox = MDBox.getMDBox(new double[] { -0.5, -0.5, -0.5 }, false, dh);
		}
		else
		{
			recentBox = chemicalSample.getMDBox();

			double[][] hMatrixFromCellParameters = recentBox.getHMatrix();
			for (int i = 0; i < h.length; i++)
				for (int j = 0; j < h[i].length; j++)
					h[i][j] = (float) hMatrixFromCellParameters[i][j];
		}

		// The volume always comes from the box chosen above, not from any Volume dependent.
		vol = (float) recentBox.getVolume();

		double[] point = new double[3];

		MapDependent xyzDependent = getMapDependent("xyz_coordinates");

		// The coordinates dependent must exist; every array is sized to its ID count, and entries
		// are filled in the atom order set below.
		x = new float[xyzDependent.getDependentCount()];
		y = new float[x.length];
		z = new float[x.length];
		vx = new float[x.length];
		vy = new float[x.length];
		vz = new float[x.length];
		vvx = new float[x.length];
		vvy = new float[x.length];
		vvz = new float[x.length];

		//noinspection ConstantConditions
		Supergroups sgTable = chemicalSample.getSupergroups();
		Groups groupTable = chemicalSample.getGroups();
		Atoms atomTable = chemicalSample.getAtomsTable();

		int simIndex = 0;
		int coordsIndex = getOffsetToElement("xyz_coordinates");
		int velocityIndex = getOffsetToElement("velocity");

		// Atoms are numbered supergroup by supergroup (sorted by atom type ID), group by group in
		// connector order, and by MD atom ID within each group; gun molecule templates get no
		// index.
		Set<PartRef> gunMolTemplates = sgTable.getGunMoleculeTemplates();
		for (PartRef sgRef : sgTable.getAllSupergroupsSortedByAtomTypeID())
			for (PartRef groupRef : sgTable.getMembersInConnectorOrder(sgRef))
			{
				// Skip gun molecule templates
				if (gunMolTemplates.contains(groupRef)) continue;

				PartRef[] sortedAtoms = groupTable.getGroupAtoms(groupRef);
				atomTable.sortByMDAtomID(sortedAtoms);

				for (PartRef atomRef : sortedAtoms)
				{
					int dependentIndex = xyzDependent.getDependentIndex(atomRef);
					// Every placed atom must have a coordinates entry; one without aborts the
					// build.
					if (dependentIndex < 0) throw new CACheException("Internal error: unexpected dependent: " + atomRef);

					mapToSimIndexMap.put(atomRef, simIndex);

					// positions
					point[0] = recentFrame.valueAt(coordsIndex + dependentIndex * 3 + 0);
					point[1] = recentFrame.valueAt(coordsIndex + dependentIndex * 3 + 1);
					point[2] = recentFrame.valueAt(coordsIndex + dependentIndex * 3 + 2);
					// Positions are always kept in lattice form; Cartesian maps are converted
					// through the current box.
					if (!isLatticeCoordinates()) recentBox.toLattice(point);

					x[simIndex] = (float) point[0];
					y[simIndex] = (float) point[1];
					z[simIndex] = (float) point[2];

					// velocities
					point[0] = recentFrame.valueAt(velocityIndex + dependentIndex * 3 + 0);
					point[1] = recentFrame.valueAt(velocityIndex + dependentIndex * 3 + 1);
					point[2] = recentFrame.valueAt(velocityIndex + dependentIndex * 3 + 2);

					// Velocities are kept both ways: lattice maps give vx..vz directly and derive
					// vvx..vvz by converting to Cartesian, while Cartesian maps do the reverse.
					if (isLatticeCoordinates())
					{
						vx[simIndex] = (float) point[0];
						vy[simIndex] = (float) point[1];
						vz[simIndex] = (float) point[2];

						recentBox.toCartesian(point);

						vvx[simIndex] = (float) point[0];
						vvy[simIndex] = (float) point[1];
						vvz[simIndex] = (float) point[2];
					}
					else
					{
						vvx[simIndex] = (float) point[0];
						vvy[simIndex] = (float) point[1];
						vvz[simIndex] = (float) point[2];

						recentBox.toLattice(point);

						vx[simIndex] = (float) point[0];
						vy[simIndex] = (float) point[1];
						vz[simIndex] = (float) point[2];
					}

					++simIndex;
				}
			}

		simVariableDataReady = true;
		simVariableDataBeingCalculated = false;
	}

	/**
	 * Adds the dependent variables that all MD maps have: box parameters, H matrix, coordinates and velocities.
	 */
	public void buildCommonDependents()
	{
		// Adds stored dependents in a fixed order that sets the frame layout: the six box
		// parameters (each graphable), the 9-value H matrix, then xyz coordinates and velocities
		// for every atom in atom-table order, all 4-byte values of v_type 3.
		ChemicalSample cs = getChemicalSample();

		// The box
		PartRef[] boxRef = new PartRef[1];
		// Every box dependent refers to the first entry of the MD box part.
		boxRef[0] = cs.getMDBoxPart().getPartRef(0);

		MapDependent boxASize = new MapDependent(
				"md_box",
				"a",
				4,
				1,
				3,
				"angstrom", boxRef);
		getMapDependents().add(boxASize);
		getGraphableDependents().add(boxASize);

		MapDependent boxBSize = new MapDependent(
				"md_box",
				"b",
				4,
				1,
				3,
				"angstrom", boxRef);
		getMapDependents().add(boxBSize);
		getGraphableDependents().add(boxBSize);

		MapDependent boxCSize = new MapDependent(
				"md_box",
				"c",
				4,
				1,
				3,
				"angstrom", boxRef);
		getMapDependents().add(boxCSize);
		getGraphableDependents().add(boxCSize);

		MapDependent boxAlpha = new MapDependent(
				"md_box",
				"alpha",
				4,
				1,
				3,
				"degree", boxRef);
		getMapDependents().add(boxAlpha);
		getGraphableDependents().add(boxAlpha);

		MapDependent boxBeta = new MapDependent(
				"md_box",
				"beta",
				4,
				1,
				3,
				"degree", boxRef);
		getMapDependents().add(boxBeta);
		getGraphableDependents().add(boxBeta);

		MapDependent boxGamma = new MapDependent(
				"md_box",
				"gamma",
				4,
				1,
				3,
				"degree", boxRef);
		getMapDependents().add(boxGamma);
		getGraphableDependents().add(boxGamma);

		MapDependent boxHMatrix = new MapDependent(
				"md_box",
				"H_matrix",
				4,
				9,
				3,
				"degree", boxRef);
		getMapDependents().add(boxHMatrix);

		// The atoms
		PartRef[] atomRefs = new PartRef[cs.getAtomsTable().size()];
		for (int i = 0; i < atomRefs.length; i++) atomRefs[i] = cs.getAtomsTable().getPartRef(i);

		MapDependent coordDepend = new MapDependent(
				"atom",
				"xyz_coordinates",
				4,
				3,
				3,
				"angstrom", atomRefs);
		getMapDependents().add(coordDepend);

		MapDependent velocityDependent = new MapDependent(
				"atom",
				"velocity",
				4,
				3,
				3,
				"metre/second", atomRefs);
		getMapDependents().add(velocityDependent);
	}

	public MapDependent addDependent(MapDependentInfo dependentInfo)
	{
		// A single null reference stands for no object; writeFrames writes it as -1 and readHeader
		// reads -1 back as null.
		PartRef[] refs = { null }; // i.e. NONE
		if (dependentInfo.getReferenceType() != MapDependentInfo.RefType.NONE)
		{
			// Find out the PartRefs needed for THE_ONLY or ALL
			TableID tableID = DataDictionary.getInstance().getTableID(dependentInfo.getClassName());
			// An unknown object class and a missing or empty part of that class both abort with
			// the same error.
			if (tableID == null) throw new CACheException(
					String.format("Requested object_class %s for %s but it is not available. Looks like a programming error.",
							dependentInfo.getClassName(), dependentInfo.getInternalName()));

			SamplePart part = chemicalSample.getSamplePart(tableID);

			if (part == null || part.size() == 0) throw new CACheException(
					String.format("Requested object_class %s for %s but it is not available. Looks like a programming error.",
							dependentInfo.getClassName(), dependentInfo.getInternalName()));

			if (dependentInfo.getReferenceType() == MapDependentInfo.RefType.THE_ONLY)
			{
				// THE_ONLY takes the first part and warns when there are more.
				refs = new PartRef[] { part.getPartRef(0) };

				if (part.size() > 1) m_log.warn(String.format(
						"Requested THE_ONLY object of %s but %d of them are available. Taking the first one.",
						dependentInfo.getClassName(), part.size()));
			}
			else if (dependentInfo.getReferenceType() == MapDependentInfo.RefType.ALL)
			{
				// ALL takes every part in table order, one value slot each.
				refs = new PartRef[part.size()];
				for (int i = 0; i < refs.length; i++) refs[i] = part.getPartRef(i);
			}
		}

		MapDependent dependent = new MapDependent(dependentInfo.getClassName(), dependentInfo.getInternalName(),
				dependentInfo.getVBytes(), dependentInfo.getVecLen(), dependentInfo.getVType(), dependentInfo.getDisplayableUnit(),
				refs);

		getMapDependents().add(dependent);

		if (dependentInfo.isGraphable()) getGraphableDependents().add(dependent);

		return dependent;
	}

	// TODO how to set the position for latter read after these have been called and re-create the simulation variables on next access
	private void resetSIMVariableData()
	{
		// Clears the ready flag and drops the arrays so the next SIM getter rebuilds them from
		// recentFrame; the lazily built per-supergroup tables are left intact.
		simVariableDataReady = false;

		h = null;
		x = null;
		y = null;
		z = null;
		vx = null;
		vy = null;
		vz = null;
		vvx = null;
		vvy = null;
		vvz = null;
	}

	@Override
	public void close()
	{
		// Does nothing when no file is open; a close failure is only logged, and dataIn is nulled
		// either way so the next frame read reopens the file.
		if (dataIn != null)
		{
			try
			{
				dataIn.close();
			}
			catch (IOException ioe)
			{
				m_log.error(ioe);
			}

			dataIn = null;
		}
	}

	public void addCACheMapFrame(MapFrame newFrame)
	{
		// The frame count follows the in-memory list, so a built map reports as many frames as
		// were added.
		allFrames.add(newFrame);
		m_frameCount = allFrames.size();
	}

	/**
	 * Prepares the chemical sample for saving. Only content changing maps need this.
	 */
	@Override
	public void makeCSReadyForSaving()
	{
		// Must run before writeFrames for content-changing maps: it sets the flag writeFrames
		// checks and passes the current frame and -1 to applyDiffMessages.
		if (isContentChanging())
		{
			m_savingVarContMap = true;
			applyDiffMessages(recentFrameNumber, -1);
		}
		else
			m_savingVarContMap = false;
	}

	@Override
	public void writeFrames(File f) throws IOException
	{
		// Writes every dependent ID, hiding none.
		writeFrames(f, new HashSet<PartRef>());
	}

	/**
	 * write frames to SCIGRESSMap file
	 */
	public void writeFrames(File f, Set<PartRef> hiddenIDs) throws IOException
	{

		// US locale, no grouping and up to 16 fraction digits keep axis values in a plain form
		// such as 0.2 or 1500 that the header parser reads back.
		NumberFormat floatFormatter = NumberFormat.getInstance(Locale.US);
		floatFormatter.setMinimumFractionDigits(0);
		floatFormatter.setMaximumFractionDigits(16);
		floatFormatter.setGroupingUsed(false);

		FileOutputStream fos = null;
		// Appends, so the header and frames follow whatever the file already holds.
		fos = new FileOutputStream(f, true); //true causes append instead of overwrite

		PrintStream ps = new PrintStream(fos);
		ps.println("MovieFrames");

		ps.println("MovieType " + m_movieType.getCode());

		// Data is always written in numeric format 1, little-endian, whatever format was read.
		ps.println("numericFormat " + 1 + ' ' + 1);

		ps.println("Axes");

		for (int i = 0; i < getMapIndependentVariables().size(); i++)
		{
			MapIndependentVariable independentVariable = getMapIndependentVariables().elementAt(i);

			ps.print(independentVariable.getVariableName());
			ps.print(' ');

			ps.print(independentVariable.getVariableUnit());
			ps.print(' ');

			ps.print(floatFormatter.format(independentVariable.getBeginningValue()));
			ps.print(' ');

			ps.print(floatFormatter.format(independentVariable.getEndingValue()));
			ps.print(' ');

			ps.print(independentVariable.getTickCount());
			ps.print('\n');
		}

		ps.println("Dependents");

		int lim = getMapDependents().size();
		for (int i = 0; i < lim; i++)
		{
			MapDependent dep = getMapDependents().elementAt(i);
			if (!dep.isCalculated()) //only the stored data, not the calculated dependents
			{
				ps.print(dep.getDependentName());
				ps.print(' ');
				ps.print(dep.getDependentVariableName());
				ps.print(' ');
				// 3-byte values are declared and written as 4-byte floats; with v_bytes 4 the
				// reader expects no float multiplier for them.
				ps.print(dep.getVBytes() == 3 ? 4 : dep.getVBytes()); //3-byte values are written as 4 bytes
				ps.print(' ');
				ps.print(dep.getVecLen());
				ps.print(' ');
				ps.print(dep.getVType());
				ps.print(' ');
				ps.print(dep.getUnit(false));
				ps.print(' ');
				// The declared count leaves out hidden IDs so it matches the IDs and values
				// actually written.
				int dependentCount = 0;
				for (int j = 0; j < dep.getDependentCount(); j++)
				{
					if (hiddenIDs.contains(dep.getDependentId(j))) continue;

					dependentCount++;
				}

				ps.print(dependentCount);
				ps.print('\n');

				// IDs go on their own line after the count line; a null reference is written as
				// -1.
				int n = dep.getDependentCount();
				for (int j = 0; j < n; j++)
				{
					PartRef partRef = dep.getDependentId(j);
					if (partRef == null)
						ps.print("-1");
					else if (hiddenIDs.contains(partRef))
						continue;
					else
						ps.print(partRef.getPartIDasInt());

					ps.print(' ');
				}

				ps.print('\n');
			}
		}
		ps.println("StartFrames");
		ps.flush();
		ps.close();

		// Saving a content-changing map without makeCSReadyForSaving, or the reverse, fails here
		// after the text header has been written.
		if (isContentChanging() ^ m_savingVarContMap)
		{
			m_log.error("Programming error: makeCSReadyForSaving not called for variable content map");
			throw new IOException("Internal error, saving failed");
		}

		int currentFrame = recentFrameNumber; // remember so the chemical sample can be restored afterwards

		// Passes -1 and the current frame to applyDiffMessages, the reverse of the order used in
		// makeCSReadyForSaving.
		if (m_savingVarContMap) applyDiffMessages(-1, recentFrameNumber);

		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(f, true)))
		{
			Vector<Number> numbers = new Vector<Number>();

			for (int i = 0; i < getNumberOfFrames(); i++)
			{
				// For file-backed maps this reads each frame from disk and moves
				// recentFrameNumber; the frame number saved above is used to restore the sample at
				// the end.
				MapFrame frame = getFrame(i);

				// A frame's diff messages, if any, go straight to the stream before its buffered
				// values, each followed by ';' between the two tags.
				if (changingFrameData != null && changingFrameData[i] != null && changingFrameData[i].getDiffSet() != null)
				{
					List<String> messages = changingFrameData[i].getDiffSet().getMessages();
					if (messages != null && messages.size() > 0)
					{
						dos.writeBytes(DIFF_MESSAGE_START_TAG);
						for (String message : messages)
							dos.writeBytes(message + ";");

						dos.writeBytes(DIFF_MESSAGE_END_TAG);
					}
				}

				// The frame index fills the leading 4-byte int of each frame.
				numbers.add(i);

				Enumeration<MapDependent> e = getMapDependents().elements();

				int whichElement = 0;

				while (e.hasMoreElements())
				{
					MapDependent dependent = e.nextElement();
					if (dependent.isCalculated()) continue;

					// Lattice coordinates are shifted back by the box origin
					boolean fixLatticeCoords = dependent.getDependentVariableName().equals("xyz_coordinates") &&
							isLatticeCoordinates();

					// Offsets advance by one per value, hidden ones included, so they follow the
					// in-memory frame layout while hidden values are left out of the output.
					int dependentOffset = getOffsetToElement(whichElement++);
					int vBytes = dependent.getVBytes() == 3 ? 4 : dependent.getVBytes();

					int limit = dependent.getDependentCount();
					for (int dependentNumber = 0; dependentNumber < limit; dependentNumber++)
					{
						// Values of hidden dependents are skipped.
						PartRef dependentID = dependent.getDependentId(dependentNumber);

						int n = dependent.getVecLen();
						for (int vectorPosition = 0; vectorPosition < n; vectorPosition++)
						{
							if (hiddenIDs.contains(dependentID))
							{
								dependentOffset++;
								continue;
							}

							if (vBytes == 4)
							{
								double value = frame.valueAt(dependentOffset);
								// Subtracting -0.5 adds back the 0.5 removed from lattice
								// coordinates on read, and potential energy is divided by the 1e14
								// that addCalculatedData applied.
								if (fixLatticeCoords) value -= -0.5;
								if (dependent.getDependentVariableName().equals("potentialEnergy")) value /= 1e14;

								// Floats are kept as their raw int bits so the flush can write
								// them little-endian byte by byte.
								numbers.add(Float.floatToIntBits((float) value));
							}
							else if (vBytes == 1)
								numbers.add((byte) frame.valueAt(dependentOffset));
							else
							{
								dos.close();
								throw new IOException("Unsupported data size: " + vBytes);
							}
							dependentOffset++;
						}
					}
				}

				// The buffer is flushed past a million entries, at the last frame, and after every
				// frame of a content-changing map, so each frame's values land before the next
				// frame's diff block, which does not pass through the buffer.
				if (numbers.size() > 1000000 || (i == getNumberOfFrames() - 1) || isContentChanging()) // Write out the buffer, to 4MB
				{
					byte[] bytes = new byte[numbers.size() * 4];
					int j = 0;
					for (Number number : numbers)
						if (number instanceof Integer)
						{
							int integer = number.intValue();
							// Little-endian: int 258 is written as 02 01 00 00; Byte entries take
							// one byte, so j rather than the array length gives the count to
							// write.
							bytes[j++] = (byte) ((integer >>> 0) & 0xFF);
							bytes[j++] = (byte) ((integer >>> 8) & 0xFF);
							bytes[j++] = (byte) ((integer >>> 16) & 0xFF);
							bytes[j++] = (byte) ((integer >>> 24) & 0xFF);
						}
						else if (number instanceof Byte) bytes[j++] = number.byteValue();

					numbers.clear();

					dos.write(bytes, 0, j);
					dos.flush();
				}
			}
		}

		// Restore the chemical sample to the current frame
		if (m_savingVarContMap) setChemicalSampleToMapFrame(getFrame(currentFrame));
	}

	/**
	 * Advance the given RandomAccessFile file to new location.
	 *
	 * @param charArrayToFind chars to find that will be skipped
	 * @param skipFollowingNewline if true after finding chars a following newline is skipped.
	 * @return number of bytes previously (before skipping post-\n etc) skipped
	 */
	public static int advanceInputStreamToChars(RandomAccessFile mapIn, char[] charArrayToFind, boolean skipFollowingNewline)
			throws IOException
	{
		int charArrayIndex = 0;
		int bytesSkipped = 0;

		// Reads 10000-byte chunks and counts bytes up to and including the last matched character;
		// a mismatch restarts matching at the first tag character.
		byte[] chunk = new byte[10000];

		readLoop:
		while (true)
		{
			int count = mapIn.read(chunk);
			if (count == -1) break;

			for (int i = 0; i < count; i++)
			{
				bytesSkipped++;

				if (chunk[i] == charArrayToFind[charArrayIndex])
				{
					charArrayIndex++;
					if (charArrayIndex == charArrayToFind.length) break readLoop;
				}
				else
					charArrayIndex = 0;
			}
		}

		// Reaching end of file without a full match aborts with a CACheException.
		if (charArrayIndex < charArrayToFind.length) throw new CACheException("No map found in m_file");

		if (skipFollowingNewline)
		{
			// bytesSkipped is used as an absolute position, so the file pointer must be 0 on
			// entry; only this branch leaves the pointer right after the match, since chunk reads
			// may have gone past it.
			long position = bytesSkipped;
			mapIn.seek(position);

			int b = mapIn.read();

			// Up to two line-end bytes are skipped, so both 'StartFrames\n' and 'StartFrames\r\n'
			// leave the pointer on the first data byte; the position is taken before each read, so
			// a data byte is not consumed.
			if (b == '\n' || b == '\r')
			{
				position = mapIn.getFilePointer();

				b = mapIn.read();

				if (b == '\n' || b == '\r')
				{
					position = mapIn.getFilePointer();

					b = mapIn.read();
				}
			}

			mapIn.seek(position);
		}


		return bytesSkipped;
	}

	/**
	 * Advance the given InputStream to new location.
	 *
	 * @param charArrayToFind chars to find that will be skipped
	 * @param skipFollowingNewline if true after finding chars a following newline is skipped.
	 * @return number of bytes previously (before skipping post-\n etc) skipped
	 */
	public static int advanceInputStreamToChars(InputStream mapIn, char[] charArrayToFind, boolean skipFollowingNewline)
			throws IOException
	{
		int charArrayIndex = 0;
		int bytesSkipped = 0;

		// Reads one byte at a time so the stream stops exactly after the tag, unlike the chunked
		// file version.
		while (true)
		{
			int b = mapIn.read();
			if (b == -1) break;

			bytesSkipped++;

			if (b == charArrayToFind[charArrayIndex])
			{
				charArrayIndex++;
				if (charArrayIndex == charArrayToFind.length) break;
			}
			else
				charArrayIndex = 0;
		}

		if (charArrayIndex < charArrayToFind.length) throw new CACheException("No map found in m_file");

		if (skipFollowingNewline)
		{
			// Peeks with mark and reset, so the stream must support marks; reset returns to the
			// mark set just before the first byte that is not a line end, skipping up to two
			// line-end bytes.
			mapIn.mark(1024);
			int b = mapIn.read();

			if (b == '\n' || b == '\r')
			{
				mapIn.mark(1024);
				b = mapIn.read();

				if (b == '\n' || b == '\r')
				{
					mapIn.mark(1024);
					b = mapIn.read();
				}
			}

			mapIn.reset();
		}

		return bytesSkipped;
	}

	/**
	 * get mapDependent by dependent variable name... if dependent variable name not found, return null
	 */
	public MapDependent getMapDependent(String dependentVariableName)
	{
		// Linear search returning the first dependent whose variable name matches exactly,
		// calculated ones included, or null.
		for (int i = 0; i < dependentVariables.size(); i++)
		{
			MapDependent temp = dependentVariables.get(i);

			if (temp.getDependentVariableName().equals(dependentVariableName)) return temp;
		}

		return null;
	}

	/**
	 * return the vector of MapIndependentVariables for the map.
	 */
	@Override
	public Vector<MapIndependentVariable> getMapIndependentVariables()
	{
		return independentVariables;
	}

	@Override
	public ChemicalSample getChemicalSample()
	{
		return chemicalSample;
	}

	/**
	 * @return Returns the m_chemSampSharedContainer.
	 */
	public ChemSampSharedContainer getChemSampSharedContainer()
	{
		return m_chemSampSharedContainer;
	}

	/**
	 * get vector of graphable variables. these will be the ones we graph... this for example would be density on the pressure map
	 */
	public Vector<MapDependent> getGraphableDependents()
	{
		return graphableVariables;
	}

	private String padToFour(String arg)
	{
		assert arg.length() <= 4 : "Illegal string length: " + arg.length();

		// Pads on the right with spaces to four characters, so 'C' becomes 'C   '.
		if (arg.length() == 4) return arg;

		char[] padded = new char[4];
		Arrays.fill(padded, ' ');

		for (int i = 0; i < arg.length(); i++)
			padded[i] = arg.charAt(i);

		return new String(padded);
	}

	// Simulation data for MD maps

	@Override
	public int getKMol()
	{
		// The number of supergroups, taken from the array getNumMol builds lazily.
		if (nummol == null) getNumMol();
		return nummol.length;
	}

	@Override
	public int[] getNumMol()
	{
		if (nummol == null)
		{
			// Supergroups are taken in atom-type-ID order, the same order every per-supergroup
			// array uses.
			PartRef[] sgRefs = chemicalSample.getSupergroups().getAllSupergroupsSortedByAtomTypeID();

			nummol = new int[sgRefs.length];
			numbon = new int[sgRefs.length];
			chamol = new String[sgRefs.length];

			for (int i = 0; i < sgRefs.length; i++)
			{
				chamol[i] = chemicalSample.getSupergroups().getName(sgRefs[i]);
				PartRef[] members = chemicalSample.getSupergroups().getMembers(sgRefs[i]);
				nummol[i] = members.length;

				if (members.length > 0)
				{
					// The bond count is that of the first member group; supergroups without
					// members keep 0 bonds.
					numbon[i] = chemicalSample.getGroups().getGroupBonds(members[0]).length;
				}
			}
		}

		return nummol;
	}

	@Override
	public int[] getNumBon()
	{
		if (numbon == null) getNumMol();
		return numbon;
	}

	/**
	 * Reads a test map.
	 */
	public static void main(String[] argv) throws Exception
	{
		// The constructor already reads the sample and header; they are read again before all
		// frames are loaded, and the file is closed when the block ends.
		try (SCIGRESSMap map = new SCIGRESSMap(new File("client/dataio/src/test/sim_map_pair.map")))
		{
			map.readChemicalSample();
			map.readHeader();
			map.readFrames();
		}
	}

	@Override
	public int[][] getKinAtm()
	{
		if (kinatm == null) getNumAtm();
		return kinatm;
	}

	@Override
	public int[] getNumAtm()
	{
		if (numatm == null)
		{
			// Each supergroup's first group stands for all its groups: its atoms, sorted by MD
			// atom ID, give the per-atom types, masses, charges and labels.
			Atoms atomTable = chemicalSample.getAtomsTable();
			PartRef[] sgRefs = chemicalSample.getSupergroups().getAllSupergroupsSortedByAtomTypeID();

			List<Integer> neatomList = new ArrayList<Integer>();
			numatm = new int[sgRefs.length];
			kindat = new int[sgRefs.length];
			kinatm = new int[sgRefs.length][];
			cmass = new float[sgRefs.length][];
			charge = new float[sgRefs.length][];
			chaatm = new String[sgRefs.length][];
			chatom = new String[sgRefs.length][];

			natom = 0;

			for (int i = 0; i < sgRefs.length; i++)
			{
				// neatom
				SortedMap<Integer, Integer> count = atomTable.countMDAtomTypeID(sgRefs[i]);
				for (Integer mdAtomTypeID : count.keySet())
				{
					neatomList.add(count.get(mdAtomTypeID));
				}

				//numatm, kinatm, cmass, charge
				PartRef[] groups = chemicalSample.getSupergroups().getMembers(sgRefs[i]);
				if (groups.length > 0)
				{
					PartRef[] atoms = chemicalSample.getGroups().getGroupAtoms(groups[0]);
					kinatm[i] = new int[atoms.length];
					cmass[i] = new float[atoms.length];
					charge[i] = new float[atoms.length];
					chatom[i] = new String[atoms.length];

					numatm[i] = atoms.length;
					// natom counts every atom of every group: 100 groups of 3 atoms add 300.
					natom += (atoms.length) * groups.length;

					atomTable.sortByMDAtomID(atoms);
					int lowestMDAtomTypeID = Integer.MAX_VALUE;
					int highestMDAtomTypeID = 0;

					for (int j = 0; j < atoms.length; j++)
					{
						kinatm[i][j] = atomTable.getMDAtomTypeID(atoms[j]);

						lowestMDAtomTypeID = Math.min(lowestMDAtomTypeID, kinatm[i][j]);
						highestMDAtomTypeID = Math.max(highestMDAtomTypeID, kinatm[i][j]);

						cmass[i][j] = atomTable.getMass(atoms[j], false).floatValue();
						chatom[i][j] = padToFour(atomTable.toMEMDString(atoms[j], true));

						// A missing MD charge is stored as 0.
						Double atomCharge = atomTable.getMDCharge(atoms[j], false);
						charge[i][j] = (float) (atomCharge != null ? atomCharge : 0.0);
					}

					// kindat spans the MD atom type IDs from lowest to highest, so IDs 4 to 6 give
					// 3, and chaatm is indexed by type ID minus the lowest.
					kindat[i] = highestMDAtomTypeID - lowestMDAtomTypeID + 1;
					chaatm[i] = new String[highestMDAtomTypeID - lowestMDAtomTypeID + 1];
					for (int j = lowestMDAtomTypeID; j <= highestMDAtomTypeID; j++)
					{
						PartRef atomRef = atomTable.getAtomByMDAtomTypeID(j);
						chaatm[i][j - lowestMDAtomTypeID] = padToFour(atomTable.toMEMDString(atomRef, true));
					}
				}
			}
		}
		return numatm;
	}

	public float[][] getH()
	{
		// Each SIM getter rebuilds the arrays from recentFrame when a frame change has cleared
		// them.
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return h;
	}

	public float[] getX()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return x;
	}

	public float[] getY()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return y;
	}

	public float[] getZ()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return z;
	}

	public float[][] getCMass()
	{
		// Per-supergroup tables are built once and not reset when the frame changes.
		if (cmass == null) getNumAtm();
		return cmass;
	}

	public float[][] getCharge()
	{
		if (charge == null) getNumAtm();
		return charge;
	}

	// Variables from MEMD Conditions

	public int getStartStepForOutput()
	{
		//noinspection ConstantConditions
		return chemicalSample.getMEMDConditions().get().getStartStepForOutput();
	}

	public int getStepIntervalForOutput()
	{
		//noinspection ConstantConditions
		return chemicalSample.getMEMDConditions().get().getStepIntervalForOutput();
	}

	public double getTimeStep()
	{
		//noinspection ConstantConditions
		return chemicalSample.getMEMDConditions().get().getTimeStep() * 1e-15; // fs -> s
	}

	public int getLengthOfRun()
	{
		//noinspection ConstantConditions
		return chemicalSample.getMEMDConditions().get().getLengthOfRun();
	}

	public String[][] getChaAtm()
	{
		if (chaatm == null) getNumAtm();
		return chaatm;
	}

	public String[] getChaMol()
	{
		if (chamol == null) getNumMol();
		return chamol;
	}

	public int[] getKindAt()
	{
		if (kindat == null) getNumAtm();
		return kindat;
	}

	public int getNAtom()
	{
		// natom stays -1 until getNumAtm has run.
		if (natom < 0) getNumAtm();
		return natom;
	}

	@Override
	public String[][] getChAtom()
	{
		if (chatom == null) getNumAtm();
		return chatom;
	}

	// TODO probably should return array of 9 pressures for the 3x3 tensor and add method for getting three diagonal elements
	public float getPressure()
	{
		// Pressure, temperature and box getters read straight from recentFrame at the dependent's
		// offset, so a frame must have been read first.
		return (float) recentFrame.valueAt(getOffsetToElement("Pressure"));
	}

	public float getPressureX()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("Pressure_X_component"));
	}

	public float getPressureY()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("Pressure_Y_component"));
	}

	public float getPressureZ()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("Pressure_Z_component"));
	}

	public float getPressureXY()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("Pressure_XY_component"));
	}

	public float getPressureYZ()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("Pressure_YZ_component"));
	}

	public float getPressureZX()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("Pressure_ZX_component"));
	}

	public float getTemperature()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("Temperature"));
	}

	public float getVol()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return vol;
	}

	public float[] getRealVelocityX()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return vvx;
	}

	public float[] getRealVelocityY()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return vvy;
	}

	public float[] getRealVelocityZ()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return vvz;
	}

	public float[] getLatticeVelocityX()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return vx;
	}

	public float[] getLatticeVelocityY()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return vy;
	}

	public float[] getLatticeVelocityZ()
	{
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		return vz;
	}

	public float getMDBoxLengthA()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("a"));
	}

	public float getMDBoxLengthB()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("b"));
	}

	public float getMDBoxLengthC()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("c"));
	}

	public float getMDBoxAlpha()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("alpha"));
	}

	public float getMDBoxBeta()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("beta"));
	}

	public float getMDBoxGamma()
	{
		return (float) recentFrame.valueAt(getOffsetToElement("gamma"));
	}

	public float getCutOffDistance()
	{
		//noinspection ConstantConditions
		return (float) chemicalSample.getMEMDSimulationParams().get().getCutOff();
	}

	/**
	 * @return true if the content of the map changes between frames
	 */
	public boolean isContentChanging()
	{
		// All three movie-type queries need m_movieType set, either by the constructor argument or
		// by the header's MovieType.
		return m_movieType.isContentChanging();
	}

	public boolean isInitialConfigPresent()
	{
		return m_movieType.isInitialConfPresent();
	}

	/**
	 * @return true if coordinates are lattice coordinates, otherwise real Cartesian coordinates
	 */
	@Override
	public boolean isLatticeCoordinates()
	{
		return m_movieType.isLatticeCoordinates();
	}

	/**
	 * @param atomRef atom PartRef
	 * @return index to the data structures of MD data (kinatm, x, y, etc)
	 */
	public int getSIMIndex(PartRef atomRef)
	{
		assert atomRef.isTable(DataDictionary.ATOMID) : "Illegal Table: " + atomRef;

		// The atom must be one that buildSIMVariableData placed; gun template atoms get no index.
		if (!isSIMVariableDataReady()) buildSIMVariableData();
		//noinspection ConstantConditions
		return mapToSimIndexMap.get(atomRef);
	}

	/**
	 * Checks whether the Cartesian coordinates in the map need a manual fix: non-lattice coordinates with an NPH or NTP ensemble
	 * and a varying cell shape.
	 *
	 * @param conditions the MEMDConditions part of chemicalSample, or null to look it up
	 * @return <code>true</code> if the associated cartesian coordinates in MAP are not correct and need manual fix.
	 */
	public boolean isCorruptedCartesianCoordinates(MEMDConditions conditions)
	{
		// With no conditions passed or stored, the map is treated as needing no fix.
		if (conditions == null) conditions = chemicalSample.getMEMDConditions().get();
		if (conditions == null) return false; // not MD MAP missing conditions

		MEMDConditionsEnums.Ensemble ensemble = conditions.getEnsemble();

		return !isLatticeCoordinates() &&
				(ensemble == MEMDConditionsEnums.Ensemble.NPH || ensemble == MEMDConditionsEnums.Ensemble.NTP) &&
				conditions.getCellShape() == MEMDConditionsEnums.CellShape.VARIES;
	}

	public IMap.Source getSource()
	{
		// The source comes from the calc source of the most recent calculation-history entry; a
		// missing history, a missing entry or an unmatched name gives UNKNOWN.
		CalculationHistory calHist = (CalculationHistory) chemicalSample.getSamplePart(DataDictionary.CALCULATIONID);
		PartRef mostRecentRef = calHist != null ? calHist.getMostRecent() : null;
		String calcSource = mostRecentRef != null ? calHist.getCalcSource(mostRecentRef) : null;

		if (calcSource != null && calcSource.equals(DataDictionary.MD_ME.toString()))
			return IMap.Source.MD_ME;
		else if (calcSource != null && calcSource.equals(DataDictionary.QUANTUM_ESPRESSO.toString()))
			return IMap.Source.QUANTUM_ESPRESSO;
		else if (calcSource != null && calcSource.equals(DataDictionary.GROMACS.toString()))
			return IMap.Source.GROMACS;
		else if (calcSource != null && calcSource.equals(DataDictionary.PYTHON_API.toString()))
			return IMap.Source.PYTHON_API;
		else
			return IMap.Source.UNKNOWN;
	}

	@Override
	public boolean[] getPeriodicConditionAxes()
	{
		boolean[] result = new boolean[3];

		//noinspection ConstantConditions
		MDBox box = chemicalSample.getMDBoxPart().getBox();
		MEMDConditionsPart condPart = (MEMDConditionsPart) chemicalSample.getSamplePart(DataDictionary.ME_MD_CONDITIONSID);

		// Periodic condition should only be applied if box exists (and MEMDConditions part exists and condition is applied)
		boolean apply = condPart != null && condPart.isApplyPeriodicConditions();
		// Periodicity needs both the conditions flag and an MD box; a request without a box is
		// logged and turned off.
		if (apply && box == null)
		{
			m_log.warn("Apply Periodic Conditions requested but MD box is missing. Sample with a complicated history?");
			apply = false;
		}

		result[0] = apply;
		result[1] = apply;

		//noinspection ConstantConditions
		MoleculeGunPart gunPart = (MoleculeGunPart) chemicalSample.getSamplePart(DataDictionary.MOLECULEGUNID);
		// z is periodic only when no molecule gun part holds entries, while x and y follow the
		// flag alone.
		result[2] = apply && (gunPart == null || gunPart.size() == 0);

		return result;
	}

	public long getFrameSize()
	{
		return m_frameSize;
	}

	private boolean isSIMVariableDataReady()
	{
		// Throws while buildSIMVariableData runs, so a getter reached during the build fails
		// instead of starting a nested build.
		if (simVariableDataBeingCalculated) throw new RuntimeException("Shouldn't have been called now");

		return simVariableDataReady;
	}
}
