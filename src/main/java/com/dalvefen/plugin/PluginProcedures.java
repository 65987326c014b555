/*
 * Merges procedure definitions from plugin index files into a global dom4j index document,
 * changing that document in place. add picks XML files from a folder's Procedures directory using
 * a prefix chosen by the index code, then parses each file. It walks category, property and
 * procedure elements and matches them to the global tree by their name attribute. Missing
 * categories and properties are moved over whole, and procedures under a known property are moved
 * into it. Each procedure visited is tagged with a base path next to its index file and a plugin
 * source marker.
 */
package com.dalvefen.plugin;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PluginProcedures
{
	private static Logger m_log = LogManager.getLogger(PluginProcedures.class);
	
	/**
	 * Index codes accepted by add: 0 selects files prefixed WS_, 2 selects PL_, and any other code
	 * leaves suffix null so add merges nothing.
	 */
	public static final int WORKSPACE = 0;
	public static final int PROJECT_LEADER = 2;
	
    public static void add(String folder, int indexCode, Document globalDoc)
    {
        File pluginProcedurePath = new File(folder + "/Procedures");
        File[] pluginIndexes = null;
        final String suffix;
        switch (indexCode)
        {
            case WORKSPACE: suffix = "WS_"; break;
            case PROJECT_LEADER: suffix = "PL_"; break;
            default: suffix = null; break;
        }
        final String suf = suffix;
        // With no Procedures directory or an unknown code, pluginIndexes stays null and the loop
        // below is skipped.
        if (pluginProcedurePath.exists() && suffix != null)
        {
            pluginIndexes = pluginProcedurePath.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    if (name.startsWith(suf) && name.endsWith(".xml"))
                        return true;
                    return false;
                }
            });
        }
        // One try wraps every file, so an exception from any file, such as a parse error, is
        // logged and stops the remaining files, while changes already made to globalDoc stay.
        try
        {
            if (pluginIndexes != null)
            {
                for (int i=0; i<pluginIndexes.length; i++)
                {
                    File pluginIndex = pluginIndexes[i];
                    Document pluginDoc = parse(pluginIndex.toURI().toURL());
                    Element root = globalDoc.getRootElement();
                    Iterator currentCategories = pluginDoc.getRootElement().elementIterator("category");
                    while (currentCategories.hasNext())
                    {
                        Element category = (Element) currentCategories.next();
                        String catName = category.attributeValue("name");
                        Element originalCat = null;
                        if ((originalCat = getExistingElement(catName, root)) == null)
                        {
                            // category doesn't exist
                            Element newCategory = null;
                            // detach takes the category out of the plugin document so it can be
                            // added under the global root; a category with no property children is
                            // detached but never added, so it is dropped.
                            if ((newCategory = (Element) category.detach()) != null
                                    && !isEmpty(newCategory, "property"))
                            {
                                root.add(newCategory);
                                // now the only things left to do is to see if the newly added
                                // category contains any of the properties we need to amend
                                processCategory(globalDoc, category, pluginIndex);
                            }
                            continue;
                        }
                        // A category whose name already exists in the global root has its
                        // properties merged one at a time.
                        processCategory(globalDoc, category, pluginIndex);
                    }
                }
            }
        } catch (Exception e)
        {
            m_log.error("caught an exception whilst trying to update global index with new procedure: ", e);
        }
    }
    
    /**
     * Reads the whole file at the URL into a new document; a malformed file throws
     * DocumentException, which reaches the catch in add.
     */
    private static Document parse(URL url) throws DocumentException
    {
        SAXReader reader = new SAXReader();
        Document document = reader.read(url);
        return document;
    }
    
    // returns the last child of root whose "name" attribute equals the given name
    private static Element getExistingElement(String name, Element root)
    {
        Element result = null;
        Iterator children = root.elementIterator();
        while (children.hasNext())
        {
        	Element next = (Element)children.next();
        	try
        	{
	        	// An element without a name attribute makes attribute return null, so getText
	        	// throws and the catch skips that element.
	        	String attrbName =  next.attribute("name").getText();
	        	if (attrbName.equals(name))
	        	{
	        		result = next;
	        	}
        	}
        	catch(NullPointerException npe)
        	{
        		// an element without a name matches none; a match already found stays
        	}
        }
        return result;
    }
    
    /**
     * True when the element has no content or no child named childName, so a category holding only
     * text or comments counts as empty for property.
     */
    private static boolean isEmpty(Element element, String childName)
    {
        boolean result = true;
        if (element.hasContent())
        {
            List children = element.elements(childName);
            if (children != null && children.size() > 0)
                result = false;
        }
            
        return result;
    }

    private static void processCategory(Document globalDoc, Element category, File pluginIndex)
    {
        String catName = category.attributeValue("name");
        // When the category was just added, this lookup finds that same element, each property
        // then finds itself, and processProperty only tags its procedures.
        Element originalCat = getExistingElement(catName, globalDoc.getRootElement());
        Iterator props = category.elementIterator("property");
        while (props.hasNext())
        {
            Element property = (Element) props.next();
            String propName = property.attributeValue("name");
            Element originalProp = null;
            if ((originalProp = getExistingElement(propName, originalCat)) == null)
            {
                // property doesn't exist
                Element newProperty = null;
                // A new property with procedures is moved whole; one without procedures is
                // dropped. Because detach returns the same element, processProperty then gets one
                // element twice and only tags.
                if ((newProperty = (Element) property.detach()) != null
                        && !isEmpty(newProperty, "procedure"))
                    originalCat.add(newProperty);
                // we only need to check if procedures need amendments
                processProperty(globalDoc, property, newProperty, pluginIndex);
                continue;
            }
            processProperty(globalDoc, property, originalProp, pluginIndex);
         }
    }

    private static void processProperty(Document globalDoc,
            Element pluginProperty, Element property, File pluginIndex)
    {
        Iterator procedures = pluginProperty.elementIterator("procedure");
        while (procedures.hasNext())
        {
            Element procedure = (Element) procedures.next();
            // The two are the same element only when the whole property was moved, in which case
            // its procedures are already in place.
            if (property != pluginProperty) // if property was new, don't do anything...
            {
                procedure.detach();
                List procs = property.elements("procedure");
                // duplicates are not removed
                procs.add(procedure);
            }
            // For an index file at /p/Procedures/WS_a.xml and id run, basePath is /p/Procedures,
            // then the separator, then run; a missing id puts the text null in place of the id.
            String basePath = pluginIndex.getParent() + File.separator + procedure.attributeValue("id");
            procedure.addAttribute("basePath", basePath); // overwrite original or add new...
            procedure.addAttribute("source", "plugin");
        }
    }
}
