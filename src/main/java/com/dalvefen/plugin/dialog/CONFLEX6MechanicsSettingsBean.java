/*
 * Loads a plain-text settings file of keyword lines into SettingsValue fields, exposes them
 * through getters, and writes them back out in a fixed keyword order. Some file values are raw
 * codes, such as the integer generate_map, Elec_method, energy_units and PrintControl values, and
 * the force_field and minimization words. Each of these is mirrored by one or more derived fields
 * that the getters expose. read fills the raw fields and then calls the parse methods to derive
 * the mirrored fields. write first calls the matching set methods to rebuild the raw codes from
 * the mirrored fields and only then prints, so changes made through the getters reach the file
 * only through that translation.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
* Java data bean interface to a CONFLEX6 mechanics settings file.
*/

public class CONFLEX6MechanicsSettingsBean implements SettingsBean {
   /**
    * File given to the constructor; the no-argument write sends its output back to this same file.
    */
   private File settingsFile;

   // CONFLEX6 parameter settings

   private SettingsValue Parameter_file = new SettingsValue("parameters.prm");


   /**
    * Job-type labels come from ResourceManager lookups and never appear in the file.
    * parseGenerate_map and setGenerate_map translate between them and the numeric generate_map
    * code.
    */
   public static final String OPTIMIZE_STRUCTURE = ResourceManager.getResource("OPTIMIZE_STRUCTURE");
   public static final String EXHAUSTIVE_SEARCH = ResourceManager.getResource("EXHAUSTIVE_SEARCH");
   public static final String SEQUENTIAL_SEARCH = ResourceManager.getResource("SEQUENTIAL_SEARCH");
   public static final String CURRENT_ENERGY = ResourceManager.getResource("COMPUTE_CURRENT_ENERGY");

   /**
    * Derived field, not written directly; it starts as structure optimization and is replaced on
    * every read by parseGenerate_map.
    */
   private SettingsValue jobType = new SettingsValue(OPTIMIZE_STRUCTURE);

   /**
    * The rigidMap/optMap pair only matters for exhaustive search and singlePass/multiplePass only
    * for sequential search. setGenerate_map reads just rigidMap and singlePass, so the other flag
    * of each pair has no effect on output.
    */
   private SettingsValue rigidMap = new SettingsValue("true");
   private SettingsValue optMap = new SettingsValue("false");
   private SettingsValue singlePass = new SettingsValue("true");
   private SettingsValue multiplePass = new SettingsValue("false");


   /**
    * Raw search code from the file: 0 means no search, 1 to 4 select the search variants. write
    * omits the keyword when the code is "0", so a later read then keeps the field's current value.
    */
   private SettingsValue generate_map = new SettingsValue("0");
   private SettingsValue iter_limit = new SettingsValue("300");

   public static final String CONFLEX6_MM2 = ResourceManager.getResource("CONFLEX6_MM2");
   public static final String CONFLEX6_MM3 = ResourceManager.getResource("CONFLEX6_MM3");
   public static final String CONFLEX6_EMM2 = ResourceManager.getResource("CONFLEX6_EMM2");
   public static final String CONFLEX6_MMFF = ResourceManager.getResource("CONFLEX6_MMFF");
   public static final String CONFLEX6_MMFF94S = ResourceManager.getResource("CONFLEX6_MMFF94S");

   /**
    * Resource label for the force field shown through getForceField; it mirrors the raw
    * force_field word below.
    */
   private SettingsValue forceField = new SettingsValue(CONFLEX6_MMFF94S);


   /**
    * Raw force-field word as it appears in the file, rebuilt from forceField by setForce_field
    * before every write.
    */
   protected SettingsValue force_field = new SettingsValue("MMFF94S");
   protected SettingsValue augmented = new SettingsValue("false");


   public static final String CONJUGATE_GRADIENT = ResourceManager.getResource("CONJUGATE_GRADIENT");
   public static final String STEEPEST_DESCENT = ResourceManager.getResource("STEEPEST_DESCENT");
   public static final String NEWTON_RAPHSON = ResourceManager.getResource("NEWTON_RAPHSON");

   /**
    * Derived optimizer label, mirrored from minimization by parseMinimization and mapped back by
    * setMinimization.
    */
   private SettingsValue optMethod = new SettingsValue(CONJUGATE_GRADIENT);



   /**
    * Raw minimizer word from the file; together with optimization it is overwritten from optMethod
    * on each write.
    */
   private SettingsValue minimization = new SettingsValue("block_diagonalNR");
   /**
    * Never read from the file; setMinimization sets it to "one_atom" for Newton-Raphson and
    * "all_atom" otherwise, and write prints it last.
    */
   private SettingsValue optimization = new SettingsValue("all_atom");
   private SettingsValue convergence = new SettingsValue("0.001");


   public static final String KCAL_PER_MOLE = "kcal/mol";
   public static final String KJ_PER_MOLE = "kJ/mol";
   public static final String EV = "eV";

   /**
    * Holds one of the three unit literals above, mirrored from the numeric energy_units code: 1
    * kcal/mol, 2 kJ/mol, 3 eV.
    */
   private SettingsValue convUnits = new SettingsValue(KCAL_PER_MOLE);


   /**
    * Energy-term flags below are presence keywords: read sets them to "true" when the keyword is
    * seen and never sets them back to "false".
    */
   private SettingsValue energy_units = new SettingsValue("1");
   private SettingsValue bond_stretch = new SettingsValue("false");
   private SettingsValue bond_angle = new SettingsValue("false");
   private SettingsValue dihedral_angle = new SettingsValue("false");
   private SettingsValue improper_torsion = new SettingsValue("false");
   private SettingsValue torsion_stretch = new SettingsValue("false");
   private SettingsValue bend_bend = new SettingsValue("false");
   private SettingsValue van_der_Waals = new SettingsValue("false");
   private SettingsValue hydrogen_bond = new SettingsValue("false");
   private SettingsValue electrostatics = new SettingsValue("false");



   /**
    * Charge model pair derived from Elec_method; on write only bondDipoles is consulted, so
    * pCharges has no effect on output.
    */
   private SettingsValue bondDipoles = new SettingsValue("true");
   private SettingsValue pCharges = new SettingsValue("false");

   /**
    * Raw electrostatics code: 2 selects point charges, any other value selects bond dipoles.
    */
   private SettingsValue Elec_method = new SettingsValue("1");
   private SettingsValue vdW_cutoff = new SettingsValue("9.00");
   private SettingsValue vdW_update = new SettingsValue("50");
   private SettingsValue relaxation = new SettingsValue("1.00");
   private SettingsValue embed_Hydrogens = new SettingsValue("false");
   private SettingsValue characterize_pt = new SettingsValue("false");
   private SettingsValue MM_Details = new SettingsValue("1");
   private SettingsValue MM_Log = new SettingsValue("1");
   private SettingsValue RefreshLog = new SettingsValue("10");
   private SettingsValue update = new SettingsValue("1");
   /**
    * The five detail flags are bits 1, 2, 4, 8 and 16 of PrintControl. The default 30 = 2+4+8+16
    * gives detail01 false and the rest true, which matches these initial values.
    */
   private SettingsValue detail01 = new SettingsValue("false");
   private SettingsValue detail02 = new SettingsValue("true");
   private SettingsValue detail04 = new SettingsValue("true");
   private SettingsValue detail08 = new SettingsValue("true");
   private SettingsValue detail16 = new SettingsValue("true");
   private SettingsValue PrintControl = new SettingsValue("30");
   private SettingsValue initialT = new SettingsValue("0");
   private SettingsValue finalT = new SettingsValue("300");
   private SettingsValue sim_time = new SettingsValue("10");
   private SettingsValue time_step = new SettingsValue("0.001");
   private SettingsValue eql_time = new SettingsValue("0");
   private SettingsValue ensemb = new SettingsValue("0");
   private SettingsValue Verlet = new SettingsValue("1");
   private SettingsValue pbound = new SettingsValue("0");
   private SettingsValue constraint = new SettingsValue("0");
   private SettingsValue sample_rate = new SettingsValue("10");
   private SettingsValue movie = new SettingsValue("true");

   /**
    * Reads the file immediately, so the file must exist and be readable or construction fails with
    * the IOException.
    */
   public CONFLEX6MechanicsSettingsBean( File settingsFile ) throws IOException {
      this.settingsFile = settingsFile;
      read( settingsFile );
   }

   /**
    * Scans line by line and overwrites only the fields whose keywords appear. It does not reset
    * fields first, so reading a second file into the same bean keeps any values that file leaves
    * out. The derived fields are rebuilt only after the whole file is read.
    */
   public void read( File settingsFile ) throws IOException {
      // try-with-resources closes the reader even when a line fails to parse; the 4096 is the
      // buffer size in characters.
      try( BufferedReader bufferedReader = new BufferedReader( new FileReader( settingsFile ), 4096 ) ) {
         String inbuf;
         while ( (inbuf = bufferedReader.readLine()) != null ) {
            // Splits on spaces and tabs, so indented lines such as the energy-term entries inside
            // the energy_terms block parse the same as top-level ones.
            StringTokenizer st = new StringTokenizer( inbuf, " \t" );
            // Blank or whitespace-only lines yield no tokens and are skipped.
            if ( !st.hasMoreTokens() )
               continue;
            // Only the first token selects the setting, matched by prefix, so the first branch
            // whose keyword starts the token wins. Value keywords take the next token on the same
            // line; if none is there, nextToken throws and the exception leaves read.
            String token = st.nextToken();
            if( token.startsWith( "Parameter_file" ) ) {
               Parameter_file.replace( st.nextToken() );
            } else if( token.startsWith( "generate_map" ) ) {
               generate_map.replace( st.nextToken() );
            } else if( token.startsWith( "iter_limit" ) ) {
               iter_limit.replace( st.nextToken() );
            } else if( token.startsWith( "force_field" ) ) {
               force_field.replace( st.nextToken() );
            } else if( token.startsWith( "augmented" ) ) {
               // Presence keywords carry no value: the keyword alone turns the flag on.
               augmented.replace( "true" );
            } else if( token.startsWith( "minimization" ) ) {
               minimization.replace( st.nextToken() );
            } else if( token.startsWith( "convergence" ) ) {
               convergence.replace( st.nextToken() );
            } else if( token.startsWith( "energy_units" ) ) {
               energy_units.replace( st.nextToken() );
            } else if( token.startsWith( "energy_terms" ) ) {
               // Energy terms are matched wherever they occur, not only between energy_terms and
               // end_of_energy.
               ;// section marker, nothing to store
            } else if( token.startsWith( "bond_stretch" ) ) {
               bond_stretch.replace( "true" );
            } else if( token.startsWith( "bond_angle" ) ) {
               bond_angle.replace( "true" );
            } else if( token.startsWith( "dihedral_angle" ) ) {
               dihedral_angle.replace( "true" );
            } else if( token.startsWith( "improper_torsion" ) ) {
               improper_torsion.replace( "true" );
            } else if( token.startsWith( "torsion_stretch" ) ) {
               torsion_stretch.replace( "true" );
            } else if( token.startsWith( "bend_bend" ) ) {
               bend_bend.replace( "true" );
            } else if( token.startsWith( "van_der_Waals" ) ) {
               van_der_Waals.replace( "true" );
            } else if( token.startsWith( "hydrogen_bond" ) ) {
               hydrogen_bond.replace( "true" );
            } else if( token.startsWith( "electrostatics" ) ) {
               electrostatics.replace( "true" );
            } else if( token.startsWith( "end_of_energy" ) ) {
               ;// section marker, nothing to store
            } else if( token.startsWith( "Elec_method" ) ) {
               Elec_method.replace( st.nextToken() );
            } else if( token.startsWith( "vdW_cutoff" ) ) {
               vdW_cutoff.replace( st.nextToken() );
            } else if( token.startsWith( "vdW_update" ) ) {
               vdW_update.replace( st.nextToken() );
            } else if( token.startsWith( "relaxation" ) ) {
               relaxation.replace( st.nextToken() );
            } else if( token.startsWith( "embed_Hydrogens" ) ) {
               embed_Hydrogens.replace( "true" );
            } else if( token.startsWith( "characterize_pt" ) ) {
               characterize_pt.replace( "true" );
            } else if( token.startsWith( "MM_Details" ) ) {
               MM_Details.replace( st.nextToken() );
            } else if( token.startsWith( "MM_Log" ) ) {
               MM_Log.replace( st.nextToken() );
            } else if( token.startsWith( "RefreshLog" ) ) {
               RefreshLog.replace( st.nextToken() );
            } else if( token.startsWith( "update" ) ) {
               update.replace( st.nextToken() );
            } else if( token.startsWith( "PrintControl" ) ) {
               PrintControl.replace( st.nextToken() );
            } else if( token.startsWith( "initialT" ) ) {
               initialT.replace( st.nextToken() );
            } else if( token.startsWith( "finalT" ) ) {
               finalT.replace( st.nextToken() );
            } else if( token.startsWith( "sim_time" ) ) {
               sim_time.replace( st.nextToken() );
            } else if( token.startsWith( "time_step" ) ) {
               time_step.replace( st.nextToken() );
            } else if( token.startsWith( "eql_time" ) ) {
               eql_time.replace( st.nextToken() );
            } else if( token.startsWith( "ensemb" ) ) {
               ensemb.replace( st.nextToken() );
            } else if( token.startsWith( "Verlet" ) ) {
               Verlet.replace( st.nextToken() );
            } else if( token.startsWith( "pbound" ) ) {
               pbound.replace( st.nextToken() );
            } else if( token.startsWith( "constraint" ) ) {
               constraint.replace( st.nextToken() );
            } else if( token.startsWith( "sample_rate" ) ) {
               sample_rate.replace( st.nextToken() );
            } else if( token.startsWith( "movie" ) ) {
               movie.replace("true");
            } else {
              continue;
            }
         }
      } 
      // The derivations run after the loop so that parseGenerate_map sees the final iter_limit
      // whatever order the keywords appear in.
      parseGenerate_map();
      parseForce_field();
      parseMinimization();
      parseEnergy_units();
      parseElec_method();
      parsePrintControl();
   }

   /**
    * No-op; the customization string is ignored.
    */
   public void customize( String customization ) {
      // nothing to customize for this bean
   }

   public void write() {
      write( settingsFile );
   }

   /**
    * Opening the FileWriter truncates the file at once. An IOException here is rethrown unchecked,
    * so callers of write see no checked exception. Later print errors are not reported, because
    * PrintWriter records them only for checkError.
    */
   public void write( File settingsFile ) {
      PrintWriter out = null;
      try {
    	 out = new PrintWriter( new BufferedWriter( new FileWriter( settingsFile ) ) );
      } catch( IOException e ) {
         throw new RuntimeException( e );
      }

      // These calls change the bean's own raw fields, and setGenerate_map can also change
      // iter_limit, before anything is printed. The printed values therefore always agree with the
      // derived fields.
      setGenerate_map();
      setForce_field(); 
      setMinimization();
      setEnergy_units();
      setElec_method();
      setPrintControl(); 



      out.println( "Parameter_file " + Parameter_file);

      // A zero search code is left out entirely; after reading such a file, the job type is chosen
      // from iter_limit instead.
      if (!generate_map.equals("0")) {
         out.println( "generate_map " + generate_map);			  
      }
        
      out.println( "iter_limit " + iter_limit);
      out.println( "force_field " + force_field);
      // Presence keywords are written bare when their flag is true and omitted otherwise, the same
      // form read accepts.
      if (augmented.booleanValue() ) {
         out.println( "augmented" );
      }

      out.println( "minimization " + minimization);
           
      out.println( "convergence " + convergence);
	  
      out.println( "energy_units " + energy_units);
      // The enabled term names are printed indented between energy_terms and end_of_energy.
      out.println( "energy_terms" );
	  
 
      if (bond_stretch.booleanValue() ) {
         out.println( "    bond_stretch" );
      }
      if (bond_angle.booleanValue() ) {
         out.println( "    bond_angle" );
      }
      if (dihedral_angle.booleanValue() ) {
         out.println( "    dihedral_angle" );
      }
      if (improper_torsion.booleanValue() ) {
         out.println( "    improper_torsion" );
      }
      if (torsion_stretch.booleanValue() ) {
         out.println( "    torsion_stretch" );
      }
      if (bend_bend.booleanValue() ) {
         out.println( "    bend_bend" );
      }
      if (van_der_Waals.booleanValue() ) {
         out.println( "    van_der_Waals" );
      }
      if (hydrogen_bond.booleanValue() ) {
         out.println( "    hydrogen_bond" );
      }
      if (electrostatics.booleanValue() ) {
         out.println( "    electrostatics" );
      }
   // stretch_bend is written only when both bond_stretch and bond_angle are on; no field stores
   // it.
   if (bond_stretch.booleanValue()  && bond_angle.booleanValue() ) {
      out.println("    stretch_bend" );
   }
        
   out.println( "end_of_energy");
   out.println( "Elec_method " + Elec_method);  
   out.println( "vdW_cutoff " + vdW_cutoff);

   out.println( "vdW_update " + vdW_update);
   out.println( "relaxation " + relaxation);

   if (embed_Hydrogens.booleanValue() ) {
       out.println( "embed_Hydrogens" );
   }
   if (characterize_pt.booleanValue() ) {
       out.println( "characterize_pt" );
   } 
   out.println( "RefreshLog " + RefreshLog);

   out.println( "update " + update);
           
   out.println( "PrintControl " + PrintControl);
   
   out.println( "initialT " + initialT);
   out.println( "finalT " + finalT);
   out.println( "sim_time " + sim_time);
   out.println( "time_step " + time_step);
   out.println( "eql_time " + eql_time);
   out.println( "MM_Details " + MM_Details);
   out.println( "MM_Log " + MM_Log);
   out.println( "ensemb " + ensemb);
   out.println( "Verlet " + Verlet);
   out.println( "pbound " + pbound);
   out.println( "constraint " + constraint);
   out.println( "sample_rate " + sample_rate);
   out.println( "movie");
   // optimization is the value set by setMinimization just above, not anything read from the file.
   out.println( "optimization " + optimization);

   // Flushing and closing the writer here releases the file; an exception thrown earlier in this
   // method would leave it open.
   out.flush();
   out.close();
   }
   
   public SettingsValue getParameter_file() {
      return Parameter_file;
   }

   /**
    * Job type, map and pass flags are UI-level values with no keywords of their own; they reach
    * the file only as the generate_map code and iter_limit.
    */
   public SettingsValue getJobType() {
      return jobType;
   }
   
   public SettingsValue getRigidMap() {
      return rigidMap;
   }

   public SettingsValue getOptMap() {
      return optMap;
   }

   public SettingsValue getSinglePass() {
      return singlePass;
   }

   public SettingsValue getMultiplePass() {
      return multiplePass;
   }

   /**
    * Maps generate_map to a job type and pass flags, then forces iter_limit to fit it. Example:
    * code 1 gives rigid exhaustive search and iter_limit "0". Code 2 with iter_limit 0 gives
    * flexible exhaustive search and iter_limit "300".
    */
   private void parseGenerate_map() {
      switch (generate_map.intValue()) {
         case 1: 
         	 jobType.replace(EXHAUSTIVE_SEARCH);
         	 rigidMap.replace ("true");   
         	 optMap.replace ("false");
            break;
         case 2: 
         	jobType.replace(EXHAUSTIVE_SEARCH);
         	rigidMap.replace ("false");
         	optMap.replace ("true");
         	break;
         case 3: 
         	jobType.replace(SEQUENTIAL_SEARCH);
         	singlePass.replace ("true");
         	multiplePass.replace ("false");
            break;
         case 4:  
         	jobType.replace(SEQUENTIAL_SEARCH);
         	singlePass.replace ("false");
         	multiplePass.replace ("true");
         	break;
         // Code 0 covers two jobs, told apart by iter_limit: 300 gives structure optimization, 0
         // gives current energy.
         case 0: 
         	if (iter_limit.intValue() > 0) 
         	   jobType.replace(OPTIMIZE_STRUCTURE);	
         	else 
         	   jobType.replace(CURRENT_ENERGY);	
         	break;
         // Unrecognised codes such as 7 fall back to structure optimization and keep the earlier
         // map and pass flags.
         default: 
         	jobType.replace(OPTIMIZE_STRUCTURE);
         	break;
         } 
         // current energy and rigid exhaustive search run no optimization iterations
         if( !jobType.equals( CURRENT_ENERGY ) && !( jobType.equals( EXHAUSTIVE_SEARCH ) && rigidMap.booleanValue() ) ) {
            // Jobs that iterate need a nonzero limit, so a zero is raised to the default 300; a
            // nonzero limit is kept as it is.
            if( iter_limit.intValue() == 0 )
               iter_limit.replace( "300" );
         }else  { 
           // Current-energy and rigid exhaustive jobs always end with iter_limit 0, which is what
           // lets a code of 0 decode back to current energy.
           iter_limit.replace( "0" );
        }
   }

   /**
    * Inverse of parseGenerate_map. Current energy and structure optimization both encode as "0",
    * so the iter_limit normalisation below is what separates them on the next read.
    */
   private void setGenerate_map() {
		if ( jobType.equals(CURRENT_ENERGY )) { 
         generate_map.replace( "0" );
		} else if ( jobType.equals(EXHAUSTIVE_SEARCH) ) {
		    generate_map.replace( rigidMap.booleanValue() ? "1" : "2" );
		 } else if ( jobType.equals(SEQUENTIAL_SEARCH) ) {
		    generate_map.replace( singlePass.booleanValue() ? "3" : "4" );
		 } else {
		    generate_map.replace( "0" );
      }
      // Example: choosing current energy after an optimization with iter_limit 300 rewrites
      // iter_limit to "0". On reread, code 0 with limit 0 then gives current energy again.
      if( !jobType.equals( CURRENT_ENERGY ) && !( jobType.equals( EXHAUSTIVE_SEARCH ) && rigidMap.booleanValue() ) ) {
         if( iter_limit.intValue() == 0 )
            iter_limit.replace( "300" );
      }else   { 
        iter_limit.replace( "0" );
	   }
   }
   
   /**
    * Returns the mirrored resource label; changes to it take effect in the file through
    * setForce_field at write time.
    */
   public SettingsValue getForceField() {
      return forceField;
   }

   /**
    * Case-insensitive match, so "mm3" and "MM3" both select MM3; any unlisted word, or none,
    * yields MMFF94S.
    */
   protected void parseForce_field() {
      if (force_field.equalsIgnoreCase("MM2") ) { 
        forceField.replace(CONFLEX6_MM2);   
      } else if ( force_field.equalsIgnoreCase("MM3") ) { 
         forceField.replace ( CONFLEX6_MM3 );
      } else if ( force_field.equalsIgnoreCase("EMM2") ) {
         forceField.replace ( CONFLEX6_EMM2 );
      } else if ( force_field.equalsIgnoreCase("MMFF") ) {
         forceField. replace ( CONFLEX6_MMFF );
      } else {
         // This branch also covers a literal "MMFF94S", which is why it has no separate test.
         forceField.replace ( CONFLEX6_MMFF94S );
      } 
   }

   /**
    * Maps the label back to the canonical upper-case word. Any label not in the list is written as
    * MMFF94S.
    */
   protected void setForce_field() {
      if (forceField.equals(  CONFLEX6_MM2) ) {
         force_field.replace ( "MM2" );  
      } else if ( forceField.equals(CONFLEX6_MM3) ) { 
          force_field.replace ( "MM3" ); 
      } else if ( forceField.equals(CONFLEX6_EMM2) ) {
          force_field.replace ( "EMM2" ); 
      } else if ( forceField.equalsIgnoreCase(CONFLEX6_MMFF) ) {
          force_field.replace ( "MMFF" ); 
      } else {
          force_field.replace ( "MMFF94S");
      } 
   }

   public SettingsValue getOptMethod() {
      return optMethod;
   }

   /**
    * "block_diagonalNR" maps to Newton-Raphson and "steepest_descent" to steepest descent,
    * ignoring case; every other word, including "conjugate_gradient", maps to conjugate gradient.
    */
   private void parseMinimization() {
    
      if (minimization.equalsIgnoreCase("block_diagonalNR") ) { 
        optMethod.replace( NEWTON_RAPHSON );
      }
      else if ( minimization.equalsIgnoreCase("steepest_descent") )  {
        optMethod.replace(STEEPEST_DESCENT);
      } else {
         // Note that the field default "block_diagonalNR" decodes to Newton-Raphson even though
         // optMethod starts as conjugate gradient, so read replaces the initial choice.
         optMethod.replace(CONJUGATE_GRADIENT);
      }
   }
   
   
   /**
    * Also rewrites optimization, so the minimizer choice decides both written keywords.
    */
   private void setMinimization() {
      if ( optMethod.equals( NEWTON_RAPHSON )) { 
         minimization.replace ( "block_diagonalNR" );  
          // Newton-Raphson is paired with one-atom optimization; the other methods use all atoms.
          optimization.replace ( "one_atom" ); 
      
      } else if ( optMethod.equals(STEEPEST_DESCENT) ) { 
          minimization.replace( "steepest_descent" );
           optimization.replace( "all_atom" );  
      
      } else  {
          minimization.replace( "conjugate_gradient" ); 
          optimization.replace( "all_atom" ); 
      }
     
   }
   
   public SettingsValue getIter_limit() {
      return iter_limit;
   }

   public SettingsValue getConvergence() {
      return convergence;
   }
   
   public SettingsValue getConvUnits() {
      return convUnits;
   }

   /**
    * Turns the numeric code into a unit literal; codes outside 1 to 3 fall back to kcal/mol.
    */
   private void parseEnergy_units() {
      switch (energy_units.intValue()) {
      case 1:
         convUnits.replace(KCAL_PER_MOLE);
         break;
      case 2:
         convUnits.replace(KJ_PER_MOLE);
         break;
      case 3:
         convUnits.replace(EV);
         break;
      // An unknown code such as 5 decodes to kcal/mol and is then written back as "1".
      default:
         convUnits.replace(KCAL_PER_MOLE);
         break;
      }
   }

   /**
    * Units other than eV and kJ/mol, including any unexpected string, are written as code 1.
    */
   private void setEnergy_units() {
      if( convUnits.equals(EV) ) {
         energy_units.replace("3");
      } else if( convUnits.equals( KJ_PER_MOLE) ) {
         energy_units.replace("2");
      } else {
         energy_units.replace("1");
      }
   }


   public SettingsValue getBond_stretch() {
      return bond_stretch;
   }

   public SettingsValue getBond_angle() {
      return bond_angle;
   }

   public SettingsValue getDihedral_angle() {
      return dihedral_angle;
   }

   public SettingsValue getImproper_torsion() {
      return improper_torsion;
   }      

   public SettingsValue getTorsion_stretch() {
      return torsion_stretch;
   }

   public SettingsValue getBend_bend() {
      return bend_bend;
   }

   public SettingsValue getVan_der_Waals() {
      return van_der_Waals;
   }

   public SettingsValue getHydrogen_bond() {
      return hydrogen_bond;
   }

   public SettingsValue getElectrostatics() {
      return electrostatics;
   }

   public SettingsValue getBondDipoles() {
      return bondDipoles;
   }

   public SettingsValue getPCharges() {
      return pCharges;
   }

   /**
    * Code 2 turns point charges on and bond dipoles off; every other code selects bond dipoles.
    */
   private void parseElec_method() {
      switch (Elec_method.intValue()) {
      case 2:
         bondDipoles.replace("false");
         pCharges.replace("true"); 
         break;
      // Includes code 1 and any unexpected code, which setElec_method later rewrites as "1".
      default:
         bondDipoles.replace("true");
         pCharges.replace("false");
      }
   }
    
   /**
    * Encodes from bondDipoles alone: true writes "1", false writes "2", so setting pCharges
    * without clearing bondDipoles does not change the file.
    */
   private void setElec_method() {
        Elec_method.replace(bondDipoles.booleanValue() ? "1" : "2" );
   }

   public SettingsValue getVdW_cutoff() {
      return vdW_cutoff;
   }

   public SettingsValue getVdW_update() {
      return vdW_update;
   }

   public SettingsValue getRelaxation() {
      return relaxation;
   }

   public SettingsValue getEmbed_Hydrogens() {
      return embed_Hydrogens;
   }

   public SettingsValue getCharacterize_pt() {
      return characterize_pt;
   }
 
   public SettingsValue getMM_Details() {
      return MM_Details;
   }
   

   public SettingsValue getMM_Log() {
      return MM_Log;
   }

   public SettingsValue getRefreshLog() {
      return RefreshLog;
   }

   public SettingsValue getUpdate() {
      return update;
   }

   public SettingsValue getDetail01() {
      return detail01;
   }

   public SettingsValue getDetail02() {
      return detail02;
   }

   public SettingsValue getDetail04() {
      return detail04;
   }

   public SettingsValue getDetail08() {
      return detail08;
   }

   public SettingsValue getDetail16() {
      return detail16;
   }      

   /**
    * Splits the PrintControl integer into five flag strings by masking each bit; higher bits are
    * dropped. Example: 19 = 16+2+1 sets detail01, detail02 and detail16 to "true" and the other
    * two to "false".
    */
   private void parsePrintControl() {
      int i = PrintControl.intValue();
      detail01.replace(String.valueOf((i&1)!=0));
      detail02.replace(String.valueOf((i&2)!=0));
      detail04.replace(String.valueOf((i&4)!=0));
      detail08.replace(String.valueOf((i&8)!=0));
      detail16.replace(String.valueOf((i&16)!=0));
   }

   /**
    * Rebuilds PrintControl as the sum of the set bits, so any bit above 16 from the original file
    * is lost on write. Example: only detail04 and detail08 on gives 12.
    */
   private void setPrintControl() {
      int i = 0;
      i+=detail01.booleanValue() ? 1 : 0;
      i+=detail02.booleanValue() ? 2 : 0;
      i+=detail04.booleanValue() ? 4 : 0;
      i+=detail08.booleanValue() ? 8 : 0;
      i+=detail16.booleanValue() ? 16 : 0;
       PrintControl.replace(String.valueOf(i));
   }

   /**
    * Always returns false, so this bean never reports a match with any other bean, including
    * itself.
    */
   public boolean matches(SettingsBean other) {
      return false;
   }

}
