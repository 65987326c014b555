package com.dalvefen.dataio.Project;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fills the fields of a Project from its xml file. On a caught error the project keeps whatever
 * was set before the failure.
 */
class ProjectFileProcessor {
	private static Logger m_log = LogManager
			.getLogger(ProjectFileProcessor.class);

	/**
	 * Parses the project xml file
	 * 
	 * @param filepath
	 *            The path of the file to parse
	 * @param theProject
	 *            The project to which parsed information is assigned
	 */
	public void parse(String filepath, Project theProject) {
		// Only SAX, IO and parser setup errors are caught. A file lacking created, modified or
		// location yields a null element, and the NullPointerException reaches the caller.
		try {
			// Create a document builder
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			// setFeature throws ParserConfigurationException if the parser does not know the
			// feature. That is caught below, and the file is then not read at all.
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parse the file using the builder
			Document document = builder.parse(new File(filepath));
			// Retrieve the root project element found in all SCIGRESS types
			// of project files and parse further data from it
			Element project = getProject(document);
			// Retrieve the creator of the project
			Element creator = getProjectCreator(project);
			// Extract the creator's username and the date of creation
			theProject.m_Creator = getTextValue(creator, "user", "Unknown");
			// A missing or unparsable date becomes the current time.
			theProject.m_CreationDate = getDateValue(creator.getAttributes(),
					"date");
			// Retrieve the modifier of the project and extract the
			// username and date of last modification
			Element modifier = getProjectModifer(project);
			theProject.m_Modifier = getTextValue(modifier, "user", "Unknown");
			theProject.m_ModifiedDate = getDateValue(modifier.getAttributes(), "date");
			// This is the first location in document order, which is the header one, because
			// writeHeader runs before writeItems.
			String oldProjectLocation = getProjectLocation(project)
					.getTextContent();
			String currentProjectLocation = theProject.getPath();
			// Retrieve the element containing parsed items and, if present
			// create the ProjectItems contained
			Element e2 = getProjectItems(project);
			if (e2 != null) {
				Node nd = null;
				nd = e2.getFirstChild();
				while (nd != null) {
					String type = nd.getNodeName();
					// Only item elements become project items
					if (type.compareTo("item") == 0) {
						ProjectObject theItem = ProjectItemFactory.createItem(
								(Element) nd, oldProjectLocation,
								currentProjectLocation);
						
						if (theItem != null) {
							theProject.addItem(theItem);
						}
					}
					nd = nd.getNextSibling();
				}
			}
			// Retrieve the project's general information if the element
			// defining it exists
			theProject.setInformation(getTextValue(project,
					"information", ""));
			
			theProject.setModified(false);
		} catch (SAXException | IOException |ParserConfigurationException e) {
			m_log.error("failed to parse URL file: " + filepath + " " + e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the project element of the document
	 * 
	 * @param document The document to check
	 * @return The project element
	 */
	private Element getProject(Document document) {
		// getElementsByTagName searches all descendants in document order, so the first match is
		// the root.
		Element project = (Element) document.getElementsByTagName("project")
				.item(0);
		return project;
	}

	/**
	 * Retrieves the project creator element
	 * 
	 * @param project The project element
	 * @return The creator element
	 */
	private Element getProjectCreator(Element project) {
		Element created = (Element) project.getElementsByTagName("created")
				.item(0);
		return created;

	}

	/**
	 * Retrieves the project modifier element
	 * 
	 * @param project The project element
	 * @return The modifier element
	 */
	private Element getProjectModifer(Element project) {
		Element created = (Element) project.getElementsByTagName("modified")
				.item(0);
		return created;

	}

	/**
	 * Gets the location of the project where it was saved for this
	 * version
	 * 
	 * @param project The project element
	 * @return The location element
	 */
	private Element getProjectLocation(Element project) {
		Element created = (Element) project.getElementsByTagName("location")
				.item(0);
		return created;
	}

	/**
	 * Retrieves the project items
	 * 
	 * @param project The project element
	 * @return The items element
	 */
	private Element getProjectItems(Element project) {
		Element items = (Element) project.getElementsByTagName("items")
				.item(0);
		return (items);
	}

	/**
	 * Returns the named node map value with the name specified
	 * 
	 * @param attributes The node from which to retrieve the given attribute
	 * @param tagName The attribute from which to retrieve the value
	 * @param defVal The default value to use
	 * @return The value found or the default value
	 */
	private String getTextValue(NamedNodeMap attributes, String tagName,
			String defVal) {
		String textVal = defVal;
		Node node = attributes.getNamedItem(tagName);
		if (node != null) {
			textVal = node.getNodeValue();
		}
		return textVal;
	}

	/**
	 * Returns the named node map date with the name specified
	 * 
	 * @param attributes The node from which to retrieve the given attribute
	 * @param tagName The attribute from which to retrieve the value
	 * @return The value found or the default value
	 */
	private Date getDateValue(NamedNodeMap attributes, String tagName) {
		// The default is the current time formatted with FULLDATE, so the parse below succeeds for
		// a missing attribute.
		String date = getTextValue(attributes, tagName,
				Project.FULLDATE.format(new Date()));
		try {
			return Project.FULLDATE.parse(date);
		} catch (Exception e) {
			return (new Date());
		}

	}

	/**
	 * Returns the element text value from the element with the name specified
	 * 
	 * @param ele The element from which to retrieve the named value
	 * @param tagName The element to check
	 * @param defVal The default value to use
	 * @return The value found or the default value
	 */
	private String getTextValue(Element ele, String tagName, String defVal) {
		String textVal = defVal;
		NodeList nl = ele.getElementsByTagName(tagName);
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element) nl.item(0);
			// Only the first child node is read, so an empty element gives defVal.
			if (el.getFirstChild() != null) {
				textVal = el.getFirstChild().getNodeValue();
			}
		}
		return textVal;
	}
}
