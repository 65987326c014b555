package com.dalvefen.dataio.Project;

import java.util.Date;

/**
 * Name, type and modification date of an item in an archive
 */
public class ArchiveItem {
	private String m_Name;
	private String m_Type;
	private Date m_Modified;
	
	/**
	 * Stores the given values unchanged; none of them is checked for null.
	 */
	public ArchiveItem(String name, String type, Date modified) {
		m_Name = name;
		m_Type = type;
		m_Modified = modified;
	}
	
	public String getName() { return m_Name; }
	public String getType() { return m_Type; }
	public Date getModifiedDate() { return m_Modified; }
}
