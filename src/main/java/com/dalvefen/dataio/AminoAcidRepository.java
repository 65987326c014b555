/*
 * Holds the standard amino-acid residues and the user-defined ones, whose names and files live in
 * one preference string of name=file; pairs. When the class loads, that string is split into a
 * list model of names and a parallel list of files, matched by index. The lookup methods search
 * these lists to load a residue from its file. toString rebuilds the string from the two lists and
 * save stores it back. All state is static, and the singleton only gives access to it.
 */
package com.dalvefen.dataio;

import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.PDBDictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;

public class AminoAcidRepository {
	private static org.apache.logging.log4j.Logger m_log = LogManager
			.getLogger(AminoAcidRepository.class);

	private static AminoAcidRepository m_aminoAcidRepository = null;

	/**
	 * Parallel to userListModel by index. It is declared first because makeUserListModel fills it
	 * during static initialization, which follows declaration order; declared later, it would
	 * still be null there.
	 */
	private static ArrayList<File> userRepositoryFiles = new ArrayList<File>();

	private static DefaultListModel<String> standardListModel = makeStandardListModel();
	private static DefaultListModel<String> userListModel = makeUserListModel();

	private AminoAcidRepository() {

	}

	public static AminoAcidRepository getInstance() {
		if (m_aminoAcidRepository == null) {
			m_aminoAcidRepository = new AminoAcidRepository();
		}

		return m_aminoAcidRepository;

	}

	public DefaultListModel<String> getStandardListModel() {
		return standardListModel;
	}

	public DefaultListModel<String> getUserListModel() {
		return userListModel;
	}

	private static DefaultListModel<String> makeStandardListModel() {

		DefaultListModel<String> model = new DefaultListModel<String>();

		// Scans dictionary groups 1 to 22, skips GLX and ASX, and stores each code with its
		// one-letter shortcut after a tab.
		for (int i = 1; i < 23; i++) {
			String threeDig = PDBDictionary.getInstance().getDictGroupPDBName(
					i);
			if (threeDig.equals("GLX") || threeDig.equals("ASX"))
				continue;
			String shortcut = PDBDictionary.getInstance().getDictGroupShortCut(
					threeDig);
			model.addElement(threeDig + "\t" + shortcut);
		}

		return model;
	}

	public static ArrayList<File> getUserRepositoryFiles() {
		return userRepositoryFiles;
	}

	public static DefaultComboBoxModel<String> getResidueListModel() {

		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();

		model.addElement("N/A");
		for (int i = 1; i < 23; i++) {
			String threeDig = PDBDictionary.getInstance().getDictGroupPDBName(
					i);

			if (threeDig.equals("GLX") || threeDig.equals("ASX"))
				continue;

			model.addElement(threeDig);
		}

		StringTokenizer tokens = null;
		String aaRepositoryString = SCIGRESSPreferences.getAARepository();

		// Tokens alternate name and file: ABC\tX=/u/abc.csf; gives ABC\tX, then /u/abc.csf. A name
		// under three characters, or a name with no file after it, throws; the trace is printed
		// and later entries are left out.
		tokens = new StringTokenizer(aaRepositoryString, "=;");
		while (tokens.hasMoreTokens()) {
			try {
				String token = tokens.nextToken();
				m_log.debug(token);

				// skip the file name that belongs to this residue
				tokens.nextToken();

				model.addElement(token.substring(0, 3));
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		model.addElement("Repository...");
		return model;
	}

	/**
	 * Each full name token, such as ABC\tX, goes to the model and its file goes to
	 * userRepositoryFiles. A trailing name with no file throws before either add, so both lists
	 * keep equal length.
	 */
	private static DefaultListModel<String> makeUserListModel() {
		DefaultListModel<String> model = new DefaultListModel<String>();

		StringTokenizer tokens = null;
		String aaRepositoryString = SCIGRESSPreferences.getAARepository();

		tokens = new StringTokenizer(aaRepositoryString, "=;");
		while (tokens.hasMoreTokens()) {
			try {
				String token = tokens.nextToken();
				m_log.debug(token);

				String filename = tokens.nextToken();
				File userRepositoryFile = new File(filename);

				m_log.debug(token + " " + filename);

				userRepositoryFiles.add(userRepositoryFile);
				model.addElement(token);

			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		return model;

	}

	/**
	 * Rebuilds the name=absolutePath; pairs that makeUserListModel reads. A path with '=' or ';'
	 * would split wrongly on reload, so the user is warned and the loop stops, keeping only the
	 * pairs before it.
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();


		int n = userListModel.size();
		for (int i = 0; i < n; i++) {
			File userRepositoryFile = userRepositoryFiles.get(i);
			String absoluteRepositoryFile = userRepositoryFile
					.getAbsoluteFile().toString();

			if (absoluteRepositoryFile.indexOf('=') >= 0
					|| absoluteRepositoryFile.indexOf(';') >= 0) {
				JOptionPane
				.showMessageDialog(
						null,
						"Unable to save Repository because filename\n   "
								+ absoluteRepositoryFile
								+ "\ncontains either equals (=) or semicolon (;) characters.\n"
								+ "Make sure your residue three letter code and \n"
								+ "your ScigressUser path do not contain these characters.");
				break;
			}
			sb.append(userListModel.getElementAt(i)
					+ "="
					+ absoluteRepositoryFile
					+ ";");

		}
		return sb.toString();
	}

	/**
	 * Loads the file of the first user entry whose text after the tab is exactly keyChar. Without
	 * a tab, substringAfter gives an empty string, which never matches. Null means no entry
	 * matched.
	 */
	public static ChemicalSample getUserResidueByShortCut(char keyChar) {

		ChemicalSample chemicalSample = null;

		int n = userListModel.size();
		for (int i = 0; i < n; i++) {
			String string = userListModel.getElementAt(i);
			string = StringUtils.substringAfter(string, "\t");

			if (string.length() == 1 && string.charAt(0) == keyChar) {

				File userRepositoryFile = userRepositoryFiles.get(i);
				String absoluteRepositoryFile = userRepositoryFile
						.getAbsoluteFile().toString();

				chemicalSample = MoleculeIO
						.createChemicalSample(absoluteRepositoryFile);

				return chemicalSample;
			}
		}

		return null;
	}
	/**
	 * Every user entry must have at least three characters, or substring throws.
	 */
	public static ChemicalSample getUserResidueBy3LetterCode(String threeLetterCode) {

		ChemicalSample chemicalSample = null;

		int n = userListModel.size();
		for (int i = 0; i < n; i++) {
			String string = userListModel.getElementAt(i);
			string = string.substring(0,3);

			if (string.equals(threeLetterCode)) {

				File userRepositoryFile = userRepositoryFiles.get(i);
				String absoluteRepositoryFile = userRepositoryFile
						.getAbsoluteFile().toString();

				chemicalSample = MoleculeIO
						.createChemicalSample(absoluteRepositoryFile);

				return chemicalSample;
			}
		}

		return null;
	}

	
	public void save() {
		SCIGRESSPreferences.setAARepository(toString());
	}

	/**
	 * Only userRepositoryFiles changes here; userListModel is untouched.
	 */
	public static void remove(int index) {
		userRepositoryFiles.remove(index);
		
	}
}
