package com.dalvefen.chemistry;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GraphicsFiles;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.HBondDonorAcceptorTypeList;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lazily creates and reuses one engine or calculator of each kind for the current sample. Every
 * area method reads per-atom areas from the "accessibleSurfaceArea" property unless given another
 * name.
 */
public  class PropertyPredictor{
	private static Logger m_log=LogManager.getLogger(PropertyPredictor.class);
	private ChemicalSample m_chemicalSample=null;
	private GhoseCrippenEngine m_GhoseCrippenEngine=null;
	private PolymerCalculator m_polymerCalculator=null;
	private KierCalculator m_kierCalculator=null;

	private GhoseCrippenEngine getGhoseCrippenEngine( ){
		// The engine is built once but set up again on every call, so it always reflects the
		// current m_chemicalSample. A failed setup returns null while keeping the cached instance.
		if(m_GhoseCrippenEngine==null)m_GhoseCrippenEngine=new GhoseCrippenEngine(m_chemicalSample);
		if(!m_GhoseCrippenEngine.setUpStructure(m_chemicalSample))return null;
		return m_GhoseCrippenEngine;
	}
	private PolymerCalculator getPolymerCalculator( ){
		if(m_polymerCalculator==null)m_polymerCalculator=new PolymerCalculator();
		// A non-null result from setUpStructure is treated as failure here, unlike the boolean
		// convention of the other two calculators.
		if(m_polymerCalculator.setUpStructure(m_chemicalSample)!=null)return null;
		return m_polymerCalculator;
	}
	private KierCalculator getKierCalculator( ){
		if(m_kierCalculator==null)m_kierCalculator=new KierCalculator();
		if(!m_kierCalculator.setUpStructure(m_chemicalSample))return null;
		return m_kierCalculator;
	}

	public PropertyPredictor(ChemicalSample chemicalSample){
		m_chemicalSample=chemicalSample;

	}
	public boolean setUpStructure(ChemicalSample chemicalSample){
		m_chemicalSample=chemicalSample;
		try{
			// The getters report setup failure by returning null rather than throwing, so this
			// returns false only when an exception escapes.
			getGhoseCrippenEngine();
			getKierCalculator();
			getPolymerCalculator();
			return true;
		}catch(Exception ex){
			return false;
		}
	}


	/**
	 * This returns null, not 0, when the engine cannot be set up, so callers must check before
	 * unboxing.
	 */
	public Double getLogPGC(boolean[]allAtomsParameterized){
		//initialize logp engine
		GhoseCrippenEngine engine=getGhoseCrippenEngine();
		if(engine==null)return null;
		double logP=engine.calculateLogP(allAtomsParameterized);
		return logP;
	}
	public Double getMRGC(boolean[]allAtomsParameterized){
		GhoseCrippenEngine engine=getGhoseCrippenEngine();
		if(engine==null)return null;
		double molarRefractivity=engine.calculateMR(allAtomsParameterized);
		return molarRefractivity;
	}

	public Double molChi(int order){
		double chiValue = 0.0;
		// getKierCalculator may return null. The resulting exception is swallowed, so setup
		// failure and an unknown order both yield 0.0.
		try{
			KierCalculator kierCalculator=getKierCalculator();
			switch(order){
			case 0:
				chiValue=kierCalculator. getChi0();
				break;
			case 1:
				chiValue=kierCalculator. GetChi1();
				break;
			case 2:
				chiValue=kierCalculator. GetChi2();
				break;
			default:
				m_log.debug("molChi order out of range:"+order);
				break;
			}
		}catch(Exception ex){
		}
		return chiValue;
	}
	public Double molPolyChi(int order){
		double chiValue = 0.0;
		try{
			KierCalculator kierCalculator=getKierCalculator();
			switch(order){
			case 0:
				chiValue=kierCalculator. getChi0();
				break;
			case 1:
				chiValue=kierCalculator. getChi1P();
				break;
			case 2:
				chiValue=kierCalculator. getChi2P();
				break;
			default:
				m_log.debug("molChi order out of range:"+order);
				break;
			}
		}catch(Exception ex){
		}
		return chiValue;
	}
	/**
	 * Measure kier Valence indices
	 * @param order <br>0		Kier chi0v index
		<br>1		Kier chi1v index
		<br>2		Kier chi2v index
	 */
	public Double molChiV(int order){
		double chiValue = 0.0;
		try{
			KierCalculator kierCalculator=getKierCalculator();
			switch(order){
			case 0:
				chiValue=kierCalculator. getChi0V();
				break;
			case 1:
				chiValue=kierCalculator. getChi1V();
				break;
			case 2:
				chiValue=kierCalculator. getChi2V();
				break;
			default:
				m_log.debug("molChi order out of range:"+order);
				break;
			}
		}catch(Exception ex){
		}
		return chiValue;
	}
	public Double molPolyChiV(int order){
		double chiValue = 0.0;
		try{
			KierCalculator kierCalculator=getKierCalculator();
			switch(order){
			case 0:
				chiValue=kierCalculator. getChi0V();
				break;
			case 1:
				chiValue=kierCalculator. GetChi1VP();
				break;
			case 2:
				chiValue=kierCalculator. GetChi2VP();
				break;
			default:
				m_log.debug("molChi order out of range:"+order);
				break;
			}
		}catch(Exception ex){
		}
		return chiValue;
	}
	public Double KierKappa(int order){
		double kappaValue = 0.0;
		try{
			KierCalculator kierCalculator=getKierCalculator();
			switch(order){
			case 1:
				kappaValue=kierCalculator. GetKappa1();
				break;
			case 2:
				kappaValue=kierCalculator. GetKappa2();
				break;
			case 3:
				kappaValue=kierCalculator. GetKappa3();
				break;
			default:
				m_log.debug("KierKappa order out of range:"+order);
				break;
			}
		}catch(Exception ex){
		}
		return kappaValue;
	}
	public Double KierKappaAlpha(int order){
		boolean unParameterized=false;
		// This is a one-element array so the calculator can write the kappa value back through it.
		double kappaValue[]={0.0};
		try{
			KierCalculator kierCalculator=getKierCalculator();
			switch(order){
			case 1:
				unParameterized=kierCalculator. GetKappaAlpha1(kappaValue);
				break;
			case 2:
				unParameterized=kierCalculator. GetKappaAlpha2(kappaValue);
				break;
			case 3:
				unParameterized=kierCalculator. GetKappaAlpha3(kappaValue);
				break;
			default:
				m_log.debug("KierKappa order out of range:"+order);
				break;
			}
		}catch(Exception ex){
		}
		return kappaValue[0];
	}
	public Double KierPolyKappa(int order){
		double kappaValue = 0.0;
		try{
			KierCalculator kierCalculator=getKierCalculator();
			switch(order){
			case 1:
				kappaValue=kierCalculator. GetKappa1();
				break;
			case 2:
				kappaValue=kierCalculator. GetKappa2();
				break;
			case 3:
				kappaValue=kierCalculator. GetKappa3();
				break;
			default:
				m_log.debug("KierKappa order out of range:"+order);
				break;
			}
		}catch(Exception ex){
		}
		return kappaValue;
	}
	/**
	 * Measure the Kier flexibility index
	 */
	public Double KierFlexibilityIndex( ){
		double flexIndex = 0.0;
		try{
			KierCalculator kierCalculator=getKierCalculator();
			flexIndex=kierCalculator. GetFlexibilityIndex ();
		}catch(Exception ex){
		}
		return flexIndex;
	}

	public Double getAccessibleArea(SelFlag selFlag){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		int n=atoms.size();
		for(int i=0;i<n;i++){
			// A null selFlag selects every atom. Otherwise only atoms with the flag set in the
			// atom flag property are used.
			if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
				area+=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
			}
		}
		return area;

	}
	public  Double getNonPolarArea(SelFlag selFlag){
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		int atomIndices[]=m_chemicalSample.arrayOfSelectedAtomIndices(selFlag, atoms);
		HBondDonorAcceptorTypeList typeList=new HBondDonorAcceptorTypeList();
		int[] atomTypes=new int[atoms.size()];
		typeList.getListForAtoms(m_chemicalSample, atoms, atomTypes, atomIndices);
		// The loop runs until the first -1 in atomIndices. atomTypes is paired with atomIndices by
		// position.
		for(int i=0;atomIndices[i]!=-1;i++){
			if(atomTypes[i]==HBondDonorAcceptorTypeList.NON_POLAR){
				area+=getAtomAccessibleSurfaceArea(atoms, atomIndices[i], "accessibleSurfaceArea");
			}
		}
		return area;		
	}
	public Double getPropertyDipole(SelFlag selFlag,String propertyName){
		Atoms atoms=m_chemicalSample.getAtomsTable();
		NameID propertyNameID=DataDictionary.getInstance().getOrMakeNameID(propertyName);
		double dipole=atoms.dipoleMomentOfProperty(propertyNameID, selFlag);
		return dipole;		
	}
	public  Double getChargeDipoleInDebye(SelFlag selFlag,String propertyName){
		Atoms atoms=m_chemicalSample.getAtomsTable();
		NameID propertyNameID=DataDictionary.getInstance().getOrMakeNameID(propertyName);
		double chargeDipole=atoms.chargeDipoleMomentInDebye(propertyNameID, selFlag);
		return chargeDipole;		
	}
	/**
	 * Sums the accessible surface area of atoms whose absolute property value is
	 * below 0.2, each weighted by (0.2 - |value|).
	 * @param selFlag select atoms by flag; null means all atoms
	 * @param propertyName name of a double property of the atoms
	 */
	public  Double getPropertyWeightedNonPolarArea(SelFlag selFlag,String propertyName){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		// A property stored under this name with a type other than DoubleProperty throws
		// ClassCastException. A missing property gives 0.
		DoubleProperty pChrgProperty=(DoubleProperty)atoms.getProperty(propertyName);
		if(pChrgProperty!=null){
			int n=atoms.size();
			for(int i=0;i<n;i++){
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					double pChrg=Math.abs(pChrgProperty.getAsDoubleValue(i));
					// For example, |value| 0.05 with area 10 adds 10*0.15=1.5. An atom at exactly
					// 0.2 adds nothing here and is counted by the polar variant instead.
					if(pChrg<.2){
						area+=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea")*(.2-pChrg);
					}
				}
			}
		}
		return area;		
	}
	public  Double getPropertyWeightedPolarArea(SelFlag selFlag,String propertyName){
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DoubleProperty pChrgProperty=(DoubleProperty)atoms.getProperty(propertyName);
		if(pChrgProperty!=null){
			if(selFlag!=null){
				int flag=selFlag.getSelFlag();
				DFlagProperty dFlagProperty=atoms.getDFlagProperty();
				int n=atoms.size();
				for(int i=0;i<n;i++){
					if(dFlagProperty.flagIsSet(i, flag)){
						double pChrg=Math.abs(pChrgProperty.getAsDoubleValue(i));
						// For example, value -0.4 with area 10 adds 4.0. Both branches apply the
						// same rule and differ only in atom selection.
						if(pChrg>=.2){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea*pChrg;
						}
					}
				}
			}else{
				int n=atoms.size();
				for(int i=0;i<n;i++){
						double pChrg=Math.abs(pChrgProperty.getAsDoubleValue(i));
						if(pChrg>=.2){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea*pChrg;
						}
					
				}
			}
		}
		return area;		
	}
	/**
	 * Calculate the total area contributed by atoms with a property being positive, 
	 * negative or the sum of the positive and negative areas, weighted by the absolute property value.
	 * @param selFlag select atoms by flag location 1 or 0 (with reference to a flag field in atoms)
	 * a null means to use all flags. This is used first.
	 * @param positiveOrNegativeOrAll 1 means add the positive only, -1 negative only and 0 is both
	 * @param propertyName name of a double property to use in calculation of the total area.
	 * The property must be datadictionary  with the name as in the Atoms part of the current chemical sample.
	 * If not found or null then 0 is returned.
	 */
	public  Double getAbsPropertyWeightedTotalArea(SelFlag selFlag,int positiveOrNegativeOrAll,String propertyName){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		DoubleProperty pChrgProperty=(DoubleProperty)atoms.getProperty(propertyName);
		if(pChrgProperty!=null){
			int n=atoms.size();
			for(int i=0;i<n;i++){
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					double pChrg=pChrgProperty.getAsDoubleValue(i);
					// Any mode other than 1, -1 or 0 adds nothing and returns 0. A value of
					// exactly 0 falls in the positive set but contributes 0.
					if(positiveOrNegativeOrAll==1){
						if(pChrg>=0.0){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea*pChrg;
						}
					}else if(positiveOrNegativeOrAll==-1){
						if(pChrg<0.0){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea*Math.abs(pChrg);
						}
					}else if(positiveOrNegativeOrAll==0){
						double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
						area+=accessibleArea*Math.abs(pChrg);
					}
				}
			}
		}
		return area;		
	}
	/**
	 * Calculate the total area of atoms with a high property value 
	 * @param selFlag select atoms by flag location 1 or 0 (with reference to a flag field in atoms)
	 * a null means to use all flags. This is used first.
	 * @param positiveNegativeOrAbs use 1 for values at or above the threshold, -1 for abs(value)<= threshold and 0 for abs(value)>= threshold
	 * @param threshold cutoff for high property value.
	 * @param propertyName name of a double property to use in calculation of the total area.
	 * The property must be datadictionary  with the name as in the Atoms part of the current chemical sample.
	 * If not found or null then 0 is returned.
	 */
	public  Double getHighPropertyPartialArea(SelFlag selFlag,int positiveNegativeOrAbs,double threshold,String propertyName){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		DoubleProperty pChrgProperty=(DoubleProperty)atoms.getProperty(propertyName);
		if(pChrgProperty!=null){
			int n=atoms.size();
			for(int i=0;i<n;i++){
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					// Both bounds are inclusive, so an atom whose |value| equals the threshold
					// counts in mode 0 and in mode -1. Other modes return 0.
					if(positiveNegativeOrAbs==0){
						double pChrg=Math.abs(pChrgProperty.getAsDoubleValue(i));
						if(pChrg>=threshold){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea;
						}
					}else if(positiveNegativeOrAbs==1){
						double pChrg=pChrgProperty.getAsDoubleValue(i);
						if(pChrg>=threshold){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea;
						}
					}else if(positiveNegativeOrAbs==-1){
						double pChrg=Math.abs(pChrgProperty.getAsDoubleValue(i));
						if(pChrg<=threshold){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea;
						}
					}
				}
			}
		}
		return area;		
	}
	/**
	 * Calculate the total area contributed by atoms with a property being positive, 
	 * negative or the sum of the positive and negative areas, weighted by the signed property value.
	 * @param selFlag select atoms by flag location 1 or 0 (with reference to a flag field in atoms)
	 * a null means to use all flags. This is used first.
	 * @param positiveOrNegativeOrAll 1 means add the positive only, -1 negative only and 0 is both
	 * @param propertyName name of a double property to use in calculation of the total area.
	 * The property must be datadictionary  with the name as in the Atoms part of the current chemical sample.
	 * If not found or null then 0 is returned.
	 */
	public  Double getPropertyWeightedTotalArea(SelFlag selFlag,int positiveOrNegativeOrAll,String propertyName){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		DoubleProperty pChrgProperty=(DoubleProperty)atoms.getProperty(propertyName);
		if(pChrgProperty!=null){
			int n=atoms.size();
			for(int i=0;i<n;i++){
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					double pChrg=pChrgProperty.getAsDoubleValue(i);
					// The signed weights let mode -1 return a negative total, and in mode 0
					// opposite values cancel. For example, +0.3 and -0.3 on two atoms of area 10
					// sum to 0.
					if(positiveOrNegativeOrAll==1){
						if(pChrg>=0.0){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea*pChrg;
						}
					}else if(positiveOrNegativeOrAll==-1){
						if(pChrg<0.0){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea*pChrg;
						}
					}else if(positiveOrNegativeOrAll==0){
						double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
						area+=accessibleArea*pChrg;
					}
				}
			}
		}
		return area;		
	}

	/**
	 * Calculate the total area of atoms weighted by their Ghose-Crippen atomic logP contributions.
	 * @param selFlag select atoms by flag location 1 or 0 (with reference to a flag field in atoms)
	 * a null means to use all flags. This is used first.
	 * @param positiveOrNegativeOrAll 1 means add only atoms with positive contributions, -1 only atoms with negative contributions and 0 is both added together
	 */
	public  Double getHydrophobicityWeightedTotalArea(SelFlag selFlag,int positiveOrNegativeOrAll){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		boolean[] allAtomsParameterized=new boolean[1];
		GhoseCrippenEngine engine=getGhoseCrippenEngine();
		// The result is 0 when the engine cannot be set up. The parameterized flag gathered here
		// is not passed back to the caller.
		double atomLogPs[]=engine==null?null:engine.getAtomLogP(allAtomsParameterized);
		if(atomLogPs!=null){
			int n=atoms.size();
			for(int i=0;i<n;i++){
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					// The per-atom logP array is indexed by atom index and must cover every atom
					// in the table.
					double atomLogP=atomLogPs[i];
					if(positiveOrNegativeOrAll==1){
						if(atomLogP>=0.0){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea*atomLogP;
						}
					}else if(positiveOrNegativeOrAll==-1){
						if(atomLogP<0.0){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea*atomLogP;
						}
					}else if(positiveOrNegativeOrAll==0){
						double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
						area+=accessibleArea*atomLogP;
					}
				}
			}
		}
		return area;		
	}
	/**
	 * Calculate the frontier density weighted area contribution of atoms for
	 * electrophilic, nucleophilic or radical attack.
	 * @param selFlag select atoms by flag location 1 or 0 (with reference to a flag field in atoms)
	 * a null means to use all flags. This is used first.
	 * @param electrophilicNucleophilicOrRadical use 1 for electrophilic, 2 for nucleophilic and 3 for radical calculation. 
	 */
	public  Double plEvalFrontierDensityWeightedTotalArea(SelFlag selFlag,int electrophilicNucleophilicOrRadical){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		DoubleProperty frontierDensityProperty=null;
		// Any mode other than 1, 2 or 3 leaves the property null, and the method returns 0.
		if(electrophilicNucleophilicOrRadical==1){
			frontierDensityProperty=(DoubleProperty)atoms.getProperty("E-FrontierDensity");
		}else if(electrophilicNucleophilicOrRadical==2){
			frontierDensityProperty=(DoubleProperty)atoms.getProperty("N-FrontierDensity");
		}else if(electrophilicNucleophilicOrRadical==3){
			frontierDensityProperty=(DoubleProperty)atoms.getProperty("R-FrontierDensity");
		}
		if(frontierDensityProperty!=null){
			int n=atoms.size();
			for(int i=0;i<n;i++){
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					double frontierDensity=frontierDensityProperty.getAsDoubleValue(i);
					double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
					area+=accessibleArea*frontierDensity;
				}
			}
		}
		return area;		
	}
	/**
	 * Frontier density weighted area of atoms whose frontier density for electrophilic, nucleophilic or radical 
	 * attack is at or above a threshold.
	 * @param selFlag select atoms by flag location 1 or 0 (with reference to a flag field in atoms)
	 * a null means to use all flags. This is used first.
	 * @param electrophilicNucleophilicOrRadical use 1 for electrophilic, 2 for nucleophilic and 3 for radical calculation
	 * @param threshold cutoff value for attacks
	 */
	public  Double plEvalHighFrontierDensityPartialArea(SelFlag selFlag,int electrophilicNucleophilicOrRadical,double threshold){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		DoubleProperty frontierDensityProperty=null;
		if(electrophilicNucleophilicOrRadical==1){
			frontierDensityProperty=(DoubleProperty)atoms.getProperty("E-FrontierDensity");
		}else if(electrophilicNucleophilicOrRadical==2){
			frontierDensityProperty=(DoubleProperty)atoms.getProperty("N-FrontierDensity");
		}else if(electrophilicNucleophilicOrRadical==3){
			frontierDensityProperty=(DoubleProperty)atoms.getProperty("R-FrontierDensity");
		}
		if(frontierDensityProperty!=null){
			int n=atoms.size();
			for(int i=0;i<n;i++){
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					double frontierDensity=frontierDensityProperty.getAsDoubleValue(i);
					// The threshold is inclusive. Atoms below it contribute nothing, and those at
					// or above it are weighted by their density.
					if(frontierDensity>=threshold){
						double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
						area+=accessibleArea*frontierDensity;
					}
				}
			}
		}
		return area;		
	}

	/**
	 * This sums unweighted area by sign of the property. A value of exactly 0 counts as positive.
	 */
	public  Double getPartialArea(SelFlag selFlag,int positiveOrNegativeOrAll,String propertyName){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		DoubleProperty pChrgProperty=(DoubleProperty)atoms.getProperty(propertyName);
		if(pChrgProperty!=null){
			int n=atoms.size();
			for(int i=0;i<n;i++){
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					double pChrg=pChrgProperty.getAsDoubleValue(i);
					if(positiveOrNegativeOrAll==1){
						if(pChrg>=0.0){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea;
						}
					}else if(positiveOrNegativeOrAll==-1){
						if(pChrg<0.0){
							double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
							area+=accessibleArea;
						}
					}else if(positiveOrNegativeOrAll==0){
						double accessibleArea=getAtomAccessibleSurfaceArea(atoms, i, "accessibleSurfaceArea");
						area+=accessibleArea;
					}
				}
			}
		}
		return area;		
	}
	public  Double getPolarArea(SelFlag selFlag){
		return getPolarArea(selFlag,  "accessibleSurfaceArea");
	}
	public  Double getPolarArea(SelFlag selFlag,String accessibleSurfaceAreaPropertyName){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		// There is one extra slot so the terminating -1 fits even when every atom is selected. For
		// example, with n=3 and atoms 0 and 2 selected the array becomes {0,2,-1,0}, and the first
		// -1 ends the list.
		int atomIndices[]=new int[atoms.size()+1];
		int j=0;
		int n=atoms.size();
		for(int i=0;i<n;i++){
			// The slot is cleared before the selected index is written, so that write always lands
			// at j<=i and never overwrites an unvisited slot.
			atomIndices[i]=-1;
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					atomIndices[j++]=i;
				}
		}
		atomIndices[j]=-1;
		int[] atomTypes=new int[atoms.size()];
		HBondDonorAcceptorTypeList typeList=new HBondDonorAcceptorTypeList();
		typeList.getListForAtoms(m_chemicalSample, atoms, atomTypes, atomIndices);
		// atomTypes is read by position in atomIndices, so entry i belongs to atom atomIndices[i],
		// not to atom i.
		for(int i=0;i<j;i++){
				if(atomTypes[i]==HBondDonorAcceptorTypeList.ACCEPTOR||atomTypes[i]==HBondDonorAcceptorTypeList.DONOR){
					area+=getAtomAccessibleSurfaceArea(atoms, atomIndices[i], accessibleSurfaceAreaPropertyName);
				}
		}
		return area;		
	}
  
  public Double getHydrogenDonorPartialArea(SelFlag selFlag,String accessibleSurfaceAreaPropertyName){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		int atomIndices[]=new int[atoms.size()+1];
		int j=0;
		int n=atoms.size();
		for(int i=0;i<n;i++){
			atomIndices[i]=-1;
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					atomIndices[j++]=i;
				}
		}
		atomIndices[j]=-1;
		int[] atomTypes=new int[atoms.size()];
		HBondDonorAcceptorTypeList typeList=new HBondDonorAcceptorTypeList();
		typeList.getListForAtoms(m_chemicalSample, atoms, atomTypes, atomIndices);
		IntProperty anums=atoms.getAnumProperty();
		for(int i=0;i<j;i++){
			int anum=anums.getAsInt(atomIndices[i]);
			// Only atoms whose anum value is 1 and whose type is DONOR count.
			if(anum==1&&atomTypes[i]==HBondDonorAcceptorTypeList.DONOR){
				area+=getAtomAccessibleSurfaceArea(atoms, atomIndices[i], accessibleSurfaceAreaPropertyName);
			}
		}
		return area;		
	}
  
  public Double getHydrogenAcceptorPartialArea(SelFlag selFlag,String accessibleSurfaceAreaPropertyName){
		int flag=0;
		if(selFlag!=null)flag=selFlag.getSelFlag();
		double area=0.0;
		Atoms atoms=m_chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty=atoms.getDFlagProperty();
		int atomIndices[]=new int[atoms.size()+1];
		int j=0;
		int n=atoms.size();
		for(int i=0;i<n;i++){
			atomIndices[i]=-1;
				if((selFlag==null)||dFlagProperty.flagIsSet(i, flag)){
					atomIndices[j++]=i;
				}
		}
		atomIndices[j]=-1;
		int[] atomTypes=new int[atoms.size()];
		HBondDonorAcceptorTypeList typeList=new HBondDonorAcceptorTypeList();
		typeList.getListForAtoms(m_chemicalSample, atoms, atomTypes, atomIndices);
		IntProperty anums=atoms.getAnumProperty();
		for(int i=0;i<j;i++){
			int anum=anums.getAsInt(atomIndices[i]);
			// Only atoms whose anum value is 1 and whose type is ACCEPTOR count.
			if(anum==1&&atomTypes[i]==HBondDonorAcceptorTypeList.ACCEPTOR){
				area+=getAtomAccessibleSurfaceArea(atoms, atomIndices[i], accessibleSurfaceAreaPropertyName);
			}
		}
		return area;		
	}

	public Double getLambdaMax(double low,double high){
		SamplePart electronicStates=m_chemicalSample.getSamplePart(DataDictionary.ELECTRONICSTATEID);
		Double lambdaMaximum=null;
		if(electronicStates!=null){
			DoubleProperty stateEnergy=(DoubleProperty)electronicStates.getProperty("Energy");
			if(stateEnergy!=null){
				DoubleProperty tranisitionDipole=(DoubleProperty)electronicStates.getProperty("transitionDipole");
				if(tranisitionDipole!=null){
					double stateEnergyOfMostIntense=stateEnergy.getValueWithLargestInRange(tranisitionDipole, low, high);
					if(!Double.isNaN(stateEnergyOfMostIntense)){
						// A NaN energy from the range search means no state qualified, and the
						// method then returns null. For example, 20000 cm^-1 gives 500 nm.
						double lambdaMax=10000000.0/stateEnergyOfMostIntense;
						lambdaMaximum=lambdaMax;
					}
				}
			}
		}
		return lambdaMaximum;
	}

	public Double findLambdaMax(double low,double high){
		SamplePart electronicStates=m_chemicalSample.getSamplePart(DataDictionary.ELECTRONICSTATEID);
		Double lambdaMaximum=null;
		double stateEnergyOfMostIntense;
		double threshold=1000.0;
		if(electronicStates!=null){
			DoubleProperty stateEnergy=(DoubleProperty)electronicStates.getProperty("Energy");
			if(stateEnergy!=null){
				double [] stateEnergies=stateEnergy.getAsDoubleVector();
				DoubleProperty tranisitionDipole=(DoubleProperty)electronicStates.getProperty("transitionDipole");
				if(tranisitionDipole!=null){
					double[] transitionDipoles=tranisitionDipole.getAsDoubleVector();
					double[]widths=new double[transitionDipoles.length];
					//every state uses the same fixed spectral line width of 3200
					for(int i=0;i<widths.length;i++)widths[i]=3200.0;
					// States with a NaN energy are flagged invalid for the Gaussian sum. This loop
					// assumes stateEnergies is at least as long as transitionDipoles.
					boolean[]valid=new boolean[transitionDipoles.length];
					for(int i=0;i<valid.length;i++){
						if(Double.isNaN(stateEnergies[i]))
						{
							valid[i]=false;
						}else{
							valid[i]=true;
						}
					}
					double maxAbsorption=0.0;
					// This is a sentinel meaning no peak was found. Every later use tests strictly
					// below it, so the sentinel is never converted to a wavelength.
					stateEnergyOfMostIntense=10000000; // invalid wavenumber
					double absorption;
					// The +1.0 keeps the step positive when low equals high. For example, low
					// 10000 and high 50000 give 100 steps of 400.01.
					double increment=(high-low+1.0)/100.0;
					int numSteps=0;
					int maxStep=100;
					for(double frequency=low;numSteps<100;numSteps++,frequency+=increment){
						absorption=Cmu.sumAllGaussiansAtX(frequency, valid, stateEnergies, transitionDipoles, widths);
						// Only points whose summed absorption exceeds 1000 can become the peak in
						// the coarse and extended scans.
						if(absorption>threshold){
							if(absorption>maxAbsorption){
								maxAbsorption=absorption;
								stateEnergyOfMostIntense=frequency;
								maxStep=numSteps;
							}
						}
					}
					 
					// maxStep starts at 100 and numSteps is 100 after the coarse scan, so this
					// holds both when the peak is on the last step (99) and when no step exceeded
					// the threshold. In both cases the search goes on past the old upper bound.
					if(maxStep>=(numSteps-1)){
						//if it seems we possibly found the edge of the curve -- go a bit farther
						low=high;
						high+=30.0*increment;
						increment=(high-low+1.0)/100.0;
						boolean foundFirstMax=false;
						
						for(double frequency=low;frequency<=high;frequency+=increment){
							absorption=Cmu.sumAllGaussiansAtX(frequency, valid, stateEnergies, transitionDipoles, widths);
							//terminate iteration if the state is past a local max and is 
							//descending on right hand side and well below the previously found max 
							if(foundFirstMax&&absorption<(maxAbsorption*.98))break;
							if(absorption>threshold){
								if(absorption>maxAbsorption){
									maxAbsorption=absorption;
									stateEnergyOfMostIntense=frequency;
									foundFirstMax=true;
								}
							}
						}

					}
					 

					//refine the search range around the found local max frequency value 
					//2 times, dividing the step by 100 each time
					if(stateEnergyOfMostIntense<10000000){
						// Each refinement pass scans plus or minus the current step around the
						// peak, then divides the step by 100. That is about 201 evaluations per
						// pass. These passes apply no threshold and restart maxAbsorption at 0.
						low=stateEnergyOfMostIntense-increment;
						high=stateEnergyOfMostIntense+increment;
						increment=increment/100.0;
						maxAbsorption=0.0;
						
						for(double frequency=low;frequency<=high;frequency+=increment){
							absorption=Cmu.sumAllGaussiansAtX(frequency, valid, stateEnergies, transitionDipoles, widths);
							if(absorption>maxAbsorption){
								maxAbsorption=absorption;
								stateEnergyOfMostIntense=frequency;
							}
						}
						// The second pass narrows around the first pass's result. Two passes
						// shrink the original step by a factor of 10000.
						low=stateEnergyOfMostIntense-increment;
						high=stateEnergyOfMostIntense+increment;
						increment=increment/100.0;
						maxAbsorption=0.0;
						for(double frequency=low;frequency<=high;frequency+=increment){
							absorption=Cmu.sumAllGaussiansAtX(frequency, valid, stateEnergies, transitionDipoles, widths);
							if(absorption>maxAbsorption){
								maxAbsorption=absorption;
								stateEnergyOfMostIntense=frequency;
							}
						}
					}

					if(stateEnergyOfMostIntense<10000000){
						// The state energies are wavenumbers in cm^-1, and 1e7/wavenumber gives
						// nm. For example, 25000 gives 400 nm.
						double lambdaMax=10000000.0/stateEnergyOfMostIntense;
						lambdaMaximum=lambdaMax;
					}
				}
			}
		}
		return lambdaMaximum;
	}


	/**
	 * The four Lipinski rule-of-five criteria each add one violation: more than 5 donors, weight
	 * above 500, logP above 5, and more than 10 acceptors.
	 */
	public Integer countRuleOf5Violations(String argument,boolean[] allAtomsParameterized){
			int count=0;
			if(m_chemicalSample.countHBondDonors("").intValue()>5){
				count++;
			}
			if (m_chemicalSample.getMolecularWeight()>500.0){
				count++;
			}
			Double logP=getLogPGC(allAtomsParameterized);
			// When logP cannot be computed, that criterion counts as no violation.
			if(logP!=null&&logP>5.0){
				count++;
			}
			if(m_chemicalSample.countHBondAcceptors("").intValue()>10){
				count++;
			}
			return count;
		}
	public DoubleProperty measureAtomAccessibleSurface(Atoms atoms){
		// getOrMakeSamplePart may add a GraphicsFiles part to the sample as a side effect of
		// measuring.
		GraphicsFiles gf=(GraphicsFiles)atoms.getChemicalSample().getOrMakeSamplePart(DataDictionary.GRAPHICSFILESID);
		if(gf!=null){
			// The probe radius is 1.4 and the atom radius scale is 1.3, the same defaults the
			// two-argument overloads use for the missing parameter.
			gf.measureAccessibleAtomSurfaceAreas(1.4,1.3);
		}
		// This returns null if measuring did not produce the property, and callers then treat the
		// area as unavailable.
		DoubleProperty accessibleSurfaceArea=(DoubleProperty)atoms.getProperty("accessibleSurfaceArea");
		return accessibleSurfaceArea;
	}
	public DoubleProperty measureAtomAccessibleSurface(Atoms atoms,double atomRadiusScale){
		GraphicsFiles gf=(GraphicsFiles)atoms.getChemicalSample().getOrMakeSamplePart(DataDictionary.GRAPHICSFILESID);
		if(gf!=null){
			gf.measureAccessibleAtomSurfaceAreas(1.4,atomRadiusScale);
		}
		DoubleProperty accessibleSurfaceArea=(DoubleProperty)atoms.getProperty("accessibleSurfaceArea");
		return accessibleSurfaceArea;
	}
	public DoubleProperty measureAtomAccessibleSurface(Atoms atoms,double probeRadius,double atomRadiusScale){
		GraphicsFiles gf=(GraphicsFiles)atoms.getChemicalSample().getOrMakeSamplePart(DataDictionary.GRAPHICSFILESID);
		if(gf!=null){
			gf.measureAccessibleAtomSurfaceAreas(probeRadius,atomRadiusScale);
		}
		DoubleProperty accessibleSurfaceArea=(DoubleProperty)atoms.getProperty("accessibleSurfaceArea");
		return accessibleSurfaceArea;
	}
	public double getAtomAccessibleSurfaceArea(Atoms atoms, PartRef atomPartRef){
		IDSampleProperty idSampleProperty=atoms.getIDProperty();
		int atomIndex=idSampleProperty.IDtoIndex(atomPartRef);
		return getAtomAccessibleSurfaceArea(atoms, atomIndex, "accessibleSurfaceArea");
	}
	public double getAtomAccessibleSurfaceArea(Atoms atoms,int atomIndex){
		return getAtomAccessibleSurfaceArea(atoms, atomIndex,"accessibleSurfaceArea");
	}
	public double getAtomAccessibleSurfaceArea(Atoms atoms,int atomIndex,String accessibleSurfaceAreaPropertyName){
		double accessibleArea=Double.NaN;
		// A negative index yields NaN, and so does a missing area property. Any NaN added to a sum
		// makes the whole sum NaN.
		if(atomIndex>-1){
			DoubleProperty accessibleSurfaceArea=(DoubleProperty)atoms.getProperty(accessibleSurfaceAreaPropertyName);
			// When the named property is missing, the default surface is measured, and the
			// "accessibleSurfaceArea" property is used regardless of the requested name.
			if(accessibleSurfaceArea==null)accessibleSurfaceArea=measureAtomAccessibleSurface(atoms);
			if(accessibleSurfaceArea!=null)accessibleArea=accessibleSurfaceArea.getAsDoubleValue(atomIndex);
		}
		return accessibleArea;
	}
	public double getGroupAccessibleSurfaceArea(Groups group, PartRef atomPartRef){
		IDSampleProperty idSampleProperty=group.getIDProperty();
		int atomIndex=idSampleProperty.IDtoIndex(atomPartRef);
		return getGroupAccessibleSurfaceArea(group, atomIndex);
	}
	public double getGroupAccessibleSurfaceArea(Groups group, int atomIndex){
		double accessibleArea=Double.NaN;
		if(atomIndex>-1){
			DoubleProperty accessibleSurfaceArea=(DoubleProperty)group.getProperty("accessibleSurfaceArea");
			Atoms atoms=group.getChemicalSample().getAtomsTable();
			// Measuring works on the atoms table. The group property is then read again, and if it
			// is still absent the result stays NaN.
			if(accessibleSurfaceArea==null){
				measureAtomAccessibleSurface(atoms);
				accessibleSurfaceArea=(DoubleProperty)group.getProperty("accessibleSurfaceArea");
			}
			if(accessibleSurfaceArea!=null)accessibleArea=accessibleSurfaceArea.getAsDoubleValue(atomIndex);
		}
		return accessibleArea;
	}


}
