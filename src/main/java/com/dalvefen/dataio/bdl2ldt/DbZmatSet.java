/*
 * Builds a z-matrix for a molecule. There is one entry per atom, and each entry refers to earlier
 * atoms found through the bond list, with bond length, angle and torsion computed from the atom
 * positions. createZmat fills the entries in atom order. searchIndex picks each entry's reference
 * atoms one at a time, and every call excludes the indices already set on that entry.
 */
package com.dalvefen.dataio.bdl2ldt;

public class DbZmatSet extends DbCompSet<DbZmat>
{
    @Override
    public DbZmatSet clone()
    {
        DbZmatSet newCompSet = new DbZmatSet();

        if (!this.getList().isEmpty())
        {
            for (DbZmat elem : this.getList())
            {
                DbZmat newElem = elem.clone();
                newCompSet.getList().add(newElem);
            }
        }

        if (!this.getTypeList().isEmpty())
        {
            for (String type : this.getTypeList())
            {
                String newType = new String(type);
                newCompSet.getTypeList().add(newType);
            }
        }

        return newCompSet;
    }

    //----------------------------------------------------
    public void createZmat(DbMolecule mol)
    {
        // one z-matrix entry per atom
        for (int atomNum = 0; atomNum < mol.getAtomCount(); atomNum++)
            this.add(new DbZmat());

        // Entry 0 keeps all zero values because the first atom has nothing to refer to. Entry
        // positions match 0-based atom positions, so the set is expected to start empty. A stage
        // below is skipped when get returns null for its entry.
        int zMatrixIndex = 1;

        DbZmat elem = this.get(zMatrixIndex);

        // first atom
        if (elem != null)
        {
            // The second atom always refers to atom 1 and receives only a bond length.
            elem.index0 = 1; // 1-based index
            DbAtom atom0 = mol.getAtom(zMatrixIndex);
            DbAtom atom1 = mol.getAtom(elem.index0 - 1); // index0 is already of 1-based-index.
            elem.setBond(atom0.position, atom1.position);

            zMatrixIndex++;
            elem = this.get(zMatrixIndex);
        }

        // second atom
        if (elem != null)
        {
            // index0, index1 are already converted to 1-based indices.
            elem.index0 = this.searchIndex(mol.getBondSet(), 3, 3, elem.index0, elem.index1, elem.index2);
            // For the third atom (id 3), index0 is its highest-numbered bonded atom among 1 and 2.
            // index1 then comes from the earlier neighbours of index0, with index0 itself
            // excluded.
            elem.index1 = this.searchIndex(mol.getBondSet(), 3, elem.index0, elem.index0, elem.index1, elem.index2);
            DbAtom atom0 = mol.getAtom(zMatrixIndex);
            DbAtom atom1 = mol.getAtom(elem.index0 - 1); // index0 is already of 1-based-index.
            DbAtom atom2 = mol.getAtom(elem.index1 - 1); // index1 is already of 1-based-index.
            elem.setBond(atom0.position, atom1.position);
            elem.setAngle(atom0.position, atom1.position, atom2.position);

            zMatrixIndex++;
        }

        // third and other atoms
        while (zMatrixIndex < this.getSize())
        {
            elem = this.get(zMatrixIndex);

            // index0, index1, index2 are already converted to 1-based indices.
            elem.index0 = this.searchIndex(mol.getBondSet(), zMatrixIndex + 1, zMatrixIndex + 1, elem.index0, elem.index1, elem.index2); // zMatrixIndex: zeroOffsetIndex to 1-based-index.
            // For entry 4, id is 5. index0 is an earlier atom bonded to atom 5, index1 is an
            // earlier neighbour of index0, and index2 is an earlier neighbour of index1. The order
            // matters because each call passes the fields already updated, so every search skips
            // the atoms chosen so far.
            elem.index1 = this.searchIndex(mol.getBondSet(), zMatrixIndex + 1, elem.index0, elem.index0, elem.index1, elem.index2); // 1-based index.
            elem.index2 = this.searchIndex(mol.getBondSet(), zMatrixIndex + 1, elem.index1, elem.index0, elem.index1, elem.index2); // 1-based index.

            DbAtom atom0 = mol.getAtom(zMatrixIndex);
            DbAtom atom1 = mol.getAtom(elem.index0 - 1); // index0 is already of 1-based-index.
            DbAtom atom2 = mol.getAtom(elem.index1 - 1); // index1 is already of 1-based-index.
            DbAtom atom3 = mol.getAtom(elem.index2 - 1); // index2 is already of 1-based-index.

            elem.setBond(atom0.position, atom1.position);
            elem.setAngle(atom0.position, atom1.position, atom2.position);
            elem.setTorsion(atom0.position, atom1.position, atom2.position, atom3.position);

            zMatrixIndex++;
        }
    }

    //----------------------------------------------------
    private int searchIndex(DbBondSet bondSet, int id, int ser, int ii, int jj, int kk)
    {
        // Returns the largest atom index below id that is bonded to ser and is not ii, jj or kk,
        // reading bond indices as 1-based. If none qualifies, it falls back to the first of id-1,
        // id-2 and id-3 not already used. For example, id 5 with ii 4 tries 4, rejects it, and
        // returns 3. If all three are taken, it returns 0.
        int max = 0;

        for (DbBond bond : bondSet.getList())
        {
            if  (ser == bond.index0)
            {
                int wkmax = bond.index1;

                if  ((wkmax <= (id - 1)) && (wkmax != ii) && (wkmax != jj) && (wkmax != kk) && (wkmax > max))
                    max = wkmax;
            }
            else if (ser == bond.index1)
            {
                int wkmax = bond.index0;

                if  ((wkmax <= (id - 1)) && (wkmax != ii) && (wkmax != jj) && (wkmax != kk) && (wkmax > max))
                    max = wkmax;
            }
        }

        if  (max == 0)
        {
            for  (int i=1; i <= 3; i++)
            {
                int idi = id - i;

                if  ((ii != idi) && (jj != idi) && (kk != idi))
                {
                    max = idi;
                    break;
                }
            }
        }

        return max;
    }
}
