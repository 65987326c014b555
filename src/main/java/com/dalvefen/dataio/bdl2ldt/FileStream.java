package com.dalvefen.dataio.bdl2ldt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import com.dalvefen.dataio.bdl2ldt.FileStreamException.ExceptionType;

/**
 * Class provides ability to read/write files in a line-oriented,
 * column-oriented, and word-oriented fashion.
 */
public class FileStream implements AutoCloseable
{
    private BufferedReader reader;
    private BufferedWriter writer;
    private String filePath;
    /**
     * Unread rest of the last line read. Word, atom and bond readers consume it from the front.
     */
    private String line;
    /**
     * Counts readLine and discardLine calls since the last reopen, including the call that hits
     * end of file.
     */
    private int lineNumber;
    private String lineSeparator;
    private int lineLength;

    /**
     * Attempts to open file for reading or writing.
     * @param mode 'r' for reading, 'w' for writing
     */
    public FileStream(File file, char mode) throws IOException
    {
        this(file.getAbsolutePath(), mode);
    }

    public FileStream(String filePath, char mode) throws IOException
    {
        this.filePath = filePath;
        // Any mode other than 'r' or 'w' opens nothing and leaves both reader and writer null.
        // FileWriter creates or truncates the file.
        switch (mode)
        {
            case 'r':
                this.reader = new BufferedReader(new FileReader(filePath));
                break;
            case 'w':
                this.writer = new BufferedWriter(new FileWriter(filePath));
                break;
        }
        lineSeparator = System.lineSeparator();
    }

    /**
     * Sets line separator used to denote end of lines in a file.
     * Default is the System line separator.
     * @param lineSeparator New line separator
     */
    public void setLineSeparator(String lineSeparator)
    {
        this.lineSeparator = lineSeparator;
    }

    /**
     * Reads from the beginning of the file
     * @throws FileStreamException
     */
    public void readFromBeginning() throws FileStreamException
    {
        // Rewinding is done by closing and reopening the file. close() also closes any writer.
        try
        {
            this.line = null;
            this.lineNumber = 0;
            this.close();
            reader = new BufferedReader(new FileReader(filePath));
        }
        catch (IOException e)
        {
            throw new FileStreamException(ExceptionType.READ_ERROR);
        }
    }

    /**
     * Reads next line as a string and updates current file index to
     * beginning of next line.
     * @return With no error, a string is returned representing the
     * read text line.  At the end of the file, null is
     * returned.  On error, an exception of type FileStreamException is thrown.
     * @throws FileStreamException
     */
    public String readLine() throws FileStreamException
    {
        String line = "";

        try
        {
            // At end of file this is null. It is stored in this.line, so later word reads return
            // null, and lineNumber still advances.
            line = reader.readLine();
            lineNumber++;
        }
        catch (IOException i)
        {
            throw new FileStreamException(ExceptionType.READ_ERROR);
        }

        this.line = line;
        return line;
    }

    /**
     * Gets the current line number being read.
     * @return Current line number
     */
    public int getCurrentLine()
    {
        return lineNumber;
    }

    /**
     * Gets next word from last readLine() call and updates
     * current line index to beginning of next word.
     * @return With no error, a string is returned representing the
     * read word.
     */
    public String getNextWord()
    {
        String word = null;
        String[] words;

        // The length check runs before trimming, so a whitespace-only line yields an empty word
        // rather than null.
        if (this.line != null && this.line.length() > 0)
        {
            this.line = this.line.trim();
            words = this.line.split("\\s+");
            // Removes the first word from the front. Example: "  12 3.5 " returns "12" and leaves
            // "3.5".
            this.line = this.line.substring(words[0].length(), this.line.length());
            this.line = this.line.trim();

            word = words[0];
        }

        return word;
    }

    /**
     * Reads a 32-bit integer value from the file.
     * @return With no error, a 32-bit integer is returned
     * @throws FileStreamException
     */
    public int getInt() throws FileStreamException
    {
        String word = this.getNextWord();
        if (word == null)
        {
            throw new FileStreamException(ExceptionType.READ_ERROR);
        }
        // Non-numeric text raises NumberFormatException, not FileStreamException.
        return Integer.valueOf(word);
    }

    /**
     * Reads a 32-bit floating point value from the file.
     * @return With no error, a 32-bit floating point value is returned.
     * On error, an exception of type FileStreamException is thrown.
     * @throws FileStreamException
     */
    public float getFloat() throws FileStreamException
    {
        String word = this.getNextWord();
        if (word == null)
        {
            throw new FileStreamException(ExceptionType.READ_ERROR);
        }

        // That exact run of asterisks is read as NaN instead of failing to parse.
        if (word.equals("**************"))
            return Float.NaN;

        return Float.valueOf(word);
    }

    /**
     * Reads a 64-bit floating point value from the file.
     * @return With no error, a 64-bit floating point value is returned.
     * On error, an exception of type FileStreamException is thrown.
     * @throws FileStreamException
     */
    public double getDouble() throws FileStreamException
    {
        String word = this.getNextWord();
        if (word == null)
        {
            throw new FileStreamException(ExceptionType.READ_ERROR);
        }
        return Double.valueOf(word);
    }

    /**
     * Reads an atom type of at least 4 characters from the current line.
     * @return The atom type, padded with spaces to 4 characters if shorter
     * @throws FileStreamException
     */
    public String getAtom() throws FileStreamException
    {
        String atomType = null;

        if (this.line != null && this.line.length() > 0)
        {
            this.line = this.line.trim();

            // The first four characters are taken even if they hold spaces, then the token extends
            // to the next whitespace. Example: "HC01 12" gives "HC01", and "HC012 7" gives
            // "HC012".
            if (this.line.length() > 4)
            {
                atomType = getToken(this.line, 4);
                // The +1 skips the single separator after the token. Math.min covers a token that
                // ends the line.
                this.line = this.line.substring(Math.min(atomType.length()+1, this.line.length()), this.line.length());
            }
            else if (line.length() < 4)
            {
                String spaces = "";
                for (int i=4; i > line.length(); i--)
                {
                    spaces += " ";
                }
                atomType = line+spaces;
                this.line = "";
            }
            else
            {
                atomType = line;
                this.line = "";
            }
        }
        else
            throw new FileStreamException(ExceptionType.READ_ERROR);

        return atomType;
    }

    //----------------------------------------------------
    private String getToken(String line, int minLength)
    {
        // Requires the line to be at least minLength characters long.
        StringBuffer buf = new StringBuffer(line.substring(0, minLength));

        while (minLength < line.length() && !Character.isWhitespace(line.charAt(minLength)))
        {
            buf.append(line.charAt(minLength++));
        }

        return buf.toString();
    }

    /**
     * Reads a 2-character bond type from the current line.
     * @return The bond type, padded with a space if shorter
     * @throws FileStreamException
     */
    public String getBond() throws FileStreamException
    {
        String bondType;

        // this.line is not trimmed here because leading white spaces
        // may belong to the data.
        if (this.line != null && this.line.length() > 0)
        {
            // Retrieving and discarding bond type:
            if (line.length() > 2)
            {
                // Takes columns 0-1 as the type and drops column 2 as a separator. Example: "AR 5"
                // gives "AR" and leaves "5". Leading spaces count as part of the type.
                bondType = this.line.substring(0, 2);
                this.line = this.line.substring(3, this.line.length());
            }
            else if (line.length() < 2)
            {
                bondType = this.line + " ";
                this.line = "";
            }
            else
            {
                bondType = this.line;
                this.line = "";
            }
        }
        else
            throw new FileStreamException(ExceptionType.READ_ERROR);

        return bondType;
    }

    /**
     * Discards next word from last readLine() call and updates
     * current line index to beginning of next word.
     */
    public void discardNextWord()
    {
        discardNextWord(1);
    }

    /**
     * Discards multiple (zero or more) words from last readLine()
     * call and updates current line index appropriately.
     * @param amount Number of words to discard
     */
    public void discardNextWord(int amount)
    {
        // An amount of zero or less discards nothing. Once the line is empty, further passes
        // change nothing.
        for (int i = 0; i < amount; i++)
        {
            if (this.line != null && this.line.length() > 0)
            {
                this.line = this.line.trim();
                String[] words = this.line.split("\\s+");
                this.line = this.line.substring(words[0].length());
                this.line = this.line.trim();
            }
        }
    }

    /**
     * Reads and discards the next line and updates current line
     * index appropriately.
     * @throws FileStreamException
     */
    public void discardLine() throws FileStreamException
    {
        try
        {
            reader.readLine();
            lineNumber++;
        }
        catch (IOException i)
        {
            throw new FileStreamException(ExceptionType.READ_ERROR);
        }
    }

    public boolean findLastItem(String key) throws FileStreamException
    {
        boolean located = false;
        // First pass: remember the last line whose trimmed text starts with key.
        this.readFromBeginning();

        try
        {
            String line;
            int lineCounter = 0;
            Integer lastPositionLine = null;

            while ((line = reader.readLine()) != null)
            {
                line = line.trim();

                if (line.indexOf(key) == 0)
                    lastPositionLine = (Integer) lineCounter;

                lineCounter++;
            }

            // Without a match, the reader is left at end of file.
            if (lastPositionLine != null)
            {
                located = true;
                // Reopens and skips the lines before the match, so the next readLine returns the
                // matching line itself. The skipped lines bypass lineNumber, which stays 0, and
                // this.line is not set.
                this.readFromBeginning();

                for (int i = 0; i < lastPositionLine; i++)
                {
                    reader.readLine();
                }
            }
        }
        catch (IOException i)
        {
            throw new FileStreamException(ExceptionType.READ_ERROR);
        }

        return located;
    }

    /**
     * Writes string to file stream followed by the line separator.
     * @param line String to write to file stream
     * @throws FileStreamException
     */
    public void writeLine(String line) throws FileStreamException
    {
        try
        {
            writer.write(line);
            // The separator is System.lineSeparator() unless setLineSeparator changed it.
            writer.write(lineSeparator);
        }
        catch (IOException e)
        {
            throw new FileStreamException(ExceptionType.WRITE_ERROR);
        }
    }

    //----------------------------------------------------
    public void writeLine() throws FileStreamException
    {
        try
        {
            writer.write(lineSeparator);
        }
        catch (IOException e)
        {
            throw new FileStreamException(ExceptionType.WRITE_ERROR);
        }
    }

    //----------------------------------------------------
    @Override
    public void close()
    {
        // An IOException here is printed to stderr and not rethrown, so callers, including
        // try-with-resources, never receive it.
        try
        {
            if (reader != null)
            {
                reader.close();
            }
            if (writer != null)
            {
                writer.close();
            }
        }
        catch (IOException ioException)
        {
            System.err.format("Exception: '%s'.", ioException.getMessage());
            ioException.printStackTrace();
        }
    }

    //----------------------------------------------------
    public void setLineLength(int nLineLen)
    {
        // The assert checks only when assertions are enabled. Otherwise any value is stored.
        assert(nLineLen > 0);
        this.lineLength = nLineLen;
    }

    //----------------------------------------------------
    public int getLineLength()
    {
        return this.lineLength;
    }
}//class FileStream
