/*
 * Finds the single bonds joining side groups to a backbone, and the bonds inside those side
 * groups, whose rotation would move at least one atom. rotate() picks each rotatable bond with one
 * end on the backbone and calls getSideGroupInfo, which runs a breadth-first search from the
 * backbone end and drops bonds that close rings. rotateBonds then walks the group, and
 * rotateAtomsAlongBond tests each remaining bond. Bonds that pass build up in rotatingBondRefs.
 * getAllRotatableBonds reuses the same search over every bond in the sample.
 */
package com.dalvefen.chemistry;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.PartRefStack;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SideGroupRotator {
    private static Logger log = LogManager.getLogger(SideGroupRotator.class);

    /**
     * An atom counts as moved when its rotated point lies more than this far from its current
     * point, measured with Cmu.pDist in the units of the atom coordinates.
     */
    private static final double DIST_TRESHOLD = 0.2;
    /**
     * Degrees, tried in order. The first angle that moves any atom past the threshold ends the
     * test, so a group counts as fixed only if it stays within the threshold at all ten angles.
     */
    private static final double[] ROTATION_ANGLES = { 17, 54, 71, 108, 125, 162, 216, 233, 287, 324 };

    private ChemicalSample cs;
    private PartRefStack backBoneAtoms;
    /**
     * bondTable and atomTable are set only by rotate() and getAllRotatableBonds(). isRotatable
     * reads both, so one of those two must run first.
     */
    private Bonds bondTable;
    private Atoms atomTable;
    /**
     * Working set of bonds. getSideGroupInfo removes every bond touching an atom it visits.
     */
    private Set<PartRef> bondRefs;
    /**
     * Collects results over every call to rotate() and is never cleared.
     */
    private Set<PartRef> rotatingBondRefs;

    public SideGroupRotator(ChemicalSample cs, PartRefStack backBoneAtoms) {
        this.cs = cs;
        this.backBoneAtoms = backBoneAtoms;
        this.rotatingBondRefs = new HashSet<>();
    }

    public void rotate() {
        atomTable = cs.getAtomsTable();
        this.bondTable = cs.getBondsTable();
        bondRefs = new HashSet<>();
        for (int i = 0; i < bondTable.size(); i++) {
            bondRefs.add(bondTable.getPartRef(i));
        }

        HashSet<PartRef> bbsgBondRefs = new HashSet<> ();
        Iterator<PartRef> bondIter = bondRefs.iterator();
        while (bondIter.hasNext()) {
            PartRef bondRef = bondIter.next();

            // For ends A (backbone) and B (not backbone), allBackBone ends false and anyBackBone
            // ends true, so the bond becomes a candidate if it is rotatable.
            boolean allBackBone = true;
            boolean anyBackBone = false;
            for (PartRef atomRef: bondTable.getBondEnds(bondRef)) {
                allBackBone &= backBoneAtoms.contains(atomRef);
                anyBackBone |= backBoneAtoms.contains(atomRef);
            }

            if (allBackBone) {
                bondIter.remove();
            } else {
                if (anyBackBone && isRotatable(bondRef)) {
                    bbsgBondRefs.add(bondRef);
                }
            }
        }

        for (PartRef bbsgBondRef : bbsgBondRefs) {
            bondRefs.remove(bbsgBondRef);

            SideGroupInfo info = getSideGroupInfo(bbsgBondRef, bondRefs);
            rotateBonds(info);
        }
    }

    public Set<PartRef> getRotatingSideGroupBonds() {
        return rotatingBondRefs;
    }

    /**
     * True for a single bond with exactly two ends where neither atom has atomic number 1
     * (hydrogen).
     */
    private boolean isRotatable(PartRef ref) {
        PartRef[] atoms = bondTable.getBondEnds(ref);
        boolean single = bondTable.getBondType(ref).equals(BondType.Single);
        return single && atoms.length == 2 && atomTable.getAtomicNumber(atoms[0]) != 1 && atomTable.getAtomicNumber(atoms[1]) != 1;
    }

    /**
     * Returns the rotatable tree bonds reached from the starter bond's backbone end, with ring
     * bonds taken out. It also removes visited bonds from allBondRefs in place.
     */
    private SideGroupInfo getSideGroupInfo(PartRef starterBond, Set<PartRef> allBondRefs) {
        starterBond.assertIsTableID(DataDictionary.BONDID);

        Set<PartRef> bonds = new HashSet<>();

        PartRef[] starterAtoms = cs.getBondsTable().getBondEnds(starterBond);
        // Uses end 1 whenever end 0 is not on the backbone, even if end 1 is not on the backbone
        // either.
        PartRef starterAtom = backBoneAtoms.contains(starterAtoms[0])? starterAtoms[0] : starterAtoms[1];

        LinkedList<PartRef> frontAtoms = new LinkedList<> ();
        frontAtoms.add(starterAtom);
        // Maps each reached atom to its distance in bonds from the starter atom and to the atom it
        // was first reached from.
        Map<PartRef, AtomInfo> allAtoms = new HashMap<> ();
        allAtoms.put(starterAtom, new AtomInfo(0, null));

        Set<PartRef> ringHeadAtoms = new HashSet<> ();

        Connectors conn = cs.getConnectorsTable();
        while(!frontAtoms.isEmpty()) {
            PartRef current = frontAtoms.removeFirst();

            PartRef[] connectedBonds = conn.getConnectedObjects(current, DataDictionary.BONDID);
            int level = allAtoms.get(current).level + 1;
            for (int i = 0; i < connectedBonds.length; i++) {
                // Done before the backbone filter, so backbone-to-backbone bonds touching a
                // visited atom are also dropped from the caller's set.
                allBondRefs.remove(connectedBonds[i]);
                PartRef[] otherAtoms = conn.getConnectedObjects(connectedBonds[i], DataDictionary.ATOMID);
                for (int j = 0; j < otherAtoms.length; j++) {
                    // Never walks along a bond whose two ends are both backbone atoms.
                    if (!backBoneAtoms.contains(current) || !backBoneAtoms.contains(otherAtoms[j])) {
                        // Skips the parent so the bond just walked is not mistaken for a ring
                        // closure.
                        if (!otherAtoms[j].equals(current) && !otherAtoms[j].equals(allAtoms.get(current).parent)) {
                            if (!allAtoms.keySet().contains(otherAtoms[j])) {
                                frontAtoms.addLast(otherAtoms[j]);
                                allAtoms.put(otherAtoms[j], new AtomInfo(level, current));
                                // Only the bond through which an atom is first reached is added. A
                                // ring-closing bond never is.
                                if (isRotatable(connectedBonds[i])) {
                                    bonds.add(connectedBonds[i]);
                                }
                            } else {
                                // A neighbor already seen means a ring. With current at level 3
                                // and level = 4, a neighbor at level 2 or 3 makes current a ring
                                // head, and a neighbor at level 4 becomes the head instead.
                                int otherLevel = allAtoms.get(otherAtoms[j]).level;
                                if (level - 2 == otherLevel || level - 1 == otherLevel) {
                                    ringHeadAtoms.add(current);
                                } else if (level == otherLevel) {
                                    ringHeadAtoms.add(otherAtoms[j]);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Walks from each ring head down to lower levels, removing ring bonds. In a six-ring A(1)
        // B,C(2) D,E(3) F(4) with head F, the queue goes [F], [D,E], [E,B], [B,C], [C,A]. When C
        // reaches A, A is at the queue front, so the loop stops after all six bonds are removed.
        atomloop: for (PartRef ringHead:ringHeadAtoms) {
            frontAtoms.clear();
            frontAtoms.add(ringHead);
            int headLevel = allAtoms.get(ringHead).level;
            PartRef[] connectedBonds = conn.getConnectedObjects(ringHead, DataDictionary.BONDID);
            for (int i = 0; i < connectedBonds.length; i++) {
                PartRef[] otherAtoms = conn.getConnectedObjects(connectedBonds[i], DataDictionary.ATOMID);
                for (int j = 0; j < otherAtoms.length; j++) {
                    // In an odd ring the head shares its level with its neighbor across the
                    // closing bond. For A(1) B,C(2) D,E(3), head D also seeds E, so both branches
                    // descend together.
                    if (!otherAtoms[j].equals(ringHead) && allAtoms.get(otherAtoms[j]).level == headLevel) {
                        frontAtoms.add(otherAtoms[j]);
                    }
                }
            }

            while(!frontAtoms.isEmpty()) {
                PartRef current = frontAtoms.removeFirst();
                connectedBonds = conn.getConnectedObjects(current, DataDictionary.BONDID);
                for (int i = 0; i < connectedBonds.length; i++) {
                    PartRef[] otherAtoms = conn.getConnectedObjects(connectedBonds[i], DataDictionary.ATOMID);
                    for (int j = 0; j < otherAtoms.length; j++) {
                        if (!otherAtoms[j].equals(current) && allAtoms.get(otherAtoms[j]).level == allAtoms.get(current).level - 1) {
                            bonds.remove(connectedBonds[i]);
                            // Both branches have reached the same lower atom, so this ring is
                            // done.
                            if (frontAtoms.size() > 0 && otherAtoms[j].equals(frontAtoms.getFirst())) {
                                continue atomloop;
                            }
                            frontAtoms.addLast(otherAtoms[j]);
                        }
                    }
                }
            }
        }

        return new SideGroupInfo(starterBond, bonds);
    }

    /**
     * Breadth-first search from the backbone end, crossing all bonds. Each bond in the group's set
     * is tested once, with the newly reached atom as the far end. It always returns true.
     */
    private boolean rotateBonds(SideGroupInfo info) {
        LinkedList<PartRef> atomsToBeExamined = new LinkedList<> ();
        Set<PartRef> alreadyProcessed = new HashSet<> ();
        PartRef[] starterAtoms = bondTable.getBondEnds(info.starterBond);

        PartRef starterAtom = backBoneAtoms.contains(starterAtoms[0])? starterAtoms[0] : starterAtoms[1];

        alreadyProcessed.add(starterAtom);
        atomsToBeExamined.add(starterAtom);

        Connectors conn = cs.getConnectorsTable();
        while(!atomsToBeExamined.isEmpty()) {
            PartRef current = atomsToBeExamined.removeFirst();
            PartRef[] connectedBonds = conn.getConnectedObjects(current, DataDictionary.BONDID);
            for (int i = 0; i < connectedBonds.length; i++) {
                PartRef[] otherAtoms = conn.getConnectedObjects(connectedBonds[i], DataDictionary.ATOMID);
                for (int j = 0; j < otherAtoms.length; j++) {
                    if (!alreadyProcessed.contains(otherAtoms[j])) {
                        atomsToBeExamined.addLast(otherAtoms[j]);
                        alreadyProcessed.add(otherAtoms[j]);
                        if (info.rotatableBonds.contains(connectedBonds[i]) && !rotatingBondRefs.contains(connectedBonds[i])) {
                            if (rotateAtomsAlongBond(otherAtoms[j], current)) {
                                rotatingBondRefs.add(connectedBonds[i]);
                            }
                            // Removed whether or not it passed, so no later path tests it again.
                            info.rotatableBonds.remove(connectedBonds[i]);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Reports whether rotating the atoms beyond fromHere, away from avoidHere, about the axis
     * avoidHere→fromHere moves any atom more than DIST_TRESHOLD. The rotated points go into a
     * separate array.
     */
    private boolean rotateAtomsAlongBond(PartRef fromHere, PartRef avoidHere) {
        boolean atomMoved = false;
        for (double rotAngleDeg:ROTATION_ANGLES) {
            double[] xyz1 = atomTable.getAtomXYZ(fromHere);
            double[] xyz2 = atomTable.getAtomXYZ(avoidHere);
            double[] rotAxis = new double[] {xyz1[0] - xyz2[0], xyz1[1] - xyz2[1], xyz1[2] - xyz2[2]};
            double[][] transform = new double[4][4];
            // The rotation axis runs along the bond, with the pivot at avoidHere's position.
            if (!Cmu.getRotXform(transform, Math.toRadians(rotAngleDeg), rotAxis, xyz2)) {
                log.warn("Could not calculate transformation matrix, it is not expected");
                return false;
            }

            LinkedList<PartRef> atomsToBeExamined = new LinkedList<> ();
            Set<PartRef> alreadyProcessed = new HashSet<> ();

            alreadyProcessed.add(fromHere);
            // Marking both bond ends blocks the search from crossing back through avoidHere.
            alreadyProcessed.add(avoidHere);
            Connectors conn = cs.getConnectorsTable();


            // The search starts at fromHere's neighbors, since fromHere lies on the axis. A
            // terminal atom has no other neighbors, so the queue stays empty at every angle and
            // the method returns false.
            PartRef[] connectedBonds = conn.getConnectedObjects(fromHere, DataDictionary.BONDID);
            for (int i = 0; i < connectedBonds.length; i++) {
                PartRef[] otherAtoms = conn.getConnectedObjects(connectedBonds[i], DataDictionary.ATOMID);
                for (int j = 0; j < otherAtoms.length; j++) {
                    if (!alreadyProcessed.contains(otherAtoms[j])) {
                        atomsToBeExamined.addLast(otherAtoms[j]);
                        alreadyProcessed.add(otherAtoms[j]);
                    }
                }
            }

            while(!atomsToBeExamined.isEmpty()) {
                PartRef current = atomsToBeExamined.removeFirst();
                double[] xyz = atomTable.getAtomXYZ(current);
                double[] rotatedXYZ = new double[3];
                Cmu.RTSPoint(xyz, transform, rotatedXYZ);

                // The first atom past the threshold settles the result, so the rest need not be
                // checked.
                if (Cmu.pDist(xyz, rotatedXYZ) > DIST_TRESHOLD) {
                    atomMoved = true;
                    return atomMoved;
                }

                connectedBonds = conn.getConnectedObjects(current, DataDictionary.BONDID);
                for (int i = 0; i < connectedBonds.length; i++) {
                    PartRef[] otherAtoms = conn.getConnectedObjects(connectedBonds[i], DataDictionary.ATOMID);
                    for (int j = 0; j < otherAtoms.length; j++) {
                        if (!alreadyProcessed.contains(otherAtoms[j])) {
                            atomsToBeExamined.addLast(otherAtoms[j]);
                            alreadyProcessed.add(otherAtoms[j]);
                        }
                    }
                }
            }
        }
        return atomMoved;
    }

    /**
     * Collects rotatable bonds from the whole sample, one connected search at a time, regardless
     * of the backbone.
     */
    public Set<PartRef> getAllRotatableBonds() {
        Set<PartRef> bondRefs = new HashSet<> ();
        atomTable = cs.getAtomsTable();
        this.bondTable = cs.getBondsTable();
        Bonds bondTable = this.bondTable;
        for (int i = 0; i < bondTable.size(); i++) {
            bondRefs.add(bondTable.getPartRef(i));
        }

        Set<PartRef> rotatableBonds = new HashSet<> ();
        while(!bondRefs.isEmpty()) {
            PartRef ref = null;

            Iterator<PartRef> refIterator = bondRefs.iterator();
            // Discards non-rotatable bonds until a rotatable one is found. That bond is left in
            // the set, but getSideGroupInfo removes it as a bond of its starter atom, so the outer
            // loop always shrinks.
            while (refIterator.hasNext()) {
                ref = refIterator.next();
                if (ref != null && isRotatable(ref)) {
                    break;
                }
                refIterator.remove();
            }

            if (ref != null) {
                rotatableBonds.addAll(getSideGroupInfo(ref, bondRefs).rotatableBonds);
            } else {
                break;
            }
        }

        return rotatableBonds;
    }

    /**
     * Pairs a starter bond with its rotatable bonds. rotateBonds empties that set as it tests
     * them.
     */
    private class SideGroupInfo {
        private PartRef starterBond;
        private Set<PartRef> rotatableBonds;

        private SideGroupInfo(PartRef starterBond, Set<PartRef> rotatableBonds) {
            this.starterBond = starterBond;
            this.rotatableBonds = rotatableBonds;
        }
    }

    /**
     * One search level and parent for each atom reached in getSideGroupInfo. The starter atom has
     * level 0 and a null parent.
     */
    private class AtomInfo {
        private int level;
        private PartRef parent;

        private AtomInfo(int level, PartRef parent) {
            this.level = level;
            this.parent = parent;
        }
    }
}
