package com.dalvefen.dataio.gamess;

/**
 *
 *<p><b>Description:</b> Used to get basis set names for the dropbox.</p>
 */
public class GAMESSSupportedBasisSets {
    /**
     * Maps basis set keywords to their columns in the array of basis set information.
     */
    public static enum Keyword {GBASIS(1), NGAUSS(2), NDFUNC(3), NPFUNC(4), NFFUNC(5), DIFFSP(6), DIFFS(7), ISPHER(8);
        
        /**
         * Index into a BASES row. Column 0 holds the display name, so keyword columns run from 1
         * to 8. A new keyword needs a new column in every row and a matching index here.
         */
        private int column;
        
        Keyword(int column) {
            this.column = column;
        }
    };
        
    
    /**
     * Each set of arrays gives info about one basis set. The index [i][0] gives the name of the basis set. Indices [i][x]
     * {@code x != 0}, are the keywords which will be used in the $DATA section of the input file on the lines 
     * that start with {@code " BASIS"}.
     */
    private static final String[][] BASES = { {"STO-3G", "STO", "3", null, null, null, null, null, null},
                                              {"3-21G", "N21", "3", null, null, null, null, null, null},
                                              {"4-31G", "N31", "4", null, null, null, null, null, null},
                                              {"6-31G", "N31", "6", null, null, null, null, null, null},
                                              {"6-31G(d)", "N31", "6", "1", null, null, null, null, null},
                                              {"6-31G(d,p)", "N31", "6", "1", "1", null, null, null, null},
                                              {"6-31+G(d,p)", "N31", "6", "1", "1", null, ".TRUE.", null, null},
                                              {"6-31++G(d,p)", "N31", "6", "1", "1", null, ".TRUE.", ".TRUE.", null},
                                              {"6-31G(2df,p)", "N31", "6", "2", "1", "1", null, null, null},
                                              {"6-31G++(2df,p)", "N31", "6", "2", "1", "1", ".TRUE.", ".TRUE.", null},
                                              {"6-311G", "N311", "6", null, null, null, null, null, null},
                                              {"6-311G(d)", "N311", "6", "1", null, null, null, null, null},
                                              {"6-311G(d,p)", "N311", "6", "1", "1", null, null, null, null},
                                              {"6-311+G(d,p)", "N311", "6", "1", "1", null, ".TRUE.", null, null},
                                              {"6-311++G(d,p)", "N311", "6", "1", "1", null, ".TRUE.", ".TRUE.", null},
                                              {"6-311++G(2d,p)", "N311", "6", "2", "1", null, ".TRUE.", ".TRUE.", null},
                                              {"6-311++G(2d,2p)", "N311", "6", "2", "2", null, ".TRUE.", ".TRUE.", null},
                                              {"MINI", "MINI", null , null , null , null , null , null , "1"},
                                              {"MIDI", "MIDI", null , null , null , null , null , null , "1"},
                                              {"MINIX", "MINIX", null , null , null , null , null , null , "1"},
                                              {"cc-pVDZ", "CCD", null , null , null , null , null , null , "1"},
                                              {"cc-pVTZ", "CCT" , null , null , null , null , null , null , "1"},
                                              {"cc-pVQZ", "CCQ" , null , null , null , null , null , null , "1"},
                                              {"cc-pV5Z", "CC5" , null , null , null , null , null , null , "1"},
                                              {"cc-pV6Z", "CC6" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pVDZ", "ACCD" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pVTZ", "ACCT" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pVQZ", "ACCQ" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pV5Z", "ACC5" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pV6Z", "ACC6" , null , null , null , null , null , null , "1"},
                                              {"cc-pCVDZ", "CCDC" , null , null , null , null , null , null , "1"},
                                              {"cc-pCVTZ", "CCTC" , null , null , null , null , null , null , "1"},
                                              {"cc-pCVQZ", "CCQC" , null , null , null , null , null , null , "1"},
                                              {"cc-pCV5Z", "CC5C" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pCVDZ", "ACCDC" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pCVTZ", "ACCTC" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pCVQZ", "ACCQC" , null , null , null , null , null , null , "1"},
                                              {"aug-cc-pCV5Z", "ACC5C" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DZP", "SPK-DZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-TZP", "SPK-TZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-QZP", "SPK-QZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DZP-diffuse", "SPK-ADZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-TZP-diffuse", "SPK-ATZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-QZP-diffuse", "SPK-AQZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-DZP", "SPKrDZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-TZP", "SPKrTZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-QZP", "SPKrQZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-DZP-diffuse", "SPKrADZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-TZP-diffuse", "SPKrATZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-QZP-diffuse", "SPKrAQZP" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DZP-2012", "SPK-DZC" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-TZP-2012", "SPK-TZC" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-QZP-2012", "SPK-QZC" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DZP-2012-diffuse", "SPK-DZCD" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-TZP-2012-diffuse", "SPK-TZCD" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-QZP-2012-diffuse", "SPK-QZCD" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-DZP-2012", "SPKrDZC" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-TZP-2012", "SPKrTZC" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-QZP-2012", "SPKrQZC" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-DZP-2012-diffuse", "SPKrDZCD" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-TZP-2012-diffuse", "SPKrTZCD" , null , null , null , null , null , null , "1"},
                                              {"Sapporo-DK-QZP-2012-diffuse", "SPKrQZCD" , null , null , null , null , null , null , "1"},
                                              {"Ahlrichs TZV", "KTZV" , null , null , null , null , null , null , "1"},
                                              {"Ahlrichs TZVP", "KTZVP" , null , null , null , null , null , null , "1"},
                                              {"Ahlrichs TZVPP", "KTZVPP" , null , null , null , null , null , null , "1"}};
    
    /**
     * Default basis set name.
     */
    public static final String DEFAULT_SET_NAME = BASES[2][0];
    
    
    
    
    /**
     * Gets the names of the supported basis sets.
     * 
     *@return the names of the supported basis sets.
     */
    public static String[] getNames() {
         // Names keep the row order of BASES, so reordering rows reorders the list.
         // DEFAULT_SET_NAME is read by row index 2, so reordering would change the default too.
         String[] names = new String[BASES.length];
         // Get all the names from the BASES array.
         for ( int i = 0; i < BASES.length; i++ ) {
             names[i] = BASES[i][0];
         }
         return names;
     }
    
     
    /**
     * Gets the basis set keyword value based on the basis set name and the keyword.
     * 
     *@param name  basis set name.
     *@param keyword The keyword value desired.
     *@return the basis set keyword value based on the basis set name and the keyword.
     */
    public static String getValue(String name, Keyword keyword) {
        // Stays null when no row has this exact name, and also when the row exists but leaves the
        // keyword's cell null. Callers cannot tell these two cases apart.
        String value = null;
        for ( int i = 0; i < BASES.length; i++ ) {
            // The name must not be null, because equals is called on it. Unlike getName, this
            // match is case-sensitive, so "sto-3g" finds no row.
            if ( name.equals(BASES[i][0]) ) {
                // Every row has 9 entries, so each Keyword column, up to ISPHER at 8, is in range.
                value = BASES[i][keyword.column];
                break;
            }
        }
        return value;
    }
    
    
    /**
     * Gets the basis set name base on the basis set parameters.
     * 
     *@param gbasis GBASIS keyword value.
     *@param ngauss NGAUSS keyword value.
     *@param ndfunc NDFUNC keyword value.
     *@param npfunc NPFUNC keyword value.
     *@param nffunc NFFUNC keyword value.
     *@param diffsp DIFFSP keyword value.
     *@param diffs DIFFS keyword value.
     *@return basis set name base on the basis set parameters.
     */
    public static String getName(String gbasis, String ngauss, String ndfunc, String npfunc, String nffunc, String diffsp, String diffs) {
        // Stays null when no row matches all seven values.
        String name = null;
        for ( int i = 0; i < BASES.length; i++ ) {
            // ISPHER is not compared here. There is no break, so if two rows ever matched, the
            // later row's name would be returned. For example, ("n31", "6", "1", "1", null,
            // ".true.", null) matches only 6-31+G(d,p). Case is ignored, and a null argument
            // matches only a null cell.
            if ( match(gbasis, BASES[i][Keyword.GBASIS.column]) 
                    && match(ngauss, BASES[i][Keyword.NGAUSS.column])
                    && match(ndfunc, BASES[i][Keyword.NDFUNC.column])
                    && match(npfunc, BASES[i][Keyword.NPFUNC.column])
                    && match(nffunc, BASES[i][Keyword.NFFUNC.column])
                    && match(diffsp, BASES[i][Keyword.DIFFSP.column])
                    && match(diffs, BASES[i][Keyword.DIFFS.column]) ) {
                name = BASES[i][0];
            }
        }
        return name;
    }
    
    
    /**
     * Checks a single keyword value for a match on the basis set. Assumes that either a {@code String} value, or 
     * {@code null}, is passed in a keyword argument. Two keywords match if their values are both {@code null}, or both {@code String}s 
     * for which {@code equalsIgnoreCase()} returns {@code true} (GAMESS keywords are not case-sensitive).
     * 
     *@param value1 A keyword value to be compared.
     *@param value2 A keyword value to be compared.
     *@return true if value1 and value2 are for the same basis set; otherwise returns false.
     */
    private static boolean match(String value1, String value2) {
        // Since && binds tighter than ||, this reads as both null, or both non-null and equal
        // ignoring case. A null never matches a non-null value, so a keyword the set leaves unset
        // must be passed as null, not as a placeholder string.
        return value1 == null && value2 == null 
                    || value1 != null && value2 != null && value1.equalsIgnoreCase(value2);
    }

}
