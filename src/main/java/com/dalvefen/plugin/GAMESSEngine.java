/*
 * Runs GAMESS calculations for the host by filling in the engine wrapper's hooks, and turns the
 * results back into sample, map and trajectory files. The constructor detects the install and its
 * restart and scratch folders once into a static configuration that every instance shares.
 * addInputFile and setSettings record the sample and settings, and the host then calls createInput
 * once per run until it returns null. buildCommandLine launches a platform script on an input
 * named by a lazily reserved temp prefix, processPartialResult reads the log and updates samples,
 * and processOutput gathers the files to return. Multi-run jobs keep their state in instance
 * fields between calls: a potential energy surface grid walk, an IRC run forward then backward,
 * and Hessian reuse.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.GAMESSNMRReferenceShift;
import com.dalvefen.dataio.GamessOutputReader;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SCIGRESSMap;
import com.dalvefen.dataio.gamess.GAMESSGeometryLabel;
import com.dalvefen.dataio.gamess.GAMESSInputWriter;
import com.dalvefen.dataio.gamess.GAMESSSettingsBean;
import com.dalvefen.dataio.gamess.GAMESSUtils;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.GAMESSSettingsDialog;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheFileType;
import com.scigress.KnownProcedures;
import com.scigress.ResourceManager;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.AngleLabel;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DihedralLabel;
import com.scigress.chemicalsample.DistanceLabel;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.ImproperTorsionLabel;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapDependentInfo;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.QuantumBonds;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.procedure.SCIGRESSMapMovieType;
import com.scigress.procsettings.SettingsValue;
import com.scigress.window.ChemSampSharedContainer;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GAMESS wrapper engine, used for all GAMESS calculations
 */
public class GAMESSEngine extends EngineWrapper
{
  /** Logger. */
  private static final Logger m_log = LogManager.getLogger(GAMESSEngine.class);

  /**
   * Work-directory name of the Hessian carried between steps: processPartialResult moves an IR
   * frequency run's restart .dat file here, and processHessianMatrix later reads its $HESS block
   * for IRC and Raman inputs.
   */
  private static final String INTER_CALC_HESSIAN_FILE = "gamess.dat";

  /**
   * Exit value that processPartialResult reports as leftover temporary files for this sample.
   */
  private static final int TEMP_FILES_PRESENT_ERR_CODE = 4;

  /**
   * Base name of the log that GAMESS output goes to in the work directory. The Unix script appends
   * to it with ">>", so each grid point deletes the old log before it runs.
   */
  private static final String LOG_FILENAME_PREFIX = "gamess";

  /**
   * Folders found from the configured executable path and its parameters file or run script.
   */
  private static class DetectedConfiguration
  {
    /**
     * Parent folder of the configured executable.
     */
    private String gamessPath;
    /**
     * Parameters file that was found. On Windows it is null when neither rungms.gms nor
     * parameters.gms exists; isLicensed only warns about that, but prepareParametersFile then
     * throws.
     */
    private File parametersFile;
    private File gamessAuxdataFolder;
    /**
     * Holds the .dat and .trj files that the results code reads after a run, and is swept by
     * removeTemporaryFiles.
     */
    private File gamessRestartFolder;
    /**
     * Swept by removeTemporaryFiles together with the restart folder.
     */
    private File gamessScratchFolder;
  }

  /** Unique prefix used for the input and temporary file names of the engine. */
  private String calcInputPrefix = null;
  /** The sample file the calculation works on. */
  private File csfFile;
  /**
   * Any CSF added after the first one. A NEB run uses it as the product sample.
   */
  private File csfOtherFile;
  /**
   * Passed to the input writer along with the parsed bean.
   */
  private File settingsFile;
  /**
   * NEB trajectory reported by the output reader. It is replaced by its copy <sample>.trj in the
   * work directory so it can be returned with the outputs.
   */
  private File trajectoryFile;
  /** The calculation settings. */
  private GAMESSSettingsBean settingsBean;

  /**
   * Grid axes for a surface scan, built on the first grid call. Index 0 is stepped on every point
   * and index 1 only when index 0 wraps.
   */
  private List<GAMESSGeometryLabel> geometryLabels;
  /**
   * Path of every grid point sample in calculation order. Its size is the current step number, and
   * makePESMap reads the files back in this order as frames.
   */
  private List<String> chemSampPointOnPESNames = new ArrayList<String>();
  /**
   * Points read from the trajectory files of both IRC runs, forward run first.
   */
  private List<IRCData> ircTrajectory = new ArrayList<IRCData>();
  /**
   * Lines inside the $HESS block, handed to the input writer. The list is empty until
   * processHessianMatrix runs.
   */
  private List<String> hessianData = new ArrayList<String>();
  /**
   * Per-image energies and positions from a valid NEB log. The field stays null otherwise, and
   * processOutput then builds no map.
   */
  private List<GamessOutputReader.NEBImageData> nebImageData;
  /**
   * Pairs atoms of the grid point sample with those of its input copy. It is used when results are
   * written back into samples.
   */
  private Map<PartRef, PartRef> atomMapping;

  /**
   * Set once the final input of a job has been written. The next createInput call then returns
   * null.
   */
  private boolean doNotContinue = false;
  /**
   * Cleared after the first grid point sets up the labels.
   */
  private boolean firstPEScalculation = true;
  /**
   * Direction of the next IRC input. It turns false after the forward input is written, so the
   * second call writes the backward input and stops the job.
   */
  private boolean isIRCForwardDirection = true;
  /**
   * Makes the Hessian parse run once per engine even though IRC calls createInput twice.
   */
  private boolean hessianProcessed = false;

  /**
   * Copy of the sample that moves through the grid. Its path is rewritten for every point and the
   * point's results are written into it.
   */
  private ChemicalSample chemSampPointOnPES = null;

  /**
   * CSF file name without its extension, for example "benzene" for "benzene.csf". It names the
   * .map and .trj outputs.
   */
  private String sampleNameCore = null;
  /**
   * One-based position along label 0 and label 1, used in point names
   * pes_point_<label1>_<label0>.csf. For example, the first call makes pes_point_1_1 and the next
   * makes pes_point_1_2.
   */
  private int firstLabelPESpoint = 0;
  private int secondLabelPESpoint = 1;

  /**
   * Created by createInput. processPartialResult and processOutput both query it, so createInput
   * must run before them.
   */
  private GAMESSLogDescriptor logDescriptor;

  /**
   * Static and shared by every instance. It stays null when no executable path is set or the
   * scripted presence check fails, and isLicensed then disables the plug-in.
   */
  private static DetectedConfiguration config;

  /** Class constructor: check if GAMESS exists. */
  public GAMESSEngine()
  {
    // Detection runs only when an executable path is configured and no earlier instance has built
    // the configuration.
    String gamessExePath = SCIGRESSPreferences.getGAMESSExePath();
    if (gamessExePath != null && config == null)
    {
      synchronized (GAMESSEngine.class)
      {
        boolean exePresent = true;
        // On Linux with a header script, presence is checked by running "test -f" through a
        // generated script, with a timeout argument of 10000, so that the header's environment
        // applies. If writing the script fails, exePresent stays true.
        if (Util.isLinuxPlatform() && SCIGRESSPreferences.getGAMESSHeaderScriptPath() != null)
        {
          try
          {
            List<String> internalCommand = listOf("test", "-f", SCIGRESSPreferences.getGAMESSHeaderScriptPath());
            File scriptFile = createExecutionScript(SCIGRESSPreferences.getGAMESSHeaderScriptPath(), new File("tmp"), "checkGAMESS", internalCommand);
            log.info(String.format("Scripted verification of GAMESS presence: %s", scriptFile.getPath()));
            String[] cmd = { scriptFile.getAbsolutePath() };
            exePresent = isExecutablePresent(cmd, 10000);
            scriptFile.delete();
          }
          catch (IOException ioe)
          {
            log.error(String.format("Failed to execute the specified script: %s", SCIGRESSPreferences.getGAMESSHeaderScriptPath()), ioe);
          }
        }
        if (exePresent)
        {
          config = new DetectedConfiguration();
          // Lookup order: rungms.gms, then parameters.gms, then nothing on Windows. Elsewhere the
          // rungms script itself is parsed.
          config.gamessPath = new File(gamessExePath).getParent();
          if ((config.parametersFile = new File(config.gamessPath, "rungms.gms")) != null && config.parametersFile.exists())
          {
            readGMS(config.parametersFile);
          }
          else if ((config.parametersFile = new File(config.gamessPath, "parameters.gms")) != null && config.parametersFile.exists())
          {
            readGMS(config.parametersFile);
          }
          else if (Util.isWindowsPlatform())
          {
            config.parametersFile = null;
          }
          else
          {
            // On this branch parametersFile keeps the missing parameters.gms path rather than
            // null.
            readRunGMS(new File(config.gamessPath, "rungms"));
          }
        }
        else
        {
          log.error(String.format("Specified GAMESS executable is not present: %s", gamessExePath));
        }
      }
    }
  }

  @Override
  public String getName()
  {
    return "GAMESS";
  }

  @Override
  public String getDescription()
  {
    return "GAMESS Plugin for GAMESS VERSION = 18 AUG 2016 FROM IOWA STATE UNIVERSITY; M.W.SCHMIDT, K.K.BALDRIDGE, J.A.BOATZ, S.T.ELBERT, M.S.GORDON, J.H.JENSEN, S.KOSEKI, N.MATSUNAGA, K.A.NGUYEN, S.J.SU, T.L.WINDUS, TOGETHER WITH M.DUPUIS, J.A.MONTGOMERY J.COMPUT.CHEM.  14, 1347-1363(1993).";
  }

  /**
   * Shows the settings dialog modally over the caller and reports true unless the user cancelled
   * it.
   */
  @Override
  public boolean editSettings(String fileName, Component parentComponent)
  {
    SettingsDialog settingsDialog = new GAMESSSettingsDialog(new File(fileName));
    settingsDialog.setModal(true);
    settingsDialog.setLocationRelativeTo(parentComponent);
    settingsDialog.setVisible(true);
    return !settingsDialog.wasCancelled();
  }

  @Override
  protected void processPartialResult(String inputMolName, int exitValue) throws IOException
  {
    // A nonzero exit off Windows adds a hint to check the SCR, USERSCR and GMSPATH paths in
    // rungms.
    if (exitValue != 0 && !Util.isWindowsPlatform())
    {
      message(IComputeEngine.MessageChannel.DETAILS, "\nGAMESS engine encountered a problem.\n" + "It is possible that 'rungms' file doesn't contain correct paths.\n" + "Please open this file (located in GAMESS folder) and go to line starting from \"set TARGET\" (it should be about 60th line).\n" + "You have to specify absolute paths for \"SCR\" (scratch folder), \"USERSCR\" (restart folder) and \"GMSPATH\" (GAMESS folder) in order to run GAMESS.");
    }
    // Needs the descriptor that createInput set up for this run.
    if (logDescriptor.isNotStationaryPoint())
    {
      message(IComputeEngine.MessageChannel.DETAILS, "This is not a stationary point on the molecular PES.\n" + "The vibrational analysis is not valid.\n" + "Please try to optimize the geometry of the molecule first.\n");
    }
    if (exitValue == TEMP_FILES_PRESENT_ERR_CODE)
    {
      message(IComputeEngine.MessageChannel.DETAILS, "Temporary files for this sample detected by GAMESS.\n" + "It is possible that 'scr' folder is in unexpected location.\n" + "Please delete those files manually and contact with support@vendor.example.");
    }

    File outFile = new File(workDir, LOG_FILENAME_PREFIX + ".log");

    // The surface scan is recognised by its exact title string, here and in createInput,
    // processOutput and isIgnoreCoordinateUpdates.
    boolean isSurfaceCalculation = false;
    if (settingsBean.getCalculationType().equals("Probing a potential energy surface along grid of points"))
    {
      isSurfaceCalculation = true;
    }
    // The restart .dat file is named by the input prefix. An IR frequency run keeps it as
    // gamess.dat for a later Hessian parse; any other run deletes it.
    File datFile = new File(config.gamessRestartFolder, getCalcInputPrefix() + ".dat");
    if (datFile.exists())
    {
      if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.IR_FREQ.getTitle()))
      {
        Util.moveFile(datFile, new File(workDir, INTER_CALC_HESSIAN_FILE));
      }
      else
      {
        datFile.delete();
      }
    }
    // The reader's status chooses how the results are stored: VALID updates samples, and UNKNOWN
    // does so only when the user asked for files back on stop or kill.
    GamessOutputReader gor = new GamessOutputReader(outFile, isSurfaceCalculation);
    GamessOutputReader.Status calcStatus = gor.readGamessOutput();
    if (calcStatus == GamessOutputReader.Status.VALID)
    {
      if (isSurfaceCalculation)
      {
        // Grid results go into the moving point sample through atomMapping, not into the original
        // CSF.
        gor.updateCSF(chemSampPointOnPES, atomMapping, true);
      }
      else if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.IRC.getTitle()))
      {
        // Runs after each of the two IRC runs, so the forward points and then the backward points
        // pile up in ircTrajectory.
        processIRCTrajectory();
      }
      else if (settingsBean.getCalculationType().equals("NMR spectrum"))
      {
        // NMR results are written with the reference shifts that GAMESSNMRReferenceShift reads.
        GAMESSNMRReferenceShift referenceShift = GAMESSNMRReferenceShift.readReferenceShift();
        ChemicalSample cs = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
        gor.updateCSF(cs, atomMapping, referenceShift, true);
      }
      else if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.NEB.getTitle()))
      {
        // NEB keeps its images for the map and does not write to the CSF.
        nebImageData = gor.getNEBImages();
        trajectoryFile = gor.getTrajectoryFile();
        if (trajectoryFile == null)
        {
          message(IComputeEngine.MessageChannel.DETAILS, "Trajectory file has NOT been located. The calculation CANNOT be restarted!");
        }
        else if (trajectoryFile.exists())
        {
          File returnedFile = new File(workDir, sampleNameCore + ".trj");
          FileUtils.copyFile(trajectoryFile, returnedFile);
          trajectoryFile = returnedFile;
        }
        else
        {
          message(IComputeEngine.MessageChannel.DETAILS, String.format("Trajectory file %s is NOT present. The calculation CANNOT be restarted.", trajectoryFile));
        }
      }
      else
      {
        ChemicalSample cs = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
        gor.updateCSF(cs, atomMapping, true);
      }
    }
    else if (calcStatus == GamessOutputReader.Status.UNKNOWN && (terminateRequest == IComputeEngine.TerminateMethod.KILL_AND_RETURN_FILES || terminateRequest == IComputeEngine.TerminateMethod.STOP_AND_RETURN_FILES))
    {
      ChemicalSample cs = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
      gor.updateCSF(cs, atomMapping, true);
    }

    // Renames the log to the point's .log so every grid point keeps its own log.
    if (isSurfaceCalculation)
    {
      File stepLogName = new File(chemSampPointOnPES.getPath());
      stepLogName = Util.changeExtension(stepLogName, CACheFileType.LOG);
      outFile.renameTo(stepLogName);
    }

    // The reader's error message wins. An INVALID status with no message falls back to a generic
    // resource text. Either way the fail reason is set, and processOutput then returns no CSF or
    // map.
    String errorMessage = gor.getErrorMessage();
    if (errorMessage != null)
    {
      message(IComputeEngine.MessageChannel.DETAILS, "\n" + errorMessage);
      setFailReason("blank");
    }
    else if (calcStatus == GamessOutputReader.Status.INVALID && (errorMessage == null))
    {
      message(IComputeEngine.MessageChannel.DETAILS, "\n" + ResourceManager.getResource("GAMESS_FAILED"));
      setFailReason("blank");
    }
    // Warnings are reported whether the run succeeded or not.
    for (String warningMessage : gor.getWarningMessages())
    {
      message(IComputeEngine.MessageChannel.DETAILS, String.format("\n * * * %s * * *", warningMessage));
    }
  }

  /**
   * Only CSF names are taken. The first one becomes the main sample, fixes sampleNameCore and
   * clears temporary files from the restart and scratch folders; later ones go to csfOtherFile.
   */
  @Override
  public void addInputFile(String inputFileName, IComputeEngine.TransferrableFiles inputType)
  {
    if (CACheFileType.CSF.matches(inputFileName))
    {
      if (csfFile == null)
      {
        csfFile = new File(workDir, inputFileName);
        String csfName = csfFile.getName();
        sampleNameCore = csfName.substring(0, csfName.lastIndexOf('.'));
        // This needs workDir, because the call reserves the input prefix file there.
        removeTemporaryFiles();
      }
      else
      {
        csfOtherFile = new File(workDir, inputFileName);
      }
    }
  }

  /**
   * Keeps the settings path for the writer and parses it. An IOException is rethrown unchecked,
   * because the overridden signature declares none.
   */
  @Override
  public void setSettings(String fileName)
  {
    settingsFile = new File(workDir, fileName);
    try
    {
      settingsBean = new GAMESSSettingsBean(new File(workDir, fileName));
    }
    catch (IOException ioe)
    {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Builds the arguments in this order: runner script (plus a PID helper on Windows), rungms path,
   * input file name, version and process count.
   */
  @Override
  protected List<String> buildCommandLine(String inputFileName, Map<String, String> environmentalVariables) throws Exception
  {
    ArrayList<String> command = new ArrayList<String>();

    if (Util.isWindowsPlatform())
    {
      command.add(myDirectory.getAbsolutePath() + File.separatorChar + "sg_rungms.bat");
      command.add(myDirectory.getAbsolutePath() + File.separatorChar + "getpids.exe");
      command.add(SCIGRESSPreferences.getGAMESSRungmsPath());
      command.add(getCalcInputPrefix() + CACheFileType.GAMESS.getDotSuffix());
      command.add(SCIGRESSPreferences.getGAMESSVersion());
      command.add(String.valueOf(getNumberOfRequestedProcesses()));
      // Extra environment entry for the MPI launcher, set only on Windows.
      environmentalVariables.put("I_MPI_HYDRA_BSTRAP_KEEP_ALIVE", "yes");
    }
    else
    {
      if (SCIGRESSPreferences.getGAMESSHeaderScriptPath() != null)
      {
        // $1 to $4 take the four arguments added below, so they must stay in this order. Output
        // and errors are appended to gamess.log.
        List<String> internalCommand = listOf("$1", "$2", "$3", "$4", ">>", LOG_FILENAME_PREFIX + ".log", "2>&1");
        File scriptFile = createExecutionScript(SCIGRESSPreferences.getGAMESSHeaderScriptPath(), workDir, "exec", internalCommand);
        log.info(String.format("Scripted execution of GAMESS: %s", scriptFile.getPath()));
        command.add(scriptFile.getAbsolutePath());
      }
      else
      {
        // Without a header script, the bundled shell runner from the plug-in folder is used.
        command.add(myDirectory.getAbsolutePath() + File.separatorChar + "sg_rungms.sh");
      }
      command.add(SCIGRESSPreferences.getGAMESSRungmsPath());
      command.add(getCalcInputPrefix() + CACheFileType.GAMESS.getDotSuffix());
      command.add(SCIGRESSPreferences.getGAMESSVersion());
      command.add(String.valueOf(getNumberOfRequestedProcesses()));
    }

    return command;
  }

  /**
   * Windows stops the nested GAMESS process tree; other platforms target the first grandchild
   * process.
   */
  @Override
  public void sendTerminate(IComputeEngine.TerminateMethod method)
  {
    if (Util.isWindowsPlatform())
    {
      super.sendTerminate(method, EngineWrapper.TerminateStyle.NESTED_GAMESS);
    }
    else
    {
      super.sendTerminate(method, EngineWrapper.TerminateStyle.FIRST_GRANDCHILD);
    }
  }

  /**
   * Reports GAMESS as available only when an executable path is set, a configuration was detected
   * and the license feature is granted. A missing parameters file is only logged.
   */
  @Override
  public boolean isLicensed(boolean server)
  {
    boolean execPresent = false;
    if (SCIGRESSPreferences.getGAMESSExePath() != null)
    {
      execPresent = true;
    }
    else
    {
      m_log.warn("GAMESS path not defined, disabling GAMESS plug-in");
    }
    if (config == null)
    {
      execPresent = false;
      m_log.warn("GAMESS configuration not recognized, disabling GAMESS plug-in");
    }
    else if (config.parametersFile == null)
    {
      m_log.warn("GMS file was not found.");
    }
    try
    {
      // The license interface is created on the first call and then reused from the inherited
      // field. A RuntimeException while creating it counts as unlicensed.
      if (interfaceLicense == null)
      {
        m_log.debug("License interface for GAMESS not found. Creating new.");
        interfaceLicense = PluginLicense.getInstance(License.Feature.GAMESS_IF, false);
      }
      else
      {
        m_log.debug("License interface for GAMESS found");
      }
    }
    catch (RuntimeException e)
    {
      m_log.warn(String.format("Cannot verify %s license: %s", getName(), e.getMessage()));
      return false;
    }

    boolean gamessAvailable = (execPresent && interfaceLicense.isFeatureLicensed(License.Feature.GAMESS_IF));
    if (gamessAvailable)
    {
      m_log.info("GAMESS license available");
    }
    return gamessAvailable;
  }

  /**
   * Checks that the sample suits a grid scan and returns null when it does, or otherwise a
   * resource message. Any locked distance label, or any angle, dihedral or improper torsion label,
   * makes it unsupported. It also needs one or two search distance labels: 0 or 3 search labels
   * give the other two messages, while 1 search label plus 1 plain distance label passes.
   */
  private String scanLabels(ChemicalSample cs)
  {
    String message = null;
    int distSearchCount = 0;
    boolean invalidContent = false;

    DistanceLabel distLabelsPart = cs.getDistanceLabelTable();
    int numLabels = distLabelsPart != null ? distLabelsPart.size() : 0;
    for (int label = 0; label < numLabels; label++)
    {
      PartRef labelRef = distLabelsPart.getPartRef(label);
      if (distLabelsPart.isLocked(labelRef))
      {
        invalidContent = true;
      }
      else if (distLabelsPart.isSearchLabel(labelRef))
      {
        distSearchCount++;
      }
    }

    AngleLabel angleLabelsPart = cs.getAngleLabelTable();
    if ((angleLabelsPart != null) && (angleLabelsPart.size() > 0))
    {
      invalidContent = true;
    }
    DihedralLabel dihLabelsPart = cs.getDihedralLabelTable();
    if ((dihLabelsPart != null) && (cs.getDihedralLabelTable().size() > 0))
    {
      invalidContent = true;
    }
    ImproperTorsionLabel impLabelsPart = cs.getImproperTorsionLabelTable();
    if ((impLabelsPart != null) && (impLabelsPart.size() > 0))
    {
      invalidContent = true;
    }

    if (invalidContent)
    {
      message = ResourceManager.getResource("GAMESS_UNSUPPORTED_LABELS");
    }
    else if (distSearchCount > 2)
    {
      message = ResourceManager.getResource("GAMESS_MANY_DIST_LABELS");
    }
    else if (distSearchCount == 0)
    {
      message = ResourceManager.getResource("GAMESS_0_DIST_LABELS");
    }

    return message;
  }

  /**
   * Turns each distance label whose connectors link 2, 3 or 4 atoms into a geometry label, typed
   * distance, angle or dihedral by the atom count and holding the current measured value. Search
   * labels also get their range and step data, and are locked in the sample afterwards.
   */
  private List<GAMESSGeometryLabel> convertSearchLabels(ChemicalSample cs)
  {
    Connectors connectors = cs.getConnectorsTable();
    DistanceLabel labels = cs.getDistanceLabelTable();

    List<GAMESSGeometryLabel> geometryLabels = new ArrayList<GAMESSGeometryLabel>();
    int numLabels = labels != null ? labels.size() : 0;

    for (int label = 0; label < numLabels; label++)
    {
      GAMESSGeometryLabel geometryLabel = new GAMESSGeometryLabel();
      PartRef labelRef = labels.getPartRef(label);
      PartRef[] labelAtoms = connectors.getConnectedObjects(labelRef, DataDictionary.ATOMID);
      double value = Double.valueOf(labels.measureValue(labelRef));

      if (labels.isLocked(labelRef))
      {
        geometryLabel.setLockedLabel(true);
      }
      else if (labels.isSearchLabel(labelRef))
      {
        // Fewer than 2 steps is raised to 2. The step size divides the range by the step count, so
        // a range from 1.0 to 2.0 with 5 steps gives 0.2 per step and 6 points per axis, matching
        // the steps+1 used in the point totals.
        IntProperty stepsProperty = (IntProperty)labels.getProperty("Steps");
        int steps = stepsProperty.getAsInt(labelRef);
        if (steps < 2)
        {
          steps = 2;
        }
        DoubleProperty rangeProperty = (DoubleProperty)labels.getProperty("DistanceRange");
        double[] range = rangeProperty.getAsDoubles(labelRef);
        double stepSize = (range[1] - range[0]) / steps;
        geometryLabel.setLockedLabel(false);
        geometryLabel.setStepSize(stepSize);
        geometryLabel.setNumberOfSteps(steps);
        geometryLabel.setInitialValue(range[0]);
        geometryLabel.setTargetValue(range[1]);
        labels.lockSearchLabel(labelRef);
      }

      if (labelAtoms.length == 2)
      {
        int atom1 = labelAtoms[0].getPartIDasInt();
        int atom2 = labelAtoms[1].getPartIDasInt();
        geometryLabel.setFirstAtomID(atom1);
        geometryLabel.setSecondAtomID(atom2);
        geometryLabel.setValue(value);
        geometryLabel.setAtomPartRefs(labelAtoms);
        geometryLabel.setLabelType(DataDictionary.ATOMDISTANCEID);
        geometryLabels.add(geometryLabel);
      }
      else if (labelAtoms.length == 3)
      {
        int atom1 = labelAtoms[0].getPartIDasInt();
        int atom2 = labelAtoms[1].getPartIDasInt();
        int atom3 = labelAtoms[2].getPartIDasInt();
        geometryLabel.setFirstAtomID(atom1);
        geometryLabel.setSecondAtomID(atom2);
        geometryLabel.setThirdAtomID(atom3);
        geometryLabel.setValue(value);
        geometryLabel.setAtomPartRefs(labelAtoms);
        geometryLabel.setLabelType(DataDictionary.BONDANGLEID);
        geometryLabels.add(geometryLabel);
      }
      else if (labelAtoms.length == 4)
      {
        int atom1 = labelAtoms[0].getPartIDasInt();
        int atom2 = labelAtoms[1].getPartIDasInt();
        int atom3 = labelAtoms[2].getPartIDasInt();
        int atom4 = labelAtoms[3].getPartIDasInt();
        geometryLabel.setFirstAtomID(atom1);
        geometryLabel.setSecondAtomID(atom2);
        geometryLabel.setThirdAtomID(atom3);
        geometryLabel.setFourthAtomID(atom4);
        geometryLabel.setValue(value);
        geometryLabel.setAtomPartRefs(labelAtoms);
        geometryLabel.setLabelType(DataDictionary.DIHEDRALID);
        geometryLabels.add(geometryLabel);
      }
    }
    return geometryLabels;
  }

  /**
   * One IRC point: its total energy as read from the trajectory, and coordinates flattened as x,
   * y, z per atom.
   */
  private class IRCData
  {
    private double energy;
    private double coordinates[];

    private IRCData(int stepNumber, int numberOfAtoms)
    {
      coordinates = new double[numberOfAtoms * 3];
    }

    private void setEnergy(double energy)
    {
      this.energy = energy;
    }

    private void setCoordinates(double coordinates[])
    {
      this.coordinates = coordinates;
    }

    private double getEnergy()
    {
      return energy;
    }

    private double[] getCoordinates()
    {
      return coordinates;
    }
  }

  /**
   * Called once per run. It returns the input prefix for the next run, or null to end the job.
   * Cases: a grid scan makes one run per point, IRC makes a forward and then a backward run, Raman
   * makes one run using the Hessian, and every other type makes a single run.
   */
  @Override
  protected String createInput() throws Exception
  {
    // Once finished, an IR frequency job whose bean's removeIRdata returns false ends at once. All
    // other finished jobs clear temporary files and then end.
    if (doNotContinue)
    {
      if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.IR_FREQ.getTitle()))
      {
        if (!settingsBean.removeIRdata())
        {
          return null;
        }
      }
    }
    if (doNotContinue)
    {
      removeTemporaryFiles();
      return null;
    }

    ChemicalSample inputChemSamp = null;
    ChemicalSample productChemSamp = null;

    // write the GMS parameters file
    if (Util.isWindowsPlatform())
    {
      // Windows writes a fresh parameters file beside the CSF on every run, from the detected
      // configuration.
      prepareParametersFile();
    }

    logDescriptor = new GAMESSLogDescriptor(this, new File(workDir, LOG_FILENAME_PREFIX + ".log"), isIgnoreCoordinateUpdates());
    setLogFileDescriptor(logDescriptor);

    // Each grid point first clears the temporary files and the previous point's log, since the
    // Unix runner appends to the log.
    if (settingsBean.getCalculationType().equals("Probing a potential energy surface along grid of points"))
    {
      removeTemporaryFiles();
      removeGamessLogFile(logDescriptor.getLogFile());

      // The first point copies the sample, validates and converts its labels, and moves every
      // label to the initial value of its range.
      if (firstPEScalculation)
      {
        ChemicalSample chemSampSource = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
        chemSampPointOnPES = chemSampSource.copyAll();

        String errorMessage = scanLabels(chemSampPointOnPES);
        if (errorMessage != null)
        {
          message(IComputeEngine.MessageChannel.DETAILS, "\n" + errorMessage);
          setFailReason("blank");
          return null;
        }

        geometryLabels = convertSearchLabels(chemSampPointOnPES);
        for (GAMESSGeometryLabel label : geometryLabels)
        {
          chemSampPointOnPES.adjustGeom(label.getLabelType(), label.getAtomsPartRefs(), label.getInitialValue());
        }
        firstLabelPESpoint++;
        firstPEScalculation = false;
      }
      else
      {
        // Later points advance label 0. When it runs out and a second label exists, label 0 goes
        // back to its start, its counter to 1, and label 1 advances; for example, after
        // pes_point_1_3 comes pes_point_2_1. When no label can advance, null ends the scan.
        if (geometryLabels.get(0).hasNextStep())
        {
          chemSampPointOnPES.adjustGeom(geometryLabels.get(0).getLabelType(), geometryLabels.get(0).getAtomsPartRefs(), geometryLabels.get(0).getNextStep());
          firstLabelPESpoint++;
        }
        else if (geometryLabels.size() > 1)
        {
          geometryLabels.get(0).backToInitialState();
          chemSampPointOnPES.adjustGeom(geometryLabels.get(0).getLabelType(), geometryLabels.get(0).getAtomsPartRefs(), geometryLabels.get(0).getInitialValue());
          firstLabelPESpoint = 1;
          if (geometryLabels.get(1).hasNextStep())
          {
            chemSampPointOnPES.adjustGeom(geometryLabels.get(1).getLabelType(), geometryLabels.get(1).getAtomsPartRefs(), geometryLabels.get(1).getNextStep());
            secondLabelPESpoint++;
          }
          else
          {
            return null;
          }
        }
        else
        {
          return null;
        }
      }
      // prepare the input sample for the current point on the PES
      inputChemSamp = new ChemicalSample(chemSampPointOnPES.getPath(), chemSampPointOnPES.getFileType());
      // Removes the CSF name plus 4 characters for ".csf" to get the folder prefix. For example,
      // "/w/mol.csf" with the name "mol" gives "/w/".
      String csDirPath = chemSampPointOnPES.getPath().substring(0, chemSampPointOnPES.getPath().length() - chemSampPointOnPES.getCSFName().length() - 4);
      String newPath = csDirPath + "pes_point_" + secondLabelPESpoint + "_" + firstLabelPESpoint + ".csf";
      chemSampPointOnPESNames.add(newPath);
      chemSampPointOnPES.setPath(newPath);
      // Rebuilds the point sample against the input copy and records the atom pairing. The input
      // copy is also saved as pes_point_<b>_<a>_input.csf.
      atomMapping = GAMESSUtils.recreate(chemSampPointOnPES, inputChemSamp);
      String newRefPath = String.format("%spes_point_%d_%d_input.csf", csDirPath, secondLabelPESpoint, firstLabelPESpoint);
      MoleculeIO.write(inputChemSamp, newRefPath);

      // The total is the product of steps+1 over the labels. For example, 5 and 3 steps give 6 × 4
      // = 24, shown as "Calculating step n out of 24".
      int allPointsCount = geometryLabels.get(0).getNumberOfSteps() + 1;
      for (int i = 1; i < geometryLabels.size(); i++)
      {
        allPointsCount *= geometryLabels.get(i).getNumberOfSteps() + 1;
      }
      message(IComputeEngine.MessageChannel.TASK_NAME, String.format("Calculating step %d out of %d", chemSampPointOnPESNames.size(), allPointsCount));
    }
    else if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.IRC.getTitle()))
    {
      if (!doNotContinue)
      {
        // The first IRC call parses the Hessian left in gamess.dat by an earlier IR frequency
        // step. The second call finds hessianProcessed set and skips the parse.
        if (!hessianProcessed)
        {
          processHessianMatrix();
          removeTemporaryFiles();
        }
        inputChemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
        // Direction is already backward here, so this is the second run. It becomes the last one.
        if (!isIRCForwardDirection)
        {
          removeTemporaryFiles();
          doNotContinue = true;
        }
      }
    }
    else if (settingsBean.getCalculationType().equals("Raman spectrum"))
    {
      if (!doNotContinue)
      {
        if (!hessianProcessed)
        {
          processHessianMatrix();
        }
        removeTemporaryFiles();
        inputChemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
        doNotContinue = true;
      }
    }
    else
    {
      inputChemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
      if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.NEB.getTitle()))
      {
        // NEB also reads the product sample from the second CSF added.
        productChemSamp = MoleculeIO.createChemicalSample(csfOtherFile.getAbsolutePath());
      }
      doNotContinue = true;
    }

    // An input file made in advance for this procedure step, if one exists in the work directory,
    // is used as is instead of being generated.
    KnownProcedures.GAMESSStep gamessStep = getStep();
    File preCreatedInput = null;
    if (gamessStep != null)
    {
      String calcTypeInputName = gamessStep.getInputName(csfFile.getName());
      preCreatedInput = new File(workDir, calcTypeInputName);
    }
    File inpFileTmpName = new File(workDir, getCalcInputPrefix() + CACheFileType.GAMESS.getDotSuffix());
    if ((preCreatedInput != null) && preCreatedInput.exists())
    {
      FileUtils.copyFile(preCreatedInput, inpFileTmpName);
    }
    else
    {
      // Otherwise the calc type comes from the procedure XML in the work directory. The input name
      // it gives for the CSF is passed to the writer as the first-step input.
      KnownProcedures.GAMESSCalcType gamessCalcType = getCalcType();
      File firstStepInpFile = new File(workDir, gamessCalcType.getInputName(csfFile.getName()));

      // Writes to the file that getCalcInputPrefix reserved, which the command line names.
      FileOutputStream os = new FileOutputStream(inpFileTmpName);

      GAMESSInputWriter writer = new GAMESSInputWriter(settingsBean, settingsFile, geometryLabels, isIRCForwardDirection, hessianData);
      writer.cACheToGAMESS(inputChemSamp, productChemSamp, os, firstStepInpFile);
      os.close();

      // For grid points the writer also adjusts atomMapping to the atom order it wrote.
      if (settingsBean.getCalculationType().equals("Probing a potential energy surface along grid of points"))
      {
        writer.adjustAtomMapping(inputChemSamp, atomMapping);
      }

      for (String alert : writer.getAlerts())
      {
        message(IComputeEngine.MessageChannel.DETAILS, alert);
      }
    }
    // Each grid point also keeps a copy of its input beside its own sample, with the GAMESS
    // extension.
    if (chemSampPointOnPES != null)
    {
      File stepSample = new File(chemSampPointOnPES.getPath());
      File stepInput = Util.changeExtension(stepSample, CACheFileType.GAMESS);
      FileUtils.copyFile(inpFileTmpName, stepInput);
    }

    if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.IRC.getTitle()))
    {
      // Switches only from forward to backward, so the third call sees doNotContinue and stops.
      if (isIRCForwardDirection)
      {
        isIRCForwardDirection = !isIRCForwardDirection;
      }
    }

    return getCalcInputPrefix();
  }

  /**
   * Collects the files to return: the log renamed for the step when a step is known, and the input
   * moved from the prefix name to the step's input name when that name is free. Results and maps
   * are added only when there was no termination request and no fail reason.
   */
  @Override
  protected HashMap<File, IComputeEngine.TransferrableFiles> processOutput(int exitCode) throws Exception
  {
    HashMap<File, IComputeEngine.TransferrableFiles> outputFiles = new HashMap<File, IComputeEngine.TransferrableFiles>();

    KnownProcedures.GAMESSStep gamessStep = getStep();

    File outFile = new File(workDir, LOG_FILENAME_PREFIX + ".log");
    if (outFile.exists())
    {
      if (gamessStep != null)
      {
        File outFileStepDecorated = new File(workDir, gamessStep.getStepDecoratedName(outFile.getName()));
        Util.moveFile(outFile, outFileStepDecorated);
        outFile = outFileStepDecorated;
      }
      outputFiles.put(outFile, IComputeEngine.TransferrableFiles.CUSTOM);
    }

    File calcFileTmpName = new File(workDir, getCalcInputPrefix() + CACheFileType.GAMESS.getDotSuffix());
    File inpFile = new File(workDir, gamessStep != null ? gamessStep.getInputName(csfFile.getName()) : calcFileTmpName.getName());
    if (!inpFile.exists())
    {
      Util.moveFile(calcFileTmpName, inpFile);
    }
    if (inpFile.exists())
    {
      outputFiles.put(inpFile, IComputeEngine.TransferrableFiles.CUSTOM);
    }

    if ((terminateRequest == null) && (getFailReason() == null))
    {

      // Every type except NEB returns the updated CSF.
      if (!settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.NEB.getTitle()))
      {
        // For NEB calculation update CSF does not happen.
        outputFiles.put(csfFile, IComputeEngine.TransferrableFiles.CSF);
      }
      // Builds the map matching the job type. IRC builds it only after the backward run, when both
      // directions are in ircTrajectory.
      if (logDescriptor.isContentOK())
      {
        if (settingsBean.getCalculationType().equals("Probing a potential energy surface along grid of points"))
        {
          File mapFile = makePESMap();
          if (mapFile != null && mapFile.exists())
            outputFiles.put(mapFile, IComputeEngine.TransferrableFiles.MAPFILE);
        }
        else if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.IRC.getTitle()))
        {
          if (!isIRCForwardDirection)
          {
            File mapFile = makeIRCMap();
            if (mapFile != null && mapFile.exists())
              outputFiles.put(mapFile, IComputeEngine.TransferrableFiles.MAPFILE);
          }
        }
        else if (settingsBean.getCalculationType().equals(GAMESSSettingsBean.CalculationType.NEB.getTitle()))
        {
          if (nebImageData != null)
          {
            File mapFile = makeNEBMap(nebImageData);
            if (mapFile != null && mapFile.exists())
              outputFiles.put(mapFile, IComputeEngine.TransferrableFiles.MAPFILE);
          }
          if (trajectoryFile != null && trajectoryFile.exists())
          {
            outputFiles.put(trajectoryFile, IComputeEngine.TransferrableFiles.CUSTOM);
          }
        }
      }
    }

    // Temporary files are removed whether the run succeeded or not.
    removeTemporaryFiles();
    return outputFiles;
  }

  /**
   * Clears previously calculated data from every CSF input, but only for geometry optimization and
   * transition state optimization jobs.
   */
  @Override
  public void cleanChemicalSample() throws IOException
  {
    SettingsValue jobType = settingsBean.getCalculationType();
    if (!jobType.equals("Geometry optimization") && !jobType.equals("Transition state geometry optimization"))
    {
      return;
    }
    message(IComputeEngine.MessageChannel.DETAILS, "Removing previously calculated data");
    for (File file : inputSet.keySet())
    {
      if (inputSet.get(file) != IComputeEngine.TransferrableFiles.CSF)
      {
        continue;
      }
      String inputFilePath = file.getAbsolutePath();
      ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
      ChemicalSampleUtil.clearCalculationResults(cs);
      MoleculeIO.write(cs, inputFilePath);
    }
  }

  /**
   * Grid scans and IRC move coordinates on every run, so the log descriptor is told to ignore
   * coordinate updates for them.
   */
  @Override
  public boolean isIgnoreCoordinateUpdates() throws IOException
  {
    SettingsValue jobType = settingsBean.getCalculationType();
    return (jobType.equals("Probing a potential energy surface along grid of points") || jobType.equals(GAMESSSettingsBean.CalculationType.IRC.getTitle()));
  }

  /**
   * Builds a fixed-content map with one frame per grid point. Dependents are energy, the
   * coordinates of all atoms, partial charges and quantum bond orders, and each frame adds values
   * in exactly that order. Returns null when any point sample is missing.
   */
  private File makePESMap()
  {
    message(IComputeEngine.MessageChannel.TASK_NAME, "Creating a final map");

    ChemicalSample mapChemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
    ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(mapChemSamp);

    SCIGRESSMap map = new SCIGRESSMap(mapChemSampSharedContainer, SCIGRESSMapMovieType.FIXED_CONTENT);

    // Axis values run from the initial to the target value in steps+1 points, with the unit
    // "angstrom".
    if (geometryLabels.size() == 1)
    {
      MapIndependentVariable independentVariable = new MapIndependentVariable(geometryLabels.get(0).getLabelName(), "angstrom", geometryLabels.get(0).getInitialValue(), geometryLabels.get(0).getTargetValue(), geometryLabels.get(0).getNumberOfSteps() + 1, false);
      map.getMapIndependentVariables().add(independentVariable);
    }
    else
    {
      MapIndependentVariable independentVariable = null;
      // With two labels of the same type, label 1 is added first as "<name>_1", then label 0 as
      // "<name>_0". Otherwise the axes follow list order.
      if (geometryLabels.get(0).getLabelType().equals(geometryLabels.get(1).getLabelType()))
      {
        independentVariable = new MapIndependentVariable(geometryLabels.get(1).getLabelName() + "_1", "angstrom", geometryLabels.get(1).getInitialValue(), geometryLabels.get(1).getTargetValue(), geometryLabels.get(1).getNumberOfSteps() + 1, false);
        map.getMapIndependentVariables().add(independentVariable);
        independentVariable = new MapIndependentVariable(geometryLabels.get(0).getLabelName() + "_0", "angstrom", geometryLabels.get(0).getInitialValue(), geometryLabels.get(0).getTargetValue(), geometryLabels.get(0).getNumberOfSteps() + 1, false);
        map.getMapIndependentVariables().add(independentVariable);
      }
      else
      {
        for (GAMESSGeometryLabel label : geometryLabels)
        {
          independentVariable = new MapIndependentVariable(label.getLabelName(), "angstrom", label.getInitialValue(), label.getTargetValue(), label.getNumberOfSteps() + 1, false);
          map.getMapIndependentVariables().add(independentVariable);
        }
      }
    }

    // The energy dependent refers to a fresh calculation history entry of the map sample.
    CalculationHistory calcHistories = (CalculationHistory)mapChemSamp.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
    PartRef newEntry = calcHistories.addNewPart();
    calcHistories.setCalcSource(newEntry, DataDictionary.GAMESS);
    PartRef[] calcEnergyPartRefs =
    { newEntry };
    DoubleProperty calcEnergyProp = (DoubleProperty)calcHistories.getOrMakeProperty("calc_energy");
    MapDependent depend1 = new MapDependent(DataDictionary.CALCULATIONID, calcEnergyProp, calcEnergyPartRefs);
    map.getMapDependents().add(depend1);
    // Only dependents with a single count are marked graphable.
    if (depend1.getDependentCount() == 1)
    {
      map.getGraphableDependents().add(depend1);
    }

    Atoms atomTable = mapChemSamp.getAtomsTable();
    PartRef[] allAtoms = new PartRef[atomTable.size()];
    for (int i = 0; i < atomTable.size(); i++)
      allAtoms[i] = atomTable.getPartRef(i);
    XYZProperty coordProp = atomTable.getXYZProperty();

    MapDependent depend2 = new MapDependent(DataDictionary.ATOMID, coordProp, allAtoms);
    map.getMapDependents().add(depend2);
    if (depend2.getDependentCount() == 1)
    {
      map.getGraphableDependents().add(depend2);
    }

    DoubleProperty pChargeProp = (DoubleProperty)atomTable.getOrMakeProperty(DataDictionary.PCHARGE.toString());
    MapDependent pChargeDep = new MapDependent(DataDictionary.ATOMID, pChargeProp, allAtoms);
    map.getMapDependents().add(pChargeDep);

    ArrayList<QuantumBond> qbAllMap = new ArrayList<QuantumBond>();
    QuantumBonds qbSamplePartMap = (QuantumBonds)mapChemSamp.getOrMakeSamplePart(DataDictionary.QUANTUMBONDID);
    // Uses the map sample's own quantum bonds when it has any. Otherwise it copies them from the
    // last grid point sample and connects each new bond to that sample's atom refs, using 80 as
    // given.
    if (qbSamplePartMap.size() > 0)
    {
      for (int i = 0; i < qbSamplePartMap.size(); i++)
      {
        PartRef qbMapRef = qbSamplePartMap.getPartRef(i);
        PartRef[] qbAtomsMap = mapChemSamp.getConnectorsTable().getConnectedObjects(qbMapRef, DataDictionary.ATOMID);
        qbAllMap.add(new QuantumBond(qbMapRef, qbAtomsMap[0], qbAtomsMap[1]));
      }
    }
    else
    {
      QuantumBonds qbSamplePartStep = (QuantumBonds)chemSampPointOnPES.getSamplePart(DataDictionary.QUANTUMBONDID);
      for (int i = 0; i < qbSamplePartStep.size(); i++)
      {
        PartRef qbRefStep = qbSamplePartStep.getPartRef(i);
        PartRef[] qbAtomsStep = chemSampPointOnPES.getConnectorsTable().getConnectedObjects(qbRefStep, DataDictionary.ATOMID);
        PartRef qbRefMap = qbSamplePartMap.addNewPart();
        for (PartRef qbAtomStep : qbAtomsStep)
        {
          mapChemSamp.getConnectorsTable().connect(qbRefMap, qbAtomStep, 80);
        }
        qbAllMap.add(new QuantumBond(qbRefStep, qbAtomsStep[0], qbAtomsStep[1]));
      }
    }
    PartRef[] qbPartRefs = new PartRef[qbAllMap.size()];
    for (int i = 0; i < qbAllMap.size(); i++)
    {
      qbPartRefs[i] = qbAllMap.get(i).qbRef;
    }
    MapDependent quantumBondOrderDependent = new MapDependent(DataDictionary.QUANTUMBONDID, qbSamplePartMap.getBondOrderProperty(), qbPartRefs);
    map.getMapDependents().add(quantumBondOrderDependent);

    // iterate over dependents and sum up counts
    int totalDependentCount = 0;
    for (int i = 0; i < map.getMapDependents().size(); i++)
    {
      MapDependent dep = map.getMapDependents().elementAt(i);
      totalDependentCount += dep.getDependentCount() * dep.getVecLen();
    }
    for (String csfName : chemSampPointOnPESNames)
    {
      File csfFile = new File(csfName);
      if (!csfFile.exists())
      {
        m_log.error("Missing PES points detected. The missing file name is: " + csfName);
        message(IComputeEngine.MessageChannel.DETAILS, ResourceManager.getResource("MISSING_PES_POINTS"));
        return null;
      }
      MapFrame frame = new MapFrame(totalDependentCount);
      ChemicalSample currentSample = MoleculeIO.createChemicalSample(csfName);

      // Each frame's energy comes from the most recent calculation entry of that point's sample.
      CalculationHistory currentCalcHist = (CalculationHistory)currentSample.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
      PartRef mostRecentRef = currentCalcHist.getMostRecent();
      Double calcEnergy = currentCalcHist.getCalcEnergy(mostRecentRef);
      frame.addValue(calcEnergy);

      Atoms atoms = currentSample.getAtomsTable();
      for (int i = 0; i < atoms.size(); i++)
      {
        double[] coords = atoms.getAtomXYZ(i);
        frame.addValue(coords[0]);
        frame.addValue(coords[1]);
        frame.addValue(coords[2]);
      }

      for (int i = 0; i < atoms.size(); i++)
      {
        frame.addValue(atoms.getPartialCharge(atoms.getPartRef(i)));
      }

      QuantumBonds qbSamplePartStep = currentSample.getQuantumBonds();
      for (int i = 0; i < qbAllMap.size(); i++)
      {
        // Bond order for each frame is looked up by the atom pair held in QuantumBond, so bonds
        // match across points.
        double quantumBondOrder = qbSamplePartStep.getBondOrder(qbAllMap.get(i).atomRef1, qbAllMap.get(i).atomRef2);
        frame.addValue(quantumBondOrder);
      }
      map.addCACheMapFrame(frame);
    }

    File mapFile = new File(workDir, sampleNameCore + ".map");

    MoleculeIO.write(mapChemSampSharedContainer.getChemicalSample(), mapFile.getAbsolutePath());

    return mapFile;
  }

  /**
   * Builds the IRC map. Quantum bonds, bond orders and partial charges are stripped from the map
   * sample, so each frame holds only energy and coordinates. The axis counts steps from 1 up to
   * the number of points.
   */
  private File makeIRCMap() throws IOException
  {
    ChemicalSample mapChemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());

    QuantumBonds qbTable = (QuantumBonds)mapChemSamp.getSamplePart(DataDictionary.QUANTUMBONDID);
    if (qbTable != null)
    {
      qbTable.deleteAll();
    }
    DoubleProperty bondOrderProp = (DoubleProperty)mapChemSamp.getBondsTable().getProperty(DataDictionary.BOND_ORDER);
    if (bondOrderProp != null)
    {
      mapChemSamp.getBondsTable().removeProperty(DataDictionary.BOND_ORDER.toString());
    }
    DoubleProperty partialChargesProp = (DoubleProperty)mapChemSamp.getAtomsTable().getProperty(DataDictionary.PCHARGE);
    if (partialChargesProp != null)
    {
      mapChemSamp.getAtomsTable().removeProperty(DataDictionary.PCHARGE.toString());
    }
    ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(mapChemSamp);

    SCIGRESSMap map = new SCIGRESSMap(mapChemSampSharedContainer, SCIGRESSMapMovieType.FIXED_CONTENT);

    MapIndependentVariable independentVariable = new MapIndependentVariable(MapIndependentVariable.WellKnownIndependents.GAMESS_SEQUENCE.getName(), "step", 1.0, ircTrajectory.size(), ircTrajectory.size(), false);
    map.getMapIndependentVariables().add(independentVariable);

    CalculationHistory calcHistories = (CalculationHistory)mapChemSamp.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
    PartRef newEntry = calcHistories.addNewPart();
    calcHistories.setCalcSource(newEntry, DataDictionary.GAMESS);
    PartRef[] calcEnergyPartRefs =
    { newEntry };
    DoubleProperty calcEnergyProp = (DoubleProperty)calcHistories.getOrMakeProperty("calc_energy");
    MapDependent depend1 = new MapDependent(DataDictionary.CALCULATIONID, calcEnergyProp, calcEnergyPartRefs);
    map.getMapDependents().add(depend1);
    if (depend1.getDependentCount() == 1)
    {
      map.getGraphableDependents().add(depend1);
    }

    Atoms atomTable = mapChemSamp.getAtomsTable();
    XYZProperty coordProp = atomTable.getXYZProperty();

    // Coordinates are tied to the atom table's selected part refs.
    MapDependent depend2 = new MapDependent(DataDictionary.ATOMID, coordProp, atomTable.getSelectedPartRefs());
    map.getMapDependents().add(depend2);
    if (depend2.getDependentCount() == 1)
    {
      map.getGraphableDependents().add(depend2);
    }

    // iterate over dependents and sum up counts
    int totalDependentCount = 0;
    for (int i = 0; i < map.getMapDependents().size(); i++)
    {
      MapDependent dep = map.getMapDependents().elementAt(i);
      totalDependentCount += dep.getDependentCount() * dep.getVecLen();
    }

    // ircTrajectory holds the forward run's points and then the backward run's. The first half is
    // emitted in reverse so the path reads as one sweep; with 6 points, halfTrajSize is 3 and
    // frames take indices 2, 1, 0, 3, 4, 5.
    int halfTrajSize = ircTrajectory.size() / 2;
    for (int i = 0; i < ircTrajectory.size(); i++)
    {
      MapFrame frame = new MapFrame(totalDependentCount);
      double[] coords = null;

      if (i < halfTrajSize)
      {
        Double calcEnergy = (ircTrajectory.get(halfTrajSize - i - 1)).getEnergy();
        // Converts hartree to kcal/mol with the factor 627.51.
        frame.addValue(calcEnergy * 627.51);
        coords = ((ircTrajectory.get(halfTrajSize - i - 1))).getCoordinates();
      }
      else
      {
        Double calcEnergy = (ircTrajectory.get(i)).getEnergy();
        frame.addValue(calcEnergy * 627.51);
        coords = ((ircTrajectory.get(i))).getCoordinates();
      }
      for (int j = 0; j < atomTable.size(); j++)
      {
        frame.addValue(coords[j * 3]);
        frame.addValue(coords[j * 3 + 1]);
        frame.addValue(coords[j * 3 + 2]);
      }
      map.addCACheMapFrame(frame);
    }
    File mapFile = new File(workDir, sampleNameCore + CACheFileType.MAP.getDotSuffix());
    MoleculeIO.write(mapChemSampSharedContainer.getChemicalSample(), mapFile.getAbsolutePath());

    return mapFile;
  }

  /**
   * Builds the NEB map with one frame per image. Each frame holds the energy relative to the first
   * image in kcal/mol, then x, y, z for each atom of that image. For example, images at -100.000
   * and -99.990 hartree give 0.0 and 0.01 × 627.51 = 6.2751.
   */
  public File makeNEBMap(List<GamessOutputReader.NEBImageData> nebImages)
  {
    ChemicalSample mapChemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());

    ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(mapChemSamp);
    SCIGRESSMap map = new SCIGRESSMap(mapChemSampSharedContainer, SCIGRESSMapMovieType.FIXED_CONTENT);

    MapIndependentVariable independentVariable = new MapIndependentVariable(MapIndependentVariable.WellKnownIndependents.NEB_IMAGE.getName(), DataDictionary.getInstance().getNoUnit().toString(), 1.0, nebImages.size(), nebImages.size(), false);
    map.getMapIndependentVariables().add(independentVariable);

    String deltaEnergyName = MapDependentInfo.GAMESS_DELTA_ENERGY.getInternalName();

    String unit = UnitConverter.KCAL_PER_MOL.toString();
    MapDependent energyDependent = new MapDependent("not_objcls", deltaEnergyName, 4, 1, 3, unit, new PartRef[]
    { null });
    map.getMapDependents().add(energyDependent);
    map.getGraphableDependents().add(energyDependent);

    Atoms atomTable = mapChemSamp.getAtomsTable();
    XYZProperty coordProp = atomTable.getXYZProperty();
    MapDependent coordDependent = new MapDependent(DataDictionary.ATOMID, coordProp, atomTable.getSelectedPartRefs());
    map.getMapDependents().add(coordDependent);

    // iterate over dependents and sum up counts
    int totalDependentCount = 0;
    for (int i = 0; i < map.getMapDependents().size(); i++)
    {
      MapDependent dep = map.getMapDependents().elementAt(i);
      totalDependentCount += dep.getDependentCount() * dep.getVecLen();
    }

    // The list must be non-empty, because image 0 is the reference energy.
    double refEnergy = nebImages.get(0).getEnergy();
    for (int i = 0; i < nebImages.size(); i++)
    {
      MapFrame frame = new MapFrame(totalDependentCount);
      List<double[]> atomPositionsList = nebImages.get(i).getAtomPositions();

      double calcEnergy = nebImages.get(i).getEnergy() - refEnergy;
      frame.addValue(calcEnergy * 627.51);

      for (int j = 0; j < atomPositionsList.size(); j++)
      {
        double[] coords = atomPositionsList.get(j);
        frame.addValue(coords[0]);
        frame.addValue(coords[1]);
        frame.addValue(coords[2]);
      }

      map.addCACheMapFrame(frame);
    }
    File mapFile = new File(workDir, sampleNameCore + CACheFileType.MAP.getDotSuffix());
    MoleculeIO.write(mapChemSampSharedContainer.getChemicalSample(), mapFile.getAbsolutePath());

    return mapFile;
  }

  /**
   * Reads KEY=VALUE lines. Only AUXDATADIR, RESTARTDIR and SCRATCHDIR are used, and lines that do
   * not split into exactly two parts are skipped. A restart folder that does not exist falls back
   * to "scr" in the user's home. Read errors are only logged, which leaves those fields null.
   */
  private void readGMS(File parametersFile)
  {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(parametersFile))))
    {
      String line = null;
      while ((line = reader.readLine()) != null)
      {
        String[] words = line.split("=");
        if (words.length == 2)
        {
          String dir = words[0];
          String path = words[1];
          if (path != null)
          {
            switch (dir)
            {
              case "AUXDATADIR":
                config.gamessAuxdataFolder = new File(path);
                break;
              case "RESTARTDIR":
                config.gamessRestartFolder = new File(path);
                if (!config.gamessRestartFolder.exists())
                {
                  config.gamessRestartFolder = new File(System.getProperty("user.home"), "scr");
                }
                break;
              case "SCRATCHDIR":
                config.gamessScratchFolder = new File(path);
                break;
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      m_log.error("Couldn't read " + parametersFile.getName() + " file", ex);
    }
  }

  /**
   * Reads csh-style "set USERSCR=..." and "set SCR=..." lines, so the key must match exactly with
   * no space before "=". Values are trimmed and have a leading ~ or $HOME expanded. Missing
   * folders are only warned about, and reading stops once both are found.
   */
  private void readRunGMS(File gmsFile)
  {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(gmsFile))))
    {
      String line = null;
      while (((line = reader.readLine()) != null))
      {
        String[] words = line.split("=");
        if (words.length == 2)
        {
          String dir = words[0];
          String path = words[1];
          if (path != null)
          {
            String fixedPath = fixHOME(path.trim());
            if (dir.equals("set USERSCR"))
            {
              config.gamessRestartFolder = new File(fixedPath);
              if (!config.gamessRestartFolder.exists())
              {
                m_log.warn(String.format("Failed to identify USERSCR or it does not exist: %s", fixedPath));
              }
            }
            else if (dir.equals("set SCR"))
            {
              config.gamessScratchFolder = new File(fixedPath);
              if (!config.gamessScratchFolder.exists())
              {
                m_log.warn(String.format("Failed to identify SCR or it does not exist: %s", fixedPath));
              }
            }
          }
        }
        if (config.gamessRestartFolder != null && config.gamessScratchFolder != null)
        {
          break;
        }
      }
    }
    catch (Exception ex)
    {
      m_log.error("Couldn't read " + gmsFile.getName() + " file", ex);
    }
  }

  /**
   * Replaces ~ or $HOME with the user.home property when the path starts with it. For example,
   * "~/scr" becomes "<home>/scr".
   */
  private String fixHOME(String path)
  {
    String home = System.getProperty("user.home");
    if (path.startsWith("~"))
    {
      path = path.replace("~", home);
    }
    else if (path.startsWith("$HOME"))
    {
      path = path.replace("$HOME", home);
    }
    return path;
  }

  /**
   * Writes GAMESSDIR, AUXDATADIR, RESTARTDIR and SCRATCHDIR lines to a file named like the
   * detected parameters file, in the CSF's folder. Throws when no parameters file was detected.
   */
  private void prepareParametersFile() throws IOException
  {
    if (config.parametersFile == null)
    {
      throw new IOException("GMS file was not found. It should be located in GAMESS directory.");
    }
    String fileName = csfFile.getParent() + File.separatorChar + config.parametersFile.getName();
    PrintWriter writer = null;
    try
    {
      writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
    }
    catch (IOException e)
    {
      m_log.error("Error while writing GMS file" + e);
    }
    writer.println("GAMESSDIR=" + config.gamessPath);
    writer.println("AUXDATADIR=" + config.gamessAuxdataFolder.getAbsolutePath());
    writer.println("RESTARTDIR=" + config.gamessRestartFolder.getAbsolutePath());
    writer.println("SCRATCHDIR=" + config.gamessScratchFolder.getAbsolutePath());
    writer.close();
  }

  /**
   * Collects the lines strictly between " $HESS" and " $END" (with the leading space) in
   * gamess.dat, from the first such block only, and then marks the Hessian as processed.
   */
  private void processHessianMatrix() throws IOException
  {
    String line = null;
    boolean parsingDone = false;

    File sourceFile = new File(workDir, INTER_CALC_HESSIAN_FILE);

    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile)));

    while (((line = reader.readLine()) != null) && !parsingDone)
    {
      if (line.startsWith(" $HESS"))
      {
        while ((line = reader.readLine()) != null)
        {
          if (line.startsWith(" $END"))
          {
            parsingDone = true;
            break;
          }
          else
            hessianData.add(line);
        }
      }
    }
    reader.close();
    hessianProcessed = true;
  }

  /**
   * Reads IRC packets from the restart folder's .trj file. Each header is followed by a skipped
   * line, an energy line, another skipped line, then one line per atom with x, y, z as tokens 2 to
   * 4. The atom count comes from the CSF, so it must match the trajectory.
   */
  private void processIRCTrajectory() throws IOException
  {
    String line = null;
    String tempSplitted[] = null;
    IRCData ircDataTemp;

    ChemicalSample chemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
    int numberOfAtoms = chemSamp.getAtomCount();

    File trjFile = new File(config.gamessRestartFolder, getCalcInputPrefix() + ".trj");
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(trjFile)));

    while ((line = reader.readLine()) != null)
    {
      if (line.startsWith("===== IRC DATA PACKET"))
      {
        // Splits on runs of whitespace. Token 6 of the header is taken as the step number.
        tempSplitted = line.trim().split("\\s++");
        int stepNumber = Integer.parseInt(tempSplitted[6]);
        ircDataTemp = new IRCData(stepNumber, numberOfAtoms);

        line = reader.readLine(); // dummy line

        tempSplitted = reader.readLine().trim().split("\\s++"); // energy line: 17 GRADIENT TOTAL,HARTREE ENERGY = -20.496973

        // In the sample energy line, the tokens are "17", "GRADIENT", "TOTAL,HARTREE", "ENERGY",
        // "=", "-20.496973", so token 5 is the energy.
        double energy = Double.parseDouble(tempSplitted[5]);
        ircDataTemp.setEnergy(energy);

        line = reader.readLine(); // dummy line

        double[] coordinates = new double[numberOfAtoms * 3];
        for (int i = 0; i < numberOfAtoms; i++)
        {
          tempSplitted = reader.readLine().trim().split("\\s++");
          double x = Double.parseDouble(tempSplitted[2]);
          double y = Double.parseDouble(tempSplitted[3]);
          double z = Double.parseDouble(tempSplitted[4]);
          coordinates[i * 3] = x;
          coordinates[i * 3 + 1] = y;
          coordinates[i * 3 + 2] = z;
        }
        ircDataTemp.setCoordinates(coordinates);
        ircTrajectory.add(ircDataTemp);
      }
    }
    reader.close();
  }

  /**
   * Deletes the prefix-named .trj, .efp, .rst, .F05, .F08, .F10, .processes.mpd and .GMS.env files
   * from both the restart and the scratch folder. The IOException can only come from reserving the
   * prefix.
   */
  private void removeTemporaryFiles()
  {
    List<File> temporaryFilesStorage = new ArrayList<File>();
    temporaryFilesStorage.add(config.gamessRestartFolder);
    temporaryFilesStorage.add(config.gamessScratchFolder);

    try
    {
      String prefix = getCalcInputPrefix();
      String[] temporaryFiles =
      { prefix + ".trj", prefix + ".efp", prefix + ".rst", prefix + ".F05", prefix + ".F08", prefix + ".F10", prefix + ".processes.mpd", prefix + ".GMS.env" };
      for (File tmpFolder : temporaryFilesStorage)
      {
        for (String fileName : temporaryFiles)
        {
          File file = new File(tmpFolder, fileName);
          if (file.exists())
          {
            file.delete();
          }
        }
      }
    }
    catch (IOException ioe)
    {
      m_log.error("Failed to remove temporary files, seems to be extremely unlikely", ioe);
    }
  }

  private void removeGamessLogFile(File gamessLogFile)
  {
    if (gamessLogFile.exists())
    {
      gamessLogFile.delete();
    }
  }

  // create the input prefix on first use
  private String getCalcInputPrefix() throws IOException
  {
    if (calcInputPrefix == null)
    {
      File inputFile = File.createTempFile("scigress", CACheFileType.GAMESS.getDotSuffix(), workDir);
      calcInputPrefix = inputFile.getName();
      calcInputPrefix = calcInputPrefix.substring(0, calcInputPrefix.lastIndexOf('.'));
    }
    return calcInputPrefix;
  }

  private KnownProcedures.GAMESSStep getStep()
  {
    // Null when the inherited stepID matches no known step. Callers then fall back to the prefix
    // names.
    return KnownProcedures.GAMESSStep.forStepID(this.stepID);
  }

  /**
   * Returns the calc type of the first XML file in the work directory whose base name matches a
   * known procedure ID, or null. The listing order decides between several matches.
   */
  private KnownProcedures.GAMESSCalcType getCalcType()
  {
    KnownProcedures.GAMESSCalcType calcType = null;
    File[] xmlFiles = workDir.listFiles(new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String name)
      {
        return name.endsWith(".xml");
      }
    });
    for (File xmlFile : xmlFiles)
    {
      String procName = xmlFile.getName().substring(0, xmlFile.getName().lastIndexOf('.'));
      calcType = KnownProcedures.GAMESSCalcType.forProcID(procName);
      if (calcType != null)
      {
        break;
      }
    }
    return calcType;
  }

  /**
   * A quantum bond ref with its two atoms, so that each map frame can look up the bond order by
   * atom pair.
   */
  private static class QuantumBond
  {
    private PartRef qbRef;
    private PartRef atomRef1;
    private PartRef atomRef2;

    private QuantumBond(PartRef qbRef, PartRef atomRef1, PartRef atomRef2)
    {
      this.qbRef = qbRef;
      this.atomRef1 = atomRef1;
      this.atomRef2 = atomRef2;
    }
  }

  /**
   * Standalone check of NMR reference shifts. For each supported basis set it reads a sample and
   * an NMR log from a folder named after the basis, applies the shifts when the log is valid, and
   * writes a shifted copy. The sample is written even when reading fails.
   */
  public static void main(String[] argv) throws Exception
  {
    GAMESSNMRReferenceShift referenceShift = GAMESSNMRReferenceShift.readReferenceShift();
    Set<String> supportedBasisNames = referenceShift.getSupportedBasisSetNames();

    for (String basisSetName : supportedBasisNames)
    {
      System.err.println("Processing " + basisSetName);

      File testBase = new File("j:\\tmp\\GAMESS\\", basisSetName);
      File csfFile = new File(testBase, "TMS.csf");

      ChemicalSample cs = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());

      File outFile = new File(testBase, "gamess.nmr.log");
      GamessOutputReader gor = new GamessOutputReader(outFile, false);
      GamessOutputReader.Status calcStatus = gor.readGamessOutput();
      if (calcStatus == GamessOutputReader.Status.VALID)
      {
        gor.updateCSF(cs, null, referenceShift, false);
      }
      else
      {
        System.err.println("Reading GAMESS output failed for " + basisSetName);
      }

      File shiftedNMRFile = new File("j:\\tmp\\GAMESS\\TMS_" + basisSetName + ".csf");
      MoleculeIO.write(cs, shiftedNMRFile.getAbsolutePath());
    }
    System.err.println("Done");
  }
}
