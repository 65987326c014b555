/*
 * Builds and normalises the atom lists that describe a molecule's topology. generateConnectionList
 * joins pairs of n-atom chains that share n-1 atoms into (n+1)-atom chains, for example bonds into
 * angles and angles into dihedrals. generateOutOfPlaneList1 groups every three bonds around one
 * atom into a four-atom out-of-plane entry. changeOrderbyKey and swapConnectionsByKeys put entries
 * into one direction by their id_type and bid_type keys, and assignType numbers the distinct key
 * patterns. The generators here fill only id and bid, so id_type and bid_type have to be set
 * before the ordering and typing methods run.
 */
package com.dalvefen.dataio.bdl2ldt;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Only static helpers with no fields, so calls share no state beyond the Connection arrays passed
 * in, which several methods change in place.
 */
public class WriteLammpsDataCalculation {
    /**
     * Generates the [1234] type from [123] and [234] types.
     *
     * @param nInpDim   Dimension of the input connection table.
     * @param nInCount  Number of entries of input connection table.
     * @param inConnTable     The input connection table
     * @param checkBonds Check bonds or not
     * @return Returns the [1234] type connection table
     */
    public static Connection[] generateConnectionList(int nInpDim, int nInCount,
                                                      Connection[] inConnTable, boolean checkBonds) {
        // Chains of 2 to 9 atoms are accepted, and at least two entries are needed to form a pair;
        // otherwise null is returned, the same result as finding no match.
        if (nInpDim < 2 || 9 < nInpDim || nInCount < 2)
            return null;

        // Candidates are collected here first, because the output array's size is only known after
        // every pair has been tried.
        ArrayList<Connection> tmp = new ArrayList<>();
        int nEntries = 0;
        // For 3-atom input, nLtInpDim is 2 (atoms that must overlap), nGtInpDim is 4 (atoms in
        // each result) and nLtInpCount stops i one short so j always has a partner.
        int nLtInpDim = nInpDim - 1;
        int nGtInpDim = nInpDim + 1;
        int nLtInpCount = nInCount - 1;
        int i, j, k;

        // Each unordered pair (i, j) is visited once, with j > i, so the four overlap tests below
        // cover the four relative directions the two chains can have.
        for (i = 0; i < nLtInpCount; i++) {
            Connection pInpI = inConnTable[i];
            for (j = i + 1; j < nInCount; j++) {
                Connection pInpJ = inConnTable[j];
                // Test 1: I's tail equals J's head, read forward. Example with angles [1,2,3] and
                // [2,3,4]: I[1..2] = [2,3] equals J[0..1], giving [1,2,3,4].
                boolean bFound = true;
                for (k = 0; k < nLtInpDim; k++) { // [-1++]
                    if (pInpI.id[k + 1] != pInpJ.id[k]) {
                        bFound = false;
                        break;
                    }
                }
                if (bFound) {
                    // The new entry needs nInpDim+1 atom slots and nInpDim bond slots, which the
                    // copies below fill.
                    Connection newConnection = new Connection(nInpDim + 1, nLtInpDim + 1);
                    for (k = 0; k < nInpDim; k++) {
                        newConnection.id[k] = pInpI.id[k];
                    }

                    // J adds only its far end atom, because all its other atoms already sit at the
                    // end of I.
                    newConnection.id[nInpDim] = pInpJ.id[nInpDim - 1]; // last entry

                    if (checkBonds) {
                        for (k = 0; k < nInpDim - 1; k++) {
                            newConnection.bid[k] = pInpI.bid[k];
                        }
                        // J's last bond joins its overlap to the atom just appended, so it becomes
                        // the new final bond.
                        newConnection.bid[nInpDim - 1] = pInpJ.bid[nInpDim - 2];
                    }
                    // Rings make the joined chain revisit an atom, e.g. angles [1,2,3] and [2,3,1]
                    // of a triangle give [1,2,3,1]; such entries are dropped.
                    if (!hasDuplicateAtom(newConnection.id, nInpDim + 1)) {
                        tmp.add(newConnection);
                        nEntries++;
                    }
                    // Only the first overlap test that matches counts for a pair; the later tests
                    // are skipped.
                    continue;
                }
                // Test 2: I's tail equals J's tail read backward. Example with [1,2,3] and
                // [4,3,2]: I[1] = J[2] and I[2] = J[1], so J[0] = 4 is appended, giving [1,2,3,4].
                bFound = true;
                for (k = 0; k < nLtInpDim; k++) { // -] +]
                    if (pInpI.id[k + 1] != pInpJ.id[nLtInpDim - k]) {
                        bFound = false;
                        break;
                    }
                }
                if (bFound) { // [ONNN]
                    Connection newConnection = new Connection(nInpDim + 1, nLtInpDim + 1);
                    for (k = 0; k < nInpDim; k++) {
                        newConnection.id[k] = pInpI.id[k];
                    }

                    newConnection.id[nInpDim] = pInpJ.id[0]; // last entry

                    if (checkBonds) {
                        for (k = 0; k < nInpDim - 1; k++) {
                            newConnection.bid[k] = pInpI.bid[k];
                        }
                        // J is reversed here, so the bond at J's start links the overlap to the
                        // appended atom.
                        newConnection.bid[nInpDim - 1] = pInpJ.bid[0];
                    }
                    if (!hasDuplicateAtom(newConnection.id, nInpDim + 1)) {
                        tmp.add(newConnection);
                        nEntries++;
                    }
                    continue;
                }
                // Test 3: I's head read backward equals J's head. Example with [2,3,4] and
                // [3,2,1]: I[1] = J[0] and I[0] = J[1], so J's last atom 1 is put before I, giving
                // [1,2,3,4].
                bFound = true;
                for (k = 0; k < nLtInpDim; k++) { // -] -]
                    if (pInpI.id[nLtInpDim - k - 1] != pInpJ.id[k]) {
                        bFound = false;
                        break;
                    }
                }
                if (bFound) { // [NNNO]
                    Connection newConnection = new Connection(nInpDim + 1, nLtInpDim + 1);
                    for (k = 0; k < nInpDim; k++) {
                        newConnection.id[k + 1] = pInpI.id[k];
                    }
                    newConnection.id[0] = pInpJ.id[nInpDim - 1]; // first entry
                    if (checkBonds) {
                        for (k = 0; k < nInpDim - 1; k++) {
                            newConnection.bid[k + 1] = pInpI.bid[k];
                        }
                        // J's last bond links its last atom to the start of I, so it becomes the
                        // new first bond.
                        newConnection.bid[0] = pInpJ.bid[nInpDim - 2];
                    }
                    if (!hasDuplicateAtom(newConnection.id, nInpDim + 1)) {
                        tmp.add(newConnection);
                        nEntries++;
                    }
                    continue;
                }
                // Test 4: I's head equals J's tail. Example with [2,3,4] and [1,2,3]: I[0..1] =
                // [2,3] matches J[1..2], so J[0] = 1 is put in front, giving [1,2,3,4].
                bFound = true;
                for (k = 0; k < nLtInpDim; k++) { // [-] [-]
                    if (pInpI.id[nLtInpDim - k - 1] != pInpJ.id[nLtInpDim - k]) {
                        bFound = false;
                        break;
                    }
                }
                if (bFound) { // [ONNO]
                    Connection newConnection = new Connection(nInpDim + 1, nLtInpDim + 1);
                    for (k = 0; k < nInpDim; k++) {
                        newConnection.id[k + 1] = pInpI.id[k];
                    }
                    newConnection.id[0] = pInpJ.id[0];
                    if (checkBonds) {
                        for (k = 0; k < nInpDim - 1; k++) {
                            newConnection.bid[k + 1] = pInpI.bid[k];
                        }
                        newConnection.bid[0] = pInpJ.bid[0];
                    }
                    if (!hasDuplicateAtom(newConnection.id, nInpDim + 1)) {
                        tmp.add(newConnection);
                        nEntries++;
                    }
                }
            }
        }
        // Every candidate is copied into an entry whose first atom id is lower than its last, so a
        // chain found from either end ends up stored the same way.
        Connection[] outConnTable = null;
        if (nEntries > 0) {
            outConnTable = new Connection[nEntries];
            for (i = 0; i < nEntries; i++) {
                outConnTable[i] = new Connection(nInpDim + 1, nLtInpDim + 1);
                // The list is always read at index 0 and trimmed at the end of each pass, so the
                // entries come out in the order they were found.
                Connection pTmpI = tmp.get(0);
                if (pTmpI.id[0] < pTmpI.id[nInpDim]) { // no change
                    for (j = 0; j < nGtInpDim; j++)
                        outConnTable[i].id[j] = pTmpI.id[j];
                    if (checkBonds) {
                        for (j = 0; j < nGtInpDim - 1; j++)
                            outConnTable[i].bid[j] = pTmpI.bid[j];
                    }
                } else {
                    // Reverses the chain: [4,3,2,1] becomes [1,2,3,4]. The ends can't be equal,
                    // because duplicates were dropped, so this branch means first > last.
                    for (j = 0; j < nGtInpDim; j++)
                        outConnTable[i].id[j] = pTmpI.id[nInpDim - j];
                    if (checkBonds) {
                        // Bonds reverse by the same mirror rule over nInpDim bonds: bond j takes
                        // bond nInpDim-1-j.
                        for (j = 0; j < nGtInpDim - 1; j++)
                            outConnTable[i].bid[j] = pTmpI.bid[nInpDim - j - 1];
                    }
                }
                tmp.remove(0);
            }

            // The final order comes from Connection's natural ordering.
            Arrays.sort(outConnTable);
        }

        return outConnTable;
    }


    /**
     * Generates the out-of-plane list.
     *
     * @param nOrgCount The number of atoms.
     * @param nInCount The number of entries in the input connection table
     * @param inConnTable The input connection table
     * @param nCenId Defines which atom is considered to take place in the plane (center atom).2 = 2nd atom of a 3-atom list
     * @param checkBonds Check bonds or not
     * @return Returns the [1234] type connection table containing out-of-plane angles
     */
    public static Connection[] generateOutOfPlaneList1(int nOrgCount, int nInCount, Connection[] inConnTable,
                                                       int nCenId, boolean checkBonds) {
        // Fewer than three bonds can't surround any atom with three neighbours.
        if (nInCount < 3)
            return null; // doesn't make sense

        ArrayList<Connection> tmpConnList = new ArrayList<>();
        int nEntries = 0;
        int i, j, k;
        // These bounds keep i < j < k, so every set of three bond indices is visited once, in one
        // order.
        int nMaxI = nInCount - 2;
        int nMaxJ = nInCount - 1;
        int nMaxK = nInCount;

        // Atoms are numbered 1 to nOrgCount, and each is tried as the centre in turn.
        for (int nOrg = 1; nOrg <= nOrgCount; nOrg++) {
            for (i = 0; i < nMaxI; i++) {
                int nIdI = 0;
                int nBIdI = 0;
                // A bond counts only if it contains the centre. The other atom of the bond becomes
                // the neighbour, and the bond's single bid goes with it; other bonds are skipped.
                if (nOrg == inConnTable[i].id[0]) {
                    nIdI = inConnTable[i].id[1];
                    if (checkBonds)
                        nBIdI = inConnTable[i].bid[0];
                } else {
                    if (nOrg == inConnTable[i].id[1]) {
                        nIdI = inConnTable[i].id[0];
                        if (checkBonds)
                            nBIdI = inConnTable[i].bid[0];
                    } else
                        continue;
                }
                for (j = i + 1; j < nMaxJ; j++) {
                    int nIdJ = 0;
                    int nBIdJ = 0;
                    if (nOrg == inConnTable[j].id[0]) {
                        nIdJ = inConnTable[j].id[1];
                        if (checkBonds)
                            nBIdJ = inConnTable[j].bid[0];
                    } else {
                        if (nOrg == inConnTable[j].id[1]) {
                            nIdJ = inConnTable[j].id[0];
                            if (checkBonds)
                                nBIdJ = inConnTable[j].bid[0];
                        } else
                            continue;
                    }
                    // An atom with m bonds yields m·(m-1)·(m-2)/6 entries, e.g. 4 for a centre
                    // with four bonds.
                    for (k = j + 1; k < nMaxK; k++) {
                        int nIdK = 0;
                        int nBIdK = 0;
                        if (nOrg == inConnTable[k].id[0]) {
                            nIdK = inConnTable[k].id[1];
                            if (checkBonds)
                                nBIdK = inConnTable[k].bid[0];
                        } else {
                            if (nOrg == inConnTable[k].id[1]) {
                                nIdK = inConnTable[k].id[0];
                                if (checkBonds)
                                    nBIdK = inConnTable[k].bid[0];
                            } else
                                continue;
                        }

                        // Temporary layout puts the neighbours at slots 0, 1 and 3 and the centre
                        // at slot 2; each neighbour's bond id sits at the same slot, leaving
                        // bid[2] unset.
                        Connection connection = new Connection(4, 4);
                        connection.id[0] = nIdI;
                        connection.id[1] = nIdJ;
                        connection.id[2] = nOrg;
                        connection.id[3] = nIdK;
                        if (checkBonds) {
                            connection.bid[0] = nBIdI;
                            connection.bid[1] = nBIdJ;
                            connection.bid[3] = nBIdK;
                        }
                        tmpConnList.add(connection);
                        nEntries++;
                    }
                }
            }
        }
        Connection[] outConnTable = null;
        if (nEntries > 0) {
            outConnTable = new Connection[nEntries];
            // nCenId 2 keeps the centre at slot 2 in the output; any other value moves it to slot
            // 0.
            if (nCenId == 2) {
                for (i = 0; i < nEntries; i++) {
                    Connection tmpI = tmpConnList.get(0);
                    int nTmp;
                    // Three compare-and-swaps sort slots 0, 1 and 3 ascending: order 0/1, move the
                    // largest to 3, then order 0/1 again. Example: [7,2,c,9] → [2,7,c,9], then no
                    // further swaps.
                    if (tmpI.id[0] > tmpI.id[1]) {
                        nTmp = tmpI.id[0];
                        tmpI.id[0] = tmpI.id[1];
                        tmpI.id[1] = nTmp;
                        if (checkBonds) {
                            nTmp = tmpI.bid[0];
                            tmpI.bid[0] = tmpI.bid[1];
                            tmpI.bid[1] = nTmp;
                        }
                    }
                    if (tmpI.id[1] > tmpI.id[3]) {
                        nTmp = tmpI.id[1];
                        tmpI.id[1] = tmpI.id[3];
                        tmpI.id[3] = nTmp;
                        if (checkBonds) {
                            nTmp = tmpI.bid[1];
                            tmpI.bid[1] = tmpI.bid[3];
                            tmpI.bid[3] = nTmp;
                        }
                    }
                    if (tmpI.id[0] > tmpI.id[1]) {
                        nTmp = tmpI.id[0];
                        tmpI.id[0] = tmpI.id[1];
                        tmpI.id[1] = nTmp;
                        if (checkBonds) {
                            nTmp = tmpI.bid[0];
                            tmpI.bid[0] = tmpI.bid[1];
                            tmpI.bid[1] = nTmp;
                        }
                    }
                    // The entry is copied as sorted, for example neighbours 2, 7, 9 around centre
                    // 5 give [2,7,5,9].
                    outConnTable[i] = new Connection(4, 3);
                    outConnTable[i].id[0] = tmpI.id[0];
                    outConnTable[i].id[1] = tmpI.id[1];
                    outConnTable[i].id[2] = tmpI.id[2];
                    outConnTable[i].id[3] = tmpI.id[3];
                    if (checkBonds) {
                        outConnTable[i].bid[0] = tmpI.bid[0];
                        outConnTable[i].bid[1] = tmpI.bid[1];
                        outConnTable[i].bid[3] = tmpI.bid[3];
                    }
                    tmpConnList.remove(0);
                }
            } else {
                // Same three-step neighbour sort as the branch above, on a separate copy of the
                // steps.
                for (i = 0; i < nEntries; i++) {
                    Connection tmpI = tmpConnList.get(0);
                    int nTmp;
                    if (tmpI.id[0] > tmpI.id[1]) {
                        nTmp = tmpI.id[0];
                        tmpI.id[0] = tmpI.id[1];
                        tmpI.id[1] = nTmp;
                        if (checkBonds) {
                            nTmp = tmpI.bid[0];
                            tmpI.bid[0] = tmpI.bid[1];
                            tmpI.bid[1] = nTmp;
                        }
                    }
                    if (tmpI.id[1] > tmpI.id[3]) {
                        nTmp = tmpI.id[1];
                        tmpI.id[1] = tmpI.id[3];
                        tmpI.id[3] = nTmp;
                        if (checkBonds) {
                            nTmp = tmpI.bid[1];
                            tmpI.bid[1] = tmpI.bid[3];
                            tmpI.bid[3] = nTmp;
                        }
                    }
                    if (tmpI.id[0] > tmpI.id[1]) {
                        nTmp = tmpI.id[0];
                        tmpI.id[0] = tmpI.id[1];
                        tmpI.id[1] = nTmp;
                        if (checkBonds) {
                            nTmp = tmpI.bid[0];
                            tmpI.bid[0] = tmpI.bid[1];
                            tmpI.bid[1] = nTmp;
                        }
                    }
                    // The centre goes first and the three sorted neighbours follow: neighbours 2,
                    // 7, 9 around 5 give [5,2,7,9].
                    outConnTable[i] = new Connection(4, 4);
                    outConnTable[i].id[0] = tmpI.id[2];
                    outConnTable[i].id[1] = tmpI.id[0];
                    outConnTable[i].id[2] = tmpI.id[1];
                    outConnTable[i].id[3] = tmpI.id[3];
                    if (checkBonds) {
                        // Each neighbour's bond id moves with it, one slot right, so bid[k] stays
                        // paired with id[k] and bid[0] is left unset.
                        outConnTable[i].bid[1] = tmpI.bid[0];
                        outConnTable[i].bid[2] = tmpI.bid[1];
                        outConnTable[i].bid[3] = tmpI.bid[3];
                    }
                    tmpConnList.remove(0);
                }
            }

            // Sorted with Connection's natural ordering, as in generateConnectionList.
            Arrays.sort(outConnTable);
        }

        return outConnTable;
    }

    /**
     * Swap order of connections by keys.
     *
     * @param connection    Connection
     * @param connType      ConnectionType
     * @param atom1         index of atom1 to be swapped.
     * @param atom2         index of atom2 to be swapped.
     * @param checkBonds    Check bonds or not
     */
    public static void swapConnectionsByKeys(Connection connection, Connection connType, int atom1, int atom2, boolean checkBonds) {
        int idxTmp;
        // Puts the two positions in ascending order of atom type, e.g. types 4 and 2 at atom1 and
        // atom2 are swapped to 2 and 4, with their ids following.
        if(connection.id_type[atom1] > connection.id_type[atom2]) {
            idxTmp              = connection.id_type[atom1];
            connection.id_type[atom1]     = connection.id_type[atom2];
            connection.id_type[atom2]     = idxTmp;

            idxTmp              = connection.id[atom1];
            connection.id[atom1]          = connection.id[atom2];
            connection.id[atom2] = idxTmp;

            // Bond ids and types use the same two indices as the atoms, so this fits layouts where
            // bid[k] belongs to id[k], as in the out-of-plane entries built above.
            if(checkBonds) {
                // Swap bond types
                idxTmp              = connection.bid_type[atom1];
                connection.bid_type[atom1]    = connection.bid_type[atom2];
                connection.bid_type[atom2]    = idxTmp;
                // Swap bond ids
                idxTmp              = connection.bid[atom1];
                connection.bid[atom1]         = connection.bid[atom2];
                connection.bid[atom2]         = idxTmp;

            }
        }
        else if(connection.id_type[atom1] == connection.id_type[atom2]) {
            // On equal atom types the bond type breaks the tie, but only when bonds are checked;
            // with checkBonds false, equal types leave the entry as it is.
            if(checkBonds && connection.bid_type[atom1] > connection.bid_type[atom2]) {
                idxTmp              = connection.id_type[atom1];
                connection.id_type[atom1]     = connection.id_type[atom2];
                connection.id_type[atom2]     = idxTmp;
                // Swap ids
                idxTmp              = connection.id[atom1];
                connection.id[atom1]          = connection.id[atom2];
                connection.id[atom2] = idxTmp;
                // Swap bond types
                idxTmp              = connection.bid_type[atom1];
                connection.bid_type[atom1]    = connection.bid_type[atom2];
                connection.bid_type[atom2]    = idxTmp;
                // Swap bond ids
                idxTmp              = connection.bid[atom1];
                connection.bid[atom1]         = connection.bid[atom2];
                connection.bid[atom2]         = idxTmp;
            }
        }
    }


    /**
     * Reverses each connection whose atom types (or, on a tie, bond types) read in descending order.
     *
     * @param dimension       dimension of the provided destinations
     * @param nCount    Number of entries inside idTable
     * @param idTable    Table with bends, dihedrals, impropers, etc., already ordered
     * @param checkBonds Check bonds or not
     */
    public static void changeOrderbyKey(int dimension, int nCount, Connection[] idTable, boolean checkBonds) {
        // A chain of dimension atoms has dimension-1 bonds between them. Each half is compared
        // with its mirror, e.g. dimension 4 checks atom pairs (0,3), (1,2) and bond pair (0,2); a
        // middle atom or bond has no partner.
        int nCheckAtomIds = dimension / 2;
        int nCheckBondIds = (dimension - 1) / 2;

        // Walks every element of idTable, changing each entry in place.
        for (Connection connection : idTable) {
            boolean bChange = false, bDecided = false;
            for (int j = 0; j < nCheckAtomIds; j++) {
                // The first mirrored pair that differs decides the direction. Example: types
                // [3,1,2,1] compare 3 with 1 at j=0, so the entry is reversed to [1,2,1,3].
                if (connection.id_type[j] < connection.id_type[dimension - j - 1]) {
                    bChange = false;
                    bDecided = true;
                    break;
                }
                if (connection.id_type[j] > connection.id_type[dimension - j - 1]) {
                    bChange = true;
                    bDecided = true;
                    break;
                }
            }

            // Bond types are checked only when the atom types read the same both ways, like
            // [1,2,1]; the bond of atoms j and j+1 mirrors bond dimension-2-j.
            if (bDecided == false && checkBonds == true) {
                for (int j = 0; j < nCheckBondIds; j++) {
                    if (connection.bid_type[j] < connection.bid_type[dimension - j - 2]) {
                        bChange = false;
                        break;
                    }

                    if (connection.bid_type[j] > connection.bid_type[dimension - j - 2]) {
                        bChange = true;
                        break;
                    }
                }
            }

            // Reversal swaps ids along with their types, so each atom keeps its own type; an odd
            // middle atom stays where it is.
            if (bChange) {
                for (int j = 0; j < nCheckAtomIds; j++) {
                    // Swap ids
                    int nTmp = connection.id[j];
                    connection.id[j] = connection.id[dimension - j - 1];
                    connection.id[dimension - j - 1] = nTmp;
                    // Swap id_Types
                    nTmp = connection.id_type[j];
                    connection.id_type[j] = connection.id_type[dimension - j - 1];
                    connection.id_type[dimension - j - 1] = nTmp;
                }

                // Without bond checking, bid and bid_type keep their order even when the atoms are
                // reversed.
                if (checkBonds) {
                    for (int j = 0; j < nCheckBondIds; j++) {
                        // Swap bond ids
                        int nTmp = connection.bid[j];
                        connection.bid[j] = connection.bid[dimension - j - 2];
                        connection.bid[dimension - j - 2] = nTmp;
                        // Swap bond types
                        nTmp = connection.bid_type[j];
                        connection.bid_type[j] = connection.bid_type[dimension - j - 2];
                        connection.bid_type[dimension - j - 2] = nTmp;
                    }
                }
            }
        }
    }


    /**
     * Defines the numeric type.
     *
     * @param nDim dimension of the provided destinations
     * @param nCount Number of entries in connList
     * @param pKeys The key is previously defined
     * @param checkBonds Check bonds or not
     * @return Returns the number of types
     */
    public static int assignType(int nDim, int nCount, Connection[] pKeys, boolean checkBonds) {
        // An empty table gives zero types before the null check is reached.
        if (nCount == 0)
            return 0;

        if (nDim < 2 || pKeys == null)
            return 0; // doesn't make sense

        // Type numbers start at 1 and are given in order of first appearance, so the return value
        // is also the highest type used.
        int iType = 1;
        for (int i = 0; i < nCount; i++) {
            pKeys[i].type = -1;  //Not yet assigned = -1
        }

        for (int i = 0; i < nCount; i++) {
            // An unassigned entry opens a new type, and every later unassigned entry with the same
            // keys joins it, which takes O(nCount²) comparisons.
            if (pKeys[i].type == -1) {
                pKeys[i].type = iType;

                for (int j = i + 1; j < nCount; j++) {
                    if (pKeys[j].type == -1) {
                        boolean bFound = true;
                        // Keys are compared slot by slot, so [1,2,3] and [3,2,1] match only if
                        // both were first put into one direction, e.g. by changeOrderbyKey.
                        // Example: rows [1,2], [2,3], [1,2] get types 1, 2, 1 and the method
                        // returns 2.
                        for (int k = 0; k < nDim; k++) {
                            if (pKeys[i].id_type[k] != pKeys[j].id_type[k]) {
                                bFound = false;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (checkBonds) {
                                // With bonds checked, the nDim-1 bond types must match as well, so
                                // equal atom types with different bonds get separate types.
                                for (int k = 0; k < nDim - 1; k++) {
                                    if (pKeys[i].bid_type[k] != pKeys[j].bid_type[k]) {
                                        bFound = false;
                                        break;
                                    }
                                }

                                if (bFound)
                                    pKeys[j].type = iType;
                            } else {
                                pKeys[j].type = iType;
                            }
                        }
                    }
                }
                iType++;
            }
        }
        // The counter was advanced after the last type was opened, so one less is the count.
        return iType - 1;   // This is now the number of types!
    }


    /**
     * Parsing atoms in connection. When there is 2 same atoms, ignore this array.
     *
     * @param id Atom index array of connection.
     * @param length Length of the atom index array to be parsed.
     * @return Flag of if there is 2 same atoms
     */
    private static boolean hasDuplicateAtom(int[] id, int length) {
        // Compares every pair among the first length ids and stops at the first repeat.
        for (int i = 0; i < length - 1; i++) {
            for (int j = i + 1; j < length; j++) {
                if (id[i] == id[j]) {
                    return true;
                }
            }
        }
        return false;
    }
}
