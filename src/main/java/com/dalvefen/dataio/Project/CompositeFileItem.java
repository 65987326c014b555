/*
 * Extends a project item with a list of extra files that belong to it, and writes the item and
 * that list out as an XML fragment. Subclasses register files through addItem, and write emits an
 * item element with the name, open and reference flags, its location, and an items block with one
 * path per file. archive and restore do nothing here and are left for subclasses to override.
 */
package com.dalvefen.dataio.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CompositeFileItem extends ProjectItem {

	//
	// Instance variables
	//
	protected ArrayList<File> m_FileItems = new ArrayList<File>();

	//
	// Constructors
	//
	public CompositeFileItem(String pathname) {
		super(pathname);
	}
	
	public CompositeFileItem(Element item, String oldProjectLocation, String currentProjectLocation) {
		super(item, oldProjectLocation, currentProjectLocation);
	}

	public CompositeFileItem(ProjectObject reference) {
		super(reference);
	}

	@Override
	protected ProjectObject makeReference() {
		return new CompositeFileItem(this);
	}

	@Override
	public void save(String relativeAgainst) throws IOException {
		super.save(relativeAgainst);
	}

	public void archive() throws IOException {
	}

	public void restore() throws IOException {
	}

	//
	// Class public methods
	//

	public void addItem(File file) {
		m_FileItems.add(file);
	}

	public void removeItem(File file) {
		if (contains(file)) {
			m_FileItems.remove(file);
		}
	}

	public File getItem(int index) {
		return m_FileItems.get(index);
	}

	public boolean contains(File file) {
		return m_FileItems.contains(file);
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller alter what write emits.
	 */
	public ArrayList<File> allItems() {
		return m_FileItems;
	}

	public void parseItems(Element itemList) {
		Element items = (Element) itemList.getElementsByTagName("items").item(0);
		if (items != null) {
			// the listed items are not read back
			for (Node item = items.getFirstChild(); item != null; item = item.getNextSibling()) {
			}
		}
	}

	/**
	 * Each string is turned into bytes with the platform default charset. The items element is
	 * written only when at least one file was added, so an empty list yields just the item and
	 * location elements.
	 */
	protected void write(FileOutputStream outputStream) throws IOException {
		String outLine = "<item name=\"" + escapeXml(getName()) + "\" open=\"" + isOpen() + "\" reference=\"" + isReference() + "\" composite=\"true\">\n";

		outputStream.write(outLine.getBytes());

		outLine = "<location>" + escapeXml(getPath()) + "</location>\n";

		outputStream.write(outLine.getBytes());

		if (m_FileItems.size() > 0) {
			outLine = "<items>\n";
			outputStream.write(outLine.getBytes());

			for (int i = 0; i < m_FileItems.size(); i++) {
				File file = m_FileItems.get(i);
				outLine = "<item path=\"" + escapeXml(file.getPath()) + "\"/>\n";
				outputStream.write(outLine.getBytes());
			}
			outLine = "</items>\n";
			outputStream.write(outLine.getBytes());
		}
		outLine = "</item>\n";

		outputStream.write(outLine.getBytes());
	}

	/**
	 * Ampersand is replaced first so the entities produced for the later characters are not
	 * escaped again; for example a<b"c becomes a&lt;b&quot;c. A null name is written as the text
	 * null.
	 */
	private static String escapeXml(String text) {
		String s = String.valueOf(text);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
