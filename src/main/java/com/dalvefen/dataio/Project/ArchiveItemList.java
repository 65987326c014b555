/*
 * Holds ArchiveItem entries in insertion order in an untyped list; get casts each element back,
 * and contains uses equals, which ArchiveItem does not override, so it matches only the same
 * instance.
 */
package com.dalvefen.dataio.Project;

import java.util.ArrayList;
import java.util.Iterator;

public class ArchiveItemList {
	private ArrayList m_List;
	
	public ArchiveItemList() {
		m_List = new ArrayList();
	}

	public void add(ArchiveItem item) {
		m_List.add(item);
	}
	
	public ArchiveItem get(int index) {
		return (ArchiveItem)m_List.get(index);
	}
	
	public int size() {
		return m_List.size();
	}
	
	public boolean contains(ArchiveItem item) {
		return m_List.contains(item);
	}
	
	public Iterator iterator() {
		return m_List.iterator();
	}
}
