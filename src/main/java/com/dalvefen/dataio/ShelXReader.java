/*
 * Imports a SHELX crystallographic instruction file into a ChemicalSample. read wraps the stream,
 * and shelXInToCAChe walks it record by record, handing each keyword record to a parser that
 * writes into the sample's crystal, atom, group and calculation-history tables. The parsers pass
 * little by argument and mostly share the reader's fields: the current line (input_string), its
 * tokenizer (strtok), the current token, the loop counters i and j, the FVAR free-variable list
 * and the cell matrices built from CELL. Record order therefore matters. CELL must come before
 * atoms for their fractional coordinates to be converted and linked to a crystal part, FVAR must
 * come before any value that refers to a free variable, and RESI sets the group that following
 * atoms join. free_variablesH, transArray and crystalPartRef are not reset when shelXInToCAChe
 * starts, so values from an earlier read on the same instance carry over.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.Crystals;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PDBDictionary;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.datadictionary.PropID;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supplies read and the SHELX file filter to MoleculeReaderAdapter; all parsing state lives in the
 * instance fields below.
 */
public class ShelXReader extends MoleculeReaderAdapter {
  /**
   * getCleanRecord logs every raw line through this logger at debug level.
   */
  private static Logger m_log = LogManager.getLogger(ShelXReader.class);
  /**
   * Used as the read-ahead limit for mark in read, as the bound tested while parseCELL copies
   * characters, and as the length passed to getCleanRecord, which ignores it.
   */
  static final private int MS_RECLEN     = 256;

  /**
   * Set at the start of shelXInToCAChe; parseTitle uses it to reach the calculation-history table.
   */
  ChemicalSample m_ChemicalSample;
  DoubleProperty unitEdgesProperty;
  DoubleProperty lattEdgesProperty;
  DoubleProperty asymEdgesProperty;
  StringProperty spaceGroupsProperty;
  StringProperty DescriptorProperty;
  DoubleProperty CellChoiceProperty;
  DoubleProperty OriginChoiceProperty;
  DoubleProperty AxisProperty;
  DoubleProperty CellMultiplierProperty;
  /**
   * parseCELL writes one value of each of these to the crystal part it creates, with the angles
   * converted back to degrees.
   */
  DoubleProperty aAxisProperty;
  DoubleProperty bAxisProperty;
  DoubleProperty cAxisProperty;
  DoubleProperty alphaProperty;
  DoubleProperty betaProperty;
  DoubleProperty gammaProperty;

  /**
   * Connectors table, used to link each new atom to the latest crystal part when a CELL record has
   * been seen.
   */
  Connectors connectors;

  /**
   *	Main function of reader class.
   *	Calls routine to interpret the SHELX file.
   */
  @Override
  public ChemicalSample read(InputStream inStream, String path, ImportLog importLog) throws CACheException {

    // The sample starts out typed as SHELX at the given path; the type and path may change below
    // once parsing succeeds.
    ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.SHELX);
      chemicalSample.setPath(chemicalSample.getPath());

    try {

        // SHELX records are read as US-ASCII text; the 4000-character buffer is larger than the
        // MS_RECLEN read-ahead limit given to mark.
        InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
        BufferedReader bufferedReader = new BufferedReader(inputStream, 4000);
        // mark followed at once by reset leaves the reader at the start of the stream; nothing is
        // consumed between the two calls.
        bufferedReader.mark(MS_RECLEN);


        bufferedReader.reset();
        // The return code is ignored here, so the import stops early only for exceptions that
        // escape the parser, such as a NumberFormatException from a bad LATT or RESI number.
        shelXInToCAChe(chemicalSample, bufferedReader);

    	chemicalSample.validateNumberOfRows();
		chemicalSample.getConnectorsTable().debugClean();

		//set the SHELX file type if a writer exists, otherwise convert to CSF
		if (InstalledFormats.getMoleculeWriter(path) != null) {
			chemicalSample.setFileType(CACheFileType.SHELX);
		}
		else {
			// With no SHELX writer, the sample is renamed: everything from the last '.' on is
			// dropped and the CSF suffix is appended, so 'cryst.res' becomes 'cryst' followed by
			// CACheFileType.CSFsuffix. A path with no '.' makes substring(0, -1) throw, and the
			// catch below then fails the import.
			chemicalSample.setPath(chemicalSample.getPath().substring(0, chemicalSample.getPath().lastIndexOf('.')));
			String newPath = chemicalSample.getPath();
			newPath += CACheFileType.CSFsuffix;
			chemicalSample.setPath(newPath);
			chemicalSample.setFileType(CACheFileType.CSF);
		}

		return chemicalSample;

    } catch (Exception e) {
      // Every failure, including runtime exceptions from the parsers, is rethrown as a
      // CACheException; only the original message is passed on.
      throw new CACheException(e.getMessage());
    }
  }

  @Override
  protected ReadFileFilters[] getSupportedFilters() {
    // This reader offers only the SHELX filter.
    return new ReadFileFilters[]{ReadFileFilters.SHELX};
  }

	/**
	 * A 4x4 transform indexed Te[row][column]. parseSYMM writes the three parsed operator parts
	 * into columns 0 to 2 and sets column 3 to (0, 0, 0, 1).
	 */
	class EquPosTrans {
		double[][] Te = new double[4][4];
	}
	
	/**
	 * shelXInToCAChe adds one identity entry before reading, and parseSYMM adds one entry per SYMM
	 * record, so entry 0 stays the identity.
	 */
	class EquPosTransArray {
		private ArrayList transforms = new ArrayList();

		/**
		 * Builds an identity matrix, appends it and returns it, so the caller fills in the newest
		 * entry directly.
		 */
		public EquPosTrans newItem() {
			EquPosTrans trans = new EquPosTrans();
			trans.Te[0][0] = 1.0;
			trans.Te[1][0] = 0.0;
			trans.Te[2][0] = 0.0;
			trans.Te[3][0] = 0.0;
			trans.Te[0][1] = 0.0;
			trans.Te[1][1] = 1.0;
			trans.Te[2][1] = 0.0;
			trans.Te[3][1] = 0.0;
			trans.Te[0][2] = 0.0;
			trans.Te[1][2] = 0.0;
			trans.Te[2][2] = 1.0;
			trans.Te[3][2] = 0.0;
			trans.Te[0][3] = 0.0;
			trans.Te[1][3] = 0.0;
			trans.Te[2][3] = 0.0;
			trans.Te[3][3] = 1.0;
			transforms.add(trans);
			return trans;
		}

		/**
		 * The cast is needed because the list is a raw ArrayList; an index outside 0..size-1
		 * throws IndexOutOfBoundsException.
		 */
		public EquPosTrans get(int i) {
			return (EquPosTrans) transforms.get(i);
		}
	}

	/**
	 * An ordered list of doubles that holds the FVAR free variables; positions are zero-based, so
	 * free variable n sits at index n-1.
	 */
	class DoubleArray extends ArrayList {
		public void add(double value) {
			super.add(Double.valueOf(value));
		}
                /**
                 * Throws IndexOutOfBoundsException when index is past the values added;
                 * decode_param relies on FVAR having filled the list first.
                 */
                public double getAt(int index) {
                        Double value = (Double) super.get(index);
                        return value.doubleValue();
                }

	}

    /**
   		Custom tokenizer class
     */
    class Tokenizer extends StringTokenizer  {
        /**
         * Splits on StringTokenizer's default whitespace delimiters, so commas and other
         * separators stay inside tokens unless processSeparators has blanked them.
         */
        public Tokenizer(String str) { super(str); }

        /**
         * Modified tokenizer to return null if no more tokens
         *
         * @return the next token instead of throwing an exception
         */
        public String getNextToken() {
          // Returning null lets callers end a record with a null test instead of catching
          // NoSuchElementException.
          String s = null;

          if (super.hasMoreTokens()) {
            s = super.nextToken();
          }

          return s;
        }
    }

/**
 * Atom-table property handles, fetched again on each shelXInToCAChe call and written per atom by
 * parseAtomCoordinates.
 */
XYZProperty xyz;
StringProperty sym;
/**
 * Holds nine values per atom: the transformed displacement tensor, stored row by row.
 */
DoubleProperty ellipsoidProperty; //compact
StringProperty atomNameProperty;
IntProperty atnum;
IntProperty chrg;
DFlagProperty dFlagProperty;
HexProperty rflagProperty;
Crystals crystals;
Atoms atoms; 			//table of atoms in CaChe
/**
 * Collects the symmetry transforms from SYMM records; trans points at the entry added most
 * recently.
 */
EquPosTransArray transArray = new EquPosTransArray();
EquPosTrans trans;
short      anum;									//atomic number

/**
 * Scratch triple: filled with the decoded fractional x, y and z, then overwritten in place by the
 * Cartesian result.
 */
double[] point = new double[3];
/**
 * Displacement tensor of the current atom. It is read as U values, then replaced by the Cartesian
 * tensor before the principal-axis step.
 */
double[][]U = new double[3][3];
double constant;
double xcoef;
double ycoef;
double zcoef;
/**
 * Cell data from the latest CELL record; parseCELL leaves the three angle fields in radians, not
 * degrees.
 */
double   wave_length;
double   a;
double   b;
double   c;
double   alpha;
double   beta;
double   gamma;
/**
 * Volume factor: the square root of 1 - cos²α - cos²β - cos²γ + 2cosα·cosβ·cosγ, so the cell
 * volume is a·b·c·W.
 */
double   W;
double cosalp;
double cosbet;
double cosgam;
/**
 * Starts as the identity and becomes the fractional-to-Cartesian matrix once CELL is read; its
 * rows are the Cartesian vectors of the a, b and c axes.
 */
double[][] Tc = new double[4][4]; //transformation matrix
/**
 * Filled by Cmu.invert4by4 from Tc in parseCELL.
 */
double[][] Tf = new double[4][4]; //inverse transformation matrix
double singam;

short  n_trans;
short nequ_bfr_trans;
/**
 * Holds the record's first token, then whichever token the parsers are currently consuming through
 * strtok.
 */
String m_currentToken;
int    token_length;
int    latt;
/**
 * Becomes true as soon as a CELL record has been copied, before its values are checked, and is not
 * cleared when shelXInToCAChe starts.
 */
boolean   foundCELL    = false;
/**
 * Shared counters: shelXInToCAChe, parseCELL, parseAtomCoordinates, processSeparators and
 * processSYMMignores all assign i or j, so no caller can expect their values to survive a helper
 * call.
 */
int    i;
int    j;
int    string_length;

char[] SpaceGroupSym = new char[32];
char[] descriptor = new char[32];
int    nf;
boolean   isotropic;
/**
 * The upper-left 3x3 block of Tc and its transpose; parseAtomCoordinates forms Lt·B·L to carry a
 * tensor into Cartesian axes.
 */
double[][] Lt = new double[3][3];
/**
 * Scratch matrices for that product: B holds the scaled tensor and Mtemp holds the partial product
 * B·L.
 */
double[][] Mtemp = new double[3][3];
double[][] B = new double[3][3];
/**
 * Reciprocal cell lengths set by parseCELL (for example b·c·sinα/V); they scale U into B.
 */
double   ar;
double   br;
double   cr;
double   V;
double[][] L = new double[3][3];
double   sin_alphar;
double   sin_betar;
double   sin_gammar;
/**
 * Cosines of the reciprocal angles, used to fill the off-diagonal U terms on the isotropic path.
 */
double   cos_alphar;
double   cos_betar;
double   cos_gammar;
double sinalp;
double sinbet;
/**
 * 2π², the factor that converts U values into B values.
 */
double D;
long   handleSize;
StringBuffer input_string;
Tokenizer strtok;
/**
 * Result of the last invert4by4 call; a negative value makes parseCELL stop before it stores the
 * cell.
 */
int rtn_code = -1;
/**
 * FVAR values in file order. decode_param reads free variable m from index m-1. Values are only
 * ever appended.
 */
DoubleArray free_variablesH = new DoubleArray();
/**
 * Number of atoms before this file's atoms were added; it is passed to addNewPart for every new
 * atom.
 */
int startingNumAtoms;

/**
 * Crystal part made by the latest successful CELL record. While it is null, atoms are not
 * connected to any crystal.
 */
PartRef crystalPartRef = null;

PropID a_compID;
PropID b_compID;
PropID c_compID;
PropID alphaID;
PropID betaID;
PropID gammaID;
PropID Space_GroupID;
PropID CellChoiceID;
PropID OriginChoiceID;
PropID AxisID;
PropID CellMultiplierID;
PropID xyzID;
PropID asyEdgeID;
PropID unitCellID;
PropID descriptorID;
PropID latticeBoxID;
/**
 * Maps the residue name joined with the residue number (for example 'ALA' and '12' give 'ALA12')
 * to its group part, so a repeated RESI reuses the same group.
 */
HashMap m_residueNameAndIDMap;
/**
 * The group that new atoms join; each RESI sets it, and it holds until the next RESI.
 */
PartRef m_residuePartRef = null;
private Groups m_Groups;
private StringProperty m_residuePDBNameProperty;
private StringProperty m_AAcodeProperty;
NameProperty m_groupTypeProperty;
IntProperty m_seqNumProperty;
/**
 * Part list handed to groupAtoms when a residue group is made. It is cleared on each RESI, so new
 * groups start empty and atoms are added one by one afterwards.
 */
private PartRefList m_groupPartRefs;

/**
 *	Reads from buffer representing SHELX data file &place in CaChe data structures.
 *	@param bufferedReader Buffered Stream containing SHELX file.
 */
public int shelXInToCAChe(ChemicalSample chemicalSample, BufferedReader bufferedReader){


  // Every table property is looked up or created once here, so the record parsers can write
  // through the fields without further lookups.
  m_ChemicalSample = chemicalSample;
  connectors       = chemicalSample.getConnectorsTable();
  crystals = chemicalSample.getCrystalTable();
  unitEdgesProperty = (DoubleProperty)crystals.getOrMakeProperty("unit_cell_edges");
  lattEdgesProperty = (DoubleProperty)crystals.getOrMakeProperty("lattice_box_edges");
  asymEdgesProperty = (DoubleProperty)crystals.getOrMakeProperty("asymmetric_edges");
  spaceGroupsProperty = (StringProperty)crystals.getOrMakeProperty("Space-Group");
  DescriptorProperty = (StringProperty)crystals.getOrMakeProperty("Descriptor");
  aAxisProperty     = (DoubleProperty)crystals.getOrMakeProperty("a");
  bAxisProperty     = (DoubleProperty)crystals.getOrMakeProperty("b");
  cAxisProperty     = (DoubleProperty)crystals.getOrMakeProperty("c");
  alphaProperty     = (DoubleProperty)crystals.getOrMakeProperty("alpha");
  betaProperty      = (DoubleProperty)crystals.getOrMakeProperty("beta");
  gammaProperty     = (DoubleProperty)crystals.getOrMakeProperty("gamma");

  atoms = chemicalSample.getAtomsTable();
  xyz = atoms.getXYZProperty();
  ellipsoidProperty  = (DoubleProperty)atoms.getOrMakeProperty("ellipsoid_axes");
  sym = (StringProperty)atoms.getOrMakeProperty("sym");
  atomNameProperty = (StringProperty)atoms.getOrMakeProperty("name");
  atnum                  = (IntProperty) atoms.getOrMakeProperty("anum");
  chrg 			= (IntProperty) atoms.getOrMakeProperty("chrg");
  dFlagProperty = atoms.getOrMakeDFlagProperty();
  rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");
  m_Groups = chemicalSample.getGroups();
  // The residue map is rebuilt on every call, unlike free_variablesH and transArray, so groups
  // from an earlier read are not reused.
  m_residueNameAndIDMap = new HashMap();


startingNumAtoms = atoms.size();
// trans starts at the identity entry; parseSYMM moves it to a new entry for each SYMM record.
trans = transArray.newItem();

// The lattice type defaults to 1 until a LATT record is seen.
latt = 1;

// Because Tc starts as the identity, atoms read before any CELL record keep their coordinates
// unconverted.
Cmu.identityMatrix(Tc);

try {

    // Each pass handles one record. Keyword branches continue to the next pass, and any other
    // record falls through to parseAtomCoordinates. Reading stops at END or when ready() reports
    // false.
    while(bufferedReader.ready()) /*Get next record*/
    {
        try{
            // At the end of the stream getCleanRecord returns an empty buffer, which is skipped
            // like a blank line.
            input_string = getCleanRecord(MS_RECLEN,bufferedReader);
            string_length = input_string.length();
            if (string_length == 0)	{
                continue;
            }
        } catch (IOException e){
            e.printStackTrace();
            // A read error ends parsing early, and the atoms and cells already stored stay in the
            // sample.
            return 0;
        }
        // Column handling applies only to records of at least four characters, the width of a
        // keyword.
        if (string_length>= 4)
        {
            // Counts the blanks in columns 0 to 3; a prefix made only of blanks skips the record.
            j=0;
            for(i = 0, j = 0;i<4;i++){
                if(input_string.charAt(i)== ' '){
                    j++;
                }
            }
            if (j==4){
                continue;
            }
            //Within the first four columns, blanks preceding a non-blank
            //character are converted to underscores.
            for (j = 0, i = 3; i>0; i--)
            {
                // Scanning columns 3 down to 1, j becomes 1 at the first non-blank, and blanks to
                // its left then become '_'. For example, 'H 1 0.1' becomes 'H_1 0.1', which keeps
                // a split label as one token. Column 0 is never changed.
                if (input_string.charAt(i) != ' ') {
                    j = 1;
                }
                if (j > 0 ) {
                    if (input_string.charAt(i) == ' ') {
                        input_string.setCharAt(i,'_');
                    }
                }
            }
        }
        // strtok is a shared field: parseFVAR, parseResidueType and parseAtomCoordinates keep
        // reading from it after this first token, and continuation handling replaces it.
        strtok = new Tokenizer(input_string.toString());
        if (strtok.countTokens()==0)	{
            continue;
        }
        m_currentToken = strtok.getNextToken(); //returns the first token
            token_length = m_currentToken.length();
            // Keywords match regardless of case; END stops reading even if more lines follow.
            if (m_currentToken.compareToIgnoreCase("END") == 0){
            break;
         }

        if (m_currentToken.compareToIgnoreCase("TITL") == 0){
            parseTitle();
            continue;
        }
        //TODO link TITL to the molecules

        //parse FVAR
        if (m_currentToken.compareToIgnoreCase("FVAR") == 0){
            parseFVAR(bufferedReader);
            continue;
        }
        else if (m_currentToken.compareToIgnoreCase("CELL") == 0){
            parseCELL(bufferedReader);
            continue;
        }
        else if (m_currentToken.compareToIgnoreCase("LATT") == 0){
            // Everything after the keyword except digits, '.', '-' and '=' is blanked, so a
            // missing or non-numeric lattice number throws here and the exception reaches read.
            input_string = processSeparators(input_string);
            StringTokenizer tokenizer = new StringTokenizer(input_string.toString());
            //skip the keyword, the second token is the lattice type
            tokenizer.nextToken();
            latt = Integer.parseInt(tokenizer.nextToken());
            continue;
        }
        else if(m_currentToken.compareToIgnoreCase("SYMM") == 0){
            parseSYMM();
            continue;
        }
        else if(m_currentToken.compareToIgnoreCase("RESI") == 0){
          // Group properties are requested only once a RESI record appears, so a file with no RESI
          // never requests them.
          m_groupTypeProperty = (NameProperty)m_Groups.getOrMakeProperty("GroupType");
          m_residuePDBNameProperty = (StringProperty)m_Groups.getOrMakeProperty("PDBName");
          m_AAcodeProperty = (StringProperty)m_Groups.getOrMakeProperty("AAcode");
          m_seqNumProperty = (IntProperty)m_Groups.getOrMakeProperty("Seqnum");
          if(m_groupPartRefs == null)
           m_groupPartRefs = new PartRefList();
          m_groupPartRefs.clear();
            parseResidueType();
            continue;
        }
        //CaChe does not yet interpret these records
        else if (    ( m_currentToken.compareToIgnoreCase("ABSC") == 0)
                  || ( m_currentToken.compareToIgnoreCase("ACTA") == 0)
                  || ( m_currentToken.compareToIgnoreCase("AFIX") == 0)
                  || ( m_currentToken.compareToIgnoreCase("ANIS") == 0)
                  || ( m_currentToken.compareToIgnoreCase("BASF") == 0)
                  || ( m_currentToken.compareToIgnoreCase("BOND") == 0)
                  || ( m_currentToken.compareToIgnoreCase("DFIX") == 0)
                  || ( m_currentToken.compareToIgnoreCase("EXTI") == 0)
                  || ( m_currentToken.compareToIgnoreCase("FACE") == 0)
                  || ( m_currentToken.compareToIgnoreCase("FIND") == 0)
                  || ( m_currentToken.compareToIgnoreCase("FMAP") == 0)
                  || ( m_currentToken.compareToIgnoreCase("GRID") == 0)
                  || ( m_currentToken.compareToIgnoreCase("HFIX") == 0)
                  || ( m_currentToken.compareToIgnoreCase("HKLF") == 0)
                  || ( m_currentToken.compareToIgnoreCase("ILSF") == 0)
                  || ( m_currentToken.compareToIgnoreCase("L.S.") == 0)
                  || ( m_currentToken.compareToIgnoreCase("LIST") == 0)
                  || ( m_currentToken.compareToIgnoreCase("MERG") == 0)
                  || ( m_currentToken.compareToIgnoreCase("MOVE") == 0)
                  || ( m_currentToken.compareToIgnoreCase("OMIT") == 0)
                  || ( m_currentToken.compareToIgnoreCase("PART") == 0)
                  || ( m_currentToken.compareToIgnoreCase("PHIX") == 0)
                  || ( m_currentToken.compareToIgnoreCase("PLAN") == 0)
                  || ( m_currentToken.compareToIgnoreCase("PREL") == 0)
                  || ( m_currentToken.compareToIgnoreCase("RANT") == 0)
                  || ( m_currentToken.compareToIgnoreCase("REM")  == 0)
                  || ( m_currentToken.compareToIgnoreCase("SAME") == 0)
                  || ( m_currentToken.compareToIgnoreCase("SFAC") == 0)
                  || ( m_currentToken.compareToIgnoreCase("SIZE") == 0)
                  || ( m_currentToken.compareToIgnoreCase("SOLV") == 0)
                  || ( m_currentToken.compareToIgnoreCase("TEMP") == 0)
                  || ( m_currentToken.compareToIgnoreCase("TRAN") == 0)
                  || ( m_currentToken.compareToIgnoreCase("TWIN") == 0)
                  || ( m_currentToken.compareToIgnoreCase("UNIT") == 0)
                  || ( m_currentToken.compareToIgnoreCase("WGHT") == 0)
                  || ( m_currentToken.compareToIgnoreCase("ZERR") == 0)
                  )

                  continue;

        //try to interpret the record as atom coordinates
        parseAtomCoordinates(bufferedReader);

  } //end while: read records until end tag is reached

  // Every return path gives 0, so callers cannot tell an early stop from a complete parse.
  return 0;
    } catch (IOException e) {
       e.printStackTrace();
   }
    return 0;
}

/**
 * Adds one calculation-history part per TITL record, with calc_source set to 'SHELX' and comment
 * set to m_currentToken, which is the record's first token as read by the main loop.
 */
private int parseTitle() {

	SamplePart calcHistoryTable = m_ChemicalSample.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
	PartRef calcPartRef         = calcHistoryTable.addNewPart();
	StringProperty commentProp = (StringProperty)calcHistoryTable.getOrMakeProperty("comment");
	commentProp.set(calcPartRef, m_currentToken);
	SampleProperty calcSourceProp = calcHistoryTable.getOrMakeProperty("calc_source");
	calcSourceProp.put(calcPartRef, "SHELX");

	return 0;
}

/**
 * Appends the remaining FVAR values to free_variablesH in order and follows '=' continuations onto
 * the next line.
 */
private int parseFVAR(BufferedReader bufferedReader) {

  	// The cleaned copy is tokenized only when a continuation line is read; until then, tokens come
  	// from strtok, which was built from the uncleaned record.
  	input_string = processSeparators(input_string);
   while (strtok.hasMoreTokens()) {
    String string;
     string = strtok.getNextToken();
		if (string!=null) {
			//'=' continues the record on the next line
			if (string.indexOf('=')>0)	{
				try {
  					input_string = new StringBuffer(bufferedReader.readLine());
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
  	 			input_string = processSeparators(input_string);
      	            	// Replacing strtok makes the loop continue with the continuation line's
      	            	// tokens; the token that holds '=' is not added.
      	            	strtok = new Tokenizer(input_string.toString());
        	    		continue;
        		}
 		}
 		// Values are appended in file order, so the first FVAR value becomes free variable 1 at
 		// index 0.
 		free_variablesH.add(Util.parseDouble(string));
        }
	return 0;
}

/**
 * Parses the wavelength, a, b, c, α, β and γ, builds the matrices and reciprocal values that
 * parseAtomCoordinates uses, and records the cell as a new crystal part. A record with fewer than
 * seven values changes nothing but foundCELL. If inversion fails, Tc and L already hold the new
 * cell, but no crystal part is made.
 */
int parseCELL(BufferedReader bufferedReader) {

  	StringBuffer input_record = new StringBuffer("");
  	// The cleaned copy returned here is not assigned, so characters are copied from the record as
  	// it stands.
  	processSeparators(input_string);

    /*Copy the CELL record (minus the keyword) into input_record, following
    continuation lines marked by '='.
    */
	for (j = 0, i = 4; i<string_length; i++){
	  // On '=' the next line replaces the record, and copying restarts at its column 0 without
	  // copying the '='. For example, 'CELL 0.71 10 10 =' followed by '10 90 90 90' yields ' 0.71
	  // 10 10 10 90 90 90', which has seven values.
	  if (input_string.charAt(i) == '=') {
		    try {
  			input_string = new StringBuffer(bufferedReader.readLine());
  		    } catch (IOException e) {
    			e.printStackTrace();
			return -1;
		    }
      		    string_length = input_string.length();
      		    input_string = processSeparators(input_string);
      		    i = 0;
                }

				if (j < MS_RECLEN) {
      		    input_record.append(input_string.charAt(i));
                }

			else {
				return -1;
			}
	}
   input_record.append('\0');
   // Set before the token count is checked, so it stays true even when this record is then
   // rejected.
   foundCELL    = true;
   //take the important stuff from the input_record
   StringTokenizer tokenizer = new StringTokenizer(input_record.toString());
   if(tokenizer.countTokens()<7){
     return -1;
   }
   wave_length = Util.parseDouble(tokenizer.nextToken());
   a = Util.parseDouble(tokenizer.nextToken());
   b = Util.parseDouble(tokenizer.nextToken());
   c = Util.parseDouble(tokenizer.nextToken());
   alpha = Util.parseDouble(tokenizer.nextToken());
   beta = Util.parseDouble(tokenizer.nextToken());
   gamma = Util.parseDouble(tokenizer.nextToken());
   /*Compute the matrix elements which express the transformation from fractional
   coordinates to Cartesian coordinates.
   */
   alpha = alpha * Math.PI/180.0;
   sinalp = Math.sin(alpha);
   cosalp = Math.cos(alpha);
   beta = beta * Math.PI/180.0;
   sinbet = Math.sin(beta);
   cosbet = Math.cos(beta);
   gamma = gamma * Math.PI/180.0;
   singam = Math.sin(gamma);
   cosgam = Math.cos(gamma);

   // abs keeps the square root defined when the expression comes out slightly negative. With all
   // angles at 90° the cosines are 0 and W = 1.
   W = 1.0 - cosalp*cosalp - cosbet*cosbet - cosgam*cosgam+ 2.0*cosalp*cosbet*cosgam;
   W = Math.sqrt(Math.abs(W));

   // Clears the entries above the diagonal and the translation row and column, leaving the
   // homogeneous corner at 1.
   Tc[0][3] = Tc[0][2] = Tc[0][1] = Tc[1][3] = Tc[1][2] = 0.0;
   Tc[2][3] = Tc[2][2] = Tc[2][1] = Tc[3][0] = Tc[3][1] = Tc[3][2] = 0.0;
   Tc[3][3] = 1.0;

   L[1][2] = L[0][2] = L[0][1] = 0.0;
   // The rows of Tc and L are the Cartesian a, b and c vectors: a lies along x, b lies in the
   // xy-plane, and c completes the cell. A cubic cell with a = b = c = 10 and 90° angles gives a
   // diagonal of 10s, so fractional (0.5, 0.5, 0.5) becomes (5, 5, 5).
   Tc[0][0] = L[0][0] = a;
   Tc[1][0] = L[1][0] = b * cosgam;
   Tc[1][1] = L[1][1] = b * singam;
   Tc[2][0] = L[2][0] = c * cosbet;
   // A γ near 0° or 180° makes singam almost 0 and these entries very large or undefined.
   Tc[2][1] = L[2][1] = c * (cosalp - cosbet*cosgam)/singam;
   Tc[2][2] = L[2][2] = c * W/singam;


   //store the inverse in Tf
   if ( (rtn_code = Cmu.invert4by4(Tc, Tf)) < 0){
    return rtn_code;
   }

   // V is the cell volume. For the cubic cell above, ar = 10·10·1/1000 = 0.1, and br and cr are
   // the same.
   V = a * b * c * W;
   ar = b * c * sinalp/V;
   br = a * c * sinbet/V;
   cr = a * b * singam/V;
   // Cosines of the reciprocal angles derived from the direct ones; for a cell with all angles at
   // 90° they are 0 and the sines are 1.
   cos_alphar = (cosbet * cosgam - cosalp)/(sinbet * singam);
   cos_betar = (cosalp * cosgam - cosbet)/(sinalp * singam);
   cos_gammar = (cosalp * cosbet - cosgam)/(sinalp * sinbet);
   sin_alphar = Math.sqrt((1 - (cos_alphar * cos_alphar)));
   sin_betar = Math.sqrt((1 - (cos_betar * cos_betar)));
   sin_gammar = Math.sqrt((1 - (cos_gammar * cos_gammar)));

   Cmu.matrixTranspose(L, Lt, 3, 3);	//After this call, L is unaffected.

   // Each successful CELL record adds a new crystal part, and atoms read later connect to the
   // newest one.
   crystalPartRef = crystals.addNewPart();

   aAxisProperty.setDoubleValue(crystalPartRef,a);
   bAxisProperty.setDoubleValue(crystalPartRef,b);
   cAxisProperty.setDoubleValue(crystalPartRef,c);

   alphaProperty.setDoubleValue(crystalPartRef,Math.toDegrees(alpha));
   betaProperty.setDoubleValue(crystalPartRef,Math.toDegrees(beta));
   gammaProperty.setDoubleValue(crystalPartRef,Math.toDegrees(gamma));

   return (0);
}


 /**
  * Turns a comma-separated SYMM operator into a new transform in transArray. The text after the
  * keyword is split at its first two commas, each part goes through getSpaceGroupTerms, and the
  * four terms fill one column of the new matrix. A record with no comma returns -1 and adds
  * nothing, so the purely numeric form is not read.
  */
 int parseSYMM(){
   //1st form        -1.00000  0.00000  0.00000  0.00000  0.00000 0.00000
   //2nd form        -x+1, -y+1,-z+1
    String string,substring;
    double[] terms;

    input_string = processSYMMignores(input_string);

    // Starting at index 4 skips the four-letter keyword.
    substring = input_string.substring(4,input_string.length());
    if (substring.indexOf(',') < 0) {
      return -1;
    }
    string = substring.substring(0,substring.indexOf(','));
    terms = new double[4];
    getSpaceGroupTerms(string, terms);
    // A new transform is added only after the first comma check passes; trans now points at it.
    trans = transArray.newItem();
    trans.Te[0][0] = terms[0];
    trans.Te[1][0] = terms[1];
    trans.Te[2][0] = terms[2];
    trans.Te[3][0] = terms[3];
    // Drops the first part and its comma, so substring now starts at the second part.
    substring = substring.substring(string.length()+1, substring.length());
    // A second comma is required; without one, indexOf returns -1 and substring throws
    // StringIndexOutOfBoundsException, which ends the import through read.
    string = substring.substring(0,substring.indexOf(','));
    getSpaceGroupTerms(string, terms);
    trans.Te[0][1] = terms[0];
    trans.Te[1][1] = terms[1];
    trans.Te[2][1] = terms[2];
    trans.Te[3][1] = terms[3];
    substring = substring.substring(string.length()+1, substring.length());
    string = substring;
    getSpaceGroupTerms(string, terms);
    trans.Te[0][2] = terms[0];
    trans.Te[1][2] = terms[1];
    trans.Te[2][2] = terms[2];
    trans.Te[3][2] = terms[0];

    //For this RTS operation, just always set the last column equal to 0.
       trans.Te[0][3] = 0.0;
       trans.Te[1][3] = 0.0;
       trans.Te[2][3] = 0.0;
       trans.Te[3][3] = 1.0;

       return 0;
 }


/**
 * Reads the residue number and then the residue name after RESI, finds or creates the matching
 * group, and sets its type, one-letter code and sequence number. Both tokens must be present and
 * the first must be an integer; otherwise the resulting runtime exception ends the import through
 * read.
 */
private void parseResidueType(){
  String residueNum = strtok.getNextToken();
  String residueName = strtok.getNextToken();
  String key = residueName+residueNum;
  m_residuePartRef = (PartRef)m_residueNameAndIDMap.get(key);
  NameID groupType = GroupType.UNKNOWN;

  // HOH and DOD are typed as water and an empty name as a hetero group; any other name stays
  // UNKNOWN unless the PDB dictionary below recognises it.
  if(residueName.length() == 0)
    groupType = GroupType.HET;
  if(residueName.trim().equals("HOH"))
    groupType = GroupType.HOH;
  else if(residueName.trim().equals("DOD"))
    groupType = GroupType.HOH;              // water type
  // Only the first RESI for a key creates a group, using the part list that was just cleared, so
  // the group starts with no atoms.
  if (m_residuePartRef == null) {
    m_residuePartRef = m_Groups.groupAtoms(residueName, groupType, m_groupPartRefs);
    m_residueNameAndIDMap.put(key,m_residuePartRef);
  }

  if(m_residuePartRef != null) {
    PDBDictionary pdbDictionary = PDBDictionary.getInstance();
    m_groupTypeProperty.getNameID(m_residuePartRef);
    char aaCode = '\0';
    // A name found in the PDB dictionary is typed as an amino acid and gets its one-letter code;
    // any other name keeps the type chosen above and the code '\0'.
    int nameIndex = pdbDictionary.getDictGroupIndexFromPDBName(residueName);

    if(nameIndex >= 0) {
      groupType = GroupType.AA;
      aaCode = pdbDictionary.getDictGroupOneLetterCodebyIndex(nameIndex);
    }

    m_AAcodeProperty.set(m_residuePartRef, String.valueOf(aaCode));
    m_groupTypeProperty.set(m_residuePartRef, groupType);
    // parseInt throws NumberFormatException if the residue number is not an integer.
    m_seqNumProperty.set(m_residuePartRef, Integer.parseInt(residueNum));
  }
}


 /**
  * Handles '=' continuation in atom records. A token that is exactly '=' is replaced by the first
  * token of the next record, and strtok is rebuilt on that record so that later getNextToken calls
  * read from it. An empty continuation line gives '', and any other token comes back unchanged.
  */
 String checkTokenForContinuation(String string, BufferedReader bufferedReader){
  //check for equal sign
  if(string.compareTo("=") == 0){
   //get next record of file & read 1st token
   try {
      input_string = getCleanRecord(MS_RECLEN,bufferedReader);
   } catch (IOException e){
     // After a read error input_string is unchanged, so strtok restarts at the current record's
     // first token.
     e.printStackTrace();
   }
   strtok = new Tokenizer(input_string.toString());
   if(strtok.countTokens() == 0)
     return new String("");
   return strtok.nextToken();
  }
  else
   return string;
 }


 /**
  * Reads one atom record: label, scattering-factor number, fractional x, y and z, occupancy, then
  * up to six U values. The atom is created only once the occupancy token is reached. A record that
  * ends earlier, or whose label does not begin with an element symbol, adds nothing. The
  * coordinates and U values pass through decode_param, the position is converted with Tc, and a
  * full anisotropic set becomes a Cartesian ellipsoid.
  */
 int parseAtomCoordinates(BufferedReader bufferedReader) {

	//record format: label sfac x y z sof U11 [U22 U33 U23 U13 U12]
	String label;
        // Any record without a known keyword reaches this point, and it is ignored only if its
        // first token does not start with an element symbol.
        if(  (validAlphanumericLabel(m_currentToken) < 1))
        	    return 0;
        label = m_currentToken;
        // The scattering-factor token is read and checked for continuation but not used; the
        // element comes from the label.
        if ((m_currentToken = strtok.getNextToken()) == null)
        	  return 0;
        m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
        if ((m_currentToken = strtok.getNextToken()) == null)
        	return 0;
        m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
        // decode_param turns coded values into plain ones: 10.5 gives the fixed value 0.5, and
        // 0.25 stays 0.25.
        point[0] = decode_param(free_variablesH,Util.parseDouble(m_currentToken));
        if ((m_currentToken = strtok.getNextToken()) == null)
		return 0;
        m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
        point[1] = decode_param(free_variablesH,Util.parseDouble(m_currentToken));
        if ((m_currentToken = strtok.getNextToken()) == null)
		return 0;
        m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
        point[2] = decode_param(free_variablesH,Util.parseDouble(m_currentToken));
        // The occupancy token is only checked for presence and continuation.
        if ((m_currentToken = strtok.getNextToken()) == null)
		return 0;

        m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
	     
        // From here on the atom exists in the table, even if the U values below are missing.
        PartRef atomPartRef = atoms.addNewPart(startingNumAtoms + 1);
        IDSampleProperty idProperty = atoms.getIDProperty();
        int atomIndex = idProperty.IDtoIndex(atomPartRef);
	
        //need to connect the atom to the crystal-lattice 
	     if (crystalPartRef != null) {
          // Links the atom to the crystal part of the latest CELL record; atoms read before any
          // CELL record stay unlinked.
          connectors.connect(atomPartRef,crystalPartRef,0);
         }
	     // Converts the point in place with Tc. Before any CELL record, Tc is still the identity
	     // set in shelXInToCAChe.
	     Cmu.RTSPoint(point, Tc, point);
        
        xyz.setXYZ(atomIndex,point);
        // The full label, such as 'C12', is kept as the atom name before the element is derived
        // from it.
        atomNameProperty.put(atomIndex,label);
	     //test to make sure we can parse the label
	     if ( (j = validAlphanumericLabel(label)) < 1)
          	return -1;
        // j is the symbol length that validAlphanumericLabel found; getElementSymbol then reduces
        // some two-letter prefixes to one letter.
        label = getElementSymbol(label.substring(0,j));
        sym.put(atomIndex, label);

        int atm = PeriodicTable.getAtomicNumber(label);
        atnum.set(atomIndex,atm);
        dFlagProperty.setValid(atomIndex,true);
        dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
        //assign a fixed rflag for now - will need to find out how true crystallographer
        //charges will be coded
        rflagProperty.set(atomIndex,0x5010);

	     //add the atom to the current residue group
	     if(m_residuePartRef != null){
		  // Atoms read after a RESI join that residue's group until the next RESI; atoms read
		  // before any RESI join no group.
		  m_Groups.putPartRefInGroupWithoutHashing(m_residuePartRef,atomPartRef);
        }

          //++++++++++++++++++++ Read in Thermal Ellipsoids +++++++++++++++++++++

	  for(i = 0; i<3; i++)
		for(j =0; j<3; j++)
			U[i][j] = 0.0;
	  // U is cleared for each atom so values from the previous atom never carry into this one.
	  isotropic = false;
	  // A record that ends after the occupancy keeps the atom but stores no ellipsoid.
	  if( (m_currentToken = strtok.getNextToken()) == null)
		return 0;
      if(m_currentToken.length()> 0) {
 		m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
      		U[0][0] = decode_param(free_variablesH,Util.parseDouble(m_currentToken));
		// When U11 is the last token the method returns here and no ellipsoid is stored.
		if( (m_currentToken = strtok.getNextToken()) == null)
			return 0;

		// An empty token marks the isotropic case: U11 is copied to the diagonal, and the
		// off-diagonals are built from the reciprocal-angle cosines.
		if(m_currentToken.length()==0) {
			U[2][2] = U[0][0];
      			U[1][1] = U[0][0];
			U[0][1] = U[0][0]*cos_gammar;
      			U[0][2] = U[0][0]*cos_betar;
      			U[1][2] = U[0][0]*cos_alphar;
			isotropic = true;
		}
	 	m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
		if (!isotropic) {
  		            // The anisotropic values follow U11 in the order U22, U33, U23, U13, U12; a
  		            // record that stops partway returns without an ellipsoid.
  		            U[1][1] = decode_param(free_variablesH,Util.parseDouble(m_currentToken));
  		            if ((m_currentToken = strtok.getNextToken()) == null)
               		return 0;
                            m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
  		    	    U[2][2] =decode_param(free_variablesH,Util.parseDouble(m_currentToken));
  		    	    if ((m_currentToken = strtok.getNextToken()) == null)
                     	return 0;
                        m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
  		    	    U[1][2] = decode_param(free_variablesH,Util.parseDouble(m_currentToken));
  		    	    if ((m_currentToken = strtok.getNextToken()) == null)
                     	return 0;
                        m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
  		    	    U[0][2] = decode_param(free_variablesH,Util.parseDouble(m_currentToken));
  		    	    if ((m_currentToken = strtok.getNextToken()) == null)
                      	return 0;
                        m_currentToken = checkTokenForContinuation(m_currentToken,bufferedReader);
  		    	    U[0][1] = decode_param(free_variablesH,Util.parseDouble(m_currentToken));
		}
  		// Mirrors the upper triangle so U is symmetric before the transform.
  		U[1][0] = U[0][1];
  		U[2][0] = U[0][2];
  		U[2][1] = U[1][2];
  		/*Convert the displacement parameters to B values and transform them
  		  into Cartesian coordinates: U = Lt * B * L.
  		*/
  		D = 2.0 * Math.PI * Math.PI;
  		B[0][0]= D*ar*ar*U[0][0];
  		B[1][1]= D*br*br*U[1][1];
  		B[2][2]= D*cr*cr*U[2][2];
  		B[0][1]= D*ar*br*U[0][1];
  		B[1][2]= D*br*cr*U[1][2];
  		B[0][2]= D*ar*cr*U[0][2];
  		B[1][0]= B[0][1];
  		B[2][0]= B[0][2];
  		B[2][1]= B[1][2];
  		// Computes Mtemp = B·L first, then U = Lt·Mtemp, which overwrites U with the Cartesian
  		// tensor.
  		Cmu.matrixMultiply(B,L, Mtemp, 3, 3, 3);
  		Cmu.matrixMultiply(Lt,Mtemp, U, 3, 3, 3);
                /*If the principal axes cannot be computed, no ellipsoid is stored for the atom*/
               int rv = Cmu.EECtoPA(U);
               if(rv == 0){
                double[] linearU = new double[9];
                int ij = 0;
                for (int l =0;l<3;l++){
                for (int k =0;k<3;k++){
                 linearU[ij] = U[l][k];
                 ij++;
               }
		}
  		ellipsoidProperty.setDoubleValue(atomIndex, linearU);
               }
        }
	return (0);
 }

	/**
	 *	Reads the next line and trims surrounding whitespace.
	 *	@param recordLength Maximum record length (not used).
	 *	@return StringBuffer with the trimmed line, empty at end of stream.
	 */
	StringBuffer getCleanRecord(int recordLength ,BufferedReader bufferedReader) throws IOException{

                StringBuffer clean_record;

   // Each raw line, or null at the end, is logged at debug level before any trimming.
   String line = bufferedReader.readLine();  //returns null once the end is reached
     
     m_log.debug(line);

		if(line == null) {
			return new StringBuffer("");
        }

		// trim removes leading blanks too, so the column checks in the main loop count from the
		// first non-blank character.
		line = line.trim();


		clean_record = new StringBuffer(line);

		return(clean_record);
	}

       /**
	 * Replaces every character after the 4-character keyword that is not
	 * a digit, '.', '-' or '=' with a space.
	 *
         * @param input Original input string.
         * @return StringBuffer with delimiters replace by blank spaces.
	 */
	StringBuffer processSeparators(StringBuffer input) {

          // Works on a copy and leaves input unchanged. The loop bound comes from the shared
          // input_string field, which matches input because every caller passes input_string, and
          // the loop moves the shared counter i. For example, 'FVAR 1.0,0.5' becomes 'FVAR 1.0
          // 0.5', and '=' is kept so continuation markers survive.
          StringBuffer processed = new StringBuffer(input.toString());
		for (i= 4; i<input_string.length(); i++){
			if (((processed.charAt(i) <'0') || (processed.charAt(i) > '9'))
               && (processed.charAt(i) != '.') //catches XXX.XXX
               && (processed.charAt(i) != '-')
               && (processed.charAt(i) != '=')) {
				processed.setCharAt(i,' ');
            }
        }

		return(processed);
	}

    /**
    	 * Replaces every character after the 4-character keyword that is not
    	 * a digit, 'X', 'Y', 'Z', ',', '.', '+', '-' or '/' with a space.
         *
         * @param  input Original input String.
         * @return StringBuffer without delimiters.
    	 */
	StringBuffer processSYMMignores(StringBuffer input) {
	    // Uses the same copy-and-blank scheme as processSeparators, with the same reliance on
	    // input_string and the shared i. 'SYMM -X, Y+1/2, -Z' passes through unchanged after the
	    // keyword.
	    StringBuffer processed = new StringBuffer(input.toString());
		//start after the "SYMM" keyword
	    for (i = 4; i<input_string.length(); i++) {
			if (((processed.charAt(i) <'0') || (processed.charAt(i) > '9'))
               	&& (processed.charAt(i) !='X' )
               	&& (processed.charAt(i) !='Y' )
               	&& (processed.charAt(i) !='Z' )
               	&& (processed.charAt(i) != ',')
               	&& (processed.charAt(i) != '.')
               	&& (processed.charAt(i) != '+')
               	&& (processed.charAt(i) != '-')
               	&& (processed.charAt(i) != '/')) {
				processed.setCharAt(i,' ');
            }
	    }
		return(processed);
	}


	/**
	 *	Converts input record into terms for the specified particle of interest.
	 *	@param input Input string specifying symmetry terms.
	 *	@param terms Array to hold symmetry terms of specified particle
	 */
	void getSpaceGroupTerms(String input, double[] terms) {

		// Fills terms from one comma-free part of a SYMM operator, starting from 1, 1, 1 and 0;
		// terms[3] is never assigned afterwards. Each whitespace-separated token is tested for X,
		// then Y, then Z, and only the first letter found is used. The text before that letter's
		// last occurrence sets the matching term: a number followed by '-' gives its negation, so
		// '0.5-X' sets terms[0] to -0.5, and a number followed by '+' gives the number itself. A
		// bare '-X' keeps the default 1, and a token with '/' but no letter changes nothing.
		String string, subs;
		int pos;

		terms[2] = 1.0;
		terms[1] = 1.0;
		terms[0] = 1.0;
		terms[3] = 0.0;
		// This local tokenizer shadows the shared strtok field, so the caller's position in its
		// record is untouched.
		Tokenizer strtok = new Tokenizer(input);
		while (strtok.hasMoreTokens()) {
    		if ( (string = strtok.getNextToken() ) == null) return;
		string.toUpperCase();
		if ( (string.indexOf('X')>= 0)) {
				pos = string.lastIndexOf('X');
				subs = string.substring(0, pos);
				if ( (pos = subs.indexOf('-'))>= 0) {
					String xtrm = subs.substring(0, pos);
                                        if (xtrm.length() > 0) {
					   terms[0] = Util.parseDouble(xtrm);
		                           terms[0] = - terms[0];
                                        }
                                }

				if ( (pos = subs.indexOf('+'))>= 0) {
					String xtrm = subs.substring(0, pos);
                                        if (xtrm.length() > 0) {
			                     terms[0] = Util.parseDouble(subs.substring(0, pos));
                                        }
                                }
		        } else if ( (string.indexOf('Y')>= 0)) {
	               pos = string.lastIndexOf('Y');
		       subs = string.substring(0, pos);
		       if ( (pos = subs.indexOf('-'))>= 0) {
                           String ytrm = subs.substring(0, pos);
		           if (ytrm.length() > 0) {
		            terms[1] = Util.parseDouble(ytrm);
		            terms[1] = - terms[1];
                           }
                       }
		       if ( (pos = subs.indexOf('+'))>= 0) {
                           String ytrm = subs.substring(0, pos);
                           if (ytrm.length() > 0) {
		               terms[1] = Util.parseDouble(subs.substring(0, pos));
                           }
                       }
		    } else if ( (string.indexOf('Z')>= 0)) {
		      pos = string.lastIndexOf('Z');
		      subs = string.substring(0, pos);
		      if ( (pos = subs.indexOf('-'))>= 0) {
                        String ztrm = subs.substring(0, pos);
                        if (ztrm.length() > 0) {
			   terms[2] = Util.parseDouble(ztrm);
			   terms[2] = - terms[2];
                        }
                      }
		      if ( (pos = subs.indexOf('+'))>= 0) {
                         String ztrm = subs.substring(0, pos);
                         if (ztrm.length() > 0) {
			    terms[2] = Util.parseDouble(ztrm);
                         }
                      }
		    } else if ( (string.indexOf('/')>= 0)) {
	            }
          }
	}

         /** Checks whether the label starts with an element symbol.
	@return 2 if the first two characters form an element symbol, 1 if the
	first character does, 0 otherwise.
	*/
	short validAlphanumericLabel(String input) {

		// Tries a two-character symbol before a one-character one: 'CL1' returns 2 if
		// PeriodicTable accepts 'CL', while 'C1' falls back to 'C' and returns 1. A one-character
		// input gets only the single-letter test, and empty input returns 0.
		String atomicSymbol;
		int    atomicNumber;

		if(input.length() > 1) {
    		    atomicSymbol = input.substring(0,2);
                    atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);

		if(atomicNumber > 0) {
        	    return(2);
		}
		}

		if(input.length() > 0) {
         	   atomicSymbol = input.substring(0,1);
                   atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);

            	if(atomicNumber > 0) {
                 return(1);
		 }
      	}

		return(0);
	}


/**
	   *	Function to find element symbol in atom label. Generally the first 2 chars.
	   *	@param  label The Sample Label String (e.g. Atom label).
	   *	@return Element Symbol found in label.
	*/
	String getElementSymbol(String label) {
		// Only inputs of two or more characters are remapped: a first letter of H, O or N returns
		// that letter, and a leading 'CA' returns 'C'. So 'HG' gives 'H' and 'CL' stays 'CL'.
		// One-character inputs come back as given.
		if(label.length() > 1) {
            	    if(label.charAt(0) == 'H') {
                 	return(new String("H"));
            	    } else if(label.charAt(0) == 'O') {
               		return(new String("O"));
            	    } else if(label.charAt(0) == 'N') {
                	return(new String("N"));
            	    } else if((label.charAt(0) == 'C') && (label.charAt(1)== 'A') ) {
                	return(new String("C"));
			}
		}
		
		return label;
            
	}

  	/**
  	 * Decodes a SHELX value written as 10·m + p, with p between -5 and 5. m = 0 returns the value
  	 * unchanged, and m = ±1 returns p as a fixed value. For |m| > 1 the result is p·fv when m is
  	 * positive and p·(fv - 1) when m is negative, where fv is free variable |m|.
  	 */
  	double decode_param(DoubleArray free_variablesH, double param) {

      	    double	s;
      	    int	m;
      	    double	ref,
		p;
      	    s = 0.0;



     	    // Adding 5000 keeps ref positive for inputs down to -5000, so the int cast acts as
     	    // floor; m is then shifted back by 500. For 21.0: ref is 5021, m = (int)502.6 = 502, p
     	    // = 1.0, and m becomes 2. For -21.0: ref is 4979, m = 498, p = -1.0, and m becomes -2,
     	    // which then gives m = 2 and s = -1.
     	    ref= param + 5000.0;
	    m = (int) ( (ref+5.0)/10.0);
     	    p = ref - 10.0*m;
     	    m  =  m - 500;
     	    if(m<0) {
         	m  =  -m;
         	s  =-1.0;
     	    }
    	    // With FVAR values 1.0 0.6, an input of 21.0 gives 1.0·0.6 = 0.6, and -21.0 gives
    	    // -1.0·(0.6 - 1) = 0.4.
    	    if(m == 1)
         	param =  p;
     	    else
     	    if(m > 1) {
        	// Free variable m sits at index m - 1, so a reference past the FVAR values read so far
        	// throws IndexOutOfBoundsException; FVAR must come before any atom that refers to it.
        	double fv = free_variablesH.getAt(m - 1);
		// A free-variable value of 5 or more is shifted down by 10 before use, so 10.6 is used as
		// 0.6.
		if (fv>=5.0) {
			fv = fv-10.0;
		}
		param =  p*(fv+ s);
     	    }
     return(param);

}
	
}                                        // end of ShelXReader class
