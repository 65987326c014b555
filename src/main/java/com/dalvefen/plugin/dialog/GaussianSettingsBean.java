/*
 * Holds the Gaussian job options as SettingsValue fields and moves them to and from a line-based
 * settings file of "key value" lines. read takes the first space-delimited token of each line,
 * matches it by prefix against the known keys and replaces the matching field. write prints every
 * field back in a fixed layout that read can parse again. The constructor remembers the file and
 * reads it at once, so keys the file lacks keep their defaults and write() with no argument saves
 * to that same file.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.procsettings.SettingsValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class GaussianSettingsBean implements SettingsBean
{
    private File settingsFile;

    private SettingsValue SaveInput = new SettingsValue("1");
    private SettingsValue SaveLog = new SettingsValue("1");
    private SettingsValue SaveOutput = new SettingsValue("1");
    private SettingsValue SaveFChk = new SettingsValue("1");
    private SettingsValue InputOnly = new SettingsValue("0");
    private SettingsValue Title = new SettingsValue("");

    private SettingsValue CalcType = new SettingsValue("");
    private SettingsValue Method = new SettingsValue("");
    /**
     * The empty default matches the AUTOMATIC wave function, whose keyword is also empty.
     */
    private SettingsValue WaveFunction = new SettingsValue("");
    private SettingsValue BasisSet = new SettingsValue("");
    /**
     * "0" is the value keyword of SpinMultiplicity.AUTOMATIC.
     */
    private SettingsValue SpinMultiplicity = new SettingsValue("0");
    private SettingsValue SimulateSolvent = new SettingsValue("0");
    private SettingsValue SolventMethod = new SettingsValue("PCM");
    private SettingsValue SolventName = new SettingsValue("WATER");
    private SettingsValue ScanType = new SettingsValue("1");
    /**
     * "Forward" is the value keyword of Direction.FORWARD_DIRECTION.
     */
    private SettingsValue ircDirection = new SettingsValue("Forward");
    private SettingsValue excitationLimit = new SettingsValue("0");

    private SettingsValue extraKeywords = new SettingsValue("");

    /**
     * These strings equal the value keywords of the matching CalculationType entries;
     * GaussianEngine keeps earlier results only for these five types.
     */
    public static final String SINGLE_POINT_CALC_TYPE = "SP";
    public static final String UV_CALC_TYPE = "UV";
    public static final String FREQ_CALC_TYPE = "Freq";
    public static final String IRC_CALC_TYPE = "IRC(CalcFC)";
    public static final String PES_SCAN_CALC_TYPE = "ScanOpt";

    public GaussianSettingsBean(File settingsFile) throws IOException
    {
        this.settingsFile = settingsFile;
        read(settingsFile);
    }

    public void read(File settingsFile) throws IOException
    {
        StringTokenizer st;
        StringBuffer buf;
        String inbuf, token;

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096))
        {
        while ((inbuf = bufferedReader.readLine()) != null)
        {
            st = new StringTokenizer(inbuf, " ");
            // Blank lines and lines holding only spaces give no token and are skipped.
            if (!st.hasMoreTokens()) continue;
            token = st.nextToken();
            // Keys are tested with startsWith in this order, so any token beginning with a key
            // name counts as that key. Tokens matching none, such as start_Gaussian, end_Gaussian
            // or endSettings, are ignored. Branches that call nextToken without a hasMoreTokens
            // check throw NoSuchElementException when the key has no value on its line.
            if (token.startsWith("startSettings"))
			{
			}
			else if (token.startsWith("returnInput"))
				SaveInput.replace(st.nextToken());
			else if (token.startsWith("returnLog"))
				SaveLog.replace(st.nextToken());
			else if (token.startsWith("returnOutput"))
				SaveOutput.replace(st.nextToken());
			else if (token.startsWith("SaveFChk"))
				SaveFChk.replace(st.nextToken());
			else if (token.startsWith("InputOnly"))
				InputOnly.replace(st.nextToken());
			else if (token.startsWith("Title"))
			{
			    // The title is the rest of the line after the key, trimmed, so a title of several
			    // words keeps its inner spaces; other keys keep only their first value token.
			    buf = new StringBuffer();
				buf.append(inbuf.substring(inbuf.indexOf(token)+token.length()).trim());
				Title.replace(buf.toString());
			}
            else if (token.startsWith("CalcType") || token.startsWith("calcType"))
                CalcType.replace(st.hasMoreTokens() ? st.nextToken() : "");
            else if (token.startsWith("Method"))
            {
                // Split the wave function prefix off the method name
                String buf2 = st.hasMoreTokens() ? st.nextToken() : "";
                // RO is tested before R because a token such as ROHF also starts with R: ROHF
                // gives RO, UB3LYP gives U, and B3LYP gives no prefix.
                if (buf2.startsWith("RO"))
                    WaveFunction.replace("RO");
                else if (buf2.startsWith("R"))
                    WaveFunction.replace("R");
                else if (buf2.startsWith("U"))
                    WaveFunction.replace("U");
                else
                    WaveFunction.replace("");
                // Method keeps the token with the stored prefix cut off, so write, which prints
                // WaveFunction followed by Method, restores the original token.
                Method.replace(buf2.substring(WaveFunction.length()));
            }
            else if (token.startsWith("BasisSet"))
                BasisSet.replace(st.hasMoreTokens() ? st.nextToken() : "");
            else if (token.startsWith("SpinMultiplicity"))
                SpinMultiplicity.replace(st.nextToken());
            else if (token.startsWith("SimulateSolvent"))
                SimulateSolvent.replace(st.nextToken());
			else if (token.startsWith("SolventMethod"))
                SolventMethod.replace(st.nextToken());
			else if (token.startsWith("SolventName"))
				SolventName.replace(st.nextToken());
			else if (token.startsWith("ScanType"))
				ScanType.replace(st.nextToken());
			else if (token.startsWith("ircDirection"))
				ircDirection.replace(st.nextToken());
			else if (token.startsWith("MaxNumExcitations"))
				excitationLimit.replace(st.nextToken());
			else if (token.startsWith("ExtraKeywords"))
			{
			    buf = new StringBuffer();
			    // The block spans later lines: everything up to a line reading endKeywords (any
			    // case, outer spaces ignored) or the end of the file is joined with newlines and
			    // trimmed. The outer loop then resumes after that line.
			    while ((inbuf = bufferedReader.readLine()) != null)
				{
					if (inbuf.trim().equalsIgnoreCase("endKeywords"))
						break;
					buf.append(inbuf + "\n");
				}
                extraKeywords.replace(buf.toString().trim());
			}
        }
        }
    }

    /**
     * Ignores its argument and changes nothing.
     */
    public void customize(String customization)
    {}

    public void write()
    {
        write(settingsFile);
    }
    
    public void write(File settingsFile)
	{
		// If the file cannot be opened, the stack trace is printed and nothing is written; callers
		// get no exception.
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The layout mirrors read: the marker lines carry nothing read acts on, and the extra
		// keywords block ends with endKeywords so read knows where it stops.
		out.println("startSettings Gaussian");
		out.println("  returnInput " + SaveInput);
		out.println("  returnLog " + SaveLog);
		out.println("  returnOutput " + SaveOutput);
		out.println();
		out.println("start_Gaussian");
		out.println("  SaveFChk " + SaveFChk);
		out.println("  InputOnly " + InputOnly);
		out.println("  Title " + Title);
		out.println("  CalcType " + CalcType);
		out.println("  Method " + WaveFunction + Method);
		// The basis set line is left out when Method is MNDO, AM1 or PM3 in any case; reading such
		// a file leaves BasisSet at the value the bean already holds.
		if (!GaussianSettingsDialogEnums.Semiempirical.isSemiempirical(Method.toString()))
			out.println("  BasisSet " + BasisSet);
		out.println("  SpinMultiplicity " + SpinMultiplicity);
		out.println("  SimulateSolvent " + SimulateSolvent);
		out.println("  SolventMethod " + SolventMethod);
		out.println("  SolventName " + SolventName);
		out.println("  ScanType " + ScanType);
		out.println("  ircDirection " + ircDirection);
		out.println("  MaxNumExcitations " + excitationLimit);
		out.println("  ExtraKeywords");
		out.println(extraKeywords);
		out.println("  endKeywords");
		out.println("end_Gaussian");
		out.println();
		out.println("endSettings Gaussian");
		out.flush();
		out.close();
	}

    /**
     * The getters return the field objects themselves, so calling replace on a returned value
     * changes what the next write saves.
     */
    public SettingsValue getCalcType()
    {
        return CalcType;
    }

    public SettingsValue getMethod()
    {
        return Method;
    }

    public SettingsValue getBasisSet()
    {
        return BasisSet;
    }

    public SettingsValue getSpinMultiplicity()
    {
        return SpinMultiplicity;
    }

    public SettingsValue getSimulateSolvent()
    {
        return SimulateSolvent;
    }

    public SettingsValue getSolventMethod()
    {
        return SolventMethod;
    }

    public SettingsValue getSolventName()
    {
        return SolventName;
    }

    public SettingsValue getWaveFunction()
    {
        return WaveFunction;
    }

    public SettingsValue getSaveInput()
    {
        return SaveInput;
    }

    public SettingsValue getSaveLog()
    {
        return SaveLog;
    }

    public SettingsValue getSaveOutput()
    {
        return SaveOutput;
    }

    public SettingsValue getSaveFChk()
    {
        return SaveFChk;
    }

    public SettingsValue getInputOnly()
    {
        return InputOnly;
    }

    public SettingsValue getScanType()
    {
        return ScanType;
    }

    public SettingsValue getIRCDirection()
    {
        return ircDirection;
    }

    public SettingsValue getExcitationLimit()
    {
        return excitationLimit;
    }

    public SettingsValue getExtraKeywords()
    {
        return extraKeywords;
    }

    /**
     * Reports no match whatever bean is passed.
     */
    @Override
    public boolean matches(SettingsBean other)
    {
        return false;
    }
}
