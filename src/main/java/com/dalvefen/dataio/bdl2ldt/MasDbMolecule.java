/*
 * Reads and writes one molecule in several text layouts on top of DbMolecule's atom and bond sets:
 * its own database layout (readMoldb, writeMoldb), a fixed-column MDL-style table, a
 * whitespace-separated Mopac-style table, a TRIPOS-tagged reader and an XYZ writer. Each reader
 * clears both sets and resets the setup parameters. It then adds atoms in file order and bonds
 * that point at them by 1-based index, and refreshes the type lists. The MDL and Mopac readers and
 * the copy constructor go further: they can merge hydrogens into carbons (unite) and then call
 * fixBondType. That method orders each bond's indices and runs the inner Benzene pass, which sets
 * each atom's third name character and renames ring bonds to "AR".
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.math.Vertex3D;

public class MasDbMolecule extends DbMolecule
{
	public static final int LINE_LENGTH = 256;
	/**
	 * Longest title readMoldb keeps; a 95-character title line is cut to its first 80 characters.
	 */
	public static final int TITLE_LENGTH = 80;
	/**
	 * Longest author kept by readMoldb and readMdl.
	 */
	public static final int AUTHOR_LENGTH = 30;
	public static final int COMMENT_LENGTH = 80;

	/**
	 * Two-character bond codes whose position plus one is the numeric bond kind in MDL and Mopac
	 * bond lines, so kind 4 is "AR". Readers turn kinds outside 1..7 into "1 ", and writers turn
	 * names not in this table into kind 1.
	 */
	public static final String[] bondTypeNames = new String[] {
		"1 ", "2 ", "3 ", "AR", "C ", "PL", "R "
	};

    // header texts and sp parameters
    private String title = "MASPHYC Molecular Database File", author = "EXAMPLE", comment = "Molecule";
    /**
     * These setup parameters are set by initSp (298, 1, 1, 180, 0, 0) and carried by copyInto;
     * none of the readers here take them from a file.
     */
    public double tempgm;                  // temperature (K)
    public int ngstep0;
    public int ngmoln0;
    public double dirthe;                  // (deg)
    public double dirphi;                  // (deg)
    public double dirpsi;                  // (deg)

	
	/**
	 * Calls initSp so a new molecule starts with the default setup parameters.
	 */
	public MasDbMolecule() {
		initSp();
	}

	public MasDbMolecule(String name) {
		super(name);
		initSp();
	}
	
	public MasDbMolecule(DbMolecule mol) {
		this(mol, false);
	}
	
	/**
	 * Copies mol's data and may merge hydrogens via setMol; initSp runs last, so any setup
	 * parameters that came with the copy are reset to the defaults.
	 */
	public MasDbMolecule(DbMolecule mol, boolean united) {
		super();
		setMol(mol, united);
		initSp();
	}
	
    @Override
	public MasDbMolecule clone() {
		MasDbMolecule newMol = new MasDbMolecule();
		copyInto(newMol);
		return newMol;
	}

	/**
	 * Copies the base data first, then the header strings and setup values; the strings can be
	 * shared because Java strings are immutable.
	 */
	protected void copyInto(MasDbMolecule newMol) {
		super.copyInto(newMol);
		newMol.title = title;
		newMol.author = author;
		newMol.comment = comment;
		newMol.tempgm = tempgm;
		newMol.ngstep0 = ngstep0;
		newMol.ngmoln0 = ngmoln0;
		newMol.dirthe = dirthe;
		newMol.dirphi = dirphi;
		newMol.dirpsi = dirpsi;
	}


    /**
     * Expects three header lines, two ignored lines, a molecule line with name, atom count and
     * bond count, then one line per atom (index, atom, mass, x, y, z, charge) and one per bond
     * (index0, index1, type). Mass and charge come from the file and radius from TblAtom. Unlike
     * readMdl this does not remove "Du  " atoms or call fixBondType.
     */
    public void readMoldb(FileStream fs) throws FileStreamException {
   		int i;
   		int atomCount, bondCount;

    	try {
    		// Clearing first makes a read replace the current molecule instead of appending to it.
    		getAtomSet().clear();		// clear AtomSet
    		getBondSet().clear();       // clear BondSet
    		initSp();                   // clear sp params

    		// read header
    		title = fs.readLine();      // read MDB line(s)
    		if (title.length() > TITLE_LENGTH)             // truncate exceeded part
    			title = title.substring(0, TITLE_LENGTH);
    		author = fs.readLine();     // read MDB line(s)
    		if (author.length() > AUTHOR_LENGTH)           // truncate exceeded part
    			author = author.substring(0, AUTHOR_LENGTH);
    		comment = fs.readLine();    // read MDB line
    		if (comment.length() > COMMENT_LENGTH)         // truncate exceeded part
    			comment = comment.substring(0, COMMENT_LENGTH);
    		// These are the line of six zeros and the count line that writeMoldb writes; their
    		// values are not used.
    		fs.discardLine();           // read SYSTEM/DIRECTION line
    		fs.discardLine();           // read conformer number line
    		String molName;
    		atomCount = 0; bondCount = 0;
    		// Each readLine loads a line, and the get and discard calls after it take tokens from
    		// that line.
    		fs.readLine();              // read first molecule header line
    		molName = fs.getNextWord();         // read molecule name
    		setMoleculeName(molName);      // set molecule name to DbMolecule
    		// The type count and the two constants that writeMoldb adds to this line are left
    		// unread.
    		atomCount = fs.getInt();           // read number of atom in molecule
    		bondCount = fs.getInt();           // read number of bond
    		for (i = 0; i < atomCount; i++) {
    			double x,y,z, mass, charge;
    			Vertex3D position;
    			String atom;
    			fs.readLine();
       			// The leading index is skipped, so atoms are numbered by their order in the file,
       			// and bond indices refer to that order.
       			fs.discardNextWord();     // read atom index        no.
    			atom = fs.getAtom();        // read atom
    			mass = fs.getDouble();      // read mass
    			x = fs.getDouble();         // read x-component
    			y = fs.getDouble();         // read y-component
    			z = fs.getDouble();         // read z-component
    			charge = fs.getDouble();    // read net charge
    			position = new Vertex3D(x, y, z);   // create Vertex3D object
    		    DbAtom newAtom = createDbAtom(atom, position, mass, charge, TblAtom.getRadius(atom));
    		    addAtom(newAtom);                // add an atom
    		}
    		// Run once after all atoms are added so the type list covers the full set.
    		getAtomSet().updateTypeList();

    		for (i = 0; i < bondCount; i++) {
    			int index0, index1;
    			String bondName;
    			fs.readLine();              // read bond data line
    			index0 = fs.getInt();       // read atom index0
    			index1 = fs.getInt();       // read atom index1
    			bondName = fs.getBond();    // read bond type
    			DbBond newBond = DbBondSet.createDbBond(bondName, index0, index1);
    			addBond(newBond);                      // add bond
    		}
    		getBondSet().updateTypeList();
    	} catch ( FileStreamException exception )
    	{
    		throw exception ;
    	}
    }

    /**
     * Writes the layout that readMoldb reads, then appends one Z-matrix row per atom.
     */
    public void writeMoldb(FileStream fs) throws FileStreamException
    {
    	try {
    		fs.writeLine(title) ;
    		fs.writeLine(author) ;
    		fs.writeLine(comment) ;
    		// Six zero direction values and a conformer count of 1 fill the two lines that
    		// readMoldb skips.
    		fs.writeLine(String.format("%10.4f %10.4f %10.4f %10.4f %10.4f %10.4f",
    				0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
    		fs.writeLine(String.format("%4d", 1)) ;
    		// Name left-justified in 16 columns, atom count, bond count, number of atom types,
    		// then the fixed values 1 and 200.
    		fs.writeLine(String.format("%-16s   %4d   %4d   %4d   %4d   %4d",
    				getName(), getAtomCount(), getBondCount(), getAtomSet().getTypeCount(), 1, 200));
    		// atom list
    		for (int i = 0; i < getAtomCount(); i++) {
    			// The first column is the 1-based position of this atom's name in the type list,
    			// not the atom's own index; an atom whose name is the third type gets 3.
    			DbAtom atom = getAtom(i);
    			fs.writeLine(String.format(
    					"%4d   %-4s %10.4f %10.4f %10.4f %10.4f %10.4f",
    					getAtomSet().getTypeIndex(atom.getName()) + 1,
    					atom.getName(),
    					atom.mass,
		 			atom.position.x, atom.position.y, atom.position.z,
		 			atom.charge));
    		}		
    		// bond list
			for (int i = 0; i < getBondCount(); i++) {
				DbBond bond = getBond(i);
				fs.writeLine(String.format("%4d   %4d   %-2s",
						bond.index0, bond.index1, bond.getName()));
			}
		    // The Z-matrix is built from this molecule after the atom and bond lists are written.
		    // The loop pairs row posZ with atom posA and stops at whichever count is smaller.
		    DbZmatSet zset = new DbZmatSet();
		    zset.createZmat(this);                    // create Z-matrix
		    // writes here Z-matrix
		    for (int posA = 0, posZ = 0; posA < getAtomCount() && posZ < zset.getSize(); posA++, posZ++) {
		    	DbZmat zmat = zset.get(posZ);
		    	DbAtom atom = getAtom(posA);
		    	fs.writeLine(String.format("%-4s %10.4f %4d %10.4f %4d %10.4f %4d",
		    			atom.getName(),
		    			zmat.bondLen,
		    			zmat.index0,
		    			zmat.bondAng,
		    			zmat.index1,
		    			zmat.faceAng,
		    			zmat.index2));
		    }
    	} catch ( FileStreamException exception )
    	{
    		throw exception ;
    	}
    }
	

    /**
     * Size estimate of 400 plus 160 per atom and 40 per bond; 10 atoms and 9 bonds give 400 + 1600
     * + 360 = 2360.
     */
    public int getMasphycClipboardSize() {
		return 400 + 160 * getAtomCount() + 40 * getBondCount();
    }


	/**
	 * Reads without merging hydrogens into carbons.
	 */
	public void readMdl(FileStream fs) throws FileStreamException {
		readMdl(fs, false);
	}

	/**
	 * Reads fixed columns. Name, author and comment lines come first, then a counts line, atom
	 * lines and bond lines. After that it removes "Du  " atoms, can unite hydrogens, and calls
	 * fixBondType. Integer.valueOf and Double.valueOf raise NumberFormatException on bad fields,
	 * and this unchecked exception is not caught by the FileStreamException handler.
	 */
	public void readMdl(FileStream fs, boolean united) throws FileStreamException
	{
		int i;
		String line, word;
		int atomCount, bondCount;

		try {
			getAtomSet().clear();		// clear AtomSet
			getBondSet().clear();       // clear BondSet
			initSp();                   // clear sp params

			// read the MDL header
			line = fs.readLine();
			// A blank first line falls back to the name "MDLmol".
			line = line.trim();
			if (line.length() > 0)
				setMoleculeName(line);
			else
				setName("MDLmol");
			line = fs.readLine();
			author = line;
            if (author.length() > AUTHOR_LENGTH)           // truncate exceeded part
                author = author.substring(0, AUTHOR_LENGTH);
			line = fs.readLine();
			comment = line;
            if (comment.length() > COMMENT_LENGTH)         // truncate exceeded part
                comment = comment.substring(0, COMMENT_LENGTH);

			atomCount = 0; bondCount = 0;
			double x,y,z;
			Vertex3D position;
			line = fs.readLine();
			// Atom count is taken from columns 0 to 2 and bond count from columns 3 to 5. A count
			// of zero or less atoms is a READ_ERROR; zero bonds are allowed.
			word = line.substring(0, 3);
			atomCount = (Integer.valueOf(word)).intValue();
			if (atomCount <= 0)
				throw new FileStreamException(FileStreamException.ExceptionType.READ_ERROR);
			word = line.substring(3, 3+3);
			bondCount = (Integer.valueOf(word)).intValue();
			if (bondCount < 0)
				throw new FileStreamException(FileStreamException.ExceptionType.READ_ERROR);
			for (i = 0; i < atomCount; i++) {
				line = fs.readLine();
				// Coordinates come from three 10-wide columns starting at 0, 10 and 20, and the
				// symbol from columns 31 to 33. Mass and radius are looked up in TblAtom by
				// symbol, and the charge is 0.
				word = line.substring(0, 10);
				x = (Double.valueOf(word.trim())).doubleValue();
				word = line.substring(10, 10+10);
				y = (Double.valueOf(word.trim())).doubleValue();
				word = line.substring(20, 20+10);
				z = (Double.valueOf(word.trim())).doubleValue();
				position = new Vertex3D(x, y, z);
				String name = line.substring(31, 31+3).trim();
		    	DbAtom elem = createDbAtom(name, position, TblAtom.getMass(name), 0.0, TblAtom.getRadius(name));
				addAtom(elem);
			}
			getAtomSet().updateTypeList();

			for (i = 0; i < bondCount; i++) {
				line = fs.readLine();
				// Bond fields are columns 0 to 2, 3 to 5 and 6 to 8. Kind 2 gives "2 ", kind 4
				// gives "AR", and kind 8 falls back to "1 ".
				word = line.substring(0, 3);
				int index0 = (Integer.valueOf(word)).intValue();
				word = line.substring(3, 3+3);
				int index1 = (Integer.valueOf(word)).intValue();
				word = line.substring(6, 6+3);
				int bkIndex = (Integer.valueOf(word)).intValue();
				String name;
				if (1 <= bkIndex && bkIndex <= 7)
					name = new String(bondTypeNames[bkIndex-1]);
				else
					name = new String(bondTypeNames[0]);
				DbBond newBond = DbBondSet.createDbBond(name, index0, index1);
				addBond(newBond);
			}
			getBondSet().updateTypeList();

			// delete 'Du  ' atoms and those bonds that are connected to them
			i = 0;
			// i advances only when an atom is kept, because a deletion shifts the next atom into
			// slot i. Adjacent "Du  " atoms in slots 2 and 3 are therefore both removed.
			while (i < getAtomCount()) {
				DbAtom atom = getAtom(i);
				if (atom.getName().equals("Du  ")) {
					deleteAtomWithBond(i);
				} else {
					i++;
				}
			}

			// Merging happens before fixBondType so the ring search sees the merged atoms and
			// their remaining bonds.
			if (united) {
				unite();
			}

			fixBondType();
			// Refreshed again because unite and the ring pass change atom and bond names.
			getAtomSet().updateTypeList();
			getBondSet().updateTypeList();
		} catch ( FileStreamException exception )
		{
			throw exception ;
		}
	}

    /**
     * Counts above 999 are a WRITE_ERROR because the counts line gives them three columns each.
     */
    public void writeMdl(FileStream fs) throws FileStreamException
    {
		try {
			int atomCount = getAtomCount();
			if (atomCount > 999)
				throw new FileStreamException(FileStreamException.ExceptionType.WRITE_ERROR);
			int bondCount = getBondCount();
			if (bondCount > 999)
				throw new FileStreamException(FileStreamException.ExceptionType.WRITE_ERROR);

			// The name and author lines are left blank, and the comment line holds fixed text.
			fs.writeLine() ;												// molecule name
			fs.writeLine() ;												// author   
			fs.writeLine("File generated by Materials Explorer") ;			// comment
			fs.writeLine(String.format("%3d%3d  0  0  0  0  0  0  0  0  1 V2000",
					atomCount, bondCount));									// atom count and bond count

			for (int posA = 0; posA < getAtomCount(); posA++) {				// add atoms
				DbAtom atom = getAtom(posA);
				// The symbol is the first two name characters plus a space, so "Cl" is written as
				// "Cl "; the name must have at least two characters.
				String shortName = atom.getName().substring(0, 2);
				shortName = shortName + " ";
				fs.writeLine(String.format(
						"%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0",
						atom.position.x, atom.position.y, atom.position.z,
						shortName));
			}

			for (int posA = 0; posA < getBondCount(); posA++) {				// add bonds
				DbBond bond = getBond(posA);
				// Linear search in bondTypeNames: "AR" gives 4 and an unknown name stays at 1.
				int bkIndex = 1;
				for (int i = 0; i < 7; i++) {
					if (bond.getName().equals(bondTypeNames[i])) {
						bkIndex = i + 1;
						break;
					}
				}
				fs.writeLine(String.format("%3d%3d%3d  0  0  0  0",
						bond.index0, bond.index1, bkIndex));
			}

			// Closes the table and the record with the two terminator lines.
			fs.writeLine("M  END");
			fs.writeLine("$$$$");
		} catch ( FileStreamException exception ) {
			throw exception ;
		}
    }
    
    /**
     * Writes the atom count, the molecule name, then one line per atom with the first two name
     * characters and coordinates in exponent format. An empty molecule is a WRITE_ERROR.
     */
    public void writeXyz(FileStream fs) throws FileStreamException
    {
    	try {
    		
    		int atomCount = getAtomCount();
    		if(atomCount==0)
    			throw new FileStreamException(FileStreamException.ExceptionType.WRITE_ERROR);
    		fs.writeLine(String.format("%d", atomCount));
    		fs.writeLine(getName());
    		for (int posA = 0; posA < getAtomCount(); posA++) {				// add atoms
				DbAtom atom = getAtom(posA);
				String atomName = atom.getName().substring(0, 2);
				fs.writeLine(String.format(
						"%s %e %e %e",
						atomName, atom.position.x, atom.position.y, atom.position.z));
			}
    		

    	} catch ( FileStreamException exception ) {
			throw exception ;
		}
    }

	/**
	 * Size estimate of 280 plus 80 per atom and 40 per bond.
	 */
	public int getMdlClipboardSize() {
		return 280 + 80 * getAtomCount() + 40 * getBondCount();
	}


	public void readMopac(FileStream fs, boolean isCharge) throws FileStreamException {
		readMopac(fs, isCharge, false);
	}

	/**
	 * Reads whitespace-separated fields: a counts line, then x y z symbol and an optional charge
	 * per atom, then index0 index1 kind per bond. Cleanup is the same as in readMdl. The name,
	 * author and comment are fixed values, and title keeps its previous value.
	 */
	public void readMopac(FileStream fs, boolean isCharge, boolean united) throws FileStreamException
	{
		try
		{
			getAtomSet().clear();		// clear AtomSet
			getBondSet().clear();       // clear BondSet
			initSp();                   // clear sp params

			setName("Mopac");
			author = "Masphyc";
			comment = "Translated from a 3DMolData format";

			int i;
			int atomCount, bondCount;

			atomCount = 0; bondCount = 0;
			fs.readLine(); atomCount = fs.getInt(); bondCount = fs.getInt();

			double x, y, z, charge;
			for (i = 0; i < atomCount; i++) {
				fs.readLine();
				x = fs.getDouble(); y = fs.getDouble(); z = fs.getDouble();
				Vertex3D position = new Vertex3D(x, y, z);
				String name = fs.getNextWord();
				charge = 0.0;
				// Without isCharge the charge column is not read and every atom gets 0.
				if (isCharge) {
					charge = fs.getDouble();
				}
		    	DbAtom newAtom = createDbAtom(name, position, TblAtom.getMass(name), charge, TblAtom.getRadius(name));
				addAtom(newAtom);
			}
			getAtomSet().updateTypeList();

			for (i = 0; i < bondCount; i++) {
				fs.readLine();
				int index0 = fs.getInt(); int index1 = fs.getInt(); int bkIndex = fs.getInt();
				String name;
				// Same kind-to-name mapping as readMdl; kinds outside 1..7 become "1 ".
				if (1 <= bkIndex && bkIndex <= 7)
					name = new String(bondTypeNames[bkIndex-1]);
				else
					name = new String(bondTypeNames[0]);
				DbBond newBond = DbBondSet.createDbBond(name, index0, index1);
				addBond(newBond);
			}
			getBondSet().updateTypeList();

			// delete 'Du  ' atoms and those bonds that are connected to them
			int atomIndex = 0;
			while (atomIndex < getAtomCount()) {
				DbAtom atom = getAtom(atomIndex);
				if (atom.getName().equals("Du  ")) {
					deleteAtomWithBond(atomIndex);
				} else {
					atomIndex++;
				}
			}

			if (united) {
				unite();
			}

			fixBondType();
			getAtomSet().updateTypeList();
			getBondSet().updateTypeList();
		} catch ( FileStreamException exception )
		{
			throw exception ;
		}
	}

    /**
     * Writes the layout readMopac reads with isCharge true; the trailing zero columns are not read
     * back.
     */
    public void writeMopac(FileStream fs) throws FileStreamException
    {
		try {
			fs.writeLine(String.format("%5d %5d", getAtomCount(), getBondCount()));						// atom count and bond count
			for (int atomIndex = 0; atomIndex < getAtomCount(); atomIndex++) {							// add atoms
				DbAtom atom = getAtom(atomIndex);
				String atomName = atom.getName().substring(0, 2);
				atomName = atomName + " ";
				fs.writeLine(String.format(
						"%12.4f %12.4f %12.4f %-3s %10.4f  0  0",
						atom.position.x, atom.position.y, atom.position.z,
						atomName,
						atom.charge));
			}
			for (int bondIndex = 0; bondIndex < getBondCount(); bondIndex++) {							// add bonds
				DbBond bond = getBond(bondIndex);
				int bkIndex = 1;
				for (int i = 0; i < 7; i++) {
					if (bond.getName().equals(bondTypeNames[i])) {
						bkIndex = i + 1;
						break;
					}
				}
				fs.writeLine(String.format("%5d %5d %5d  0",
						bond.index0, bond.index1, bkIndex));
			}
		} catch ( FileStreamException exception ) {
			throw exception ;
		}
    }


	/**
	 * Finds each TRIPOS section by tag, then reads the molecule name and counts, the atom block
	 * and the bond block. It does not remove "Du  " atoms or call fixBondType.
	 */
	public void readAcMol2(FileStream fs) throws FileStreamException
	{
		try
		{
			getAtomSet().clear();		// clear AtomSet
			getBondSet().clear();       // clear BondSet
			initSp();                   // clear sp params

			String strDef, strBuf;
			strDef = "@<TRIPOS>MOLECULE";
			boolean found = false;
			// Only a line's first tag-length characters are compared, so "@<TRIPOS>MOLECULE extra"
			// also matches; the loop leaves only through the break.
			do {
				strBuf = fs.readLine();
				if (strBuf.length() >= strDef.length())
					strBuf = strBuf.substring(0, strDef.length());
				if (strBuf.equals(strDef)){
					found = true;
					break;                  //discard @<TRIPOS>MOLECULE line
				}
			} while(true);
			if (found == false)
				throw new FileStreamException(FileStreamException.ExceptionType.READ_ERROR);

			String		molName;
			int			nAtomCount;
			int			nBondCount;
			//------ read molecule block -----//
			molName = fs.readLine();					// read molecule name
			molName = molName.trim();
			setName(molName);
            // The counts line gives atoms then bonds; the four lines after it are skipped.
            fs.readLine();                          	// read the number of atoms, bonds, etc.
			nAtomCount = fs.getInt();                   // read the number of atoms
			nBondCount = fs.getInt();                   // read the number of bonds
            fs.discardLine();                           // read the number of sub-structures
            fs.discardLine();                           // read the number of features
            fs.discardLine();                           // read the number of sets
            fs.discardLine();                           // read a line
            //------ read atom block -----//
            strDef = "@<TRIPOS>ATOM"; found = false;
            do {
                strBuf = fs.readLine();
                if (strBuf.length() >= strDef.length())
                    strBuf = strBuf.substring(0, strDef.length());
                if (strBuf.equals(strDef)) {
                    found = true;
					break; 	//discard @<TRIPOS>ATOM line
					}                                                                                                                    
			} while(true);
			if (found == false)                     throw new FileStreamException(FileStreamException.ExceptionType.READ_ERROR);
			for (int atomIndex = 0 ; atomIndex < nAtomCount ; atomIndex++) {
				fs.readLine();
				// Each atom line gives id, name, x, y, z and type, then two skipped fields and the
				// charge.
				fs.discardNextWord(2); 					// skip atom index and atom name
				double x = fs.getDouble();
				double y = fs.getDouble();
				double z = fs.getDouble();
				Vertex3D vertex = new Vertex3D(x, y, z);
				String strAtom = fs.getAtom(); 		// read a symbol
				double charge = 0;
				// A line that ends before the charge leaves the charge at 0.
				try{
					fs.discardNextWord(2);			// skip residue number and number label
					charge = fs.getDouble();		// read charge
				} catch (FileStreamException err) {
					// the charge column is optional
				}
				// Reads index 4, so the type from getAtom needs at least five characters. Except
				// for "cl" and "br", the second character moves one place right and a space takes
				// its place: "ca   " becomes "c a  ".
				if (strAtom.charAt(4) == ' ' && !strAtom.substring(0,2).equals("cl") && !strAtom.substring(0,2).equals("br")) {
					StringBuffer strBuffer = new StringBuffer(strAtom);
					strBuffer.setCharAt(3, strBuffer.charAt(2));
					strBuffer.setCharAt(2, strBuffer.charAt(1));
					strBuffer.setCharAt(1, ' ');
					strAtom = strBuffer.toString();
				}                                    		
				// Lookup key is the first character upper-cased plus the second: "c a  " gives "C
				// " and "cl..." gives "Cl". The atom itself keeps the lower-case string.
				String strAtom1 = strAtom.substring(0,1).toUpperCase();
				String strAtom2 = strAtom.substring(1,2);
				strAtom1 = strAtom1 + strAtom2;
				DbAtom elem= createDbAtom(strAtom, vertex, TblAtom.getMass(strAtom1), charge, TblAtom.getRadius(strAtom1));
				addAtom(elem);
			}
			getAtomSet().updateTypeList();
			//------ read bond block -----//
			strDef = "@<TRIPOS>BOND"; found = false;
			do {
				strBuf = fs.readLine();
				if (strBuf.length() >= strDef.length())
					strBuf = strBuf.substring(0, strDef.length());
				if (strBuf.equals(strDef)) {
					found = true;
					break; 	//discard @<TRIPOS>BOND line
				}                                                                                                                     
			} while(true);
			if (found == false) throw new FileStreamException(FileStreamException.ExceptionType.READ_ERROR);
			for (int bondIndex = 0; bondIndex < nBondCount; bondIndex++) {
				fs.readLine();          
				// Skips the bond id, then reads the two atom indices and the bond type.
				fs.discardNextWord(); 			// read bond numbers
                int index0 = fs.getInt();		// read index0
				int index1 = fs.getInt();		// read index1
				String bondType = fs.getBond();	// read bond type
				DbBond elem= DbBondSet.createDbBond(bondType, index0, index1);
				addBond(elem);
			}
			getBondSet().updateTypeList();
		}
		catch ( FileStreamException exception )
		{
			throw exception ;
		}
	}

	/**
	 * Size estimate of 40 plus 80 per atom and 40 per bond.
	 */
	public int getMopacClipboardSize() {
		return 40 + 80 * getAtomCount() + 40 * getBondCount();
	}


	/**
	 * Copies mol into this, optionally merges hydrogens, then orders bonds and marks rings as the
	 * readers do.
	 */
	private void setMol(DbMolecule mol, boolean united) {
		mol.copyInto(this);
		if (united) {
			unite();
		}
		fixBondType();
		getAtomSet().updateTypeList();
		getBondSet().updateTypeList();
	}

	// unite an H atom with a C atom to make C1 atom
	private void unite() {
		// hcFlag marks hydrogens already merged; deletion waits for the second pass so indices
		// stay valid while bonds are scanned. Only the first bond found for each "H " atom is
		// checked. If its partner starts with "C ", that partner's fourth character counts merged
		// hydrogens (blank, then '1', '2', '3') and it takes the hydrogen's mass and charge.
		boolean hcFlag[] = new boolean[getAtomCount()];
		for (int i = 0; i < getAtomCount(); i++) {
			hcFlag[i] = false;
		}
		int indexA = 0;
		for (DbAtom atom : getAtomSet().getList()) {
			if (atom.getName().substring(0, 2).equals("H ")) {
				for (DbBond bond : getBondSet().getList()) {
					if (bond.index0 - 1 == indexA || bond.index1 - 1 == indexA) {
						DbAtom wkAtom;
						if (bond.index0 - 1 == indexA)
							wkAtom = getAtom(bond.index1 - 1);
						else
							wkAtom = getAtom(bond.index0 - 1);
						assert(wkAtom != null);
						StringBuffer strbuf = new StringBuffer(wkAtom.getName());
						if (strbuf.substring(0, 2).equals("C ")) {
							char name3 = strbuf.charAt(3);
							if (name3 == ' ')
								strbuf.setCharAt(3, '1');
							else {
								name3 ++;
								assert('1' <= name3 && name3 <= '9');
								strbuf.setCharAt(3, name3);
							}
							wkAtom.setName(strbuf.toString());
							wkAtom.mass = wkAtom.mass + atom.mass;
							wkAtom.charge = wkAtom.charge + atom.charge;
							hcFlag[indexA] = true;
						}
						break;
					}
				}
			}
			indexA++;
		}

		// Deleting shifts later atoms down, so indexA advances only past kept atoms while i walks
		// the flags. Flags F,T,T,F keep slot 0, delete slot 1 twice, and keep the last atom.
		indexA = 0;
		for (int i = 0; i < hcFlag.length;) {
			getAtom(indexA);
			if (hcFlag[i++]) {
				deleteAtomWithBond(indexA);
			} else {
				indexA++;
			}
		}
	}

	/**
	 * Factory used by every reader, so created atoms are MasDbAtom instances.
	 */
	public static DbAtom createDbAtom(String name, Vertex3D position, double mass, double charge, double radius) {
		return new MasDbAtom(name, position, mass, charge, radius);
	}

	/**
	 * Swapping makes index0 < index1. rename matches bonds only when both ends equal a ring pair
	 * stored smaller-first, so a reversed bond would never be renamed "AR".
	 */
	private void fixBondType() {
		// fix bond index if it is not (index0 < index1)
		for (int posA = 0; posA < getBondCount(); posA++) {
			DbBond bond = getBond(posA);
			if (bond.index0 > bond.index1) {
				int tmpIndex = bond.index0;
				bond.index0 = bond.index1;
				bond.index1 = tmpIndex;
			}
		}

		// Benzene takes its snapshot after the swap so it sees the ordered indices.
		Benzene benzen = new Benzene();
		benzen.searchBenzene();
	}

    public void initSp() {
        tempgm = 298.0;
        ngstep0 = 1;
        ngmoln0 = 1;
        dirthe = 180.0;
        dirphi = 0.0;
        dirpsi = 0.0;
    }

	// detects benzene rings and marks their atoms and bonds as aromatic
	private class Benzene {
		/**
		 * mollst holds up to this many neighbors per atom. Neighbor k of 0-based atom a is at
		 * atomNum*k + a, and itail[a] counts them.
		 */
		private static final int MXNVAL = 12;

		// temporal use
		private int atomNum;
		/**
		 * Counts taken at construction size every array here; searchBenzene loops with live
		 * counts, so the molecule must not change between the two calls.
		 */
		private int bondNum;

		// atom coordinates and names
		private	double cx[], cy[], cz[];
		/**
		 * Two name characters per atom at 2*i and 2*i+1; atmkid uses the same layout, and its even
		 * slot becomes the third name character.
		 */
		private char atomNames[];
		// atom kind characters written into the third name column
		private char	atmkid[];
		// bond atom indices and bond type names
		private int icb[], jcb[];
		/**
		 * Two bond-name characters per bond, rewritten to "AR" for ring bonds and copied back.
		 */
		private char bondTypes[];
		/**
		 * ialdbl lists both ends of every "2 " bond; idbl and jdbl hold pairs of those ends that
		 * are directly bonded.
		 */
		private int ialdbl[], idbl[], jdbl[];
		/**
		 * iarma holds atoms of found rings; iarb and jarb hold ring bond ends, smaller index
		 * first.
		 */
		private int iarma[], iarb[], jarb[];
		/**
		 * nbc is a per-bond order code (1, 2, 3, 4 for "AR", 0 otherwise); ia is the highest code
		 * among each atom's bonds.
		 */
		private int nbc[], ia[];
		private int mollst[];
		private int itail[];
		/**
		 * naroma and nparma are the filled lengths of iarma and of iarb and jarb.
		 */
		private int naroma, nparma;

		public Benzene() {
			atomNum = getAtomCount();
			bondNum = getBondCount();
			cx = new double[atomNum];
			cy = new double[atomNum];
			cz = new double[atomNum];
			atomNames = new char[atomNum * 2];
			atmkid = new char[atomNum * 2];
			icb = new int[bondNum];
			jcb = new int[bondNum];
			bondTypes = new char[bondNum * 2];
			ialdbl = new int[atomNum * 2];
			idbl = new int[atomNum * 2];
			jdbl = new int[atomNum * 2];
			iarma = new int[atomNum * 2];
			iarb = new int[atomNum * 2];
			jarb = new int[atomNum * 2];
			nbc = new int[atomNum * 2];
			ia = new int[atomNum * 2];
			mollst = new int[atomNum * MXNVAL];
			itail = new int[atomNum];
		}

		/**
		 * Copies coordinates, names and bond ends into arrays, runs aromatic and rename, then
		 * writes the results back into the names.
		 */
		public void searchBenzene() {
			for (int atomIndex = 0; atomIndex < getAtomCount(); atomIndex++) {
				DbAtom atom = getAtom(atomIndex);
				cx[atomIndex] = atom.position.x;
				cy[atomIndex] = atom.position.y;
				cz[atomIndex] = atom.position.z;
				atomNames[atomIndex * 2] = atom.getName().charAt(0);
				atomNames[atomIndex * 2 + 1] = atom.getName().charAt(1);
				atmkid[atomIndex * 2] = ' ';
				atmkid[atomIndex * 2 + 1] = ' ';
			}
			for (int bondIndex = 0; bondIndex < getBondCount(); bondIndex++) {
				DbBond bond = getBond(bondIndex);
				icb[bondIndex] = bond.index0;
				jcb[bondIndex] = bond.index1;
				bondTypes[bondIndex * 2] = bond.getName().charAt(0);
				bondTypes[bondIndex * 2 + 1] = bond.getName().charAt(1);
			}

			aromatic();
			rename();

			for (int atomIndex = 0; atomIndex < getAtomCount(); atomIndex++) {
				DbAtom atom = getAtom(atomIndex);
				StringBuffer strbuf = new StringBuffer(atom.getName());
				// Non-hydrogen atoms get '1', '2', '3' or 'R' from their strongest bond, or 'R'
				// when in a found ring; hydrogens keep the blank set above.
				strbuf.setCharAt(2, atmkid[atomIndex * 2]);
				atom.setName(strbuf.toString());
			}
			for (int bondIndex = 0; bondIndex < getBondCount(); bondIndex++) {
				DbBond bond = getBond(bondIndex);
				StringBuffer strbuf = new StringBuffer(bond.getName());
				strbuf.setCharAt(0, bondTypes[bondIndex * 2]);
				strbuf.setCharAt(1, bondTypes[bondIndex * 2 + 1]);
				bond.setName(strbuf.toString());
			}
		}

		/**
		 * Finds six-atom rings built from double-bond ends. It keeps only neighbors that are
		 * themselves double-bond ends, uses a distance window to find atoms across the ring from
		 * each start, and checks that the six atoms close into a cycle.
		 */
		private void aromatic() {
			String name;
			int nadbl;
			for (int bondIndex = 0; bondIndex < bondNum; bondIndex++) {
				name = "" + bondTypes[bondIndex * 2] + bondTypes[bondIndex * 2 + 1];
				switch (name) {
				case "1 ":
					nbc[bondIndex] = 1;
					break;
				case "2 ":
					nbc[bondIndex] = 2;
					break;
				case "3 ":
					nbc[bondIndex]= 3;
					break;
				case "AR":
					nbc[bondIndex] = 4;
					break;
				default:
					break;
				}
			}

			// An atom with one single and one double bond gets 2; an atom with no bonds keeps 1.
			for (int atomIndex = 0; atomIndex < atomNum; atomIndex++) {
				ia[atomIndex] = 1;
				for (int j = 0; j < bondNum; j++) {
					if (((icb[j] == atomIndex + 1) || (jcb[j] == atomIndex + 1))&&(nbc[j] > ia[atomIndex]))
						ia[atomIndex] = nbc[j];
				}
			}

			for (int atomIndex = 0; atomIndex < atomNum; atomIndex++) {
				if (atomNames[atomIndex * 2] != 'H') {
					switch (ia[atomIndex]) {
					case 1:
						atmkid[atomIndex * 2] = '1';
						break;
					case 2:
						atmkid[atomIndex * 2] = '2';
						break;
					case 3:
						atmkid[atomIndex * 2] = '3';
						break;
					case 4:
						atmkid[atomIndex * 2] = 'R';
						break;
					default:
						break;
					}
				}
			}

			// Bonds 1-2 and 3-4 of type "2 " give ialdbl = [1, 2, 3, 4] and nadbl = 4.
			nadbl = 0;
			for (int bondIndex = 0; bondIndex < bondNum; bondIndex++) {
				name = "" + bondTypes[bondIndex * 2] + bondTypes[bondIndex * 2 + 1];
				if ("2 ".equals(name)) {
					ialdbl[nadbl] = icb[bondIndex];
					ialdbl[nadbl + 1] = jcb[bondIndex];
					nadbl += 2;
				}
			}

			for (int i = 0; i < atomNum; i++) {
				itail[i] = 0;
			}

			// Each bond adds each end to the other's neighbor list, giving the full adjacency.
			for (int bondIndex = 0; bondIndex < bondNum; bondIndex++) {
				itail[icb[bondIndex] - 1]++;
				int id = atomNum * (itail[icb[bondIndex] - 1] - 1);
				mollst[id + icb[bondIndex] - 1] = jcb[bondIndex];
				itail[jcb[bondIndex] - 1]++;
				id = atomNum * (itail[jcb[bondIndex] - 1] - 1);
				mollst[id + jcb[bondIndex] - 1] = icb[bondIndex];
			}

			// Keeps pairs of double-bond ends that are bonded, both within one double bond (1 and
			// 2) and across a single bond (2 and 3).
			int npdbl = 0;
			for (int i = 0; i < nadbl - 1; i++) {
				for (int j = i + 1; j < nadbl; j++) {
					for (int m = 0; m < itail[ialdbl[i] - 1]; m++) {
						int id = atomNum * m;
						if (mollst[id + ialdbl[i] - 1] == ialdbl[j]) {
							idbl[npdbl] = ialdbl[i];
							jdbl[npdbl] = ialdbl[j];
							npdbl++;
							break;
						}
					}
				}
			}

			// The adjacency is rebuilt from those pairs only, so later searches walk just between
			// double-bond ends.
			for (int i = 0; i < atomNum; i++) {
				itail[i] = 0;
			}

			for (int i = 0;i < npdbl;i++) {
				itail[idbl[i] - 1]++;
				int id = atomNum * (itail[idbl[i] - 1] - 1);
				mollst[id + idbl[i] - 1] = jdbl[i];
				itail[jdbl[i] - 1]++;
				id = atomNum * (itail[jdbl[i] - 1] - 1);
				mollst[id + jdbl[i] - 1] = idbl[i];
			}

			nparma = 0;
			naroma = 0;
			for (int l = 0; l < nadbl; l++) {
				int neighb = 1;
				int[] ibon = new int[10];
				int[][] iben = new int[10][10];
				int[] inum = new int[6];
				int[] jnum = new int[6];
				int[] iar = new int[6];
				ibon[0] = ialdbl[l];
				iar[0] = ibon[0];
				for (int i = 0; i < 10; i++) {
					for (int j = 0; j < 10; j++) {
						iben[i][j] = 0;
					}
				}
				for (int i = 1; i < 10; i++) {
					ibon[i] = 0;
				}
				// ibon[0] is the start and ibon[1..] its reduced neighbors; neighb is 1 plus the
				// neighbor count, so only starts with two or three neighbors continue.
				for (int n = 0; n < itail[ialdbl[l] - 1]; n++) {
					int id = atomNum * n;
					ibon[neighb] = mollst[id + ialdbl[l] - 1];
					neighb++;
				}
				int ibmax = 0;
				if ((neighb == 3) || (neighb == 4)) {
					for (int j = 0; j < neighb; j++) {
						int ibno = 0;
						int i = ibon[j];
						for (int m = 0; m < nadbl; m++) {
							int n = ialdbl[m];
							// Squared distance; the window 6.25 to 8.41 keeps double-bond ends
							// between 2.5 and 2.9 units away. iben[k][j] is the k-th such end for
							// ibon[j], and ibmax is the largest k seen.
							double dd =
									(cx[i - 1] - cx[n - 1]) * (cx[i - 1] - cx[n - 1]) +
									(cy[i - 1] - cy[n - 1]) * (cy[i - 1] - cy[n - 1]) +
									(cz[i - 1] - cz[n - 1]) * (cz[i - 1] - cz[n - 1]);
							if ((dd >= 6.25) && (dd <= 8.41)) {
								iben[ibno][j] = n;
								if (ibmax < ++ibno) ibmax = ibno;
							}
						}
					}

					// The six (inum, jnum) pairs are the ordered pairs of ibon positions 2, 3 and
					// 4: (2,3), (3,2), (4,2), (2,4), (3,4), (4,3).
					inum[0] = 2;
					inum[1] = 3;
					inum[2] = 4;
					inum[3] = 2;
					inum[4] = 3;
					inum[5] = 4;
					jnum[0] = 3;
					jnum[1] = 2;
					jnum[2] = 2;
					jnum[3] = 4;
					jnum[4] = 4;
					jnum[5] = 3;
					int narp = 1;
					// For each pair it looks for a window match of ibon[inum] that neighbors
					// ibon[jnum]. Each hit appends both atoms to iar and adds 2 to narp, so two
					// hits reach 5.
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < ibmax; j++) {
							if (ibon[jnum[i] - 1] >= 1) {
								for (int m = 0; m < itail[ibon[jnum[i] - 1] - 1]; m++) {
									int id = atomNum * m;
									if (mollst[id + ibon[jnum[i] - 1] - 1] == 
										iben[j][inum[i] - 1]) {
										iar[narp] = iben[j][inum[i] - 1];
										iar[narp + 1] = ibon[jnum[i] - 1];
										narp += 2;
									}
								}
							}
						}
						// With four ring atoms found, a window match of the start that neighbors
						// iar[1] or iar[3] fills iar[5]. Each link adds 1, so narp 7 means the
						// ring closes on both sides.
						if (narp == 5) {
							for (int j = 0; j < ibmax; j++) {
								if (iben[j][0] >= 1) {
									for (int m = 0;m < itail[iben[j][0] - 1];m++) {
										int id = atomNum * m;
										if (mollst[id + iben[j][0] - 1] == iar[1]) {
											narp++;
											iar[5] = iben[j][0];
										}
										if (mollst[id + iben[j][0] - 1] == iar[3]) {
											narp++;
											iar[5] = iben[j][0];
										}
									}
								}
							}
						}

						// Records the six atoms and the six ring bonds, orders each bond
						// smaller-first, then drops repeated atoms and bonds by shifting later
						// entries left.
						if (narp == 7) {
							iarma[naroma] = iar[0];
							for (int n = 1; n < 6; n++) {
								int ii = naroma + n;
								iarma[ii] = iar[n];								
							}
							naroma += 6;
							int ic = nparma;
							iarb[ic] = iar[0];
							iarb[ic + 1] = iar[0];
							iarb[ic + 2] = iar[4];
							iarb[ic + 3] = iar[3];
							iarb[ic + 4] = iar[5];
							iarb[ic + 5] = iar[1];
							jarb[ic] = iar[2];
							jarb[ic + 1] = iar[4];
							jarb[ic + 2] = iar[3];
							jarb[ic + 3] = iar[5];
							jarb[ic + 4] = iar[1];
							jarb[ic + 5] = iar[2];
							nparma += 6;
							for (int n = 0; n < nparma; n++) {
								if (iarb[n] > jarb[n]) {
									int iwork = iarb[n];
									iarb[n] = jarb[n];
									jarb[n] = iwork;
								}
							}
							for (int n =0; n < naroma - 1; n++) {
								for (int m = n + 1; m < naroma; m++) {
									if (iarma[n] == iarma[m]) {
										for (int mm = m + 1; mm < naroma; mm++) {
											iarma[mm - 1] = iarma[mm];
										}
										naroma--;
									}
								}
							}
							for (int n =0; n < nparma - 1; n++) {
								for (int m = n + 1; m < nparma; m++) {
									if ((iarb[n] == iarb[m]) && (jarb[n] == jarb[m])) {
										for (int mm = m + 1; mm < nparma; mm++) {
											iarb[mm - 1] = iarb[mm];
											jarb[mm - 1] = jarb[mm];
										}
										nparma--;
									}
								}
							}
						}
						// A single hit (narp 3) carries into the next pair; any other count
						// restarts at 1.
						if (narp != 3) {
							narp = 1;
						}
						// A start with two reduced neighbors stops after its first ring.
						if ((narp == 7) && (neighb == 3)) {
							break;
						}
					}
				}
			}

		}

		/**
		 * Marks ring atoms 'R' and renames each bond whose ordered ends equal a recorded ring pair
		 * to "AR".
		 */
		private void rename() {
			for (int j = 0; j < naroma; j++) {
				atmkid[(iarma[j] - 1) * 2] = 'R';
			}
			for (int bondIndex = 0; bondIndex < bondNum; bondIndex++) {
				for (int j = 0; j < nparma; j++) {
					if ((icb[bondIndex] == iarb[j]) && (jcb[bondIndex] == jarb[j])) {
						bondTypes[bondIndex * 2] = 'A';
						bondTypes[bondIndex * 2 + 1] = 'R';
					}
				}
			}
		}

	}

}
