package com.dalvefen.dataio.Project;

import com.scigress.Util;
import com.scigress.dialog.CACheFileChooser;
import com.scigress.util.FileSystemUtility;
import com.scigress.util.XMLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ChemicalSpreadsheetItem extends CompositeFileItem {
	private static Logger m_log = LogManager.getLogger(ChemicalSpreadsheetItem.class);

	private static final String INTERNAL_FOLDER_SUFFIX = "_plf"; 

	private String m_lastFolder = "";

	public ChemicalSpreadsheetItem(String pathname) {
		super(pathname);
	}

	public ChemicalSpreadsheetItem(Element item, String oldProjectLocation, String currentProjectLocation) {
		super(item, oldProjectLocation, currentProjectLocation);
	}

	public ChemicalSpreadsheetItem(ProjectObject reference) {
		super(reference);
	}

	@Override
	protected ProjectObject makeReference() {
		return new ChemicalSpreadsheetItem(this);
	}

	@Override
	public void archive() throws IOException {
		validateItems();
	}

	/**
	 * Each sample path is resolved against the current project, offered for relocation when
	 * missing, and then copied into the internal folder. A null result leaves the cell unchanged.
	 */
	public void validateItems() {
		PathProcessor pathValidator = new PathProcessor() {

			@Override
			public File sample(String originalPath, File prevProjectFolder, File projectFolder) throws IOException {
				// fix the file path if it has been changed since relative path processing
				File originalFile = getFixedSampleFile(originalPath, prevProjectFolder, projectFolder);
				// must validate that it exists even if the path as been fixed
				File validFile = validateSample(originalFile);
				if ((validFile != null) && (!validFile.equals(originalPath))) {
					// The copy goes into the internal folder and is registered with addItem. Its
					// path replaces the one stored in the cell.
					validFile = copySampleFile(validFile);
				}
				return validFile;
			}
		};
		processItems(pathValidator);
	}

	/**
	 * Reads m_File, lets the processor rewrite every sample path in it, and writes the document
	 * back over the spreadsheet file. Any exception is only logged, so callers never learn about a
	 * failed pass.
	 */
	private void processItems(PathProcessor pathProcessor) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities of the spreadsheet file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(m_File);

			// Assumes projectFile and CACheFileHeader are present. If either is missing, the
			// resulting exception ends the pass in the catch below.
			Element project = (Element) document.getElementsByTagName("projectFile").item(0);
			Element header = (Element) project.getElementsByTagName("CACheFileHeader").item(0);
			NodeList projectPathNodes = header.getElementsByTagName("projectPath");
			// when opening, the spreadsheet contents is now relative to the current project location
			// and we need the prev project location (from the header) both in the absolute and relative versions
			String prevProjectPath = null;
			if ((projectPathNodes != null) && (projectPathNodes.getLength() > 0)) {
				Element projectPathNode = (Element) projectPathNodes.item(0);
				prevProjectPath = projectPathNode.getTextContent();
				// since we are now dealing with the current project location, we replace the old project location on the archive header
				projectPathNode.setTextContent(getFile().getAbsolutePath());
			}
			// extract prev and current folders from the project paths
			File prevProjectFolder = prevProjectPath != null ? new File(prevProjectPath).getParentFile() : null;
			File projectFolder = getFile().getParentFile();

			NodeList tabs = project.getElementsByTagName("PLTab");
			for (int i = 0; i < tabs.getLength(); i++) {
				Element tab = (Element) tabs.item(i);
				NamedNodeMap attribs = tab.getAttributes();
				NodeList columns = tab.getElementsByTagName("columns");
				if (columns != null) {
					for (int c = 0; c < columns.getLength(); c++) {
						Element column = (Element) columns.item(c);
						NodeList cells = column.getElementsByTagName("cell");
						if (cells != null) {
							for (int s = 0; s < cells.getLength(); s++) {
								Element cell = (Element) cells.item(s);
								attribs = cell.getAttributes();
								String type = XMLHelper.getTextValue(attribs, "type", "");
								// Sample cells keep their path in "value" and other cells in
								// "resultingSample". A cell without that child element is skipped.
								if (type.compareTo("sample") == 0) {
									duplicateReferencedFile(cell, "value", pathProcessor, prevProjectFolder, projectFolder);
								}
								else {
									duplicateReferencedFile(cell, "resultingSample", pathProcessor, prevProjectFolder, projectFolder);
								}
							}
						}
					}
				}
			}

			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			trans.setOutputProperty(OutputKeys.METHOD, "xml");

			// Overwrites the same file that was parsed above.
			try (FileOutputStream outputStream = new FileOutputStream(getPath())) {
				StreamResult result = new StreamResult(outputStream);

				DOMSource source = new DOMSource(document);
				trans.transform(source, result);
			}
		} catch (Exception e) {
			m_log.error("Failed to validate items", e);
		}
	}

	private void duplicateReferencedFile(Element cell, String nodeName, PathProcessor pathProcessor, File prevProjectFolder, File projectFolder)
			throws IOException {
		NodeList value = cell.getElementsByTagName(nodeName);
		if ((value != null) && (value.item(0) != null)) {
			Element sample = (Element) value.item(0);

			// Expects the first child to be the text node holding the path. An empty element
			// throws here and aborts the whole pass.
			String filename = sample.getFirstChild().getNodeValue();

			File changedSamplePath = pathProcessor.sample(filename, prevProjectFolder, projectFolder);
			// if the path processing gave a new location, we change the path to it
			if (changedSamplePath != null) {
				filename = changedSamplePath.getPath();
				sample.getFirstChild().setNodeValue(filename);
			}
		}
	}

	/**
	 * An existing file is returned as is. For a missing one, the user may pick a replacement,
	 * which is returned. Otherwise the user is asked about removal: yes returns null, no returns
	 * the missing file unchanged.
	 */
	private File validateSample(File sampleFile) {
		if (!sampleFile.exists()) {
			int choice = JOptionPane.showConfirmDialog(null, "The file " + sampleFile.getAbsolutePath() + "\ncould not be found." + "\nDo you want to locate it?",
					"File not found", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (choice == JOptionPane.YES_OPTION) {
				CACheFileChooser chooser = new CACheFileChooser(null, false, false);
				// The first call starts from an empty folder name. Later calls start from the
				// folder of the last chosen file.
				chooser.setCurrentDirectory(m_lastFolder);
				int result = chooser.showOpenDialog();

				if (result == JFileChooser.APPROVE_OPTION) {
					File f = chooser.getSelectedFile();
					m_lastFolder = f.getParent();
					return f;
				}
			}
			choice = JOptionPane.showConfirmDialog(null, "Do you want to remove this chemical sample?", "File not found", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (choice == JOptionPane.YES_OPTION) {
				return null;
			}
		}
		return sampleFile;
	}

	/**
	 * Only the file name is kept, so two samples with the same name from different folders end up
	 * at the same target and the later copy overwrites the earlier one.
	 */
	private File copySampleFile(File filename) throws IOException {

		File internalFolder = getInternalFolder(getFile());
		File targetFile = new File(internalFolder, filename.getName());
		FileSystemUtility.copyFile(filename, targetFile);
		addItem(targetFile);
		return targetFile;
	}

	@Override
	public void restore() throws IOException {
		super.restore();
	}

	/**
	 * Copies every existing referenced sample into the internal folder and points the cells at the
	 * copies. Missing samples are logged and their paths are left unchanged.
	 */
	public void duplicateReferencedFiles() {
		final File internalFolder = getInternalFolder(getFile());
		PathProcessor fileDuplicator = new PathProcessor() {
			@Override
			public File sample(String originalPath, File prevProjectFolder, File projectFolder) throws IOException {
				// fix the file path if it has been changed since relative path processing
				File originalFile = getFixedSampleFile(originalPath, prevProjectFolder, projectFolder);
				File copiedFile = null;
				if (!originalFile.exists()) {
					m_log.warn("Referenced file does not exist: " + originalPath);
				}
				else {
					copiedFile = new File(internalFolder, originalFile.getName());
					if (copiedFile.exists()) {
						// An earlier copy is removed first so the fresh one replaces it.
						copiedFile.delete();
					}
					FileUtils.copyFile(originalFile, copiedFile);
				}
				return copiedFile;
			}
		};
		processItems(fileDuplicator);
	}

	@Override
	public Map<File, File> rename(String newName) {
		// super.rename runs first, so getFile() below already returns the renamed file. The
		// internal folder is then derived from the new name.
		Map<File, File> fileMap = super.rename(newName);
		final File internalFolder = getInternalFolder(getFile());
		PathProcessor fileMover = new PathProcessor() {
			@Override
			public File sample(String originalPath, File prevProjectFolder, File projectFolder) throws IOException {
				// fix the file path if it has been changed since relative path processing
				File originalFile = getFixedSampleFile(originalPath, prevProjectFolder, projectFolder);
				File copiedFile = null;
				// Only samples held in an internal folder are moved. Each one is copied, then
				// deleted, and its old folder is removed once it is empty.
				if (isLocatedInInternalFolder(originalFile)) {
					if (!originalFile.exists()) {
						m_log.warn("Referenced file does not exist: " + originalPath);
					}
					else {
						if (!internalFolder.exists()) {
							internalFolder.mkdirs();
						}
						copiedFile = new File(internalFolder, originalFile.getName());
						if (copiedFile.exists()) {
							copiedFile.delete();
						}
						FileUtils.copyFile(originalFile, copiedFile);
						originalFile.delete();
						File[] content = originalFile.getParentFile().listFiles();
						if ((content != null) && (content.length == 0)) {
							// the folder is now empty, so delete it
							originalFile.getParentFile().delete();
						}
					}
				}
				return copiedFile;
			}
		};
		processItems(fileMover);
		return fileMap;
	}

	/**
	 * Get the internal folder for storing spreadsheet files. If not existing, it is created.
	 * 
	 * @param projectFile the project file we want the internal folder for
	 * @return the folder, existing on the file system when the method returns
	 */
	public static File getInternalFolder(File projectFile) {
		// The folder is a sibling of the project file, named after it without its last extension.
		// For example, /data/Run.1.xml gives /data/Run.1_plf.
		File internalFolder = new File(projectFile.getParentFile(), getProjectNameCore(projectFile.getAbsolutePath()) + INTERNAL_FOLDER_SUFFIX);
		if (!internalFolder.exists()) {
			internalFolder.mkdirs();
		}
		return internalFolder;
	}

	/**
	 * Removes the internal folder of a project entirely.
	 * 
	 * @param projectFile the project we want to clean up the internal folder for.
	 */
	public static void deleteInternalFolder(File projectFile) {
		// getInternalFolder creates the folder if it is absent, so the folder always exists when
		// it is deleted.
		File internalFolder = getInternalFolder(projectFile);
		Util.deleteDirectory(internalFolder);
	}

	public static boolean isLocatedInInternalFolder(File sample) {
		File parent = sample.getParentFile();
		// Accepts any folder whose name ends in the suffix, not only this project's folder. A bare
		// file name has no parent and makes this throw.
		return (parent.exists()) && (parent.isDirectory()) && (parent.getName().endsWith(INTERNAL_FOLDER_SUFFIX));
	}

	public static String getProjectNameCore(String projectName) {
		// Strips the directories, then the last extension unless the dot is the first character.
		// For example, a/b/My.proj.spa gives My.proj, and .hidden stays as it is.
		projectName = projectName.indexOf(File.separatorChar) >= 0 ? projectName.substring(projectName.lastIndexOf(File.separatorChar) + 1) : projectName;

		if (projectName.indexOf('.') > 0) {
			projectName = projectName.substring(0, projectName.lastIndexOf('.'));
		}
		return projectName;
	}

	/**
	 * An absolute path is tried in order: relative to the old project folder, then relative to the
	 * current one, then as stored. Example: old /old/p, sample /old/p/s/x.csf, current /new/p
	 * gives /new/p/s/x.csf if that file exists.
	 */
	public static File getFixedSampleFile(String samplePath, File prevProjectDir, File projectDir) {
		// try obtaining a relative path to the current project (see below)
		File sampleFile = new File(samplePath);
		File absoluteSampleFile = null;

		if (sampleFile.isAbsolute()) {
			// if the path is absolute, we try two things:
			// - determining if it is relative to the previous project parent directory
			if (prevProjectDir != null) {
				String relativePath = Util.convertToRelativePath(prevProjectDir.getAbsolutePath(), samplePath);
				if (relativePath != null) {
					// able to convert to a relative path when the project was saved
					// and the path is compatible with the current project
					if ((new File(projectDir, relativePath)).exists()) {
						// if the relative path to the old project folder is still compatible
						// with the current project, we use the new path
						absoluteSampleFile = new File(projectDir, relativePath);
					}
				}
			}
			// - determining if it has been moved and found again relative to the absolute path
			// of the current project location
			if (absoluteSampleFile == null) {
				String relativePath = Util.convertToRelativePath(projectDir.getAbsolutePath(), samplePath);
				if (relativePath != null) {
					if ((new File(projectDir, relativePath)).exists()) {
						absoluteSampleFile = new File(projectDir, relativePath);
					}
				}
			}
			// as a last resort, we take the old path that was stored in the arc file
			if (absoluteSampleFile == null) {
				absoluteSampleFile = new File(samplePath);
			}
		}
		else {
			// if the sample path is relative, we process it as having been found relative to the current project location
			absoluteSampleFile = new File(projectDir, samplePath);
		}
		return absoluteSampleFile;
	}

	private static interface PathProcessor {
		File sample(String originalPath, File prevProjectFolder, File projectFolder) throws IOException;
	}

}
