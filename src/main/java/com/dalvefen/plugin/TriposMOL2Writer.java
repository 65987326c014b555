/*
 * Turns a SCIGRESS chemical sample into Tripos MOL2 text on a writer that the caller supplies.
 * CACheToMol2 writes three "#" header lines and then the MOLECULE, ATOM, BOND, SUBSTRUCTURE and
 * COMMENT sections in that fixed order, each built by its own method from the sample's atom, bond,
 * group and notes tables. Atom and bond serial numbers count only valid rows, while bond ends and
 * substructure root atoms are written as table index plus one. Each section method catches any
 * exception, logs it with the shared lineCount, which only writeAtoms advances, and rethrows it as
 * a CACheException.
 */
package com.dalvefen.plugin;

import com.scigress.CACheException;
import com.scigress.chemicalsample.AtomBondPairList;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TriposMOL2Writer
	{
		private static Logger m_log = LogManager.getLogger(TriposMOL2Writer.class);
		static int noErr = 0;
		private int lineCount = 0;
		/**
		 * Returns noErr (0) whenever it completes; failures arrive as exceptions thrown by the
		 * section writers, not as a return code.
		 */
		public int CACheToMol2(ChemicalSample chemicalSample, PrintWriter writer)
				throws IOException {
			int rc = noErr;
			String outLine = "# Name: " + chemicalSample.getCSFName();
			writer.println(outLine);
			Date date = new Date();
			outLine = "#  Creation time: " + date.toString();
			writer.println(outLine);
			writer.println("# SCIGRESS to Tripos .mol2 translation");
			writeMolecule(chemicalSample, writer);
			writeAtoms(chemicalSample, writer);
			writeBonds(chemicalSample, writer);
			writeSubStructure(chemicalSample, writer);
			writeComment(chemicalSample, writer);
			return rc;
		}

		void writeAtoms(ChemicalSample chemicalSample, PrintWriter writer) throws IOException {
			String inbuf = null;
			Atoms atoms = chemicalSample.getAtomsTable();
			atoms.removeInvalid();
			StringProperty sym = (StringProperty) atoms
					.getOrMakeProperty("sym");
			IntProperty anum = (IntProperty) atoms
					.getOrMakeProperty("anum");
			IntProperty chrg = (IntProperty) atoms
					.getOrMakeProperty("chrg");
			NameProperty hybridization = (NameProperty) atoms
					.getOrMakeProperty("conf");
			XYZProperty xyz = atoms.getXYZProperty();
			IDSampleProperty idProperty = atoms.getIDProperty();
			String outline;
			double xyzArray[] = new double[3];
			Double dFormalCharge;
			Groups groups = chemicalSample.getGroups();
			StringProperty groupNameProperty = (StringProperty) groups
					.getOrMakeProperty("name");
			IDSampleProperty groupIDProperty = groups.getIDProperty();
			Connectors connectors = chemicalSample.getConnectorsTable();
			BondMap bondMap = connectors.getBondMap();
			// Built once here and looked up for each atom to find the bonded atoms needed by the
			// oxygen and carbon special cases below.
			AtomNeighborMap atomNeighborMap = connectors.getAtomList(bondMap);
			try {
				writer.println("@<TRIPOS>ATOM");
				int n = atoms.size();
				int m = 0;
				for (int i = 0; i < n; i++) {
					if (idProperty.isValid(i)) {
						int atomicNumber = anum.getAsInt(i);
						NameID hybrid = hybridization.getNameID(i);
						int formalCharge = chrg.getAsInt(i);
						// The default SYBYL suffix is 3; the hybridization branches below refine
						// it, and the later check for atomic number below 5 overrides any of them.
						int sybylAtomType = 3;
						if (hybrid == AtomHybrid.SP3_Hybrid) {
							sybylAtomType = 3;
							// A positively charged sp3 nitrogen with exactly four connected bonds
							// is written as "N.4".
							if (atomicNumber == 7 && formalCharge == 1) {
								PartRef[] connectedBonds = connectors
										.getConnectedObjects(idProperty.getPartRef(i),
												DataDictionary.BONDID);
								if (connectedBonds.length == 4) // This uses D-D
																// connections.
									sybylAtomType = 4;
							}
						} else if (hybrid == AtomHybrid.SP2_Hybrid) {
							sybylAtomType = 2;
							if (atomicNumber == 8) {
								PartRef atomiPartRef = idProperty.getPartRef(i);
								AtomBondPairList atomBondPairList = atomNeighborMap.get(atomiPartRef);
								// Only a terminal oxygen, one with a single neighbor, that sits on
								// an sp2 carbon can become O.co2; the carbon's other neighbors are
								// then searched for a second oxygen.
								if (atomBondPairList != null && atomBondPairList.size() == 1) {
									// Special treatment for C=O and C(=O)-O.
									
									PartRef bondedAtoms[] = new PartRef[atomBondPairList.size()];
									atomBondPairList.getBondedAtoms(bondedAtoms);
									if (anum.getAsInt(bondedAtoms[0]) == 6
											&& hybridization
													.getNameID(bondedAtoms[0]) == AtomHybrid.SP2_Hybrid) {
										// This is a carbonyl
										AtomBondPairList Csp2AtomBondPairList = atomNeighborMap.get(bondedAtoms[0]);
										//Find 2nd O bonded to that C. If anionic, make it O.co2
										PartRef atomsBondedToCsp2[] = Csp2AtomBondPairList.getAtomsNotAlsoBondedTo(atomiPartRef);
										// For a carboxylate with one oxygen at -1 and one neutral,
										// both become O.co2: the charged one through the
										// sp2-oxygen test and the neutral one through the charge
										// test below.
										if (formalCharge == -1) { // But only use this 2nd O if this O has charge -1
											for (int k = 0; k < atomsBondedToCsp2.length; k++) {
												if (anum.getAsInt(atomsBondedToCsp2[k]) == 8
														&& hybridization
																.getNameID(atomsBondedToCsp2[k]) == AtomHybrid.SP2_Hybrid) {
													sybylAtomType = 32; // O.co2
													break;
												}
											}
										} else if (formalCharge == 0) { // Set to co2 only if the other O has
																// charge -1
											for (int k = 0; k < atomsBondedToCsp2.length; k++) {
												if (anum.getAsInt(atomsBondedToCsp2[k]) == 8
														&& chrg.getAsInt(atomsBondedToCsp2[k]) == -1) {
													sybylAtomType = 32; // O.co2
													break;
												}
											}
										}
									}
								}
							} else if (atomicNumber == 6) {
								//Look for a C.cat. There is no way to tell from bonding, so we look for
								//carbon bonded to 3 N's
								PartRef atomiPartRef = idProperty.getPartRef(i);
								AtomBondPairList atomBondPairList = atomNeighborMap.get(atomiPartRef);
								if (atomBondPairList != null && atomBondPairList.size() == 3) {
									PartRef bondedAtoms[] = new PartRef[atomBondPairList.size()];
									atomBondPairList.getBondedAtoms(bondedAtoms);
									int numBondedNs = 0;
									int chrgOnGroup = formalCharge;
									// The loop stops at the first neighbor that is not nitrogen,
									// so numBondedNs reaches 3 only when all three neighbors are
									// N; e.g. carbon charge 0 with nitrogen charges 0, 0 and +1
									// sums to 1 and gives C.cat.
									for (int j = 0; j < bondedAtoms.length && anum.getAsInt(bondedAtoms[j]) == 7; j++) {
										numBondedNs++;
										chrgOnGroup += chrg.getAsInt(bondedAtoms[j]); //Triple protonated guanidine not considered
									}
									if (numBondedNs == 3 && chrgOnGroup == 1)
										sybylAtomType = 33; // C.cat
								}
							}
						} else if (hybrid == AtomHybrid.SP_Hybrid) {
							sybylAtomType = 1;
						}
						// Type 0 makes the line carry only the trimmed element symbol, with no
						// hybridization suffix.
						if ((atomicNumber < 5)) {
							sybylAtomType = 0;
						}
						PartRef atomPartRef = idProperty.getPartRef(i);
						PartRef[] connectedGroups = connectors
								.getConnectedObjects(atomPartRef,
										DataDictionary.MOLGROUPID);
						String groupName = null;
						int substructureID = 1;
						// Only the first connected group is used; an atom in no group gets
						// substructure 1 and the name "<1>".
						if (connectedGroups.length > 0) {
							groupName = groupNameProperty
									.getAsString(connectedGroups[0]);
							substructureID = groupIDProperty.IDtoIndex(connectedGroups[0]) + 1;
						}
						if (groupName == null)
							groupName = "<1>";
						// A "~" name is replaced by the sample name, and spaces become underscores
						// so the name stays a single whitespace-separated field.
						if (groupName.equals("~"))
							groupName = chemicalSample.getName();
						groupName = groupName.replace(' ', '_');
						xyzArray = xyz.getAsDoubles(i);
						m++;
						// Locale.US keeps '.' as the decimal separator whatever the default
						// locale; each coordinate gets six decimals.
						String x = String.format(Locale.US,"%.6f", xyzArray[0]);
						String y = String.format(Locale.US,"%.6f", xyzArray[1]);
						String z = String.format(Locale.US,"%.6f", xyzArray[2]);
						// m counts only valid atoms, so serials run 1, 2, 3 without gaps even when
						// rows are skipped.
						outline = Integer.toString(m) + " " + sym.getAsString(i) + " "+x
								+ " "+y+" " + z+" ";
						// The charge column is the integer formal charge as a double, e.g. "-1.0",
						// except for O.co2 atoms, which get -0.5; other types print as symbol plus
						// suffix, e.g. "C.2".
						dFormalCharge = (double) formalCharge;
						if (sybylAtomType == 0)
							outline += sym.getAsString(i).trim();
						else if (sybylAtomType == 32) {
							outline += "O.co2";
							dFormalCharge = -0.5;
						}
						else if (sybylAtomType == 33) {
							outline += "C.cat";
						} else
							outline += sym.getAsString(i).trim() + "."
									+ Integer.toString(sybylAtomType);
						outline += " " + substructureID + " " + groupName + " " + dFormalCharge.toString();
						lineCount++;
						writer.println(outline);
					}
				}
			} catch (Exception ee) {
				m_log.error("Error writing atoms:");
				m_log.error(this.lineCount + ": " + inbuf);
				throw new CACheException(ee.toString());
			}
		}

		void writeMolecule(ChemicalSample chemicalSample, PrintWriter writer)
				throws IOException {
			String inbuf = null;
			String outline;
			try {
				writer.println("@<TRIPOS>MOLECULE");
				outline = chemicalSample.getCSFName();
				writer.println(outline);
				// The counts line gives valid atoms, valid bonds and all group rows, then two zero
				// fields.
				outline = chemicalSample.getAtomsTable().countValid() + " "
						+ chemicalSample.getBondsTable().countValid() + " "
						+ chemicalSample.getGroups().size() + " 0 0";
				writer.println(outline);
				writer.println("SMALL");
				writer.println("FORMAL_CHARGE");
			} catch (Exception e) {
				m_log.error("Error reading molecule: " + e.getMessage());
				m_log.error(this.lineCount + ": " + inbuf);
				throw new CACheException(e.toString());
			}
		}

		void writeSubStructure(ChemicalSample chemicalSample,
				PrintWriter writer) throws IOException {
			String inbuf = null;
			String outline;
			PartRef groupPartRef, groupAtoms[];
			Groups groups = chemicalSample.getGroups();
			StringProperty nameProperty = (StringProperty)groups.getOrMakeProperty("name");
			IDSampleProperty groupIDProperty = groups.getIDProperty();
			IDSampleProperty idProperty = chemicalSample.getAtomsTable().getIDProperty();
			try {
				writer.println("@<TRIPOS>SUBSTRUCTURE");
				int n = groups.size();
				for (int i = 0; i < n; i++) {
					groupPartRef = groupIDProperty.getPartRef(i);
					groupAtoms = groups.getGroupAtoms(groupPartRef);
					// The root atom is the group's first atom; a group with no atoms throws here,
					// and that is rethrown as a CACheException.
					int rootAtom = idProperty.IDtoIndex(groupAtoms[0]);
					outline = Integer.toString(i + 1) + " " + nameProperty.getAsString(i) + " " +
					Integer.toString(rootAtom + 1);
					writer.println(outline);
				}
			} catch (Exception e) {
				m_log.error("Error reading substructure: " + e.getMessage());
				m_log.error(this.lineCount + ": " + inbuf);
				throw new CACheException(e.toString());
			}
		}

		void writeComment(ChemicalSample chemicalSample, PrintWriter writer)
				throws IOException {
			String outline = "";
			try {
				SamplePart notes = chemicalSample.getSamplePart(DataDictionary.NOTESID);
				// The COMMENT section, header included, is written only when the sample has a
				// notes part with a "comment" property, and invalid rows are skipped.
				if (notes != null) {
					StringProperty comments = (StringProperty) notes.getProperty("comment");
					if (comments != null) {
						writer.println("@<TRIPOS>COMMENT");
						int n = notes.size();
						for (int i = 0; i < n; i++) {
							if (comments.isValid(i)) {
								outline = comments.getAsString(i);
								writer.println(outline);
							}
						}
					}
				}
				} catch (Exception e) {
					m_log.error("Error reading comment: " + e.getMessage());
					m_log.error(this.lineCount + ": " + outline);
					throw new CACheException(e.toString());
				}
		}

		void writeBonds(ChemicalSample chemicalSample, PrintWriter writer) throws IOException {
			PartRef bondPartRef, bondEnds[];
			int atom0Index, atom1Index;
			NameID bondType;
			Atoms atoms = chemicalSample.getAtomsTable();
			IDSampleProperty idProperty = atoms.getIDProperty();
			Bonds bonds = chemicalSample.getBondsTable();
			IntProperty aromaticProperty = bonds.getOrMakeAromaticProperty();
			NameProperty type = (NameProperty)bonds.getProperty("type");
			IDSampleProperty bondIDProperty = bonds.getIDProperty();
			String outline = "";
			try {
				writer.println("@<TRIPOS>BOND");
				int n = bonds.size();
				int m = 0;
				for (int i = 0; i < n; i++) {
					if (bondIDProperty.isValid(i)) {
						int ttt = 0;
						bondPartRef = bondIDProperty.getPartRef(i);
						bondEnds = bonds.getBondEnds(bondPartRef);
						// Bond ends are written as atom table index plus one.
						atom0Index = idProperty.IDtoIndex(bondEnds[0]);
						atom1Index = idProperty.IDtoIndex(bondEnds[1]);
						// A bond whose row has aromatic flag 1 is written as "ar" whatever its
						// stored bond type.
						if (aromaticProperty != null && aromaticProperty.getAsInt(i) == 1) {
							m++;
							outline = Integer.toString(m) + " " + Integer.toString(atom0Index + 1) + " "
									+ Integer.toString(atom1Index + 1) + " ar ";
							writer.println(outline);
						} else {
							bondType = (NameID) type.getNameID(i);
							// Weak, coordinate and ionic bonds are written as single (1); any type
							// not listed here becomes 0.
							if ((bondType == BondType.Weak) || (bondType == BondType.Single)
									|| (bondType == BondType.Coord) || (bondType == BondType.Ionic))
								ttt = 1;
							else if (bondType == BondType.Double)
								ttt = 2;
							else if (bondType == BondType.Triple)
								ttt = 3;
							else
								ttt = 0;
							m++;
							outline = Integer.toString(m) + " " + Integer.toString(atom0Index + 1) + " "
									+ Integer.toString(atom1Index + 1) + " " + Integer.toString(ttt);
							writer.println(outline);
						}
					}
				}
			} catch (Exception e) {
				m_log.error("Error writing bonds: " + e.getMessage());
				m_log.error(this.lineCount + ": " + outline);
				throw new CACheException(e.toString());
			}
		}
	}
