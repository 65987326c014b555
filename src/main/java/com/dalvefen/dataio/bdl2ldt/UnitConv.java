/*
 * Supplies multiplication factors between unit systems. The static getters divide two entries of a
 * per-quantity table indexed by enum ordinal. setType picks one factor per quantity for a pair of
 * UL_TYPE systems, and the instance getters return those factors. The REAL to LJ and LJ to ME
 * pairs use fields filled by the sigma, bead-mass and epsilon constructor, so that constructor
 * must run before setType is called with either pair. Other pairs map each system to its time,
 * length, energy and pressure units through the four *_UNIT_TABLE arrays.
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.chemicalsample.datadictionary.UnitConverter;

// 単位変換

public class UnitConv
{
	public enum TimeUnit {FSEC, PSEC, SEC}
	public enum LenghtUnit {A, M}
	public enum EnergyUnit {JOULE, JOULE7, EV, CAL, KCALPMOL}
	public enum PressureUnit {ATM, GPA, PA, BAR}

	/**
	 * Each factor is table[from] / table[to]; e.g. getTimeFactor(PSEC, FSEC) = 1.0E+3 / 1.0 =
	 * 1000, so 2 ps times the factor gives 2000 fs.
	 */
	private static final double[] TIME_FACTOR = {1.0, 1.0E+3, 1.0E+15};
	private static final double[] LENGTH_FACTOR = {1.0, 1.0E+10};
	private static final double[] ENERGY_FACTOR = {1.0, 1.0E+7, 1.60217657E-19, 4.184, 6.947694834e-21};
	private static final double[] PRESSURE_FACTOR = {1.0, 9869.23267, 9.86923267E-6, 0.986923267};

	private UL_TYPE from;
	private UL_TYPE to;
	private Double timeFactor_REAL_LJ;
	private Double pressureFactor_REAL_LJ;	
	private Double temperatureFactor_REAL_LJ;
	private Double lengthFactor_REAL_LJ;
	private Double accelerationFactor_REAL_LJ;

	private Double timeFactor_LJ_ME;
	private Double pressureFactor_LJ_ME;
	private Double temperatureFactor_LJ_ME;
	private Double energyFactor_LJ_ME;
	private Double lengthFactor_LJ_ME;

	private double selectedTimeFactor;
	private double selectedLengthFactor;
	private double selectedEnergyFactor;
	private double selectedPressureFactor;
	private double selectedTemperatureFactor;
	private double selectedAccelerationFactor;

	public UnitConv()
	{
	}

	public UnitConv(double sigma, double beadMass, double epsilon) // sigmaはAl単位（イングストローム）
	{
		// With kb as given, epsilon must be in joules for these ratios to be dimensionless. tau is
		// sigma in metres times sqrt(bead mass in kg / epsilon), with the bead mass converted from
		// g/mol through 6.022E+23.
		double kb = 1.380649e-23; // j / K
		temperatureFactor_REAL_LJ = kb / epsilon;
		temperatureFactor_LJ_ME = epsilon / kb;

		double sigmaInMeters = sigma *1.0e-10;
		double massBeadInKG = beadMass * 1.0e-3 / (6.022E+23);
		double tau = sigmaInMeters * Math.sqrt(massBeadInKG / epsilon);

		timeFactor_REAL_LJ = 1.0e-15 / tau;
		timeFactor_LJ_ME = tau / 1.0e-15;

		double atmToPa = UnitConverter.getInstance().getCoefficient(UnitConverter.ATM, UnitConverter.PASCAL);
		pressureFactor_REAL_LJ = atmToPa * Math.pow(sigmaInMeters, 3.0) / epsilon;
		pressureFactor_LJ_ME = epsilon / Math.pow(sigmaInMeters, 3.0) / atmToPa;

		energyFactor_LJ_ME = epsilon;

		lengthFactor_REAL_LJ = 1.0 / sigma; //RealのsigmaはAl単位（イングストローム）
		lengthFactor_LJ_ME = sigma;

		double accUnitConv = 4.184E+16; // acceleration in real units to m/s2
		double accLJ = sigmaInMeters / (tau * tau);

		accelerationFactor_REAL_LJ = accUnitConv / accLJ;
	}

	public static double getTimeFactor(TimeUnit from, TimeUnit to)
	{
		return (TIME_FACTOR[from.ordinal()] / TIME_FACTOR[to.ordinal()]);
	}

	public static double getLengthFactor(LenghtUnit from, LenghtUnit to)
	{
		return (LENGTH_FACTOR[from.ordinal()] / LENGTH_FACTOR[to.ordinal()]);
	}
		
	public static double getEnergyFactor(EnergyUnit from, EnergyUnit to)
	{
		return (ENERGY_FACTOR[from.ordinal()] / ENERGY_FACTOR[to.ordinal()]);
	}

	public static double getPressureFactor(PressureUnit from, PressureUnit to)
	{
		return (PRESSURE_FACTOR[from.ordinal()] / PRESSURE_FACTOR[to.ordinal()]);
	}

	public enum UL_TYPE 
	{
		ME, REAL, METAL, SI, LJ
	}
	
	/**
	 * Indexed by UL_TYPE ordinal in the order ME, REAL, METAL, SI. LJ has no entry, so it can only
	 * pass through the equal-type branch or the two LJ branches of setType; any other lookup with
	 * LJ throws ArrayIndexOutOfBoundsException.
	 */
	private static final TimeUnit[] TIME_UNIT_TABLE = new TimeUnit[]{ TimeUnit.FSEC, TimeUnit.FSEC, TimeUnit.PSEC, TimeUnit.SEC };
	private static final LenghtUnit[] LENGTH_UNIT_TABLE = new LenghtUnit[]{ LenghtUnit.A, LenghtUnit.A, LenghtUnit.A, LenghtUnit.M };
	private static final EnergyUnit[] ENERGY_UNIT_TABLE = new EnergyUnit[]{ EnergyUnit.JOULE, EnergyUnit.KCALPMOL, EnergyUnit.EV, EnergyUnit.JOULE };
	private static final PressureUnit[] PRESSURE_UNIT_TABLE = new PressureUnit[]{ PressureUnit.ATM, PressureUnit.ATM, PressureUnit.BAR, PressureUnit.PA };

	public UnitConv(UL_TYPE from, UL_TYPE to)
	{
		setType(from, to);
	}

	public void setType(UL_TYPE from, UL_TYPE to)
	{
		this.from = from;
		this.to = to;

		// Fields that a branch does not assign keep their previous value: REAL to LJ leaves the
		// energy factor untouched and LJ to ME leaves the acceleration factor untouched. On a
		// fresh instance these are 0.0.
		if (from == to)
		{
			selectedTimeFactor = 1.0;
			selectedLengthFactor= 1.0;
			selectedEnergyFactor = 1.0;
			selectedPressureFactor = 1.0;
			selectedTemperatureFactor = 1.0;
			selectedAccelerationFactor = 1.0;
		}
		else if (from == UL_TYPE.REAL && to == UL_TYPE.LJ)
		{
			// Unboxes the Double fields, which are null unless the sigma constructor ran, so with
			// any other constructor this throws NullPointerException.
			selectedTimeFactor = timeFactor_REAL_LJ;
			selectedPressureFactor = pressureFactor_REAL_LJ;
			selectedTemperatureFactor = temperatureFactor_REAL_LJ;
			selectedLengthFactor = lengthFactor_REAL_LJ;
			selectedAccelerationFactor = accelerationFactor_REAL_LJ;
		}
		else if (from == UL_TYPE.LJ && to == UL_TYPE.ME)
		{
			selectedTimeFactor = timeFactor_LJ_ME;
			selectedPressureFactor = pressureFactor_LJ_ME;
			selectedTemperatureFactor = temperatureFactor_LJ_ME;
			selectedEnergyFactor = energyFactor_LJ_ME;
			selectedLengthFactor = lengthFactor_LJ_ME;
		}
		else
		{
			// E.g. METAL to REAL: time PSEC to FSEC gives 1000, energy EV to KCALPMOL gives
			// 1.60217657E-19 / 6.947694834e-21 (about 23.06), and pressure BAR to ATM gives
			// 0.986923267.
			selectedTimeFactor = getTimeFactor(TIME_UNIT_TABLE[from.ordinal()], TIME_UNIT_TABLE[to.ordinal()]);
			selectedLengthFactor = getLengthFactor(LENGTH_UNIT_TABLE[from.ordinal()], LENGTH_UNIT_TABLE[to.ordinal()]);
			selectedEnergyFactor = getEnergyFactor(ENERGY_UNIT_TABLE[from.ordinal()], ENERGY_UNIT_TABLE[to.ordinal()]);
			selectedPressureFactor = getPressureFactor(PRESSURE_UNIT_TABLE[from.ordinal()], PRESSURE_UNIT_TABLE[to.ordinal()]);
			selectedTemperatureFactor = 1.0;
			selectedAccelerationFactor = 1.0;
		}
	}

	public UL_TYPE getFrom()
	{
		return from;
	}

	public UL_TYPE getTo()
	{
		return to;
	}

	public double getTimeFactor()
	{
		return selectedTimeFactor;
	}

	public double getLengthFactor()
	{
		return selectedLengthFactor;
	}

	public double getEnergyFactor()
	{
		return selectedEnergyFactor;
	}

	public double getPressureFactor()
	{
		return selectedPressureFactor;
	}

	public double getTemperatureFactor()
	{
		return selectedTemperatureFactor;
	}

	public double getAccelerationFactor()
	{
		return selectedAccelerationFactor;
	}
}
