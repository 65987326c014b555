package com.dalvefen.dataio.bdl2ldt;

import java.io.IOException;

/**
 * IOException subtype carrying an ExceptionType code, so callers can tell from getType() which
 * file and phase failed.
 */
public class FileStreamException extends IOException
{
    private static final long serialVersionUID = 2399851988949793074L;
    private ExceptionType type;

    public enum ExceptionType
    {
        NONE,
        LIN_OPEN_ERROR,	// can't open torsion dynamics input file
        LME_OPEN_ERROR,	// can't open input file of energy minimization
        LOG_OPEN_ERROR,	// can't open output file of log message
        DMP_OPEN_ERROR,	// can't open input BDL dump file
        SIM_OPEN_ERROR,	// can't open output file for animation
        LIN_READ_ERROR,	// read error of torsional dynamics input file
        LME_READ_ERROR,	// read error of energy minimization input file
        LOG_READ_ERROR,	// read error of log message file
        DMP_READ_ERROR_HEADER,	// read error of BDL dump file header section
        SIM_WRITE_ERROR_HEADER,	// write error of simulation file header section
        DMP_READ_ERROR_STEP,	// read error of BDL dump file step data
        SIM_WRITE_ERROR_STEP,	// write error of simulation file step data
        /**
         * FileStream itself throws only READ_ERROR and WRITE_ERROR.
         */
        READ_ERROR,
        WRITE_ERROR,
        LIN_CREATE_ERROR	// can't create torsional dynamics input file
    }

    public FileStreamException(String message, ExceptionType errExcept)
    {
        super(message);
        type = errExcept;
    }

    /**
     * Without a message, getMessage() returns null, and only the type identifies the error.
     */
    public FileStreamException(ExceptionType errExcept)
    {
        type = errExcept;
    }

    public ExceptionType getType()
    {
        return type;
    }
}
