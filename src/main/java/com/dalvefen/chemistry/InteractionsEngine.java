/*
 * Sums a pairwise non-bond energy for a chosen set of atoms against their spatial neighbors, using
 * per-atom Rvdw, charge and epsilon values. init must run first: it builds the SpatialList over
 * the shared coordinate buffer and sizes the exclusion flags. makeInteractionNeighbors fills one
 * -1 terminated neighbor row per chosen atom. evaluateNonBondInteractions walks those rows and
 * skips atoms in the excluded list, setting their flags on entry and clearing them before it
 * returns. Index lists passed in are -1 terminated rather than sized.
 */
package com.dalvefen.chemistry;

import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.HotDoubles;
import com.scigress.chemicalsample.HotHexes;
import com.scigress.chemicalsample.HotInts;
import com.scigress.chemicalsample.HotNames;
import com.scigress.chemicalsample.SpatialList;

public class InteractionsEngine // Non-bond (Lennard-Jones and electrostatic) interactions
{
	private ChemicalSample m_chemicalSample;

	/**
	 * One flag per atom index plus one spare; set for the excluded atoms during an evaluation and
	 * cleared again before it returns.
	 */
	private boolean[] m_excluded = null;

	private SpatialList m_atomSpatialList; // Atom spatial list

	private int m_numberOfAtoms;

	private NonBondedParameters[] m_nonBondedParameters;

	/**
	 * Coordinates are stored flat, three doubles per atom, so atom i's x, y and z sit at
	 * hotDoubles[3i], [3i+1] and [3i+2].
	 */
	private HotDoubles m_xyz;

	// Initialize all interactions

	void init(ChemicalSample chemicalSample, // ChemicalSample
			NonBondedParameters[] nonBondedParameters, // One entry per atom
			int size, // Total number of atoms
			HotHexes dflags, // Display configuration flags
			HotInts anums, // Atomic numbers
			HotDoubles xyz, // Atomic coordinates
			HotNames config) // Atomic configuration (e.g. SP3, SP2, etc.)
	{
		// ---------------------------------------------------------------------------------------------------

		m_chemicalSample = chemicalSample;

		m_numberOfAtoms = size;

		// ---------------------------------------------------------------------------------------------------

		// Initialize neighbors engine

		m_atomSpatialList = new SpatialList();

		// Built over the same xyz buffer that the evaluation reads, so neighbor search and
		// distances use one set of coordinates.
		m_atomSpatialList.init(chemicalSample, size, xyz, dflags, false);

		// ---------------------------------------------------------------------------------------------------

		m_excluded = new boolean[m_numberOfAtoms + 1]; // Set all atoms to be "not excluded"

		for (int i = 0; i < m_numberOfAtoms; i++)
		{
			m_excluded[i] = false;
		}

		// ---------------------------------------------------------------------------------------------------

		m_nonBondedParameters = nonBondedParameters;
		m_xyz = xyz;
	}

	// Evaluate all non-bond interactions

	double evaluateNonBondInteractions(int[] interactionIndices, int[] excluded)
	{
		int[][] neighbors = makeInteractionNeighbors(interactionIndices);
		// Rebuilds the neighbor rows on every call; callers that evaluate repeatedly with
		// unchanged neighbors can call makeInteractionNeighbors once and use the three-argument
		// form.
		return evaluateNonBondInteractions(interactionIndices, excluded, neighbors);
	}

	int[][] makeInteractionNeighbors(int[] interactionIndices)
	{
		int n;

		// Count indices up to the -1 terminator
		for (n = 0; interactionIndices[n] != -1; n++)
		{
		}

		// Each row has room for every atom plus the -1 terminator; e.g. indices {4, 7, -1} with 10
		// atoms give a 2 x 11 array.
		int[][] neighbors = new int[n][m_numberOfAtoms + 1];

		makeInteractionNeighbors(interactionIndices, neighbors);

		return neighbors;
	}

	void makeInteractionNeighbors(int[] interactionIndices, int[][] neighbors)
	{
		// Update neighbors array

		for (int i = 0; interactionIndices[i] != -1; i++)
		{
			int iii = interactionIndices[i];
			// Row i pairs with interactionIndices[i], and the evaluation loop reads it up to a -1
			// terminator, so each row must end that way; 2.1 is passed on to the spatial list
			// unchanged.
			m_atomSpatialList.getNeighbors(iii, m_xyz.hotDoubles, 2.1, neighbors[i]);
		}
	}

	// Evaluate all non-bond interactions using precomputed neighbors

	double evaluateNonBondInteractions(int[] interactionIndices, int[] excluded, int[][] neighbors)
	{
		double interaction = 0;

		// First set exclude flags

		if (excluded != null)
		{
			int[] ex = excluded;
			// Flags are set before any pair is summed, so a neighbor in the excluded list is
			// skipped for every chosen atom.
			for (int i = 0; ex[i] != -1; i++)
			{
				m_excluded[ex[i]] = true;
			}
		}

		// Then evaluate LJ interactions

		for (int i = 0; interactionIndices[i] != -1; i++)
		{
			int iii = interactionIndices[i];
			int iii3 = iii * 3;
			int[] neighborsI = neighbors[i];

			double rvdwiii = m_nonBondedParameters[iii].Rvdw;

			double charge20iii = 20 * m_nonBondedParameters[iii].charge;

			double epsiloniii = m_nonBondedParameters[iii].epsilon;

			double xyzX = m_xyz.hotDoubles[iii3++];
			double xyzY = m_xyz.hotDoubles[iii3++];
			double xyzZ = m_xyz.hotDoubles[iii3];

			for (int n = 0; neighborsI[n] != -1; n++)
			{
				int nn = neighborsI[n];

				// Only the neighbor is tested; a chosen atom that is itself excluded still
				// contributes its own pairs.
				if (m_excluded[nn])
					continue;

				int nn3 = nn * 3;

				double x0 = xyzX - m_xyz.hotDoubles[nn3++];
				double x1 = xyzY - m_xyz.hotDoubles[nn3++];
				double x2 = xyzZ - m_xyz.hotDoubles[nn3];

				double distanceSquared = x0 * x0 + x1 * x1 + x2 * x2;

				// Clamping the squared distance keeps coincident atoms from dividing by zero; at
				// the clamp d6I is 1e9.
				if (distanceSquared < .001)
					distanceSquared = .001;

				double d6I = 1 / (distanceSquared * distanceSquared * distanceSquared);

				double Rvdw6 = rvdwiii + m_nonBondedParameters[nn].Rvdw;

				if (Rvdw6 < .001)
					Rvdw6 = .001;

				// Rvdw6 becomes (ri + rj)^6 and Rvdw12 its square; e.g. radii 1.0 and 0.5 give
				// 1.5^6 ≈ 11.39 and 1.5^12 ≈ 129.7.
				Rvdw6 = Rvdw6 * Rvdw6 * Rvdw6;
				Rvdw6 *= Rvdw6;

				double Rvdw12 = Rvdw6 * Rvdw6;

				// The first term is the geometric mean of the two epsilons times (R/r)^12, since
				// d6I * d6I is 1/r^12; the next line adds 20 * qi * qj * (R/r)^6.
				interaction += java.lang.Math.sqrt(epsiloniii * m_nonBondedParameters[nn].epsilon) * Rvdw12 * d6I * d6I;
				interaction += charge20iii * m_nonBondedParameters[nn].charge * Rvdw6 * d6I;
			}
		}

		if (excluded != null)
		{
			int[] ex = excluded;
			for (int i = 0; ex[i] != -1; i++)
			{
				// Clearing the flags here leaves the shared array clear for the next call; only
				// indices listed in excluded are touched.
				m_excluded[ex[i]] = false;
			}
		}

		return interaction;
	}

} // InteractionsEngine
