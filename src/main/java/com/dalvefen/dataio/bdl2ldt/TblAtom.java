/*
 * Looks up atom radius and mass by element symbol in a fixed static table, and registers unknown
 * symbols into spare slots. Names are cut or padded to two characters and matched
 * case-insensitively. Indexes 0 to 102 hold elements in atomic-number order (index = atomic number
 * - 1), 103 and 104 hold D and T, and 105 to 114 start as "**" placeholders. findRegIndex searches
 * the whole table first and then claims the first placeholder, so the table is shared mutable
 * state and a registration lasts for the rest of the run. A name that can be neither found nor
 * registered yields 0.0 for both radius and mass.
 */
package com.dalvefen.dataio.bdl2ldt;

import java.awt.Color;

public class TblAtom
{
	/**
	 * Table size; valid indexes are 0 to MAX_ATOM - 1, and this must equal the number of entries
	 * in item.
	 */
	public final static int MAX_ATOM = 115;
	/**
	 * First spare slot: the entries from here to MAX_ATOM - 1 are the ten "**" placeholders that
	 * findRegIndex may rename.
	 */
	private final static int MAX_FIX_ATOM = 105;

	/**
	 * Each entry holds a two-character name (one-letter symbols padded with a space), a color, a
	 * radius and a mass. Registration overwrites only the name of a placeholder, so its radius and
	 * mass stay 1.00.
	 */
	private static TblItem item[] = 
	{
		new TblItem("H ", new Color(255, 210, 255), 1.20, 1.00790),
		new TblItem("He", new Color(51, 102, 0), 1.40, 4.00260),
		new TblItem("Li", new Color(255, 255, 0), 1.82, 6.94100),
		new TblItem("Be", new Color(76, 0, 0), 1.11, 9.01220),
		new TblItem("B ", new Color(102, 0, 0), 0.90, 10.81170),
		new TblItem("C ", new Color(204, 149, 114), 1.70, 12.01080),
		new TblItem("N ", new Color(71, 221, 255), 1.55, 14.00670),
		new TblItem("O ", new Color(255, 0, 255), 1.52, 15.99940),
		new TblItem("F ", new Color(0, 153, 127), 1.47, 18.99840),
		new TblItem("Ne", new Color(102, 25, 0), 1.54, 20.17980),
		new TblItem("Na", new Color(204, 25, 0), 2.27, 22.98980),
		new TblItem("Mg", new Color(0, 204, 76), 1.73, 24.30510),
		new TblItem("Al", new Color(0, 102, 127), 1.43, 26.98150),
		new TblItem("Si", new Color(204, 102, 0), 2.10, 28.08550),
		new TblItem("P ", new Color(153, 25, 0), 1.80, 30.97380),
		new TblItem("S ", new Color(102, 0, 102), 1.80, 32.06660),
		new TblItem("Cl", new Color(0, 255, 25), 1.75, 35.45280),
		new TblItem("Ar", new Color(188, 169, 51), 1.88, 39.94810),
		new TblItem("K ", new Color(127, 0, 204), 2.75, 39.09830),
		new TblItem("Ca", new Color(0, 0, 102), 1.97, 40.07840),
		new TblItem("Sc", new Color(102, 76, 0), 1.63, 44.95590),
		new TblItem("Ti", new Color(102, 102, 0), 1.45, 47.86710),
		new TblItem("V ", new Color(102, 127, 0), 1.31, 50.94150),
		new TblItem("Cr", new Color(153, 0, 0), 1.25, 51.99620),
		new TblItem("Mn", new Color(0, 51, 102), 1.12, 54.93800),
		new TblItem("Fe", new Color(0, 51, 127), 1.24, 55.84520),
		new TblItem("Co", new Color(0, 102, 0), 1.25, 58.93320),
		new TblItem("Ni", new Color(51, 0, 51), 1.63, 58.69340),
		new TblItem("Cu", new Color(153, 51, 0), 1.40, 63.54630),
		new TblItem("Zn", new Color(153, 76, 0), 1.39, 65.39200),
		new TblItem("Ga", new Color(153, 102, 0), 1.87, 69.72310),
		new TblItem("Ge", new Color(153, 127, 0), 2.10, 72.61200),
		new TblItem("As", new Color(204, 0, 0), 1.85, 74.92160),
		new TblItem("Se", new Color(51, 0, 102), 1.90, 78.96300),
		new TblItem("Br", new Color(51, 0, 255), 1.85, 79.90410),
		new TblItem("Kr", new Color(51, 0, 204), 2.02, 83.80100),
		new TblItem("Rb", new Color(127, 0, 102), 2.47, 85.46780),
		new TblItem("Sr", new Color(0, 0, 127), 2.15, 87.62100),
		new TblItem("Y ", new Color(0, 51, 0), 1.78, 88.90590),
		new TblItem("Zr", new Color(0, 51, 127), 1.59, 91.22420),
		new TblItem("Nb", new Color(51, 0, 153), 1.43, 92.90640),
		new TblItem("Mo", new Color(76, 0, 153), 1.36, 95.94100),
		new TblItem("Tc", new Color(25, 0, 102), 1.35, 98.00000),
		new TblItem("Ru", new Color(0, 102, 25), 1.33, 101.07200),
		new TblItem("Rh", new Color(0, 102, 51), 1.35, 102.90550),
		new TblItem("Pd", new Color(0, 51, 51), 1.63, 106.42100),
		new TblItem("Ag", new Color(0, 51, 76), 1.72, 107.86820),
		new TblItem("Cd", new Color(153, 0, 102), 1.58, 112.41180),
		new TblItem("In", new Color(0, 0, 153), 1.93, 114.81830),
		new TblItem("Sn", new Color(25, 0, 153), 2.17, 118.71070),
		new TblItem("Sb", new Color(0, 51, 0), 2.20, 121.76010),
		new TblItem("Te", new Color(0, 76, 0), 2.06, 127.60300),
		new TblItem("I ", new Color(204, 51, 0), 1.98, 126.90450),
		new TblItem("Xe", new Color(0, 204, 102), 2.16, 131.29200),
		new TblItem("Cs", new Color(0, 204, 127), 2.66, 132.90550),
		new TblItem("Ba", new Color(153, 0, 153), 2.17, 137.32770),
		new TblItem("La", new Color(0, 0, 204), 1.87, 138.90550),
		new TblItem("Ce", new Color(25, 0, 204), 1.83, 140.11610),
		new TblItem("Pr", new Color(51, 0, 204), 1.82, 140.90770),
		new TblItem("Nd", new Color(76, 0, 204), 1.81, 144.24300),
		new TblItem("Pm", new Color(0, 204, 25), 1.80, 145.00000),
		new TblItem("Sm", new Color(0, 204, 51), 1.79, 150.36300),
		new TblItem("Eu", new Color(0, 102, 0), 1.98, 151.96410),
		new TblItem("Gd", new Color(0, 127, 0), 1.79, 157.25300),
		new TblItem("Tb", new Color(51, 0, 0), 1.76, 158.92530),
		new TblItem("Dy", new Color(255, 255, 0), 1.75, 162.50300),
		new TblItem("Ho", new Color(51, 25, 0), 1.74, 164.93030),
		new TblItem("Er", new Color(102, 51, 0), 1.73, 167.26300),
		new TblItem("Tm", new Color(51, 51, 0), 1.72, 168.93420),
		new TblItem("Yb", new Color(51, 76, 0), 1.94, 173.04300),
		new TblItem("Lu", new Color(0, 102, 76), 1.72, 174.96710),
		new TblItem("Hf", new Color(0, 102, 102), 1.56, 178.49200),
		new TblItem("Ta", new Color(204, 76, 0), 1.43, 180.94790),
		new TblItem("W ", new Color(0, 153, 0), 1.37, 183.84100),
		new TblItem("Re", new Color(0, 153, 25), 1.37, 186.20710),
		new TblItem("Os", new Color(227, 153, 51), 1.34, 190.23300),
		new TblItem("Ir", new Color(0, 153, 76), 1.36, 192.21730),
		new TblItem("Pt", new Color(0, 153, 102), 1.75, 195.07820),
		new TblItem("Au", new Color(0, 51, 0), 1.66, 196.96660),
		new TblItem("Hg", new Color(0, 204, 0), 1.55, 200.59200),
		new TblItem("Tl", new Color(212, 0, 0), 1.96, 204.38330),
		new TblItem("Pb", new Color(51, 0, 0), 2.02, 207.21000),
		new TblItem("Bi", new Color(127, 0, 0), 1.56, 208.98040),
		new TblItem("Po", new Color(51, 127, 0), 1.00, 209.00000),
		new TblItem("At", new Color(102, 0, 0), 1.00, 210.00000), //85
		new TblItem("Rn", new Color(127, 0, 0), 1.00, 222.00000), //86
		new TblItem("Fr", new Color(153, 0, 0), 1.00, 223.00000), //87
		new TblItem("Ra", new Color(102, 0, 153), 1.00, 226.00000),//88
		new TblItem("Ac", new Color(215, 105, 153), 1.88, 227.00000),//89
		new TblItem("Th", new Color(0, 0, 127), 1.80, 232.03810),//90
		new TblItem("Pa", new Color(220, 0, 51), 1.61, 231.03590),//91
		new TblItem("U ", new Color(204, 127, 0), 1.86, 238.02890),//92
		new TblItem("Np", new Color(76, 0, 51), 1.30, 237.00000),//93
		new TblItem("Pu", new Color(221, 0, 51), 1.60, 244.00000),//94
		new TblItem("Am", new Color(127, 0, 51), 1.81, 243.00000),//95
		new TblItem("Cm", new Color(238, 0, 51), 1.00, 247.00000),//96
		new TblItem("Bk", new Color(0, 0, 102), 1.00, 247.00000), 	//97
		new TblItem("Cf", new Color(102, 0, 204), 1.00, 251.00000), //98
		new TblItem("Es", new Color(0, 0, 76), 1.00, 252.00000), 	//99
		new TblItem("Fm", new Color(153, 0, 204), 1.00, 257.00000), //100
		new TblItem("Md", new Color(255, 0, 255), 1.00, 258.00000), //101
		new TblItem("No", new Color(255, 255, 0), 1.00, 259.00000), //102
		new TblItem("Lr", new Color(0, 255, 255), 1.00, 262.0000),//103 
		new TblItem("D ", new Color(255, 0, 255), 2.4, 2.01580), //2D
		new TblItem("T ", new Color(255, 255, 0), 3.6, 3.02370),  //3T
		// free slots, filled in by findRegIndex
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00),
		new TblItem("**", new Color(255, 210, 255), 1.00, 1.00)
	};

	public static double getRadius(String name)
	{
		// Registers the name if it is unknown, so even a read can use up a spare slot; e.g. "Cu12"
		// is cut to "Cu" and returns the radius at index 28, which is 1.40.
		return getRadius(findRegIndex(name));
	}

	public static double getMass(String name)
	{
		// Same lookup and registration as getRadius; a newly registered name returns the
		// placeholder mass 1.00.
		return getMass(findRegIndex(name));
	}

	private static double getRadius(int index)
	{
		// Guards against the -1 returned when no slot is free, giving 0.0 instead of an
		// out-of-range array access.
		return (0 <= index && index < MAX_ATOM) ? item[index].radius : 0.0;
	}

	private static double getMass(int index)
	{
		return (0 <= index && index < MAX_ATOM) ? item[index].mass : 0.0;
	}

	private static int findIndex(String name)
	{
		String pTmp = name;
		// Normalizes to the two-character form of the table names: "C" becomes "C ", so it matches
		// carbon rather than "Ca" or "Cl", and "Cl1" becomes "Cl". A null name throws
		// NullPointerException here.
		if(pTmp.length() == 1)
		{
			pTmp = pTmp + " ";
		}

		else if(pTmp.length() > 2)
		{
			pTmp = pTmp.substring(0, 2);
		}

		// Scans all 115 entries, including spare slots, so a name registered earlier is found
		// here. Both sides are upper-cased, so "fe" and "FE" both match "Fe".
		for(int i=0; i<MAX_ATOM; ++i)
		{
			String str1 = pTmp.toUpperCase();
			String str2 = item[i].name.toUpperCase();

			if(str1.equals(str2))
			{
				return i;
			}
		}

		return -1;
	}

	private static int findRegIndex(String name)
	{
		int nFindIndex = findIndex(name);
		if(nFindIndex != -1)
		{
			return nFindIndex;
		}

		// Repeats findIndex's normalization so that the stored name has the same two-character
		// form a later findIndex call compares against.
		String pTmp = name;
		if(pTmp.length() == 1)
		{
			pTmp = pTmp + " ";
		}

		else if(pTmp.length() > 2)
		{
			pTmp = pTmp.substring(0, 2);
		}

		// Claims the lowest spare slot still named "**". After ten distinct unknown names every
		// slot is taken and -1 is returned.
		for(int i=MAX_FIX_ATOM; i<MAX_ATOM; ++i)
		{
			if(item[i].name.equals("**"))
			{
				// Stores the name as given, not upper-cased; matching stays case-insensitive
				// because findIndex upper-cases both sides.
				item[i].name = pTmp;
				return i;
			}
		}
		
		return -1;
	}

	private static class TblItem
	{
		public String name;
		public double radius;
		public double mass;

		public TblItem(String n, Color c, double r, double m)
		{
			// Checked only when assertions are enabled; the normalization in findIndex relies on
			// every table name being two characters.
			assert(n.length() == 2);
			name = n;
			radius = r;
			mass = m;
		}
	}
}
