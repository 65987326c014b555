/*
 * Groups the fixed choices for Gaussian settings as enums, many of which pair a display label with
 * the value keyword stored in the settings file. The private Tools class holds the shared helpers.
 * getLabels builds a display list in declaration order, and forLabel and forValueKeyword map text
 * back to a constant by linear search. The labelled enums pass their own values() to these
 * helpers. GaussianSettingsBean calls Semiempirical to decide whether a basis set line is written,
 * and its stored strings, such as "SP", "R" or "0", are value keywords listed here.
 */
package com.dalvefen.plugin.dialog;

public class GaussianSettingsDialogEnums
{
    /**
     * The two interfaces are what the generic lookups need: one gives display text, the other
     * gives the stored form.
     */
    private static class Tools
    {
        public interface HasLabel
        {
            String getLabel();
        }

        public interface HasValueKeyword
        {
            String getValueKeyword();
        }

        /**
         * Accepts any enum array. Constants implementing HasLabel give their label and others fall
         * back to name(), so there is one entry per constant in declaration order, and an empty
         * array gives an empty result.
         */
        public static String[] getLabels(Enum<?>[] entries)
        {
            String[] labels = new String[entries.length];

            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i] instanceof HasLabel)
                    labels[i] = ((HasLabel) entries[i]).getLabel();
                else
                    labels[i] = entries[i].name();
            }
            return labels;
        }

        /**
         * Comparison is exact and case-sensitive, and the first constant whose label matches wins.
         * A null label or no match gives null; for example, Solvent.forLabel("water") is null
         * because the label is "Water".
         */
        public static <T extends HasLabel> T forLabel(T[] entries, String label)
        {
            if (label != null)
            {
                for (T entry : entries)
                {
                    if (entry.getLabel().equals(label))
                        return entry;
                }
            }
            return null;
        }

        /**
         * Same search on the stored keyword: SpinMultiplicity.forValueKeyword("3") returns
         * TRIPLET, while null or unknown text returns null.
         */
        public static <T extends HasValueKeyword> T forValueKeyword(T[] entries, String valueKeyword)
        {
            if (valueKeyword != null)
            {
                for (T entry : entries)
                {
                    if (entry.getValueKeyword().equals(valueKeyword))
                        return entry;
                }
            }
            return null;
        }
    }

    /**
     * Gaussian calculation types
     */
    public static enum CalculationType implements Tools.HasLabel, Tools.HasValueKeyword
    {
        /**
         * Each entry pairs the label shown to the user with the text written as CalcType. SP,
         * Freq, UV, IRC(CalcFC) and ScanOpt equal the GaussianSettingsBean constants. For Opt,
         * Opt(TS,CalcFC) and Saddle, GaussianEngine clears earlier results.
         */
        SINGLE_POINT_ENERGY("Single Point Energy", "SP"),
        GEOMETRY_OPTIMIZATION("Geometry Optimization", "Opt"),
        VIBRATIONAL_SPECTRUM("Vibrational Spectrum", "Freq"),
        UV_SPECTRUM("UV Spectrum", "UV"),
        TRANSITION_STATE_SEARCH("Transition State Search", "Opt(TS,CalcFC)"),
        INTRINSIC_REACTION_COORDINATE("Intrinsic Reaction Coordinate", "IRC(CalcFC)"),
        POTENTIAL_ENERGY_SURFACE_SCAN("Potential Energy Surface Scan", "ScanOpt"),
        TRANSITION_STATE_SADDLE("Find Transition State (SADDLE)", "Saddle");

        private String label;
        private String valueKeyword;

        private CalculationType(String label, String valueKeyword)
        {
            this.label = label;
            this.valueKeyword = valueKeyword;
        }

        /**
         * The default is chosen here, not by position. The bean's CalcType starts as "", which
         * forValueKeyword maps to null because no entry has an empty keyword.
         */
        public static CalculationType getDefault()
        {
            return GEOMETRY_OPTIMIZATION;
        }

        public static CalculationType forLabel(String label)
        {
            // Passing values() gives every constant in declaration order, so the first label match
            // is returned.
            return Tools.forLabel(values(), label);
        }

        public static String[] getLabels()
        {
            return Tools.getLabels(values());
        }

        public static CalculationType forValueKeyword(String valueKeyword)
        {
            return Tools.forValueKeyword(values(), valueKeyword);
        }

        @Override
        public String getLabel()
        {
            return label;
        }

        @Override
        public String getValueKeyword()
        {
            return valueKeyword;
        }
    }

    /**
     * Semiempirical methods
     */
    public static enum Semiempirical
    {
        MNDO,
        AM1,
        PM3;

        /**
         * Compares case-insensitively with the constant names, so "am1" and "PM3" give true and
         * "B3LYP" gives false. method must not be null, since equalsIgnoreCase is called on it.
         */
        public static boolean isSemiempirical(String method)
        {
            for (Semiempirical candidate : values())
            {
                if (method.equalsIgnoreCase(candidate.name()))
                    return true;
            }
            return false;
        }
    }

    /**
     * Has neither label nor value keyword, so only the constant names are available;
     * Tools.getLabels would return exactly these names.
     */
    public static enum AbInitio
    {
        HF,
        MP2,
        MP3,
        MP4_SDQ,
        QCISD,
        QCISD_T,
        CCSD,
        CCSD_T,
        BD,
        BD_T;
    }

    /**
     * Like AbInitio, a plain list of names with no lookups of its own.
     */
    public static enum DensityFunctional
    {
        SVWN5,
        BLYP,
        BPW91,
        PW91PW91,
        B3LYP,
        B3PW91;
    }

    public static enum WaveFunction implements Tools.HasValueKeyword, Tools.HasLabel
    {
        /**
         * The keywords are the prefixes GaussianSettingsBean splits off the Method token. The
         * empty keyword means no prefix, which matches the bean's default wave function.
         */
        AUTOMATIC("Automatic", ""),
        RESTRICTED_CLOSED_SHELL("Restricted Closed-Shell", "R"),
        RESTRICTED_OPEN_SHELL("Restricted Open-Shell", "RO"),
        UNRESTRICTED_OPEN_SHELL("Unrestricted Open-Shell", "U");

        private String label;
        private String valueKeyword;

        private WaveFunction(String label, String valueKeyword)
        {
            this.label = label;
            this.valueKeyword = valueKeyword;
        }

        public static String[] getLabels()
        {
            return Tools.getLabels(values());
        }

        public static WaveFunction forLabel(String label)
        {
            return Tools.forLabel(values(), label);
        }

        @Override
        public String getLabel()
        {
            return label;
        }

        public static WaveFunction forValueKeyword(String valueKeyword)
        {
            return Tools.forValueKeyword(values(), valueKeyword);
        }

        @Override
        public String getValueKeyword()
        {
            return valueKeyword;
        }
    }

    /**
     * The constant names serve as the stored text: the bean's default SolventMethod value "PCM" is
     * the PCM name.
     */
    public static enum SolventMethod
    {
        PCM,
        CPCM,
        IPCM,
        SCIPCM;
    }

    /**
     * Has labels but no keywords. The bean's default solvent value "WATER" equals the WATER
     * constant name rather than its label. No label contains a space, so each one fits the single
     * value token that read keeps.
     */
    public static enum Solvent implements Tools.HasLabel
    {
        WATER("Water"),
        DIMETYLSULFOXIDE("DiMethylSulfoxide"),
        NITRO_METHANE("NitroMethane"),
        METHANOL("Methanol"),
        ETHANOL("Ethanol"),
        ACETONE("Acetone"),
        DICHLOROETHANE("DiChloroEthane"),
        DICHLOROMETHANE("DiChloroMethane"),
        TETRAHYDROFURAN("TetraHydroFuran"),
        ANILINE("Aniline"),
        CHLOROBENZENE("ChloroBenzene"),
        CHLOROFORM("Chloroform"),
        DIETHYLETHER("DiEthylEther"),
        TOLUENE("Toluene"),
        BENZENE("Benzene"),
        CARBONTETRACHLORIDE("CarbonTetraChloride"),
        CYCLOHEXANE("CycloHexane"),
        HEPTANE("Heptane"),
        ACETONITRILE("Acetonitrile");

        private String label;

        private Solvent(String label)
        {
            this.label = label;
        }

        public static String[] getLabels()
        {
            return Tools.getLabels(values());
        }

        public static Solvent forLabel(String label)
        {
            return Tools.forLabel(values(), label);
        }

        @Override
        public String getLabel()
        {
            return label;
        }
    }

    public static enum SpinMultiplicity implements Tools.HasValueKeyword, Tools.HasLabel
    {
        /**
         * Keywords "0" to "6" are the text stored as SpinMultiplicity; "0" is AUTOMATIC and is the
         * bean's default.
         */
        AUTOMATIC("Automatic", "0"),
        SINGLET("Singlet", "1"),
        DOUBLET("Doublet", "2"),
        TRIPLET("Triplet", "3"),
        QUARTET("Quartet", "4"),
        QUINTET("Quintet", "5"),
        SEXTET("Sextet", "6");

        private String label;
        private String valueKeyword;

        private SpinMultiplicity(String label, String valueKeyword)
        {
            this.label = label;
            this.valueKeyword = valueKeyword;
        }

        public static String[] getLabels()
        {
            return Tools.getLabels(values());
        }

        public static SpinMultiplicity forLabel(String label)
        {
            return Tools.forLabel(values(), label);
        }

        @Override
        public String getLabel()
        {
            return label;
        }

        @Override
        public String getValueKeyword()
        {
            return valueKeyword;
        }

        public static SpinMultiplicity forValueKeyword(String valueKeyword)
        {
            return Tools.forValueKeyword(values(), valueKeyword);
        }
    }

    /**
     * Looked up by label only, because it has no value keyword.
     */
    public static enum InitialForceConstants implements Tools.HasLabel
    {
        VALENCE_FORCE_FIELD("Estimate using a valence force field"),
        HARTREE_FOCK("Compute with Hartree-Fock method"),
        FIRST_POINT("Compute with current method at the first point"),
        EVERY_POINT("Compute with current method at every point");

        private String label;

        private InitialForceConstants(String label)
        {
            this.label = label;
        }

        public static String[] getLabels()
        {
            return Tools.getLabels(values());
        }

        public static InitialForceConstants forLabel(String label)
        {
            return Tools.forLabel(values(), label);
        }

        @Override
        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Like InitialForceConstants, a label-only enum with lookups by label.
     */
    public static enum Convergence implements Tools.HasLabel
    {
        LOOSE("Loose"),
        DEFAULT("Default"),
        TIGHT("Tight"),
        VERY_TIGHT("Very Tight");

        private String label;

        private Convergence(String label)
        {
            this.label = label;
        }

        public static String[] getLabels()
        {
            return Tools.getLabels(values());
        }

        public static Convergence forLabel(String label)
        {
            return Tools.forLabel(values(), label);
        }

        @Override
        public String getLabel()
        {
            return label;
        }
    }

    public static enum Direction implements Tools.HasLabel, Tools.HasValueKeyword
    {
        /**
         * The reverse direction is stored as "Backward", not "Reverse". forValueKeyword("Forward")
         * returns FORWARD_DIRECTION, which matches the bean's default ircDirection.
         */
        FORWARD_DIRECTION("the forward direction", "Forward"),
        REVERSE_DIRECTION("the reverse direction", "Backward");

        private String label;
        private String valueKeyword;

        private Direction(String label, String valueKeyword)
        {
            this.label = label;
            this.valueKeyword = valueKeyword;
        }

        public static String[] getLabels()
        {
            return Tools.getLabels(values());
        }

        public static Direction forLabel(String label)
        {
            return Tools.forLabel(values(), label);
        }

        @Override
        public String getLabel()
        {
            return label;
        }

        @Override
        public String getValueKeyword()
        {
            return valueKeyword;
        }

        public static Direction forValueKeyword(String valueKeyword)
        {
            return Tools.forValueKeyword(values(), valueKeyword);
        }
    }

    /**
     * Names only, with no label, keyword or lookup.
     */
    public static enum SurfaceScan
    {
        RIGID,
        RELAXED;
    }

    /**
     * Basis set types
     */
    public static enum BasisSet implements Tools.HasLabel
    {
        /**
         * Labels are basis set names as written, and getLabels lists them in this declaration
         * order. None contains a space, which matters because read keeps only the first token
         * after BasisSet.
         */
        STO_3G("STO-3G"),

        GD("6-31G(d)"),
        GDP("6-31G(d,p)"),
        PLUS_GD("6-31+G(d)"),
        PLUS_GDP("6-31+G(d,p)"),

        PLUS_GDP311("6-311+G(d,p)"),
        PLUS_G2DP311("6-311+G(2d,p)"),
        PLUS_G2DF2P311("6-311+G(2df,2p)"),
        PLUSPLUS_G3DF2PD311("6-311++G(3df,2pd)"),

        CC_PVDZ("cc-pVDZ"),
        CC_PVTZ("cc-pVTZ"),
        CC_PVQZ("cc-pVQZ"),
        CC_PV5Z("cc-pV5Z"),
        CC_PV6Z("cc-pV6Z"),

        ANG_CC_PVDZ("aug-cc-pVDZ"),
        ANG_CC_PVTZ("aug-cc-pVTZ"),
        ANG_CC_PVQZ("aug-cc-pVQZ"),
        ANG_CC_PV5Z("aug-cc-pV5Z"),
        ANG_CC_PV6Z("aug-cc-pV6Z");

        private String label;

        private BasisSet(String set)
        {
            label = set;
        }

        /**
         * forLabel("6-31G(d)") returns GD; because the match is exact, "6-31g(d)" gives null.
         */
        public static BasisSet forLabel(String label)
        {
            return Tools.forLabel(values(), label);
        }

        public static String[] getLabels()
        {
            return Tools.getLabels(values());
        }

        @Override
        public String getLabel()
        {
            return label;
        }
    }
}
