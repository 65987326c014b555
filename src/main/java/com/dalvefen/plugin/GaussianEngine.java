/*
 * Runs Gaussian jobs through an external GaussianManager.exe in the plug-in directory, adding
 * Gaussian-specific steps to the inherited engine flow. Inputs sit in the inherited inputSet map,
 * keyed by file and tagged by type. The file tagged SETTINGS is parsed into a
 * GaussianSettingsBean, whose calculation type decides whether cleanChemicalSample wipes earlier
 * results from the molecule input. isLicensed requires both a configured Gaussian executable and
 * the GAUSSIAN_IF feature license, and keeps the license object in the inherited interfaceLicense
 * field.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.GaussianSettingsBean;
import com.dalvefen.plugin.dialog.GaussianSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.procsettings.SettingsValue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GaussianEngine extends AbstractEngine
{
    private static Logger m_log = LogManager.getLogger(GaussianEngine.class);

    @Override
    protected List<String> buildCommandLine()
    {
        // The command has no arguments, only the absolute path of GaussianManager.exe inside
        // myDirectory.
        ArrayList<String> command = new ArrayList<String>();
        command.add(myDirectory.getAbsolutePath() + File.separatorChar + "GaussianManager.exe");

        return command;
    }

    @Override
    public boolean editSettings(String fileName, Component parentComponent)
    {
        SettingsDialog sd = new GaussianSettingsDialog(new File(fileName));
        // Being modal, setVisible blocks until the dialog closes, so wasCancelled can be read
        // right after.
        sd.setModal(true);
        sd.setLocationRelativeTo(parentComponent);
        sd.setVisible(true);
        return !sd.wasCancelled();
    }

    @Override
    public SettingsBean getSettingsBean() throws IOException
    {
        // Takes the first SETTINGS entry in the map's iteration order and returns null when there
        // is none; the bean reads the file at once, so an unreadable file raises IOException here.
        for (File input : inputSet.keySet())
        {
            if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS)
            {
                return new GaussianSettingsBean(input);
            }
        }
        return null;
    }

    @Override
    public String getName()
    {
        return "Gaussian";
    }

    @Override
    public void addInputFile(String inputFileName,
        IComputeEngine.TransferrableFiles inputType)
    {
        boolean csfAlreadyPresent = false;
        for (IComputeEngine.TransferrableFiles type: inputSet.values())
        {
            csfAlreadyPresent |= (type == IComputeEngine.TransferrableFiles.CSF);
        }
        // Once any CSF input is registered, every later file goes to setParameters whatever its
        // inputType, instead of entering inputSet through the superclass.
        if (csfAlreadyPresent)
        {
            setParameters(inputFileName);
        }
        else
        {
            super.addInputFile(inputFileName, inputType);
        }
    }

    /**
     * Checks that the Gaussian executable exists and that the interface license for the Gaussian plug-in is valid
     * @param server not used
     * @return true if the plug-in is licensed, false otherwise
     */
    public boolean isLicensed(boolean server)
    {
        String gaussExePath = SCIGRESSPreferences.getGaussianExePath();
        // A missing path is only logged at info level; a path to a file that does not exist logs a
        // warning and is then treated as missing.
        if (gaussExePath == null)
        {
            m_log.info("Gaussian executable not specified, disabling Gaussian plug-in");
        }
        else if (!(new File(gaussExePath)).exists())
        {
            m_log.warn("Gaussian executable path is invalid, disabling Gaussian plug-in: " + gaussExePath);
            gaussExePath = null;
        }
        try
        {
            // The license is looked up once and reused by later calls, even when the executable is
            // unusable; a RuntimeException from the lookup means unlicensed.
            if (interfaceLicense == null)
            {
                interfaceLicense = PluginLicense.getInstance(License.Feature.GAUSSIAN_IF, false);
            }
            else
            {
                m_log.debug("License interface for Gaussian found");
            }
        }
        catch (RuntimeException e)
        {
            m_log.warn(String.format("Cannot verify %s license: %s", getName(), e.getMessage()));
            return false;
        }
        
        // The null check comes first, so the license is not queried when no usable executable was
        // found.
        boolean gaussianAvailable = gaussExePath != null &&
            interfaceLicense.isFeatureLicensed(License.Feature.GAUSSIAN_IF);
        if (gaussianAvailable) m_log.info("Gaussian license available");
        return gaussianAvailable;
    }

    @Override
    public void cleanChemicalSample () throws IOException
    {
        GaussianSettingsBean bean = (GaussianSettingsBean) getSettingsBean();
        SettingsValue jobType = bean.getCalcType();
        // These job types keep the previously calculated data
        if (!jobType.equals(GaussianSettingsBean.SINGLE_POINT_CALC_TYPE) &&
            !jobType.equals(GaussianSettingsBean.UV_CALC_TYPE) &&
            !jobType.equals(GaussianSettingsBean.FREQ_CALC_TYPE) &&
            !jobType.equals(GaussianSettingsBean.IRC_CALC_TYPE) &&
            !jobType.equals(GaussianSettingsBean.PES_SCAN_CALC_TYPE))
        {
            // Opt, Opt(TS,CalcFC), Saddle and an empty CalcType all reach here; the molecule file
            // is loaded, cleared of results and written back over the same path.
            message("Removing previously calculated data");
            String inputFilePath = getInputFile().getAbsolutePath();
            ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
            ChemicalSampleUtil.clearCalculationResults(cs);
            MoleculeIO.write(cs, inputFilePath);
        }
    }
}
