/*
 * Builds a LAMMPS input script for one calculation and writes it line by line to a FileStream.
 * Setters record the calculation kind, the potential source, the unit system and the data, dump,
 * log and restart file names. writeScript (initial or restarted dynamics) or writeScriptMinimize
 * then emits a preamble, through writeScriptCommon or, for UFF, writeUFFHeader, followed by the
 * run or minimize commands. The preamble fixes m_nUnits for most potential kinds, and the body
 * then converts the condition values, held in real units, into that system. setFileTitle must run
 * before either write method, and with the default ME potential so must setPotDir or setNoPot,
 * since the preamble dereferences those fields.
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.CACheFileType;
import com.scigress.PrintfFormat;
import com.scigress.chemicalsample.LAMMPSConditions;
import com.scigress.chemicalsample.LAMMPSPotential;
import com.scigress.chemicalsample.kg.KGData;

import java.util.ArrayList;
import java.util.Locale;

public class LammpsDataScript 
{
	/**
	 * INI starts from a data file and creates velocities, RES resumes through read_restart, and
	 * MIN is written only by writeScriptMinimize; each write method silently returns for the kinds
	 * it does not handle.
	 */
	public static enum CALC_TYPE { INI, RES, MIN, };
	/**
	 * Chooses which branch of writeScriptCommon emits the pair potentials; UFF bypasses it and
	 * replays the stored lines of m_potUFF instead. Each pot setter overwrites the previous
	 * choice.
	 */
	public static enum POTTYPE { ME, LAMMPS, OPLSUA, KREMER_GREST, EXTERNAL, UFF };

	private LammpsDataManager	m_pLdm;

	private CALC_TYPE			m_nCalcType;
	private POTTYPE				m_nPotType;

	/**
	 * Output unit system, REAL by default; writeScriptCommon overwrites it for ME, LAMMPS, OPLSUA
	 * and KREMER_GREST before any value is converted.
	 */
	private LAMMPSConditions.UnitType	m_nUnits;

	/**
	 * Data file name as passed to read_data or read_restart, already quoted by setReadData when it
	 * holds a space.
	 */
	private String				m_readData;				// filename
	private String				m_dmpFile;				// filename
	private String				m_logFile;				// filename
	private String				m_restartFile;			// filename
	private String				m_fileTitle;

	private String				m_potDir;
	private String				m_potCsv;
	private String				m_potCsvName;
	private ArrayList<String>	m_potUFF;
	private Iterable<LAMMPSPotential.External>  m_potExternal;
	private KGData				m_KremerGrestData;

	/**
	 * Name of the script variable holding the file title, declared in the preamble and referenced
	 * as ${FileName} in derived file names.
	 */
	private static String m_fileTitleAlias = "FileName";

	//////////////////////////////////////////
	public LammpsDataScript(LammpsDataManager p_pLdm)
	{
		// Defaults: initial dynamics run, real units and the ME potential with no directory set
		// yet.
		m_pLdm = p_pLdm ;
		m_nCalcType = CALC_TYPE.INI ;
		m_nUnits = LAMMPSConditions.UnitType.REAL ;
		m_nPotType = POTTYPE.ME ;
	}

	public void copyInto(LammpsDataScript other)
	{
		// Copies every setting except the data manager; the UFF line list, the external potential
		// iterable and the Kremer-Grest data are shared by reference, not duplicated.
		other.m_nCalcType = m_nCalcType;

		other.m_nUnits = m_nUnits;
		other.m_nPotType = m_nPotType;

		other.m_readData = m_readData;
		other.m_dmpFile = m_dmpFile;
		other.m_logFile = m_logFile;
		other.m_restartFile = m_restartFile;
		other.m_fileTitle = m_fileTitle;

		other.m_potDir = m_potDir;
		other.m_potCsv = m_potCsv;
		other.m_potCsvName = m_potCsvName;
		other.m_potUFF = m_potUFF;
		other.m_potExternal = m_potExternal;
		other.m_KremerGrestData = m_KremerGrestData;
	}

	public void	writeScript(	FileStream	pFs,
							LAMMPSConditions	pObj,
							boolean	bIntrMolFlag
							) throws	FileStreamException
	{
		int					nStep;
		int					nMintv;
		int					i=0;
		double					dTempS;
		double					dTempE;
		double					dTempD;
		double					dPresS;
		double					dPresE;
		double					dPresD;
		double[]						startStress= new double[6];
		double[]						endStress= new double[6];
		double[]						dampStress= new double[6];
		int					nRnumSeed;
		int					nSpaIntv;
		double					dSpaCutoff;

		LAMMPSConditions.Integrator			IntV;
		LAMMPSConditions.Ensamble			ensamble;
		String								strPres, strIntg;
		LAMMPSConditions.Pressure			pres;
		String								strCommandLdt;
		String []						strStress = new String [6];

		//////////////////////////////////////
		if(m_nCalcType==CALC_TYPE.INI) strCommandLdt = ( "read_data       " ) ;
		else if(m_nCalcType==CALC_TYPE.RES) strCommandLdt = ( "read_restart    " ) ;
		else	return ;

		// Reached only for INI or RES. The padded command text lines the file name up with the
		// other 16-column keywords, and it is unused on the UFF path, whose stored lines supply
		// their own read_data.
		if(m_nPotType==POTTYPE.UFF) 
		{
			writeUFFHeader(pFs);
		}
		else
			writeScriptCommon(pFs, pObj, strCommandLdt, bIntrMolFlag);

		// 1st line of Main body

		nStep = pObj.getLengthOfRun();
		// nStep serves as both the run length and the restart interval, so one restart file is
		// written when the run ends; nMintv paces the thermo and dump output.
		nMintv = pObj.getStepIntervalForOutput();
		double dTmpVal = pObj.getTimeStep();
		dTempS = pObj.getStartTemperature();
		dTempE = pObj.getEndTemperature();
		dTempD = pObj.getDampTemperature();
		pres = pObj.getPressure();
		dPresS = pObj.getStartPressure();
		dPresE = pObj.getEndPressure();
		dPresD = pObj.getDampPressure();
		strPres = pres.toString();

		// The six stress components are read only for the STRESS pressure style, in the order x,
		// y, z, xy, xz, yz used later when the fix line is built.
		if(pres == LAMMPSConditions.Pressure.STRESS)
		{
			for(i=0; i<6; i++)
			{
				startStress[i] = pObj.getStartStress(i);
				endStress[i] = pObj.getEndStress(i);
				dampStress[i] = pObj.getDampStress(i);
			}
		}


		// Conversion from real units to the output unit system
		UnitConv uc = new UnitConv(UnitConv.UL_TYPE.REAL, UnitConv.UL_TYPE.REAL);
		// Real-to-real is the identity fallback; METAL switches to metal factors, and LJ builds
		// reduced factors from the Kremer-Grest sigma, bead mass and epsilon, so m_KremerGrestData
		// must be set whenever the units are LJ.
		if(m_nUnits == LAMMPSConditions.UnitType.METAL)
		{
			uc = new UnitConv(UnitConv.UL_TYPE.REAL, UnitConv.UL_TYPE.METAL);
		}
		else if(m_nUnits == LAMMPSConditions.UnitType.LJ)
		{
			uc = new UnitConv(m_KremerGrestData.getSigma(true).doubleValue(), m_KremerGrestData.getBeadMass(true).doubleValue(), m_KremerGrestData.getEpsilon(true).doubleValue());
			uc.setType(UnitConv.UL_TYPE.REAL, UnitConv.UL_TYPE.LJ);
		}
		
		double dConvTime = uc.getTimeFactor();
		double dConvPres = uc.getPressureFactor();
		double dConvEngy = uc.getEnergyFactor();
		double	dConvTemp = uc.getTemperatureFactor();

		// Damping parameters are times, so they take the time factor rather than the temperature
		// or pressure factor; a pressure damping is therefore scaled exactly like the timestep.
		dTmpVal *= dConvTime;
		dTempS *= dConvTemp;
		dTempE *= dConvTemp;
		dTempD *= dConvTime;
		dPresS *= dConvPres;
		dPresE *= dConvPres;
		dPresD *= dConvTime;

		if(pres == LAMMPSConditions.Pressure.STRESS)
		{
			for(i=0; i<6; i++)
			{
				startStress[i] *= dConvPres;
				endStress[i] *= dConvPres;
				dampStress[i] *= dConvTime;
			}
		}
		
		nRnumSeed = pObj.getRandomNumberSeed();
		IntV = pObj.getIntegrator();
		strIntg = IntV.toString().toLowerCase();
		nSpaIntv = pObj.getAtomSortingStepInterval();
		dSpaCutoff = pObj.getAtomSortingCutoffRadius();

		//Program writing
		pFs.writeLine(String.format(Locale.US, "timestep        %g", dTmpVal));

		// 2nd line of Main body
		if(m_nCalcType == CALC_TYPE.INI)
		{
			// Velocities are generated only for a fresh start; read_restart restores the
			// velocities stored in the restart file.
			pFs.writeLine((   "velocity        all create " + dTempS + " " + nRnumSeed ));
		}
		pFs.writeLine();

		// 3rd line of Main body
		if (IntV == LAMMPSConditions.Integrator.VERLET) 	//VERLET
			pFs.writeLine(String.format("run_style       %s", strIntg));
		else
			pFs.writeLine(String.format("run_style       %s %s", strIntg, pObj.getRespa()));

		// 4th line of Main body
		pFs.writeLine((   "atom_modify     sort " + nSpaIntv + " " + dSpaCutoff));
		pFs.writeLine();

		// 5th line of Main body
		String strPresLine;
		// The pressure text is prepared for every ensemble but used only by the nph and npt fixes.
		// For STRESS each component becomes label start end damp, e.g. 1, 1 and 1000 give "x
		// 1.00000 1.00000 1000.00"; otherwise it is the pressure's own text followed by start, end
		// and damping.
		if (pres == LAMMPSConditions.Pressure.STRESS) 
		{
			for (i = 0; i < 6; ++i)
			{
				strStress[i] = String.format(Locale.US, "%g %g %.6g", startStress[i], endStress[i], dampStress[i]);
			}
			strPresLine = String.format("x %s y %s z %s xy %s xz %s yz %s", 
					strStress[0], strStress[1], strStress[2], strStress[3], strStress[4], strStress[5]);
		} 
		else 
		{
			strPresLine = String.format(Locale.US, "%s %g %g %.6g", strPres, dPresS, dPresE, dPresD);
		}

		// Fix ids are tied to roles (1 ensemble, 2 efield, 3 gravity, 4 deform), so each fix
		// appears at most once in the script.
		ensamble = pObj.getEnsamble();
		// N V E
		if (ensamble == LAMMPSConditions.Ensamble.NEV)
		{
			pFs.writeLine(("fix             1 all nve"));
		}
		// N T V
		else if (ensamble == LAMMPSConditions.Ensamble.NTV)
		{
			// Unlike the other fix lines, the temperatures here are concatenated, so they appear
			// in Java's Double.toString form, e.g. 300.0, rather than through %g.
			pFs.writeLine(String.format(Locale.US, "fix             1 all nvt temp " + dTempS + " " + dTempE + " " + dTempD));
		}
		// N P H
		else if (ensamble == LAMMPSConditions.Ensamble.NPH) 
		{
			pFs.writeLine(String.format("fix             1 all nph %s", strPresLine));
		}
		// N P T
		else if (ensamble == LAMMPSConditions.Ensamble.NTP) 
		{
			pFs.writeLine(String.format(Locale.US, "fix             1 all npt temp %g %g %.6g %s", dTempS, dTempE, dTempD, strPresLine));
		}

		// 6th line of Main body
		double dgX = 0.0;
		double dgY = 0.0;
		double dgZ = 0.0;
		dgX = pObj.getElectrostaticField(0);
		dgY = pObj.getElectrostaticField(1);
		dgZ = pObj.getElectrostaticField(2);
		// The efield fix is written only when at least one field component is nonzero.
		if (dgX != 0.0 || dgY != 0.0 || dgZ != 0.0) 
		{
			pFs.writeLine(String.format(Locale.US, "fix             2 all efield %g %g %g", dgX, dgY, dgZ));
		}

		// 7th line of Main body
		double dTmp = pObj.getGravitationalFieldMagnitude();
		// Gravity needs both a nonzero magnitude and a nonzero direction; only then is the
		// magnitude scaled by the energy factor and written as fix 3.
		if (dTmp != 0.0) 
		{

			dgX = pObj.getGravitationalFieldDirection(0);
			dgY = pObj.getGravitationalFieldDirection(1);
			dgZ = pObj.getGravitationalFieldDirection(2);

			if (dgX != 0 || dgY != 0 || dgZ != 0) 
			{
				dTmp *= dConvEngy;
				pFs.writeLine(String.format(Locale.US, "fix             3 all gravity %g vector %g %g %g", dTmp, dgX, dgY, dgZ));
			}
		}

		// 8th line of Main body
		if (pObj.isVariableCellStyle())
		{
			pFs.writeLine(String.format(Locale.US, "fix             4 all deform %s", pObj.getCellOutput(dConvTime)));
		}

		pFs.writeLine();


		// 10th line of Main body
		pFs.writeLine(("compute         1 all pe/atom"));
		pFs.writeLine();

		pFs.writeLine(("thermo_style    custom step cpu temp press vol etotal ke pe enthalpy pxx pyy pzz pxy pyz pxz"));
		// Thermo and dump share the nMintv interval, so every dump frame has a matching thermo
		// line.
		pFs.writeLine(String.format("thermo          %d", nMintv));
		pFs.writeLine(("thermo_modify   flush yes"));

		// 13th line of Main body
		pFs.writeLine(String.format("dump            1 all custom %d %s id mol type q xsu ysu zsu vx vy vz c_1", nMintv, m_dmpFile));
		// Sorting by atom id keeps the per-atom rows in the same order in every frame.
		pFs.writeLine(("dump_modify     1 sort id"));
		pFs.writeLine();

		// 15th line of Main body
		pFs.writeLine(String.format("restart         %d %s", nStep, m_restartFile));
		pFs.writeLine();

		// 17th line of Main body
		pFs.writeLine(String.format("run             %d", nStep));
	}

	public void	writeScriptMinimize(	FileStream	pFs,
									LAMMPSConditions	pObj,
									boolean	bIntrMolFlag
								) throws	FileStreamException
	{
		String								strCommandLdt;

		int					nSpaIntv;
		double					dSpaCutoff;
		int					nMaxIter;

		//////////////////////////////////////////////////////////
		if(m_nCalcType!=CALC_TYPE.MIN)	return ;

		// Minimization always starts from the data file, whatever the restart settings.
		strCommandLdt = ( "read_data       " ) ;

		if(m_nPotType==POTTYPE.UFF)
		{
			writeUFFHeader(pFs);
		}
		else
			writeScriptCommon(pFs, pObj, strCommandLdt, bIntrMolFlag);

		nMaxIter = pObj.getMaxIter();
		nSpaIntv = pObj.getAtomSortingStepInterval();
		dSpaCutoff = pObj.getAtomSortingCutoffRadius();


		// Same unit selection as writeScript; only the energy and pressure factors are needed
		// here.
		UnitConv uc = new UnitConv(UnitConv.UL_TYPE.REAL, UnitConv.UL_TYPE.REAL);
		if(m_nUnits == LAMMPSConditions.UnitType.METAL)
		{
			uc = new UnitConv(UnitConv.UL_TYPE.REAL, UnitConv.UL_TYPE.METAL);
		}
		else if(m_nUnits == LAMMPSConditions.UnitType.LJ)
		{
			uc = new UnitConv(m_KremerGrestData.getSigma(true).doubleValue(), m_KremerGrestData.getBeadMass(true).doubleValue(), m_KremerGrestData.getEpsilon(true).doubleValue());
			uc.setType(UnitConv.UL_TYPE.REAL, UnitConv.UL_TYPE.LJ);
		}
		
		double dConvEngy = uc.getEnergyFactor();
		double dConvPres = uc.getPressureFactor();


		pFs.writeLine((   "atom_modify     sort " + nSpaIntv + " " + dSpaCutoff));
		pFs.writeLine();

		// A box/relax fix is added only when a pressure type is set; TRI, ANISO and ISO take one
		// converted pressure, while STRESS lists only the components flagged by isMinStrs, each as
		// label and value with a trailing space, so with no flagged component the pressure text
		// stays empty.
		LAMMPSConditions.PressureType pressureType = pObj.getMinPressType();
		
		if (pressureType != LAMMPSConditions.PressureType.NOT_APPLY)
		{
			String strPressure = "";
			if (pressureType == LAMMPSConditions.PressureType.TRI || pressureType == LAMMPSConditions.PressureType.ANISO || pressureType == LAMMPSConditions.PressureType.ISO) 
			{
				double dPres = pObj.getMinPress();
				dPres *= dConvPres;
				strPressure = String.format(Locale.US, "%s %g", pressureType, dPres);
			} 
			else if (pressureType == LAMMPSConditions.PressureType.STRESS)
			{
				String[] strStress = { "x", "y", "z", "xy", "xz", "yz" };
				for (int i = 0; i < 6; ++i) 
				{
					boolean isMinStrs = pObj.isMinStrs(i);
					if (isMinStrs == true) 
					{
						double dPres = dConvPres*pObj.getMinStrs(i);
						strPressure += String.format(Locale.US, "%s %g ", strStress[i], dPres);
					}
				}
			}

			int nNreset = pObj.getMinNReset();
			double dVmax = pObj.getMinVMax();
			LAMMPSConditions.Dilate dilate = pObj.getMinDilate();
			pFs.writeLine(String.format(Locale.US, "fix             1 all box/relax %s nreset %d vmax %g dilate %s", strPressure, nNreset, dVmax, dilate));
		}

		pFs.writeLine(("compute         1 all pe/atom"));
		pFs.writeLine();
		pFs.writeLine(("thermo_style    custom step cpu vol pe fmax fnorm"));
		// Thermo and dump both use the iteration limit as their interval rather than a separate
		// output setting.
		pFs.writeLine(String.format("thermo          %d", nMaxIter));
		pFs.writeLine(String.format("dump            1 all custom %d %s id mol type q xsu ysu zsu vx vy vz c_1", nMaxIter, m_dmpFile));
		pFs.writeLine(("dump_modify     1 sort id"));
		pFs.writeLine();

		LAMMPSConditions.MinimizationStyle minStyle = pObj.getMinStyle();
		pFs.writeLine(String.format("min_style       %s", minStyle));
		double dmax = pObj.getDmax();
		LAMMPSConditions.LineSearchStyle line = pObj.getLine();
		pFs.writeLine(String.format(Locale.US, "min_modify      dmax %g line %s", dmax, line));

		double dEtol = pObj.getEtol();
		double dFtolRaw = pObj.getFtol();   // internal value.
		// Only the force tolerance is rescaled, by the energy factor; the energy tolerance is
		// written as given, and the four minimize arguments follow the etol ftol maxiter maxeval
		// order.
		double dFtol = dFtolRaw*dConvEngy;
		int nMaxEval = pObj.getMaxEval();
		pFs.writeLine(String.format(Locale.US, "minimize        %e %e %d %d", dEtol, dFtol, nMaxIter, nMaxEval));


	}

	//////////////////////////////////////////
	public void setCalcType(CALC_TYPE n) { m_nCalcType = n; }

	/**
	 * Returns the calculation kind that decides which write method produces output.
	 */
	public CALC_TYPE getCalcType() { return m_nCalcType; }

	public void setUnits(LAMMPSConditions.UnitType n) { m_nUnits = n; }
	public LAMMPSConditions.UnitType	getUnits() { return m_nUnits; }

	public void setReadData(String file)
	{
		// A name containing a space is wrapped in double quotes unless it already starts with one,
		// e.g. my run.ldt becomes "my run.ldt"; only the first character is checked for an
		// existing quote.
		if(file.contains(" ") && !file.startsWith("\"")) 
		{
			m_readData = "\"" + file + "\"";
		} 
		else 
		{
			m_readData = file;
		}
	}
	
	public String getReadData() { return m_readData; }

	public void setNoPot()
	{
		// An empty directory makes the ME branch of writeScriptCommon skip writing potentials.
		setPotDir("");
	}
	
	public void setPotDir(String dir) 
	{
		// Null is stored as empty so the length check in writeScriptCommon cannot fail; this also
		// resets the potential type to ME.
		m_potDir = (dir != null ? dir : ""); m_nPotType = POTTYPE.ME; 
	}
	
	public String getPotDir() { return m_potDir; }

	public void setPotCsv(String tab, String rec) 
	{
		// The table and record name are resolved later by the data manager's getPotential, when
		// the preamble is written.
		m_potCsv = tab; m_potCsvName = rec; m_nPotType = POTTYPE.LAMMPS; 
	}
	
	public String getPotCsv() { return m_potCsv; }
	public String getPotCsvName() { return m_potCsvName; }

	public void setPotOPLSUA() { m_nPotType = POTTYPE.OPLSUA; }
	
	public void setPotKremerGrest(KGData kgData) 
	{
		m_nPotType = POTTYPE.KREMER_GREST; 
		m_KremerGrestData = kgData; 
	}

	public void setPotUFF(ArrayList<String> str) 
	{ 
		m_potUFF = str; m_nPotType = POTTYPE.UFF; 
	}

	public void setExternalPot(final Iterable<LAMMPSPotential.External> p_potentials) 
	{
		m_potExternal = p_potentials;
		m_nPotType = POTTYPE.EXTERNAL;
	}

	public void setDmpFile(String file) { m_dmpFile = (file); }
	public String getDmpFile() { return m_dmpFile; }
	public void setLogFile(String file) { m_logFile = (file); }
	public String getLogFile() { return m_logFile; }
	public void setRestartFile(String file) { m_restartFile = (file); }
	public String getRestartFile() { return m_restartFile; }

	// Titles without spaces are referenced through the FileName script variable
	public void setFileTitle(String title) 
	{ 
		// The title must not be null. It overwrites any names given earlier through setDmpFile,
		// setLogFile or setRestartFile; e.g. "run 1" yields the quoted "run 1.dmp", while "run1"
		// yields ${FileName}.dmp, resolved by the variable the preamble declares.
		m_fileTitle = title;

		if(m_fileTitle.contains(" ")) 
		{
			m_dmpFile = String.format("\"%s.dmp\"", m_fileTitle);
			m_logFile = String.format("\"%s.log\"", m_fileTitle);
			m_restartFile = String.format("\"%s.restart\"", m_fileTitle);
		} 
		else 
		{
			m_dmpFile = String.format("${%s}.dmp", m_fileTitleAlias);
			m_logFile = String.format("${%s}.log", m_fileTitleAlias);
			m_restartFile = String.format("${%s}.restart", m_fileTitleAlias);
		}
	}
	public String getFileTitle() { return m_fileTitle; }

	private static final String FULL_ATOM_STYLE = "full";
	/**
	 * Returns p1's text alone when both ends of a dimension match, otherwise p1's then p2's text
	 * joined with no separator, giving the lower/upper pair form of a boundary entry.
	 */
	private static String getPeriodicityString(LAMMPSConditions.Periodicity p1, LAMMPSConditions.Periodicity p2) 
	{
		if(p1 == p2) 
		{
			String name = p1.toString();
			return name;
		}

		String lowerName = p1.toString();
		String upperName = p2.toString();
		return lowerName + upperName;
	}

	private void	writeUFFHeader(FileStream pFs) throws FileStreamException
	{
		// The FileName variable is declared only for a non-empty title without spaces, matching
		// the ${FileName} names chosen by setFileTitle.
		boolean bFileNameAlias = m_fileTitle.length() > 0 && !m_fileTitle.contains(" ");

		pFs.writeLine(("# Created by SCIGRESS"));
		pFs.writeLine();
		if(bFileNameAlias) 
		{
			pFs.writeLine(String.format("variable %s string %s", m_fileTitleAlias, m_fileTitle));
			pFs.writeLine();
		}

		// Lines are copied verbatim except two kinds: any line containing read_data and any
		// starting with log are replaced by commands naming the title's LAMMPS data and log files,
		// through ${FileName} or a quoted title.
		for (String currentLine : m_potUFF) 
		{
			if (currentLine.contains("read_data")) 
			{
				pFs.writeLine("read_data       " + (bFileNameAlias ? "${FileName}." + CACheFileType.LAMMPS_LDT.getSuffix() : "\"" + m_fileTitle + "." + CACheFileType.LAMMPS_LDT.getSuffix() + "\""));
			} 
			else if (currentLine.startsWith("log")) 
			{
				pFs.writeLine("log       " + (bFileNameAlias ? "${FileName}." + CACheFileType.LAMMPS_LOG_OUTPUT.getSuffix() : "\"" + m_fileTitle + "." + CACheFileType.LAMMPS_LOG_OUTPUT.getSuffix() + "\""));
			} 
			else
			{
				pFs.writeLine(currentLine);
			}

		}
	}

	private void	writeScriptCommon(	FileStream	pFs,
			LAMMPSConditions	pObj,
			String	strCommandLdt,
			boolean bIntrMolFlag
			) throws	FileStreamException
			{
		boolean bFileNameAlias = m_fileTitle.length() > 0 && !m_fileTitle.contains(" ");

		LAMMPSConditions.Periodicity [] lowerBoundaries = new LAMMPSConditions.Periodicity[3];
		LAMMPSConditions.Periodicity [] upperBoundaries = new LAMMPSConditions.Periodicity[3];
		for (int i=0; i<3; i++) 
		{
			lowerBoundaries[i] = pObj.getLowerBoundaryCondition(i);
			upperBoundaries[i] = pObj.getUpperBoundaryCondition(i);
		}

		// The "p" defaults are always overwritten by the loop below.
		String [] strBound = {"p", "p", "p"};
		for (int i=0; i<3; i++) 
		{
			strBound[i] = getPeriodicityString(lowerBoundaries[i], upperBoundaries[i]);
		}
		
		pFs.writeLine(("# Created by SCIGRESS"));

		// 2nd line of Preamble body
		pFs.writeLine();
		if(bFileNameAlias) 
		{
			pFs.writeLine(String.format("variable %s string %s", m_fileTitleAlias, m_fileTitle));
			pFs.writeLine();
		}
		pFs.writeLine(String.format("log             %s", m_logFile));
		pFs.writeLine();

		// ReaxFF potentials get no kspace style
		boolean isReaxFF=false;

		// Each branch sets m_nUnits before writeCommonHeader because the header prints the units
		// line and writeScript later converts values into the same system; EXTERNAL keeps whatever
		// setUnits chose.
		if(m_nPotType == POTTYPE.ME) 
		{
			m_nUnits = LAMMPSConditions.UnitType.REAL;
			writeCommonHeader(pFs, strBound, strCommandLdt);
			if(m_potDir.length() > 0 ) 
			{
				m_pLdm.writePotentials(pFs, m_potDir, bIntrMolFlag);
			}
		} 
		else if(m_nPotType == POTTYPE.LAMMPS) 
		{
			LammpsPotentialLib lpItem = new LammpsPotentialLib();
			m_pLdm.getPotential(m_potCsv, m_potCsvName, lpItem);
			//Check for units in this potential
			//Else, use REAL
			m_nUnits = LAMMPSConditions.UnitType.REAL;
			// A library unit of "metal" selects METAL; any other value falls back to REAL.
			if(lpItem.getUnit().equals("metal"))
				m_nUnits = LAMMPSConditions.UnitType.METAL;

			writeCommonHeader(pFs, strBound, strCommandLdt);

			m_pLdm.writePotentials(pFs, lpItem);
			
			
			// Pair styles whose trimmed, lowercased name starts with reax mark the potential as
			// ReaxFF, which suppresses the kspace line below.
			isReaxFF = lpItem.getPairStyle().toLowerCase().trim().startsWith("reax");
		} 
		else if(m_nPotType==POTTYPE.OPLSUA) 
		{
			m_nUnits = LAMMPSConditions.UnitType.REAL;
			writeCommonHeader(pFs, strBound, strCommandLdt);

			m_pLdm.writePotentialsOPLSUA( pFs);
		} 
		else if(m_nPotType==POTTYPE.KREMER_GREST) 
		{
			m_nUnits = LAMMPSConditions.UnitType.LJ;
			{
				writeCommonHeader(pFs, strBound, strCommandLdt);
			}

			{
				m_pLdm.writePotentialsKremerGrest(pFs, m_KremerGrestData);
			}

			// Kremer-Grest runs add a fixed Langevin thermostat and a communication cutoff of 3.0
			// in reduced units, independent of the conditions object.
			pFs.writeLine(("fix dynamics   all langevin 1.0 1.0   2.0   325439524 gjf vfull"));
			pFs.writeLine(("comm_modify cutoff 3.0"));
			pFs.writeLine();

			// export of the LJ unit definitions
			PrintfFormat gFormatter = new PrintfFormat(Locale.US, "%.16g");
			// Bead mass, sigma and epsilon are written with up to 16 significant digits, and the
			// trailing text after # is a LAMMPS comment naming each unit.
			pFs.writeLine(String.format("variable  massbead      equal   %s   #g/mol", gFormatter.sprintf(m_KremerGrestData.getBeadMass(true))));
			pFs.writeLine(String.format("variable  unitsigma     equal   %s   #\u00c5", gFormatter.sprintf(m_KremerGrestData.getSigma(true))));
			pFs.writeLine(String.format("variable  unitepsilon   equal   %s   #J", gFormatter.sprintf(m_KremerGrestData.getEpsilon(true))));

			pFs.writeLine();
		} 
		else if (m_nPotType == POTTYPE.EXTERNAL)
		{
			writeCommonHeader(pFs, strBound, strCommandLdt);

			// insert the actual potential
			for(LAMMPSPotential.External externalPotential : m_potExternal)
			{
				// The whole line list is scanned first because whether to add a pair_coeff must be
				// known when the pair_style line is written, before any later pair_coeff line
				// would be reached.
				boolean pairCoeffPresent = false;
				for(String line : externalPotential.getInputSplit())
				{
					pairCoeffPresent |= line.trim().startsWith("pair_coeff");
				}

				for(String line : externalPotential.getInputSplit())
				{
					pFs.writeLine(line);

					//	If the potential has no pair_coeff line of its own,
					//	add one after pair_style.
					if(!pairCoeffPresent && line.trim().startsWith("pair_style"))
					{
						String atomTypes = m_pLdm.createAtomTypes();
						pFs.writeLine(String.format("pair_coeff      * * %s %s", externalPotential.getName(), atomTypes));
					}
				}
			}
			pFs.writeLine();
		}

		// A kspace solver with accuracy 0.0001 is added when the data manager reports charges,
		// except for ReaxFF and external potentials; OPLS-UA uses pppm and the others ewald.
		if (m_pLdm.isAnyChargeDefined(m_nPotType == POTTYPE.OPLSUA) && !isReaxFF && m_nPotType != POTTYPE.EXTERNAL)
		{
			if(m_nPotType==POTTYPE.OPLSUA)	
				pFs.writeLine(("kspace_style    pppm 0.0001"));
			else
				pFs.writeLine(("kspace_style    ewald 0.0001"));

			pFs.writeLine();
		}

			}

	private void	writeCommonHeader(	FileStream	pFs,
			String []	strBound,
			String	strCommandLdt
			) throws	FileStreamException
			{

		// 3rd line of Preamble body
		pFs.writeLine(String.format("atom_style      %s", FULL_ATOM_STYLE));

		// 4th line of Preamble body
		pFs.writeLine(String.format("units           %s", m_nUnits.name().toLowerCase()));

		// The units line above lowercases the enum name, e.g. LJ becomes lj; the boundary entries
		// come from getPeriodicityString, one per dimension.
		pFs.writeLine(String.format("boundary        %s %s %s", strBound[0], strBound[1], strBound[2]));
		pFs.writeLine();

		// 6th line of Preamble body
		pFs.writeLine(String.format("%s%s", strCommandLdt, m_readData));

		// 7th line of Preamble body
		pFs.writeLine();
			}

			}
