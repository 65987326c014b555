/*
 * Reads a CSF sample from a stream, decoded as US-ASCII and split into tokens by a
 * StreamTokenizer. Only the first word token decides the outcome. A word starting with "molstruct"
 * passes the tokenizer to readChemSamp, after which graphics file names are rebuilt and row counts
 * validated. Any other first word, or reaching the end of the stream, throws "File content not
 * valid.". Every exception is logged and rethrown as a CACheException that carries only the
 * original message.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.GraphicsFiles;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSFReader extends MoleculeReaderAdapter {
	private static final Logger m_log = LogManager.getLogger(CSFReader.class);

	@Override
	protected ReadFileFilters[] getSupportedFilters() {
		return new ReadFileFilters[] { ReadFileFilters.SCIGRESS, ReadFileFilters.SIM };
	}

	@Override
	public ChemicalSample read(InputStream inStream, String path, ImportLog log) throws CACheException {

		// The file type is derived from the path here and set again just before parsing.
		ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.getFileType(path));
		chemicalSample.setPath(chemicalSample.getPath());
		try {
			InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
			BufferedReader bufferedReader = new BufferedReader(inputStream, 4000);
			bufferedReader.mark(256);
			java.io.StreamTokenizer st = new java.io.StreamTokenizer(bufferedReader);
			st.eolIsSignificant(true);
			// These characters are made part of words so that the header word stays one token;
			// CSFWriter builds it from "molstruct", underscores and a date containing colons.
			st.wordChars('_', '_');
			st.wordChars('~', '~');
			st.wordChars('/', '/');
			st.wordChars(':', ':');
			st.wordChars('#', '#');
			st.wordChars('@', '@');
			st.wordChars('<', '<');
			st.wordChars('>', '>');
			st.wordChars('(', '(');
			st.wordChars(')', ')');
			st.wordChars('*', '*');

			boolean done = false;
			boolean contentWasRead = false;

			while (!done) {
				// End-of-line, number and single-character tokens have no case in the switch, so
				// blank lines and leading numbers are skipped until the first word or the end of
				// the stream.
				int token = st.nextToken();
				switch (token) {
				case java.io.StreamTokenizer.TT_WORD:
					String name = st.sval;
					if (name.startsWith("molstruct")) {
						chemicalSample.setFileType(CACheFileType.getFileType(path));

						chemicalSample.readChemSamp(st);

						GraphicsFiles graphicsFiles = (GraphicsFiles) chemicalSample
								.getSamplePart(DataDictionary.GRAPHICSFILESID);
						if (graphicsFiles != null) {
							graphicsFiles.makeNames();
						}

						chemicalSample.validateNumberOfRows();
						done = true;
						contentWasRead = true;
					}
					// the first word decides: either the sample header or invalid content
					done = true;
					break;

				case java.io.StreamTokenizer.TT_EOF:
					done = true;
					break;
				}
			}
			// The flag tells a parsed header apart from a non-matching first word or an empty
			// stream, both of which stop the loop.
			if (!contentWasRead) {
				throw new CACheException("File content not valid.");
			}
			return chemicalSample;
		} catch (FileNotFoundException e) {
			m_log.error("File content not valid.", e);
			throw new CACheException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			m_log.error("File content not valid.", e);
			throw new CACheException(e.getMessage());
		} catch (IOException e) {
			m_log.error("File content not valid.", e);
			throw new CACheException(e.getMessage());
		} catch (Exception e) {
			m_log.error("File content not valid.", e);
			throw new CACheException(e.getMessage());
		}

	}
}
